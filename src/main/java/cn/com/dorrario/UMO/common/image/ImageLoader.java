/*
 * Shows one image for one ImageInfo. It looks first in the memory cache, then in the file cache,
 * and only then starts a network fetch whose reply arrives on imageHandler. A downloaded bitmap is
 * added to the memory cache and also written as JPEG to the file cache, so the next showImage for
 * the same URL is served locally. When a QuizActivity is given, the image goes onto the
 * ImageButton with rounded corners and the activity's progress bar is updated. Otherwise it goes
 * onto the ImageView.
 */
package cn.com.dorrario.UMO.common.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.quiz.QuizActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class ImageLoader {
	
	public static final String TAG = "cn.com.dorrario.UMO.QuizActivity";
	/**
	 * Holds the pending download so that a repeat showImage call can cancel it before starting
	 * another.
	 */
	private AsyncTask<?, ?, ?> imageTask;
	private MemoryCache memoryCache;
	private FileCache fileCache;
	private ImageInfo imageInfo;
	/**
	 * Tags the HTTP reply for imageHandler; messages with any other code are ignored.
	 */
	private static final int code_image = 0x9110;
	private QuizActivity quizActivity;
	private Bitmap finalBitmap;
	
	/**
	 * Quiz mode: with quizActivity set, both showImage and the handler use the ImageButton and the
	 * progress bar.
	 */
	public ImageLoader(ImageInfo imageInfo, Context context, QuizActivity quizActivity) {
		this.imageInfo = imageInfo;
		this.memoryCache = new MemoryCache();
		this.fileCache = new FileCache(context);
		this.quizActivity = quizActivity;
	}
	
	/**
	 * quizActivity stays null, so the result is always shown on the ImageView.
	 */
	public ImageLoader(ImageInfo imageInfo, Context context) {
		this.imageInfo = imageInfo;
		this.memoryCache = new MemoryCache();
		this.fileCache = new FileCache(context);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == code_image) {
				finalBitmap = (Bitmap) msg.obj;
				// A null or zero-width result counts as a failure. Nothing is cached, and in quiz
				// mode the progress bar is hidden so it does not keep spinning.
				if(finalBitmap != null && finalBitmap.getWidth() > 0) {
					memoryCache.put(imageInfo.getUrl(), finalBitmap);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// Re-encoded at JPEG quality 50, so the file copy is lossy compared with the
					// bitmap shown now.
					finalBitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
					ByteArrayInputStream is = new ByteArrayInputStream(os.toByteArray());
					try {
						fileCache.writeFile(is, fileCache.getFile(imageInfo.getUrl()));
						is.close();
						os.flush();
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(quizActivity != null) {
						initQuizImg(imageInfo.getImageButton());
						imageInfo.getImageButton().setImageBitmap(UMOUtil.toRoundCorner(finalBitmap, 10));
						// QuizActivity.steps is a static counter shared by all loaders. Each
						// finished download lowers it by one, and the bar is hidden once it
						// reaches zero or less.
						QuizActivity.steps--;
						if(QuizActivity.steps <= 0) {
							quizActivity.hideProgressBar();
						}
					} else {
						imageInfo.getImageView().setImageBitmap(finalBitmap);
					}
				}
				else
				{
					if(quizActivity != null){
						quizActivity.hideProgressBar();
					}
				}
			}
		}
	};
	
	private void initQuizImg(ImageButton imgButton) {
		imgButton.setScaleType(ImageView.ScaleType.FIT_XY);
		imgButton.setPadding(5, 5, 5, 5);
		imgButton.setBackgroundResource(R.drawable.quiz_img_bg);
	}
	
	public void showImage() {
		ImageView img = null;
		ImageButton imgButton = null;
		if(quizActivity != null) {
			imgButton = imageInfo.getImageButton();
		} else {
			img = imageInfo.getImageView();
		}
		String url = imageInfo.getUrl();
		finalBitmap = memoryCache.getImage(url);
		if (finalBitmap != null) {
			Log.d(TAG, "get from memory cache");
			if(quizActivity != null && imgButton != null) {
				initQuizImg(imgButton);
				imgButton.setImageBitmap(UMOUtil.toRoundCorner(finalBitmap, 10));
				// On a cache hit the bar is hidden directly and QuizActivity.steps is left
				// unchanged.
				quizActivity.hideProgressBar();
			} else {
				img.setImageBitmap(finalBitmap);
			}
		} else {
			File file = fileCache.getFile(url);
			// A file that no longer decodes is fetched again, as a missing one is.
			if (file.exists() && (finalBitmap = UMOUtil.decodeBigPic(file.getAbsolutePath(), 200)) != null) {
				Log.d(TAG, "from file");
				memoryCache.put(imageInfo.getUrl(), finalBitmap);
				if(quizActivity != null && imgButton != null) {
					initQuizImg(imgButton);
					imgButton.setImageBitmap(UMOUtil.toRoundCorner(finalBitmap, 10));
					quizActivity.hideProgressBar();
				} else {
					img.setImageBitmap(finalBitmap);
				}
			} else {	
				// Cancels this loader's earlier fetch so that only the latest reply fills the
				// view.
				if((imageTask != null) && !imageTask.isCancelled()) { 
					imageTask.cancel(true);
				}
				// The reply comes back through imageHandler tagged with code_image, and is handled
				// on the thread that created the handler.
				imageTask = UMOHttpService.get(url, null, imageHandler, code_image, "1");
			}
		}
	}
}
