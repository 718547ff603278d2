/*
 * Acts as the process-wide application object. On creation it sets up the image loader, crash
 * handler and HTTP service, reads the app version, prepares a location listener, applies
 * config.xml and works out screen layout figures. It publishes itself through a static instance
 * and keeps app-wide flags in static fields. Location works as one-shot requests: enableMyLocation
 * starts updates and arms a timeout, and the listener stops updates on the first fix, saves it and
 * reports it to the registered ReLocListener. The timeout reports failure if no fix came. Open
 * UMOActivity instances are tracked so onTerminate can finish them.
 */
package cn.com.dorrario.UMO;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;

import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.model.LatLng;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.ArrayList;
import java.util.List;

public class UMOApplication extends Application {
	/**
	 * Callback for a request started by enableMyLocation: propertyEvent receives the first fix,
	 * and onLocationFailed fires when no fix arrives within LOCATION_DELAY.
	 */
	public interface ReLocListener {
		public void propertyEvent(LatLng position);
		public void onLocationFailed();
	}

	/**
	 * Milliseconds enableMyLocation waits for a fix before it stops updates and reports failure.
	 */
	private static final int LOCATION_DELAY = 10000;
	public static final boolean isDebug = false;
	public static final boolean isNewMenu = true;
	public static final double HEADER_HEIGHT = 44.0;
	public static final double TITLE_HEIGHT = 25.0;
	public static final String PACKAGE_NAME = "cn.com.dorrario.UMO";
	public static final String SHAREDPREFERENCES_NAME = "umo_preferences";
	public static final int sysVersion = Build.VERSION.SDK_INT;
	public static double progressRate = 0.0;
	public static float zoom = 16.0f;
	
	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static UMOApplication instance;
	/**
	 * Only one listener is held; a new one replaces the old, and it receives every later result.
	 */
	private ReLocListener	mReLocListener;

	
	public static boolean needUpdate = false;// APK是否需要更新 true需要更新
	public static boolean isUpdateAvaliable = true;// 更新服务是否可用
	public static String newVersion = "2.1.0";// 更新的版本
	public static String appVersion = "2.1.0";// 当前APP版本
	public static String buildNumber = "140828";// 当前APP构建号
	public static boolean isBuildNumberAvaliable = false;
	public static boolean isAutoServer =false;
	public static boolean isDemo = false;
	public static boolean needLogin =true;
	

	private int width;
	private int height;
	private float density;
	private float xdpi;
	private float ydpi;
	private int appSizeUp;
	private int appSizeDown;
	private int divideHeight;
	private LatLng myPosition;
	private AMapLocationListener mAMapLocationListener;
	private LocationManagerProxy mAMapLocManager;
	/**
	 * isPositionGet marks that the current request got a fix, and isLocationing marks that updates
	 * are running; the timeout reports failure only when the first is false and the second is
	 * true.
	 */
	private boolean isPositionGet =false;
	private boolean isLocationing =false;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public float getDensity() {
		return density;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	public float getXdpi() {
		return xdpi;
	}

	public void setXdpi(float xdpi) {
		this.xdpi = xdpi;
	}

	public float getYdpi() {
		return ydpi;
	}

	public void setYdpi(float ydpi) {
		this.ydpi = ydpi;
	}

	public int getAppSizeUp() {
		return appSizeUp;
	}

	public void setAppSizeUp(int appSizeUp) {
		this.appSizeUp = appSizeUp;
	}

	public int getAppSizeDown() {
		return appSizeDown;
	}

	public void setAppSizeDown(int appSizeDown) {
		this.appSizeDown = appSizeDown;
	}

	public int getDivideHeight() {
		return divideHeight;
	}

	public void setDivideHeight(int divideHeight) {
		this.divideHeight = divideHeight;
	}

	public static UMOApplication getInstance() {
		return instance;
	}

	public ReLocListener getmReLocListener() {
		return mReLocListener;
	}

	public void setmReLocListener(ReLocListener mReLocListener) {
		this.mReLocListener = null;
		this.mReLocListener = mReLocListener;
	}

	public LatLng getMyPosition() {
		return myPosition;
	}

	public void setMyPosition(LatLng myPosition) {
		this.myPosition = myPosition;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		initImageLoader(getApplicationContext());
		instance = this;
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		UMOHttpService.initService();
		initVersion();
		initLoc();
		initURL();
		initParams();
	}

	/**
	 * Replaces the hard-coded appVersion default with the versionName from the installed package.
	 */
	private void initVersion() {
		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		appVersion = info.versionName; // 版本名
	}

	private void initURL() {
		Config.readConfig(this);
	}

	/**
	 * Only builds the manager and listener; no updates arrive until enableMyLocation registers the
	 * listener.
	 */
	private void initLoc() {
		mAMapLocManager = LocationManagerProxy.getInstance(this);
		
		mAMapLocationListener = new AMapLocationListener() {

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onLocationChanged(Location location) {
			}

			@Override
			public void onLocationChanged(AMapLocation aLocation) {
				// A null fix is ignored, which leaves the pending timeout to report failure.
				if (aLocation!=null) {
					isPositionGet =true;
					double geoLat = aLocation.getLatitude();
	                double geoLng = aLocation.getLongitude();
					// Stopping updates first gives a single fix per request, and clearing
					// isLocationing means the pending timeout does nothing.
					disableMyLocation();
					SharedPreferences sharedPreferences = getSharedPreferences(SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// Coordinates are stored as decimal strings under the keys latitude and
					// longitude, so readers must parse them back into numbers.
					editor.putString("latitude", geoLat+"");
					editor.putString("longitude", geoLng+"");
					editor.commit();
					myPosition = new LatLng(geoLat, geoLng);
					if (mReLocListener != null) {
						mReLocListener.propertyEvent(myPosition);
					}
				}
			}
		};
	}

	/**
	 * On an emulator only a toast is shown, and neither a request nor a timeout starts.
	 */
	public void enableMyLocation() {
		if (UMOUtil.isEmulator()) {
			UMOUtil.showToast("Unable to locate with emulator");
		} else {
			if (mAMapLocManager != null) {
				isPositionGet =false;
				isLocationing =true;
				// Asks the lbs provider for updates no more often than every 5000 ms and 10 m of
				// movement.
				mAMapLocManager.requestLocationUpdates("lbs", 5000, 10, mAMapLocationListener);
				// The timeout of an earlier request goes, so only this request's own timeout ends it.
				mHandler.removeCallbacksAndMessages(null);
				// 超时仍未定位成功则停止定位并通知失败
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (!isPositionGet&&isLocationing) {
							disableMyLocation();
							if (mReLocListener != null) {
								mReLocListener.onLocationFailed();
							}
						}
					}
				},LOCATION_DELAY);
			}
		}
	}

	/**
	 * Stops updates without notifying the listener and leaves isPositionGet as it was.
	 */
	public void disableMyLocation() {
		if (mAMapLocManager != null) {
			isLocationing =false;
			mAMapLocManager.removeUpdates(mAMapLocationListener);
		}
	}
	
	/**
	 * Created along with the application object, so posted timeouts run on the thread that built
	 * it.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Takes the screen height in dp, subtracts a fixed 179 dp and divides the rest into 95 dp
	 * rows; the leftover dp becomes gaps. Example: 1920 px at density 3 is 640 dp, and
	 * (640-179)/95 = 4.85 gives 4 rows, so appSizeUp is 12. The leftover is 640-179-380 = 81 dp,
	 * which integer-divided by 4 gives 20 dp, or 60 px.
	 */
	private void initParams() {
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		density = dm.density;
		xdpi = dm.xdpi;
		ydpi = dm.ydpi;
		int rowNumber = (int) (((height / density) - 179) / 95);
		appSizeUp = rowNumber * 3;
		appSizeDown = 3;
		// The cast applies before the division, so the gap is first truncated to whole dp and then
		// divided as an integer.
		divideHeight = (int) (height / density - 179 - rowNumber * 95) / rowNumber;
		divideHeight = (int) (divideHeight * density);
	}

	/**
	 * Filled by addActivity and emptied by removeActivity; List.remove drops only the first
	 * matching entry, so an activity added twice stays in the list once.
	 */
	private List<UMOActivity> activities = new ArrayList<UMOActivity>();

	public void addActivity(UMOActivity activity) {
		activities.add(activity);
	}

	public void removeActivity(UMOActivity activity) {
		activities.remove(activity);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Finishes each tracked activity that is not already finishing, then kills the process.
		for (UMOActivity activity : activities) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Loads the newest queued image requests first, names disk-cache files by an MD5 of the image
	 * URI, and keeps only one size of each image in memory.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPriority(Thread.MAX_PRIORITY)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}
}
