/*
 * Shows the main menu as two horizontally paged icon grids, then asks the server for the user's
 * profile. initView first has MenuLoad fill its static lists and counts. It then cuts each list
 * into pages of the application's page size, gives each page a GridView with a MenuAdapter, and
 * hands the pages to a ViewPager. Only the upper pager drives the PageControlView dots. The
 * profile reply comes back through MyHandler, which either fills the UserInformation singleton or
 * sends the request again.
 */
package cn.com.dorrario.UMO.menu;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOResponse;
import cn.com.dorrario.UMO.setting.UserInformation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends UMOActivity{
	private MyHandler handler = new MyHandler(this);
	private ViewPager mUpViewPager;
	private List<View> mUpViews;
	private PageControlView mPageControlView; 
	private ViewPagerAdapter mUpAdapter;
	private ViewPager mDownViewPager;
	private List<View> mDownViews;
	private ViewPagerAdapter mDownAdapter;
	/**
	 * Number of profile requests sent since the last onStop. MyHandler resends only while it is
	 * below 3.
	 */
	private int count;
	
	/**
	 * Maps the server's numeric error code to a toast. Codes other than the three listed get a
	 * generic bonus-error text, and a null code shows nothing.
	 */
	public void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			int error = Integer.parseInt(errorCode);
			switch (error) {
				case 20401 : {
					UMOUtil.showToast(R.string.user_is_not_exist);
					break;
				}
				case 20402 : {
					UMOUtil.showToast(R.string.point_type_is_not_exist);
					break;
				}
				case 20403 : {
					UMOUtil.showToast(R.string.input_is_null);
					break;
				}
				default : {
					UMOUtil.showToast(R.string.unknow_bonus_error);
					break;
				}
			}
		}
	}
	
	public static MenuActivity instance = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.menu_activity_layout);
		initView();
		getUserInformation();
	}
	private void initView() {
		mMenuButton.setVisibility(View.GONE);
		mDownButton.setVisibility(View.GONE);
		mTextView.setText(R.string.menu_title);
		
		// Must run before the page counts below, because it fills MenuLoad.UpNum, DownNum and the
		// item lists. The lists are static and refilled on each call.
		MenuLoad.loadMenu(this);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		//pageView
		mUpViews = new ArrayList<View>();
		// Multiplying by 1.0 forces floating division before rounding up, so a partly filled last
		// page still gets its own page. For example, 10 upper items at 8 per page give ceil(1.25)
		// = 2 pages.
		int pageUpNo = (int)Math.ceil(MenuLoad.UpNum * 1.0 / mUMOApplication.getAppSizeUp());
		for (int i = 0; i < pageUpNo; ++i) {
			View one = inflater.inflate(R.layout.menu_up_item, null);
			GridView gridView = (GridView) one.findViewById(R.id.menu_up_content);
			// Each page's adapter gets the whole list with its page index and type 0, and copies
			// out only that page's slice.
			gridView.setAdapter(new MenuAdapter(this, MenuLoad.MenuItemsUp, i, 0));
			gridView.setVerticalSpacing(mUMOApplication.getDivideHeight());
			mUpViews.add(one);
		}
		//PageCtrlView
		mPageControlView = (PageControlView)findViewById(R.id.pagecontrol);
		mPageControlView.setCount(mUpViews.size());
		mPageControlView.generatePageControl(0, 1);
		//ViewPagerAdapter
		mUpAdapter = new ViewPagerAdapter(mUpViews);
		//ViewPager
		mUpViewPager = (ViewPager) findViewById(R.id.menu_viewpager);
		mUpViewPager.setAdapter(mUpAdapter);
		mUpViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Redraws the dots with the selected page highlighted; the one-argument overload
				// keeps the white style set at start.
				mPageControlView.generatePageControl(position);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
		
		mDownViews = new ArrayList<View>();
		// Uses the lower page size, as each page's MenuAdapter below does with type 1.
		int pageDownNo = (int)Math.ceil(MenuLoad.DownNum * 1.0 / mUMOApplication.getAppSizeDown());
		for (int i = 0; i < pageDownNo; ++i) {
			View one = inflater.inflate(R.layout.menu_up_item, null);
			GridView gridView = (GridView) one.findViewById(R.id.menu_up_content);
			gridView.setAdapter(new MenuAdapter(this, MenuLoad.MenuItemsDown, i, 1));
			mDownViews.add(one);
		}
		mDownAdapter = new ViewPagerAdapter(mDownViews);
		mDownViewPager = (ViewPager) findViewById(R.id.menu_footviewpager);
		mDownViewPager.setAdapter(mDownAdapter);
	}
	
	/**
	 * Serves a fixed list of ready-made page views. Each view is also the key object returned by
	 * instantiateItem, which is why isViewFromObject compares by identity.
	 */
	class ViewPagerAdapter extends PagerAdapter{  
	    private List<View> views;     
	    public ViewPagerAdapter (List<View> views){  
	        this.views = views;  
	    }  
	    @Override  
	    public void destroyItem(View container, int position, Object object) {  
	         ((ViewPager)container).removeView(views.get(position));   
	    }  
	    @Override  
	    public void finishUpdate(View container) {      
	    }  
	    @Override  
	    public int getCount() {    
	         return views != null? views.size() : 0;   
	    }
	    @Override  
	    public Object instantiateItem(View container, int position) {  
	         ((ViewPager)container).addView(views.get(position), 0);  
	         return views.get(position);   
	    }  
	    @Override  
	    public boolean isViewFromObject(View view, Object object) {        
	        return view==object;   
	    }  
	}
	@Override
	protected void onStop() {
		// Sets the request counter back to zero, so requests made after the activity stops count
		// toward the limit of 3 afresh.
		count = 0;
		super.onStop();
	}
	
	private void getUserInformation(){
		// Counted before sending; the reply arrives later on handler as a GET_USER_INFORMATION
		// message.
		count++;
		UMOHttpService.get("/setting/v1/getuserinfo", null, handler, MessageCode.GET_USER_INFORMATION);
	}
	
	/**
	 * Holds the activity only weakly, so a pending reply does not keep it alive. If the activity
	 * has been collected, the message is dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<MenuActivity> mActivity;
		MyHandler(MenuActivity activity) {
			mActivity = new WeakReference<MenuActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			MenuActivity theActivity = mActivity.get();
			if (theActivity != null) {
				if (msg.what == MessageCode.GET_USER_INFORMATION) {
					UMOResponse response = (UMOResponse)msg.obj;
					if (response.isError()) {
						theActivity.doError(response.getErrorCode(), response.getErrorMsg());
						theActivity.hideProgress();
					}else if (response.isFinished()) {
						String body = response.getContent();
						try {
							JSONObject returnMsg = new JSONObject(body);
							// getString throws JSONException when a key is absent. A reply missing
							// any of the four fields therefore goes to the catch block's retry,
							// and all four reads come before the setters, so UserInformation stays
							// unchanged.
							String realName = returnMsg.getString("realName");
							String idCard = returnMsg.getString("idCard");
							String telephone = returnMsg.getString("phoneNum");
							String address = returnMsg.getString("address");
							UserInformation instance = UserInformation.getInstance();
							instance.setRealName(realName);
							instance.setIdCard(idCard);
							instance.setAddress(address);
							instance.setTelephone(telephone);
						} catch (JSONException e) {
							if(theActivity.count < 3 ){
								theActivity.getUserInformation();
							}
							e.printStackTrace();
						}
					}else{
						// A reply that is neither an error nor finished is resent. After the first
						// request count is 1 and after the first retry it is 2, so at most two
						// retries follow the first request.
						if(theActivity.count < 3 ){
							theActivity.getUserInformation();
						}
					}
				}
			}
		}
	}
}
