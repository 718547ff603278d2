package cn.com.dorrario.UMO.capture;

import android.view.View;

import cn.com.dorrario.UMO.capture.ui.CategoryPageAdapter;

import java.util.List;

/**
 * Pages the album of a dossier, one picture a page.
 */
public class AlbumViewAdapter extends CategoryPageAdapter {
	/**
	 * All paging comes from CategoryPageAdapter; this adds nothing.
	 */
	public AlbumViewAdapter(List<View> views) {
		super(views);
	}
}
