package cn.com.dorrario.UMO.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A scroll view that always lets the page bounce past its ends.
 */
public class UMOFlexibleScrollView extends ScrollView {
	public UMOFlexibleScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set after super, so it overrides any over-scroll mode given in the layout XML.
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
	}
}
