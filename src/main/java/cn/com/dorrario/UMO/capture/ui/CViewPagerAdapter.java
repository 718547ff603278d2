package cn.com.dorrario.UMO.capture.ui;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Pages the photo report's pictures, one view a page.
 */
public class CViewPagerAdapter extends CategoryPageAdapter {
	/**
	 * Paging is all CategoryPageAdapter's, as for AlbumViewAdapter.
	 */
	public CViewPagerAdapter(Context context, List<View> views) {
		super(views);
	}
}
