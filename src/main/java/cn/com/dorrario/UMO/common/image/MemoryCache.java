/*
 * Caches bitmaps by key in one static, access-ordered map shared by every instance. The total size
 * is capped at a third of the VM's maximum heap. Before each put, the pixel bytes of all entries
 * are added up, and if the total is over the cap, entries are dropped starting from the least
 * recently used.
 */
package cn.com.dorrario.UMO.common.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryCache {
	private static final String TAG = "cn.com.dorrario.UMO.QuizActivity";
	/**
	 * The third argument, true, makes iteration run from least to most recently accessed, which
	 * the eviction loop depends on.
	 */
	private static Map<String, Bitmap> cacheMap = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
	/**
	 * For example, a 192 MB heap gives a 64 MB cap.
	 */
	private long maxMemory = Runtime.getRuntime().maxMemory() / 3;
	
	public MemoryCache() {
		Log.d(TAG, "the max memory is " + maxMemory/(1024 * 1024) + "MB");
	}
	
	public Bitmap getImage(String id) {
		Bitmap bitmap = null;
		if(cacheMap.containsKey(id)) {
			Log.d(TAG, "run getImage in MemoryCache");
			bitmap = cacheMap.get(id);
		}
		return bitmap;
	}
	
	public synchronized void put(String id, Bitmap bitmap) {
		checkMemorySize();
		Log.d(TAG, "key is " + id + " bitmap is " + bitmap);
		cacheMap.put(id, bitmap);
	}
	
	private void checkMemorySize() {
		long size = 0;
		int rowBytes;
		Iterator<Map.Entry<String, Bitmap>> iterator = cacheMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, Bitmap> entry = iterator.next();
			rowBytes = entry.getValue().getRowBytes();
			// rowBytes times height is the bitmap's pixel memory. For example, a 400 px wide
			// ARGB_8888 bitmap has 1600 bytes per row, and with 300 rows that is 480000 bytes.
			size += rowBytes * entry.getValue().getHeight();
		}
		// The check runs before the new bitmap is added, so the map can end up above the cap by
		// that bitmap's size.
		if (size > maxMemory) {
			// evict least recently used entries until the cache fits again
			iterator = cacheMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Bitmap> entry = iterator.next();
				rowBytes = entry.getValue().getRowBytes();
				size -= rowBytes * entry.getValue().getHeight();
				iterator.remove();
				if (size < maxMemory) {
					break;
				}
			}
		}
		Log.d(TAG, "new size of cache map is " + cacheMap.size());
	}
}
