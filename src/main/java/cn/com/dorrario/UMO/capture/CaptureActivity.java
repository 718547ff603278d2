/*
 * Hosts the capture screens as three bottom tabs of a FragmentTabHost, each tab built from the
 * same index of three parallel arrays of fragment classes, icon resources and title strings. On
 * creation it asks UMOUtil.showFrameIntro for the photo intro image, and switching to the history
 * tab asks for the history intro and clears the badge. Through BadgeInterface it keeps a numbered
 * badge on the tab host that rises by one with each showBadeView call and resets in dismissBadge.
 * Destroying the activity stops UMOHttpService.
 */
package cn.com.dorrario.UMO.capture;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.quiz.BadgeView;

/**
 * @Description:随手拍主页面
 */
public class CaptureActivity extends UMOActivity implements BadgeInterface {

	private static final String TAG = "cn.com.dorrario.UMO.capture";
	private FragmentTabHost bottomTabHost = null;
	private LayoutInflater layoutInflater = null;

	/**
	 * Preference names passed to showFrameIntro, one per intro image: the photo intro at creation
	 * and the history intro on switching to that tab.
	 */
	private static final String SHAREDPREFERENCES_NAME = "photo_intro";
	private static final String SHAREDPREFERENCES_NAME1 = "history_intro";

	private BadgeView badgeView = null;
	/**
	 * Badge number; it is static, so it outlives any one activity instance, yet showBadeView
	 * restarts it at 1 whenever it creates a new BadgeView.
	 */
	static int count = 0;

	// 将两个Fragment装入数组中
	@SuppressWarnings("rawtypes")
	private Class fragmentArray[] = {CapturePhoto.class, CaptureVideo.class,
			CaptureHistoryAll.class};

	// Tab图标数组
	private int imageArray[] = {R.drawable.capture_tab_takephoto, R.drawable.capture_tab_takevideo,
			R.drawable.capture_tab_history};

	// Tab文字数组
	private int stringArray[] = {R.string.capture_photo, R.string.capture_video,
			R.string.capture_history};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.capture_activity_layout);

		UMOUtil.showFrameIntro(SHAREDPREFERENCES_NAME, CaptureActivity.this, R.drawable.capture_photo_intro, mFrameLayout);

		initView();
	}

	private void initView() {
		mTitleLayout.setVisibility(View.GONE);

		layoutInflater = LayoutInflater.from(this);
		// 实例化TabHost对象，得到TabHost
		bottomTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);

		// 关联TabHost和Fragment
		bottomTabHost.setup(this, getSupportFragmentManager(),
				R.id.realtabcontent);

		// Tab total; this local hides the static badge counter inside initView.
		int count = fragmentArray.length;

		// Index i picks the fragment, icon and title from the three arrays, so they must stay the
		// same length and order; the title text is also the tab tag that the change listener
		// compares.
		for (int i = 0; i < count; i++) {
			// 为每一个Tab按钮设置图标、文字和内容
			TabHost.TabSpec tabSpec = bottomTabHost.newTabSpec(getString(stringArray[i]))
					.setIndicator(getTabItemView(i));
			// 将Tab按钮添加进Tab选项卡中
			bottomTabHost.addTab(tabSpec, fragmentArray[i], null);
			// 设置Tab按钮的背景
			bottomTabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.capture_tab_select_bg);
		}

		bottomTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String s) {
				Log.d(TAG, "s is what? " + s);
				// Tab tags are the localized titles passed to newTabSpec.
				if (s.equals(getString(R.string.capture_history))) {
					UMOUtil.showFrameIntro(SHAREDPREFERENCES_NAME1, CaptureActivity.this, R.drawable.capture_history_intro, mFrameLayout);
					dismissBadge();
				}
			}
		});
	}

	/**
	 * 给每个Tab按钮设置图标和文字
	 */
	private View getTabItemView(int index) {
		View view = layoutInflater.inflate(R.layout.capture_tab_item, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		imageView.setImageResource(imageArray[index]);

		TextView textView = (TextView) view.findViewById(R.id.textview);
		textView.setText(getString(stringArray[index]));

		return view;
	}

	@Override
	protected void showProgress() {
		super.showProgress();
	}

	@Override
	protected void hideProgress() {
		super.hideProgress();
	}

	/**
	 * Does nothing until initView has made the tab host. Three calls show "1", "2", "3"; after
	 * dismissBadge the same BadgeView is kept with count 0, so the next call shows "1".
	 */
	@Override
	public void showBadeView() {
		if (bottomTabHost != null) {
			if (badgeView == null) {
				badgeView = new BadgeView(this, bottomTabHost);
				count = 1;
			} else {
				count++;
			}
			badgeView.setText(count + "");
			badgeView.show();
		}
	}

	@Override
	public void dismissBadge() {
		if (badgeView != null) {
			badgeView.hide();
			count = 0;
		}
	}

	@Override
	protected void onDestroy() { 
		UMOHttpService.stop(CaptureActivity.this, true);
		super.onDestroy(); 
	}

}
