/*
 * Shows a pull-to-refresh list of announcements from the server's announcement list endpoint,
 * filtered by four type flags and an optional earliest time. The flags and time come from two
 * drop-down menus and from the option screen, and every change ends in onRefresh; onCreate sends
 * the first query through initBaseData instead. One shared response handler fills annArrayList and
 * the local store annDAO, and initFlag tells it whether the reply belongs to the first load or to
 * a refresh. On failure the list is filled from annDAO. Tapping an item opens the detail screen
 * with that item's fields.
 */
package cn.com.dorrario.UMO.announcement;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.capture.ui.HistoryListView;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;

import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementActivity extends UMOActivity implements HistoryListView.HistoryListListener,
		AnnounceAdapter.AnnouncementInterface, PopMenu.PopItemClick {

	/**
	 * Name handed to UMOUtil.showFrameIntro together with the intro drawable.
	 */
	private static final String SHAREDPREFERENCES_NAME = "ann_intro";
	private  static  final  String TAG = "cn.com.dorrario.UMO.Announcement";
	private HistoryListView announce_listView = null;
	private AnnounceAdapter announceAdapter;
	/**
	 * Entry count read from the reply's "count" field; the parsing loop runs this many times over
	 * the "list" array.
	 */
	private  int annCount;
	/**
	 * Backing list shared with announceAdapter; it is assigned only in onCreate and afterwards
	 * cleared and filled in place, so notifyDataSetChanged is enough to redraw.
	 */
	private  List<AnnouncementItem> annArrayList;

	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private DialogInterface.OnCancelListener cancelListener;
	/**
	 * Earliest creation time sent as lastRefreshTime, in the yyyy-MM-dd HH:mm:ss form built by
	 * getPreDates; null means no time limit, and the parameter is then left out of the request.
	 */
	private String lastRefreshTime;
	
	private TextView typeChooser = null, timeChooser = null;
	private PopMenu typeMenu = null, timeMenu = null;
	/**
	 * The mode values come back in onItemClick to tell the two menus apart; DIVIDER_NUMBER goes to
	 * both PopMenu constructors.
	 */
	private static int TYPE_MODE = 1,TIME_MODE = 2,DIVIDER_NUMBER = 2;
	/**
	 * Type menu labels: position 0 selects all types, and positions 1 to 4 select water, gas,
	 * parking and construction, in the order the switch in onItemClick expects.
	 */
	private static String[] typeArray = {"全部","停水通知","停气通知",
					"泊位信息","施工公告"};
	/**
	 * Time menu labels: positions 1 to 3 map to 7, 30 and 90 days back in onItemClick.
	 */
	private static String[] timeArray = {"全部","一周内","一月内","三月内"};
	/**
	 * Type flags, 1 for included and 0 for excluded. They are sent as request parameters, passed
	 * to the option screen, and used to filter cached items on failure.
	 */
	private int waterFlag = 1,gasFlag = 1,parkFlag = 1,constructFlag = 1;
	/**
	 * True for a reply to initBaseData and false for one to onRefresh; the handler uses it to
	 * decide whether to clear the list and which code to pass to initListView.
	 */
	private boolean initFlag = true;
	private AnnounceDAO annDAO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.announcement_layout);
		// The handler and cancel listener must exist before initBaseData, at the end of onCreate,
		// sends the first request.
		initHttpHandler();
		//是否显示引导帧
		UMOUtil.showFrameIntro(SHAREDPREFERENCES_NAME, this,
				R.drawable.announcement_intro,mFrameLayout);
		typeChooser = (TextView)findViewById(R.id.ann_choose_type);
		timeChooser = (TextView)findViewById(R.id.ann_choose_time);
		initSpinners();
		announce_listView = (HistoryListView) findViewById(R.id.announce_listView);
		// Only pull-down refresh is used; onLoadMore is empty.
		announce_listView.enablePullUp(false);

		mDownButton.setText(R.string.ann_rss);
		mMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTextView.setText(getString(R.string.announcement_title));
		
		mDownButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();  
                intent.setClass(AnnouncementActivity.this, AnnouncementOptionActivity.class);
                intent.putExtra("water", waterFlag);
                intent.putExtra("gas", gasFlag);
                intent.putExtra("park", parkFlag);
                intent.putExtra("cons", constructFlag);
                // The current flags go to the option screen so its switches start in the same
                // state; its result comes back through onActivityResult.
                startActivityForResult(intent, MessageCode.ANN_OPTION);
			}
		});

		// The list and store must be created before initBaseData, because the reply handler writes
		// into both.
		annArrayList = new ArrayList<AnnouncementItem>();
		annDAO = new AnnounceDAO(this);

		initBaseData();
	}
	
	private void initHttpHandler(){
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				// When isExist reports false, the reply is ignored.
				if (!isExist()) {
					return;
				}
				// On the first load, a reply that arrives after the loading dialog has been
				// dismissed (for example by cancelling it) is dropped.
				if(initFlag){
					if(!getmLoadingDialog().isShowing()){
						return;
					}
				}
				AnnouncementActivity.this.hideProgress();
				// A refresh replaces the shown items, so the old ones are cleared first; the first
				// load starts from the list created in onCreate.
				if(!initFlag){
					if((annArrayList != null) && (annArrayList.size() > 0)){
						annArrayList.clear();
					}
				}
				try {
					annCount = response.getInt("count");
					JSONArray list = response.getJSONArray("list");
					// Each entry is read by index up to count; a missing index or field throws and
					// goes to the catch below.
					for (int i = 0; i < annCount; i++) {
						JSONObject jsonObject = list.getJSONObject(i);
						String id = jsonObject.getInt("id")+"";
						String title = jsonObject.getString("title");
						String author = jsonObject.getString("author");
						String detail = jsonObject.getString("detail");
						String time = jsonObject.getString("create_time");
						// Items without news_image carry the marker "noImage", which
						// AnnouncementDetail checks to hide its image view.
						String image = "noImage";
						if(jsonObject.has("news_image")){
							image = jsonObject.getString("news_image");
						}
						String type = jsonObject.getInt("type")+"";
						
						AnnouncementItem announcementItem = new AnnouncementItem(id,title,author,detail,time,image,type);
						annArrayList.add(announcementItem);
						// Each parsed item is also handed to annDAO, the store the failure path
						// reads back from.
						annDAO.add(announcementItem);
					}					
					// ANN_REFRESH additionally stops the pull animation and stamps the refresh
					// time.
					if(initFlag){
						initListView(MessageCode.ANN_INIT);
					}else{
						initListView(MessageCode.ANN_REFRESH);
					}
				} catch (Exception e) {
					// On a parse error the dialog and pull animation are stopped, so the screen
					// does not stay busy.
					AnnouncementActivity.this.hideProgress();
					announce_listView.stopRefresh();
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int statusCode, Throwable e,
					JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				if (!isExist()) {
					return;
				}
				// errorCode and errorMsg are read from the base handler after super.onFailure;
				// doError shows a toast only when errorCode is set.
				AnnouncementActivity.this.doError(errorCode, errorMsg);
				AnnouncementActivity.this.hideProgress();
				announce_listView.stopRefresh();
				// Without the server, the cached announcements of the chosen types are shown.
				annDAO.findAll(annArrayList, waterFlag, gasFlag, parkFlag, constructFlag);
				initListView(MessageCode.ANN_INIT);
			}

		};
		// Cancelling the loading dialog stops this activity's requests, and the first-load check
		// above then drops any late reply.
		cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				UMOHttpService.stop(AnnouncementActivity.this, true);
			}
		};
		getmLoadingDialog().setOnCancelListener(cancelListener);
	}
	
	/**
	 * Sends the first query with the current filters behind the loading dialog; unlike onRefresh,
	 * it sets initFlag true and does not stop earlier requests.
	 */
	private void initBaseData() {
		showProgress();
		RequestParams params = new RequestParams();
		if(lastRefreshTime != null){
			params.add("lastRefreshTime", lastRefreshTime);
		}
		params.add("waterInfo", waterFlag+"");
		params.add("gasInfo", gasFlag+"");
		params.add("parkingInfo", parkFlag+"");
		params.add("constructionInfo", constructFlag+"");
		// Set before the request so the handler treats the reply as the first load.
		initFlag = true;
		UMOHttpService.get("/announcement/v1/list", params, jsonHttpResponseHandler);
	}

	
	private void initSpinners(){		
		// Both menus use this activity as click listener; the mode given here comes back in
		// onItemClick.
		typeMenu = new PopMenu(this, TYPE_MODE, DIVIDER_NUMBER);
        timeMenu = new PopMenu(this, TIME_MODE, DIVIDER_NUMBER);        
        typeMenu.addItems(typeArray);
        timeMenu.addItems(timeArray);        
        typeMenu.setOnItemClickListener(this);
        timeMenu.setOnItemClickListener(this);        
        typeChooser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				typeMenu.showAsDropDown(view);
			}
		});
        
        timeChooser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				timeMenu.showAsDropDown(view);
			}
		});
	}

	@Override
	public void onItemClick(int position, int mode) {
		if(mode == TYPE_MODE){
			typeChooser.setText(typeArray[position]);
			// All flags are cleared first so a single-type choice leaves only that flag set; for
			// example, position 2 gives water 0, gas 1, park 0, construction 0.
			waterFlag = 0;
			gasFlag = 0;
			parkFlag = 0;
			constructFlag = 0;
			switch (position) {
			case 0:
				waterFlag = 1;
				gasFlag = 1;
				parkFlag = 1;
				constructFlag = 1;
				break;
			case 1:
				waterFlag = 1;
				break;
			case 2:
				gasFlag = 1;
				break;
			case 3:
				parkFlag = 1;
				break;
			case 4:
				constructFlag = 1;
				break;
			default:
				waterFlag = 1;
				gasFlag = 1;
				parkFlag = 1;
				constructFlag = 1;
				break;
			}
			onRefresh();
		}else if(mode == TIME_MODE){
			timeChooser.setText(timeArray[position]);
			// For example, position 1 sets lastRefreshTime to the moment seven days before now.
			switch (position) {
			case 0:
				lastRefreshTime = null;				
				break;
			case 1:
				lastRefreshTime = getPreDates(-7);
				break;
			case 2:
				lastRefreshTime = getPreDates(-30);
				break;
			case 3:
				lastRefreshTime = getPreDates(-90);
				break;
			default:
				lastRefreshTime = null;
				break;
			}
			onRefresh();
		}
	}
	
	/**
	 * Returns now shifted by preTime days, formatted yyyy-MM-dd HH:mm:ss in the default time zone;
	 * negative values go back, so -30 gives the time thirty days ago, with month boundaries
	 * handled by Calendar.
	 */
	private String getPreDates(int preTime) {
        Calendar calendar = Calendar.getInstance();  
        calendar.add(Calendar.DAY_OF_MONTH, preTime);
        Date date = calendar.getTime();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(date);
    }    
		
	/**
	 * ANN_INIT marks the first load and ANN_REFRESH a refresh; only a refresh stops the pull
	 * animation and updates its time label.
	 */
	private void initListView(int code) {
		hideProgress();
		// The adapter is built only once, over annArrayList, and this activity registers for item
		// and refresh callbacks at the same time; later calls only notify it.
		if ((announceAdapter == null) && (annArrayList != null)) {
			announceAdapter = new AnnounceAdapter(this, annArrayList);
			announceAdapter.setAnnouncementInterface(this);
			announce_listView.setAdapter(announceAdapter);
			announce_listView.setHistoryListListener(this);
		}
		if (code == MessageCode.ANN_INIT) {
			announceAdapter.notifyDataSetChanged();
		}else if(code == MessageCode.ANN_REFRESH){
			announceAdapter.notifyDataSetChanged();
			onDataChange();
		}
	}	
	
	/**
	 * 数据发生变化时调用
	 */
	@SuppressLint("SimpleDateFormat")
	private void onDataChange(){
        announce_listView.stopRefresh();		
		//设置最后刷新时间
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
		// The label shows the current time as month-day hour:minute.
		announce_listView.setRefreshTime(" " + dateFormat.format(date));
    }
	
	/**
	 * Called by the list on pull-down and by every filter change; it sends the same query as
	 * initBaseData but marks the reply as a refresh, so the list is cleared before refilling.
	 */
	@Override
	public void onRefresh() {
		//停止以前的请求
		UMOHttpService.stop(this, true);
		RequestParams params = new RequestParams();
		if(lastRefreshTime != null){
			params.add("lastRefreshTime", lastRefreshTime);
		}
		params.add("waterInfo", waterFlag+"");
		params.add("gasInfo", gasFlag+"");
		params.add("parkingInfo", parkFlag+"");
		params.add("constructionInfo", constructFlag+"");
		initFlag = false;
		UMOHttpService.get("/announcement/v1/list", params, jsonHttpResponseHandler);
	}

	@Override
	public void onLoadMore() {
	}

	/** The option screen returns the subscribed types; the list then follows them. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == MessageCode.ANN_OPTION && resultCode == MessageCode.ANN_OPTION_RETURN) {
			// A missing extra keeps the current flag value.
			waterFlag = data.getIntExtra("water", waterFlag);
			gasFlag = data.getIntExtra("gas", gasFlag);
			parkFlag = data.getIntExtra("park", parkFlag);
			constructFlag = data.getIntExtra("cons", constructFlag);
			onRefresh();
		}
	}

	@Override
	public void showDetails(AnnouncementItem announcementItem) {
		// Passes the item's text fields and image value to AnnouncementDetail, which chooses its
		// layout from the image value.
		Intent intent = new Intent();
        intent.setClass(AnnouncementActivity.this, AnnouncementDetail.class);
        intent.putExtra("title", announcementItem.getTitle());  
        intent.putExtra("author", announcementItem.getAuthor());  
        intent.putExtra("time", announcementItem.getCreateTime());
        intent.putExtra("details", announcementItem.getDetail());
        if(announcementItem.getNewsImage().equals("onImage")){
        	intent.putExtra("image", "noImage");
        }else{
        	intent.putExtra("image", announcementItem.getNewsImage());
        }
        startActivity(intent);
	}	
	
	@Override
	protected void onDestroy() {
		// Stops this activity's requests so no reply reaches the handler after the screen is gone.
		UMOHttpService.stop(this, true);
		super.onDestroy();
	}
	
	/**
	 * Maps the server error code to a toast: 20201 and 20202 each get their own message and any
	 * other code a generic one; a null code shows nothing.
	 */
	public void doError(String errorCode,String errorMsg){
		//errorCode 有值
		if (errorCode != null) {
			int error = Integer.parseInt(errorCode);
			switch(error){
			case 20201:
				UMOUtil.showToast(R.string.illegal_ann_type);
				break;
			case 20202:
				UMOUtil.showToast(R.string.illegal_ann_time);
				break;
			default:
				UMOUtil.showToast(R.string.unknow_bonus_error);
				break;
			}
		}
	}
}
