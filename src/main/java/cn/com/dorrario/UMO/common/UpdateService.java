/*
 * Downloads the app update in a started service: the first start command shows a progress
 * notification and starts a thread that streams the package into the cache folder, and the
 * notification's stop button sends a command that ends the read loop. Afterwards the thread
 * removes the notification and either opens the installer or deletes the file.
 */
package cn.com.dorrario.UMO.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.http.UMOURL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version of the app from UMOURL.kDownloadURL, showing its progress in a
 * notification with a stop button, then hands the package to the installer.
 */
public class UpdateService extends Service {
	private static final String ACTION_STOP = "stop";
	private static final int NOTIFICATION_ID = 0x1542;
	private static final String CHANNEL = "update";

	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;
	private RemoteViews mViews;
	/**
	 * Written by the stop command on the main thread and read by the download thread on each loop
	 * pass, hence volatile.
	 */
	private volatile boolean mStopped;
	/**
	 * Non-null once a download has started; later start commands then do nothing, so only one
	 * thread runs per service instance.
	 */
	private Thread mDownload;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_STOP.equals(intent.getAction())) {
			mStopped = true;
			stopSelf();
		} else if (mDownload == null) {
			String appName = intent == null ? null : intent.getStringExtra("app_name");
			showNotification(appName == null ? getString(R.string.app_name) : appName);
			mDownload = new Thread(new Runnable() {
				@Override
				public void run() {
					download(new File(getCacheDir(), "UMO.apk"));
				}
			});
			mDownload.start();
		}
		// Not sticky: if the process is killed the service is not recreated, so an interrupted
		// download is dropped.
		return START_NOT_STICKY;
	}

	@SuppressWarnings("deprecation")
	private void showNotification(String appName) {
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From API 26 a notification needs a channel; low importance keeps the progress updates
		// silent.
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, appName,
					NotificationManager.IMPORTANCE_LOW));
			mBuilder = new Notification.Builder(this, CHANNEL);
		} else {
			mBuilder = new Notification.Builder(this);
		}
		mViews = new RemoteViews(getPackageName(), R.layout.notification_item);
		mViews.setImageViewResource(R.id.notificationImage, R.drawable.icon);
		Intent stop = new Intent(this, UpdateService.class).setAction(ACTION_STOP);
		mViews.setOnClickPendingIntent(R.id.stopButton,
				PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_IMMUTABLE));
		mBuilder.setSmallIcon(R.drawable.icon).setTicker(appName + " " + getString(R.string.downloading))
				.setOngoing(true).setContent(mViews);
		progress(0);
	}

	private void progress(int percent) {
		mViews.setTextViewText(R.id.notificationPercent, getString(R.string.downloading) + " " + percent + "%");
		mViews.setProgressBar(R.id.notificationProgress, 100, percent, false);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private void download(File file) {
		boolean done = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(UMOURL.kDownloadURL).openConnection();
			long total = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long read = 0;
			int shown = 0;
			for (int n; !mStopped && (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				read += n;
				// With an unknown length, where getContentLength gives -1, the percentage stays 0;
				// otherwise, say 2,000,000 bytes in total and 30,000 read, it is 1.
				int percent = total > 0 ? (int) (read * 100 / total) : 0;
				// Notifies only when the whole percentage rises, so the notification is rebuilt at
				// most 100 times rather than on every 8 KB buffer.
				if (percent > shown) {
					shown = percent;
					progress(percent);
				}
			}
			out.close();
			in.close();
			// A stopped download or a non-OK status counts as failed even when bytes were written.
			done = !mStopped && connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
		}
		mNotificationManager.cancel(NOTIFICATION_ID);
		if (done) {
			Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(
					FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file),
					"application/vnd.android.package-archive");
			// The installer is started from a service, which needs a new task, and must be granted
			// read access to the provider URI.
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(install);
		} else {
			file.delete();
			if (!mStopped) {
				// The toast is posted to the main looper because this runs on the download thread;
				// a stop by the user shows none.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						UMOUtil.showToast(UpdateService.this, R.string.error);
					}
				});
			}
		}
		stopSelf();
	}
}
