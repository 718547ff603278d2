/*
 * A ListView with a pull-to-refresh header and a load-more footer, driven by its own touch
 * handling. Dragging down from the top grows the header. Releasing past a 60 dp threshold sets the
 * refreshing state, holds the header open and calls onRefresh, and it stays that way until
 * stopRefresh is called. Loading more comes from a release after pulling up past the threshold at
 * the end, or from a footer tap. It runs only after enablePullUp(true), and it sets the loading
 * state and calls onLoadMore until stopLoading clears it. Every touch event is still passed on for
 * normal scrolling.
 */
package cn.com.dorrario.UMO.capture.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;

/**
 * A list that refreshes when pulled down from its top and, once enabled, loads more when pulled up
 * from its end or when its footer is tapped.
 */
public class HistoryListView extends ListView {
	public interface HistoryListListener {
		void onRefresh();

		void onLoadMore();
	}

	private final View mHeaderContent;
	private final TextView mHeaderHint;
	private final TextView mHeaderTime;
	private final View mHeaderProgress;
	private final View mHeaderArrow;
	private final View mFooterContent;
	private final TextView mFooterHint;
	private final View mFooterProgress;
	private final int mThreshold;
	private HistoryListListener mListener;
	private boolean mPullUp;
	private boolean mRefreshing;
	private boolean mLoading;
	private float mStartY;

	public HistoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		View header = LayoutInflater.from(context).inflate(R.layout.capture_history_head, null);
		mHeaderContent = header.findViewById(R.id.h_listView_head);
		mHeaderHint = (TextView) header.findViewById(R.id.h_listView_header_hint_textView);
		mHeaderTime = (TextView) header.findViewById(R.id.h_listView_header_time);
		mHeaderProgress = header.findViewById(R.id.h_listView_header_progressbar);
		mHeaderArrow = header.findViewById(R.id.h_listView_header_arrow);
		// Header and footer are added as unselectable rows and count in getCount, so the last
		// position is the footer itself.
		addHeaderView(header, null, false);
		View footer = LayoutInflater.from(context).inflate(R.layout.capture_history_foot, null);
		mFooterContent = footer.findViewById(R.id.h_listView_footer_content);
		mFooterHint = (TextView) footer.findViewById(R.id.h_listView_footer_hint_textView);
		mFooterProgress = footer.findViewById(R.id.h_listView_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// The list starts with the header collapsed and the footer hidden.
		setHeaderHeight(0);
		enablePullUp(false);
	}

	public void setHistoryListListener(HistoryListListener listener) {
		mListener = listener;
	}

	public void enablePullUp(boolean enable) {
		mPullUp = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	public void stopRefresh() {
		mRefreshing = false;
		setHeaderHeight(0);
	}

	public void stopLoading() {
		// Resets the footer's hint and hides its spinner, so another load can start.
		mLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setText(R.string.h_listView_footer_hint_normal);
	}

	/**
	 * The hint shows loading while refreshing, ready once the header is taller than the threshold,
	 * and normal otherwise. The spinner and the arrow swap with the refreshing state.
	 */
	private void setHeaderHeight(int height) {
		mHeaderContent.getLayoutParams().height = height;
		mHeaderContent.setLayoutParams(mHeaderContent.getLayoutParams());
		mHeaderHint.setText(mRefreshing ? R.string.h_listView_header_hint_loading
				: height > mThreshold ? R.string.h_listView_header_hint_ready : R.string.h_listView_header_hint_normal);
		mHeaderProgress.setVisibility(mRefreshing ? View.VISIBLE : View.GONE);
		mHeaderArrow.setVisibility(mRefreshing ? View.GONE : View.VISIBLE);
	}

	private void startLoadMore() {
		// Blocks a second load while one is running, and blocks loading when pull-up is off or no
		// listener is set.
		if (mPullUp && !mLoading && mListener != null) {
			mLoading = true;
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterHint.setText(R.string.h_listView_header_hint_loading);
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Finger travel since the down event is halved to damp the pull. A 200-pixel drag at
		// density 1 gives 100, which is past the 60-pixel threshold.
		float pulled = (ev.getRawY() - mStartY) / 2;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Position 0 is the header, so the header grows only when the list is scrolled to its
			// top and no refresh is running.
			if (!mRefreshing && pulled > 0 && getFirstVisiblePosition() == 0) {
				setHeaderHeight((int) pulled);
			} else if (mPullUp && !mLoading && pulled < 0 && getLastVisiblePosition() == getCount() - 1) {
				mFooterHint.setText(-pulled > mThreshold ? R.string.h_listView_footer_hint_ready
						: R.string.h_listView_footer_hint_normal);
			}
			break;
		// Every action other than down and move, including up and cancel, ends the pull.
		default:
			if (!mRefreshing && pulled > mThreshold && getFirstVisiblePosition() == 0) {
				mRefreshing = true;
				setHeaderHeight(mThreshold);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (!mRefreshing) {
				// A short pull collapses the header. During a refresh, the header instead stays at
				// threshold height.
				setHeaderHeight(0);
			}
			// startLoadMore repeats the pull-up and loading checks, so this release cannot start a
			// second load.
			if (-pulled > mThreshold && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
