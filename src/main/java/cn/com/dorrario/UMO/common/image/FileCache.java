package cn.com.dorrario.UMO.common.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The disc half of ImageLoader's cache: one file a URL in the app's cache folder.
 */
public class FileCache {
	private File mCacheDir;

	public FileCache(Context context) {
		mCacheDir = new File(context.getCacheDir(), "images");
		// An existing folder is fine; the result is not checked.
		mCacheDir.mkdirs();
	}

	/** The file that holds the URL's picture; it exists only once written. */
	public File getFile(String url) {
		// Named by the URL's hash code, so one URL always maps to the same file.
		return new File(mCacheDir, String.valueOf(url.hashCode()));
	}

	public void writeFile(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			// Stops at end of stream. The caller closes in.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
