package cn.com.dorrario.UMO.news.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The news list inside PullToRefreshView, which does the pulling.
 */
public class NListView extends ListView {
	/**
	 * Adds nothing to ListView; PullToRefreshView finds it as its first AdapterView child.
	 */
	public NListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
