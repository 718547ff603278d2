package cn.com.dorrario.UMO.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.quiz.QuizActivity;

import com.amap.api.maps.AMap;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared helpers: toasts, the confirmation dialog, GPS, resource look-up, digests and the stored
 * login.
 */
public class UMOUtil {

	/**
	 * Uses the application, so it needs no activity at hand.
	 */
	public static void showToast(int resId) {
		showToast(UMOApplication.getInstance(), resId);
	}

	public static void showToast(String text) {
		showToast(UMOApplication.getInstance(), text);
	}

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}

	public static void showToast(Context context, String text) {
		// Shown with the application context, so the toast holds no reference to an activity.
		Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	public static void showDialog(Context context, int msgResId, View.OnClickListener okListener) {
		showDialog(context, context.getString(msgResId), okListener);
	}

	/**
	 * Asks a yes/no question; OK runs the listener, both buttons close the dialog.
	 */
	public static void showDialog(Context context, String msg, final View.OnClickListener okListener) {
		confirmDialog(context, msg, okListener);
	}

	/**
	 * Shows the dialog and returns it, so callers can change its views afterwards.
	 */
	private static Dialog confirmDialog(Context context, String msg, final View.OnClickListener okListener) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.umo_dialog_layout);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(msg);
		dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissed before the listener runs, so a listener that opens another dialog
				// finds this one already gone.
				dialog.dismiss();
				// A null listener leaves OK just closing the dialog.
				if (okListener != null) {
					okListener.onClick(v);
				}
			}
		});
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}

	public static boolean checkGPS(Context context) {
		// Only the GPS provider counts; network location alone gives false.
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Opens the location settings; the caller goes on in onActivityResult with request code 0.
	 */
	public static void openGPS(Activity activity) {
		showToast(activity, R.string.need_gps_open);
		activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
	}

	public static boolean isEmulator() {
		// Judged only from build strings, so any build whose strings match these patterns counts
		// as an emulator.
		return Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator") || Build.PRODUCT.startsWith("sdk");
	}

	/** Compares two dotted version names part by part, numbers as numbers ("2.10" is newer than "2.9"). */
	public static int compareVersion(String a, String b) {
		// split takes a regex, hence the escaped dot. A missing part counts as "0", so "2.1"
		// equals "2.1.0".
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
			// Digit-only parts compare as numbers (10 > 9). Otherwise they compare as strings, so
			// only the sign of the result is meaningful.
			int d = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (d != 0) return d;
		}
		return 0;
	}

	public static int getResID(Context context, String defType, String name, String packageName) {
		// Returns 0 when no resource by that name and type exists.
		return context.getResources().getIdentifier(name, defType, packageName);
	}

	/**
	 * The digest of the text in lower-case hex, as the server stores passwords.
	 */
	public static String encode(String algorithm, String text) {
		try {
			// Encoding as UTF-8 first gives the same digest on every device, whatever its default
			// charset.
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking keeps each byte in 0..255, so it prints as exactly two digits: -1
				// becomes "ff". MD5 then gives 32 characters and SHA-1 gives 40.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both checked exceptions become unchecked, so an unknown algorithm name fails at the
			// call.
			throw new IllegalArgumentException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void saveLoginInformation(Context context, String token, String userName, String password) {
		SharedPreferences.Editor editor = context.getSharedPreferences(UMOApplication.SHAREDPREFERENCES_NAME,
				Context.MODE_PRIVATE).edit();
		editor.putString("token", token);
		editor.putString("username", userName);
		editor.putString("password", password);
		// commit writes at once and reports success. The memory copy is filled before the header
		// call, which runs last.
		editor.commit();
		LoginInformation.getInstance().setmToken(token);
		LoginInformation.getInstance().setmUserName(userName);
		LoginInformation.getInstance().setmPassword(password);
		UMOHttpService.addHeader();
	}

	/**
	 * Forgets the stored login; the user name stays to fill in the next sign-in.
	 */
	public static void clearLoginInformation(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(UMOApplication.SHAREDPREFERENCES_NAME,
				Context.MODE_PRIVATE).edit();
		editor.remove("token");
		editor.remove("password");
		editor.commit();
		LoginInformation.getInstance().setmToken(null);
		LoginInformation.getInstance().setmPassword(null);
		// Runs after the in-memory token is cleared.
		UMOHttpService.removeHeader();
	}

	/**
	 * Decodes the picture at the path, keeping one pixel in inSampleSize along each side.
	 */
	public static Bitmap decodeBigPic(String path, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A value of 4 turns a 4000x3000 picture into 1000x750, a sixteenth of the pixels.
		// decodeFile returns null when the file cannot be decoded.
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		// ARGB_8888 so the cut-off corners can be transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// pixels is the corner radius on both axes. This rounded rectangle is the mask.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		// SRC_IN keeps the picture only where the mask was drawn; everything outside it stays
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** Writes the bitmap to the path as a JPEG. */
	public static void writeToFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			// Quality 90 of 100. Failures are only printed, so the caller cannot tell whether the
			// write worked.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fades an image in the first time it is shown.
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Static, so a URL fades in only on its first display in the process, whichever listener
		 * shows it.
		 */
		static final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

		private QuizActivity mQuiz;
		private int mSteps;

		/**
		 * Leaves mQuiz null, so countDown does nothing.
		 */
		public AnimateFirstDisplayListener(Activity activity) {
		}

		/** Also counts the quiz's pictures down, loaded or failed, and hides its progress at the last. */
		public AnimateFirstDisplayListener(QuizActivity activity, int steps) {
			mQuiz = activity;
			// steps should equal the number of pictures loaded with this listener. Each
			// completion, failure or cancel counts one.
			mSteps = steps;
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null && displayedImages.add(imageUri)) {
				FadeInBitmapDisplayer.animate((ImageView) view, 500);
			}
			countDown();
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			countDown();
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			countDown();
		}

		private void countDown() {
			// The bar is hidden once, on exactly zero. Calls past that go negative and do nothing
			// more.
			if (mQuiz != null && --mSteps == 0) {
				mQuiz.hideProgressBar();
			}
		}
	}

	/**
	 * Lays the intro picture over the frame the first time a screen opens; a tap takes it away for
	 * good. The flag is kept in the preferences file prefName.
	 */
	public static void showFrameIntro(String prefName, Activity activity, int drawableResId, FrameLayout layout) {
		showIntro(prefName, activity, drawableResId, layout);
	}

	public static void showIntro(String prefName, Activity activity, int drawableResId, RelativeLayout layout) {
		showIntro(prefName, activity, drawableResId, (ViewGroup) layout);
	}

	private static void showIntro(String prefName, Activity activity, int drawableResId, final ViewGroup layout) {
		final SharedPreferences preferences = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// The default of true means a file without the flag is a first visit.
		if (!preferences.getBoolean("isFirstIn", true)) {
			return;
		}
		final ImageView intro = new ImageView(activity);
		intro.setImageResource(drawableResId);
		// Stretched to fill the frame, whatever the picture's aspect ratio.
		intro.setScaleType(ImageView.ScaleType.FIT_XY);
		intro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layout.removeView(intro);
				// The flag is written only on a tap, so leaving without tapping shows the intro
				// again next time.
				preferences.edit().putBoolean("isFirstIn", false).commit();
			}
		});
		// Added last, so it lies over every existing child.
		layout.addView(intro, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Deletes the photos, videos and recordings the capture screens keep under UMO/Cache/Capture.
	 */
	public static boolean DeleteCaptureCache() {
		// The path is relative to the external storage root.
		return delete(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "UMO/Cache/Capture"));
	}

	private static boolean delete(java.io.File file) {
		boolean deleted = true;
		java.io.File[] children = file.listFiles();
		if (children != null) {
			for (java.io.File child : children) {
				// Children go first, since a non-empty folder cannot be deleted. &= keeps going
				// after a failure.
				deleted &= delete(child);
			}
		}
		// A file already gone counts as deleted, so a missing cache folder gives true.
		return (file.delete() || !file.exists()) && deleted;
	}

	/**
	 * Forgets the plates remembered by the arrears and illegal-parking look-ups; the login stays.
	 */
	public static boolean deletePreferencesCache() {
		Context context = UMOApplication.getInstance();
		// The single & makes both files clear even when the first commit fails.
		return context.getSharedPreferences("umo_preferences_arrears_plate", Context.MODE_PRIVATE).edit().clear().commit()
				& context.getSharedPreferences("umo_preferences_illegal_plate", Context.MODE_PRIVATE).edit().clear().commit();
	}

	/** Toast with a duration: 0 short, 1 long, as Toast's own constants. */
	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context.getApplicationContext(), text, duration).show();
	}

	/** Whether the map is there to draw on; says so when it is not. */
	public static boolean checkReady(Context context, AMap aMap) {
		if (aMap == null) {
			showToast(context, "The map is not ready");
			return false;
		}
		return true;
	}

	/** Joins the entries with MessageCode.UMO_STRING_SPLIT, as the recent-plate lists are kept. */
	public static String builderListString(String[] entries) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < entries.length; i++) {
			// The separator goes before every entry but the first: {"a", "b"} gives "a", the
			// separator, "b". An empty array gives "".
			sb.append(i == 0 ? "" : MessageCode.UMO_STRING_SPLIT).append(entries[i]);
		}
		return sb.toString();
	}

	/** Splits a string of builderListString; "" gives one empty entry. */
	public static String[] getArrayFromListString(String listString) {
		// The separator is read as a regex. Trailing empty entries are dropped.
		return listString.split(MessageCode.UMO_STRING_SPLIT);
	}

	/**
	 * Asks a yes/no question under a title; OK runs the listener, both buttons close the dialog.
	 */
	public static void showDialog(Context context, String title, String msg, View.OnClickListener okListener) {
		titledDialog(context, title, msg, okListener);
	}

	/** Tells the message under a title; OK alone closes it. */
	public static void showDialog(Context context, String title, String msg) {
		// Cancel is hidden after the dialog is already showing.
		titledDialog(context, title, msg, null).findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
	}

	private static Dialog titledDialog(Context context, String title, String msg, View.OnClickListener okListener) {
		// confirmDialog has already shown it, so the title is set on a visible dialog.
		Dialog dialog = confirmDialog(context, msg, okListener);
		TextView titleView = (TextView) dialog.findViewById(R.id.dialog_sub_title);
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
		return dialog;
	}

	public static boolean existSDCard() {
		// True only when mounted for writing; read-only storage is a different state.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True while the external storage has room for captures: at least 10 MB free. */
	public static boolean getSDFreeSize() {
		// 10L keeps the product a long: 10 × 1024 × 1024 = 10,485,760 bytes.
		return Environment.getExternalStorageDirectory().getUsableSpace() >= 10L * 1024 * 1024;
	}
}
