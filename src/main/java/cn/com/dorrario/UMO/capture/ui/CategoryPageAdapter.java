/*
 * Pages a list of views built in advance. A page's view is added to the pager when needed and
 * removed when the pager drops it. The view itself is the page key, so isViewFromObject compares
 * by identity, and a null list gives no pages.
 */
package cn.com.dorrario.UMO.capture.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages a fixed list of prebuilt views, one view a page.
 */
public class CategoryPageAdapter extends PagerAdapter {
	private List<View> mViews;

	public CategoryPageAdapter(List<View> views) {
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews != null ? mViews.size() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The view must have no parent yet. destroyItem removes it, so it can be added again
		// later.
		container.addView(mViews.get(position));
		return mViews.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
