package cn.com.dorrario.UMO.capture;

import android.graphics.Bitmap;

/**
 * One captured photo: when it was taken, the picture shown and the path of its file. The item made
 * without arguments is the "default" add-photo tile.
 */
public class ImageItem {
	private String mTime;
	private Bitmap mSource;
	private String mImageName;

	public ImageItem() {
		// The add-photo tile has no time and no bitmap, and is marked by the name "default".
		this(null, null, "default");
	}

	public ImageItem(String time, Bitmap source, String imageName) {
		mTime = time;
		mSource = source;
		mImageName = imageName;
	}

	public String getTime() {
		return mTime;
	}

	public Bitmap getSource() {
		return mSource;
	}

	public String getImageName() {
		return mImageName;
	}
}
