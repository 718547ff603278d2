/*
 * A tile-like button built as a RelativeLayout. The constructor reads the title, type, background,
 * color and icon from XML attributes, creates three children (a fingerprint overlay, a title and
 * an icon), and arranges them by type. Touch handling plays a zoom-in animation while pressed and
 * a zoom-out animation when released. It also shows the overlay only during a press, and calls its
 * own listener on release. Changing the type after construction only updates the stored value that
 * getmType returns.
 */
package cn.com.dorrario.UMO.newmenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

public class UMORectangleButton extends RelativeLayout {
	
	/**
	 * Values of the XML "type" attribute; the constructor's switch picks the child layout from
	 * them.
	 */
	public static final int SQUARE = 0;
	public static final int RECTANGLE = 1;
	
    /**
     * IDs given to the children so RelativeLayout rules can refer to them; the title's RIGHT_OF
     * rule uses ICON.
     */
    private static final int TITLE = 0;
    private static final int FINGER = 1;
    private static final int ICON = 2;
    
	/**
	 * Attribute values read once in the constructor; the fingerprint drawable always comes from a
	 * fixed resource rather than from XML.
	 */
	private int mType;
	private String mTitle;
	private Drawable mBackground;
	private int mColor;
	private Drawable mIcon;
	private Drawable mFingerPrint;
	
    private TextView mTitleTextView;
    private ImageView mIconImageView;
    private ImageView mFingerPrintImageView;
    private RelativeLayout.LayoutParams mTitleLp;
    private RelativeLayout.LayoutParams mFingerLp;
    private RelativeLayout.LayoutParams mIconLp;
	
	public UMORectangleButton(Context context, AttributeSet attrs) {

		super(context, attrs);
		// 通过TypedArray拿到自定义属性
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.UMORectangleButton);
		mTitle = typedArray.getString(R.styleable.UMORectangleButton_title);
		// A missing type attribute gives 0, so the SQUARE layout is the default.
		mType = typedArray.getInt(R.styleable.UMORectangleButton_type, 0);
		mBackground = typedArray.getDrawable(R.styleable.UMORectangleButton_background);
		// The color defaults to 0 and is applied only when no background drawable was given.
		mColor = typedArray.getColor(R.styleable.UMORectangleButton_color, 0);
		mIcon = typedArray.getDrawable(R.styleable.UMORectangleButton_icon);
		mFingerPrint = this.getResources().getDrawable(R.drawable.fingerprint);
		typedArray.recycle();
		
		mTitleTextView = new TextView(context);
	    mFingerPrintImageView = new ImageView(context);
        mIconImageView = new ImageView(context);

        mTitleTextView.setId(TITLE);
        mFingerPrintImageView.setId(FINGER);
        mIconImageView.setId(ICON);
		
		// density converts dp sizes to pixels: at density 2.0, the rectangle's 10 dp padding
		// becomes 20 px and its 30 dp icon becomes 60 px.
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics(); 
		float density  = dm.density;
		
		switch (mType) {
		// Rectangle layout: horizontal padding only, a small icon at the left edge, and the title
		// after it. The title is anchored both right of the icon and to the parent's right, so it
		// spans the width between them.
		case RECTANGLE:
			setPadding((int)(10 * density), 0, (int)(10 * density), 0);
			mIconLp  = new RelativeLayout.LayoutParams((int)(30 * density), (int)(30 * density));
			mFingerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mTitleLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mTitleLp.addRule(RelativeLayout.CENTER_VERTICAL);
			mTitleLp.setMargins((int)(5 * density), 0, (int)(5 * density), 0);
			mIconLp.addRule(RelativeLayout.CENTER_VERTICAL);
			mIconLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mFingerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mTitleLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mTitleLp.addRule(RelativeLayout.RIGHT_OF, ICON);
			mFingerPrintImageView.setScaleType(ScaleType.CENTER_CROP);
			mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			break;
		// Square layout: padding on all four sides, a large centred icon, and the title pinned to
		// the top-left corner.
		case SQUARE:
			setPadding((int)(10 * density), (int)(10 * density), (int)(10 * density), (int)(10 * density));
			mIconLp = new RelativeLayout.LayoutParams((int)(90 * density), (int)(90 * density));
			mFingerLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mTitleLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mIconLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mFingerLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			mTitleLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mTitleLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
		}
		
		// Children are added overlay first, so the title and icon are drawn above the fingerprint
		// image.
		addView(mFingerPrintImageView, mFingerLp);
        addView(mTitleTextView, mTitleLp);
        addView(mIconImageView, mIconLp);
        
        mTitleTextView.setText(mTitle);
        // Keeps a long title on one line instead of wrapping inside the tile.
        mTitleTextView.setSingleLine(true);
        mTitleTextView.setTextColor(Color.WHITE);
        mFingerPrintImageView.setImageDrawable(mFingerPrint);
        mIconImageView.setImageDrawable(mIcon);
        // The overlay stays hidden until onTouchEvent sees ACTION_DOWN.
        mFingerPrintImageView.setVisibility(View.GONE);
        
        // A background drawable takes precedence over the color attribute.
        if (mBackground != null) {
			setBackgroundDrawable(mBackground);
		} else {
			setBackgroundColor(mColor);
		}
	}
	
	/**
	 * Returns true for down, move, up and cancel, so the view keeps receiving the gesture; any
	 * other action is passed to super.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Animation buttonZoomIn = AnimationUtils.loadAnimation(
					getContext(), R.anim.button_zoom_in);
			// setFillAfter keeps the zoomed state after the animation ends, until the zoom-out
			// animation replaces it.
			buttonZoomIn.setFillAfter(true);
			startAnimation(buttonZoomIn);
			mFingerPrintImageView.setVisibility(View.VISIBLE);
			break;
		case MotionEvent.ACTION_CANCEL:
			Animation buttonZoomOutCancel = AnimationUtils.loadAnimation(
					getContext(), R.anim.button_zoom_out);
			buttonZoomOutCancel.setFillAfter(true);
			startAnimation(buttonZoomOutCancel);
			mFingerPrintImageView.setVisibility(View.GONE);
			break;
		// Releasing the press reverses the zoom and hides the overlay. The listener is called on
		// any ACTION_UP, with no check of where the finger was lifted.
		case MotionEvent.ACTION_UP:
			Animation buttonZoomOutUp = AnimationUtils.loadAnimation(
					getContext(), R.anim.button_zoom_out);
			buttonZoomOutUp.setFillAfter(true);
			startAnimation(buttonZoomOutUp);
			mFingerPrintImageView.setVisibility(View.GONE);
			if (mOnClickListener != null) {
				mOnClickListener.onClick(this);
			}
			
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			return super.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * Separate from View's own click listener: since ACTION_UP never reaches super.onTouchEvent, a
	 * listener set with setOnClickListener is not called for taps here.
	 */
	private View.OnClickListener mOnClickListener;

	public View.OnClickListener getmOnClickListener() {
		return mOnClickListener;
	}

	public void setmOnClickListener(View.OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}

	public int getmType() {
		return mType;
	}

	/**
	 * Only stores the value; the children's layout chosen in the constructor is not rebuilt.
	 */
	public void setmType(int mType) {
		this.mType = mType;
	}
	
}
