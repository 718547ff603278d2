/*
 * Wraps its inflated children between a header added at index 0 and a footer added last. Touch
 * interception takes over a vertical drag once it passes the touch slop: downward with the list at
 * its top, or upward with the footer visible and the list at its end. onTouchEvent turns half the
 * drag into a header height or a footer label. On release past the threshold it switches to
 * REFRESHING or LOADING and calls the matching listener. The view stays busy until the owner calls
 * onHeaderRefreshComplete or onFooterRefreshComplete, which return it to IDLE.
 */
package cn.com.dorrario.UMO.news.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A vertical layout around a list: pulled down while the list shows its top, it refreshes; pulled up
 * while the list shows its end and the footer is shown, it loads more.
 */
public class PullToRefreshView extends LinearLayout {
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;

	private final View mHeaderView;
	private final View mHeaderImage;
	private final View mHeaderProgress;
	private final TextView mHeaderText;
	private final TextView mHeaderTime;
	private final View mFooterView;
	private final View mFooterImage;
	private final View mFooterProgress;
	private final TextView mFooterText;
	/**
	 * The threshold is 60 dip in pixels, for example 120 at density 2. Since the pull is half the
	 * drag, the finger must then travel more than 240 pixels.
	 */
	private final int mThreshold;
	private final int mTouchSlop;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private int mState = IDLE;
	private float mDownY;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with this view as root but not attaching gives the header LinearLayout params,
		// which setHeaderHeight casts to.
		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderImage = mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		mFooterView = inflater.inflate(R.layout.refresh_footer, this, false);
		mFooterImage = mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgress = mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mHeaderView, 0);
		addView(mFooterView);
		// Collapses the header so it stays hidden until pulled.
		setHeaderHeight(0);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	public View getFootView() {
		return mFooterView;
	}

	public int getFootVisibility() {
		return mFooterView.getVisibility();
	}

	public void showFootView() {
		mFooterView.setVisibility(View.VISIBLE);
	}

	public void hideFootView() {
		mFooterView.setVisibility(View.GONE);
	}

	public void onHeaderRefreshComplete() {
		// The state is reset before setHeaderHeight, which reads it; in the other order the
		// refreshing label and progress would stay.
		mState = IDLE;
		mHeaderTime.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
		setHeaderHeight(0);
	}

	public void onFooterRefreshComplete() {
		mState = IDLE;
		// The footer's visibility is left as it is; hideFootView is what turns off further
		// loading.
		setFooterState(false, R.string.news_pull_up);
	}

	private void setHeaderHeight(int height) {
		LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
		lp.height = height;
		mHeaderView.setLayoutParams(lp);
		boolean refreshing = mState == REFRESHING;
		// The refreshing label wins; otherwise a height beyond the threshold shows the release
		// label.
		mHeaderText.setText(refreshing ? R.string.pull_to_refresh_refreshing_label
				: height > mThreshold ? R.string.pull_to_refresh_release_label : R.string.news_pull_down);
		mHeaderProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		mHeaderImage.setVisibility(refreshing ? View.GONE : View.VISIBLE);
	}

	private void setFooterState(boolean loading, int text) {
		mFooterText.setText(text);
		mFooterProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterImage.setVisibility(loading ? View.GONE : View.VISIBLE);
	}

	/**
	 * Returns the first AdapterView child; with none, both edge checks below report true.
	 */
	private AdapterView<?> list() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView) {
				return (AdapterView<?>) getChildAt(i);
			}
		}
		return null;
	}

	private boolean listAtTop() {
		AdapterView<?> list = list();
		// An empty list counts as at its top; otherwise the first item must be position 0 and not
		// scrolled above the top padding.
		return list == null || list.getChildCount() == 0
				|| list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	private boolean listAtEnd() {
		AdapterView<?> list = list();
		if (list == null || list.getChildCount() == 0) {
			return true;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		// True only when the last item is visible and its bottom lies within the bottom padding.
		return list.getLastVisiblePosition() == list.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}

	/** The pull (positive down, negative up) of a drag that this view takes over from the list. */
	private int pulled(MotionEvent ev) {
		// The cast applies to the difference and the halving is integer division, truncating
		// toward zero: a drag of -7 pixels gives -3.
		return (int) (ev.getRawY() - mDownY) / 2;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The list receives the down event, so this is where the start point comes from when a
			// later move is intercepted.
			mDownY = ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mState == IDLE) {
			float dy = ev.getRawY() - mDownY;
			// No takeover happens while refreshing or loading.
			return dy > mTouchSlop && listAtTop()
					|| dy < -mTouchSlop && getFootVisibility() == View.VISIBLE && listAtEnd();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While refreshing or loading, events reaching here are consumed without changing the
		// header or footer.
		if (mState != IDLE) {
			return true;
		}
		int pulled = pulled(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A downward pull sets the header height directly; an upward pull only swaps the
			// footer label, and only when the footer is shown.
			if (pulled > 0) {
				setHeaderHeight(pulled);
			} else if (getFootVisibility() == View.VISIBLE) {
				setFooterState(false, -pulled > mThreshold ? R.string.pull_to_refresh_footer_release_label
						: R.string.news_pull_up);
			}
			break;
		default:
			// Any other action ends the pull. For example, with threshold 120 and pulled 150 the
			// header snaps to 120, and because mState is set first it shows the refreshing label
			// and progress.
			if (pulled > mThreshold && mOnHeaderRefreshListener != null) {
				mState = REFRESHING;
				setHeaderHeight(mThreshold);
				mOnHeaderRefreshListener.onHeaderRefresh(this);
			} else if (-pulled > mThreshold && getFootVisibility() == View.VISIBLE
					&& mOnFooterRefreshListener != null) {
				mState = LOADING;
				// Collapses the header in case it was left open.
				setHeaderHeight(0);
				setFooterState(true, R.string.pull_to_refresh_footer_refreshing_label);
				mOnFooterRefreshListener.onFooterRefresh(this);
			} else {
				// A short pull, or one with no listener, resets both header and footer.
				setHeaderHeight(0);
				setFooterState(false, R.string.news_pull_up);
			}
			break;
		}
		return true;
	}
}
