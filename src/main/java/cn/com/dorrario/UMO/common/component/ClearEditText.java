package cn.com.dorrario.UMO.common.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import cn.com.dorrario.UMO.R;

/**
 * An EditText with a clear mark at its right end while it holds more than its default head (the
 * plate's province prefix); a tap on the mark puts the text back to the head.
 */
public class ClearEditText extends EditText implements TextWatcher {
	/**
	 * An empty head means any non-empty text shows the mark.
	 */
	private String mHead = "";
	private Drawable mClear;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Bounds are set here because setCompoundDrawables draws only within explicit bounds.
		mClear = getResources().getDrawable(R.drawable.search_clear_normal);
		mClear.setBounds(0, 0, mClear.getIntrinsicWidth(), mClear.getIntrinsicHeight());
		addTextChangedListener(this);
		showClear();
	}

	/** Sets the text every clear returns to, and puts it in the field. */
	public void setDefaultHeadString(String head) {
		mHead = head;
		setText(head);
		setSelection(head.length());
	}

	private void showClear() {
		// Hidden when the text is empty or equals the head.
		boolean show = getText().length() > 0 && !mHead.equals(getText().toString());
		Drawable[] d = getCompoundDrawables();
		// Only the right slot changes; the others are kept.
		setCompoundDrawables(d[0], d[1], show ? mClear : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Counts only when the mark shows and the touch is released inside the right padding,
		// where the mark sits.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getTotalPaddingRight()) {
			// setText fires afterTextChanged, which hides the mark again.
			setText(mHead);
			setSelection(mHead.length());
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void afterTextChanged(Editable s) {
		showClear();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
