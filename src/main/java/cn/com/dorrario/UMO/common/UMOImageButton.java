package cn.com.dorrario.UMO.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button drawn by its background image.
 */
public class UMOImageButton extends Button {
	/**
	 * Only the inflation constructor exists, so creating one in code needs an AttributeSet.
	 */
	public UMOImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
