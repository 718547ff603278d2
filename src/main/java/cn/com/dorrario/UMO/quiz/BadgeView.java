package cn.com.dorrario.UMO.quiz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A small red count badge laid over a corner of another view. The target is wrapped in a frame
 * that also holds the badge; the badge stays hidden until show().
 */
public class BadgeView extends TextView {
	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	private final float mDensity;
	private int mPosition = POSITION_TOP_RIGHT;
	private int mMarginH;
	private int mMarginV;

	/**
	 * The target must already sit in a ViewGroup, because it is taken out and put back wrapped in
	 * a new frame. A target with no parent fails here.
	 */
	public BadgeView(Context context, View target) {
		super(context);
		mDensity = context.getResources().getDisplayMetrics().density;
		GradientDrawable background = new GradientDrawable();
		// The radius is half the 16 dp minimum height, so the badge's ends are fully round.
		background.setCornerRadius(8 * mDensity);
		background.setColor(Color.RED);
		setBackgroundDrawable(background);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (16 * mDensity));
		setMinHeight((int) (16 * mDensity));
		setPadding((int) (4 * mDensity), 0, (int) (4 * mDensity), 0);
		// Defaults to 4 dp from the target's edges, e.g. 6 px at density 1.5.
		mMarginH = mMarginV = (int) (4 * mDensity);
		setVisibility(View.GONE);
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		// The index and layout params are read before removal, so the frame takes the target's
		// exact slot.
		ViewGroup.LayoutParams params = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout frame = new FrameLayout(context);
		if (parent instanceof RelativeLayout) {
			// the frame takes the target's id, so that the rules of its neighbours still hold
			frame.setId(target.getId());
		}
		parent.addView(frame, index, params);
		// The target fills the frame. The badge is added after it, so it draws on top.
		frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		frame.addView(this);
		place();
	}

	/** Where the badge sits: one of the POSITION_ constants. */
	public void setBadgePosition(int position) {
		mPosition = position;
		place();
	}

	/** Distance from the target's edges in dip, horizontal then vertical. */
	public void setBadgeMargin(int horizontal, int vertical) {
		// Truncated to whole pixels: 3 dip at density 1.5 gives 4 px.
		mMarginH = (int) (horizontal * mDensity);
		mMarginV = (int) (vertical * mDensity);
		place();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	private void place() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Any value other than the four constants ends up bottom right.
		boolean top = mPosition == POSITION_TOP_LEFT || mPosition == POSITION_TOP_RIGHT;
		boolean left = mPosition == POSITION_TOP_LEFT || mPosition == POSITION_BOTTOM_LEFT;
		lp.gravity = (top ? Gravity.TOP : Gravity.BOTTOM) | (left ? Gravity.LEFT : Gravity.RIGHT);
		lp.setMargins(mMarginH, mMarginV, mMarginH, mMarginV);
		setLayoutParams(lp);
	}
}
