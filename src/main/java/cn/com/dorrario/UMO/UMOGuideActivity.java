/*
 * Shows a full-screen guide. It records a first-run flag, loads the guide image names from an XML
 * resource into ViewPager pages with a page indicator, and offers to add a launcher shortcut. Page
 * selection keeps currentIndex in step with the pager. A leftward drag on the last page ends the
 * guide: it opens NewMenuActivity when started as the first run, and otherwise just closes.
 */
package cn.com.dorrario.UMO;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.menu.PageControlView;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
@SuppressWarnings("deprecation")
public class UMOGuideActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnTouchListener {

	private ViewPager viewPager;
	private ViewPagerAdapter vpAdapter;
	private PageControlView pageControlView;
	/**
	 * Drawable names read from the guide XML, one per page, in document order.
	 */
	private ArrayList<String> imageName = new ArrayList<String>();
	private List<View> views;
	/**
	 * Index of the page on screen, updated by onPageSelected; it starts at 0 to match the first
	 * page.
	 */
	private int currentIndex;
	/**
	 * X position of the last ACTION_DOWN, used as the start point for measuring a drag.
	 */
	private int lastX;
	/**
	 * Set once the menu has been launched, so later move events start nothing more.
	 */
	private boolean isJump = false;
	/**
	 * Read from the isFirst intent extra, which is true when absent; it decides whether leaving
	 * the guide opens the menu or just closes.
	 */
	private boolean isFirst = true;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.umo_guide_activity_layout);
		isFirst = getIntent().getBooleanExtra("isFirst", true);
		// The flag is written before the views are built, so it is stored even if the user leaves
		// at once.
		setGuided();
		initViews();
	}

	/**
	 * Reads every GuideItem tag of the guide resource; a parse failure is printed and keeps the
	 * names read so far.
	 */
	private void loadGuideItem() {
		XmlResourceParser parser = getResources().getXml(R.xml.guide);
		try {
			while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
					case XmlResourceParser.START_TAG:
						if (parser.getName().equals("GuideItem")) {
							imageName.add(parser.getAttributeValue(null, "imageName"));
						}
						break;
					case XmlResourceParser.END_TAG:
						break;
				}
				parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addShortcut() {
		Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// The shortcut opens UMOWelcomeActivity under this app's package name, not this activity.
		ComponentName comp = new ComponentName(getPackageName(), getPackageName() + ".UMOWelcomeActivity");
		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		mainIntent.setComponent(comp);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(UMOGuideActivity.this, R.drawable.icon);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mainIntent);
		// Sent as a broadcast for launchers listening for the install-shortcut action; nothing
		// here checks whether any launcher handled it.
		this.sendBroadcast(shortcutIntent);
	}

	/**
	 * Each name is resolved to a drawable id at run time and shown in its own inflated page, and
	 * the indicator is sized to the page count and starts on page 0. The shortcut dialog appears
	 * every time this activity is created.
	 */
	private void initViews() {
		loadGuideItem();
		LayoutInflater inflater = LayoutInflater.from(this);
		views = new ArrayList<View>();
		View one;
		ImageView imageView;
		for (int i = 0; i < imageName.size(); i++) {
			one = inflater.inflate(R.layout.umo_guideitem_layout, null);
			imageView = (ImageView) one.findViewById(R.id.guide_item);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageResource(UMOUtil.getResID(this, "drawable", imageName.get(i), "cn.com.dorrario.UMO"));
			views.add(one);
		}
		vpAdapter = new ViewPagerAdapter(views);
		viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		viewPager.setAdapter(vpAdapter);
		viewPager.setOnTouchListener(this);
		viewPager.setOnPageChangeListener(this);
		pageControlView = (PageControlView) findViewById(R.id.guide_control);
		pageControlView.setCount(views.size());
		pageControlView.generatePageControl(0, 1);
		View.OnClickListener positiveButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addShortcut();
			}
		};
		UMOUtil.showDialog(this, R.string.create_shortcut, positiveButtonListener);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastX = (int) event.getX();
				break;

			case MotionEvent.ACTION_MOVE:
				if (!isJump) {
					float newX = event.getX();
					// Leaves only after a drag of more than 100 px to the left of the down point:
					// down at 500 and move to 380 gives 120. A one-page guide is already on its
					// last page at index 0, and a guide with no pages never gets here.
					if (lastX - newX > 100) {
						if (currentIndex == views.size() - 1) {// 跳转
							Intent intent;
							if (UMOApplication.needLogin) {
								intent = new Intent(this, NewMenuActivity.class);
							} else {
								intent = new Intent(this, NewMenuActivity.class);
							}
							// Only the first-run path opens the menu and plays the slide
							// animation; otherwise the guide just closes.
							if (isFirst) {
								this.startActivity(intent);
								overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
								finish();
								isJump = true;
							} else {
								finish();
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				break;
		}
		return false;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		pageControlView.generatePageControl(position, 1);
		currentIndex = position;
	}

	// 当前不是demo，禁止
	private void setGuided() {
		// Stores isFirstIn as true in demo mode and false otherwise, committing at once.
		SharedPreferences sharedPreferences = getSharedPreferences(UMOApplication.SHAREDPREFERENCES_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (UMOApplication.isDemo) {
			editor.putBoolean("isFirstIn", true);
		} else {
			editor.putBoolean("isFirstIn", false);
		}
		editor.commit();
	}

	/**
	 * Adapter over a fixed list of prebuilt page views, where each page's key object is the view
	 * itself.
	 */
	class ViewPagerAdapter extends PagerAdapter {
		private List<View> views;

		public ViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			if (views != null) {
				return views.size();
			}
			return 0;
		}

		/**
		 * Adds the prebuilt view for the position and returns that same view as its key, which
		 * isViewFromObject compares by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, and restoreState ignores what it is given, so the adapter keeps
			// nothing across a restore.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
