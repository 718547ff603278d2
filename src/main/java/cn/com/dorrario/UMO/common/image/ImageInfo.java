package cn.com.dorrario.UMO.common.image;

import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * What ImageLoader loads: the picture's URL and the view that shows it (a button for the quiz).
 */
public class ImageInfo {
	private String mUrl;
	private ImageView mImageView;

	public ImageInfo(String url, ImageView imageView) {
		mUrl = url;
		mImageView = imageView;
	}

	public String getUrl() {
		return mUrl;
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public ImageButton getImageButton() {
		// Throws ClassCastException unless the view is an ImageButton.
		return (ImageButton) mImageView;
	}
}
