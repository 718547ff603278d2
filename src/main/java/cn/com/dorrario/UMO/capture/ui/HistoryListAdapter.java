/*
 * Shows a dossier's history steps as chat bubbles. A row's view type depends on whether its
 * operator equals the signed-in user name from LoginInformation. The list reports two view types,
 * so a recycled row is only handed back for a row on the same side. Each bind fills in the time
 * and the "operator: details" text. For steps with pictures, it also adds a click listener that
 * passes the step to HistoryDetailInterface.showImages.
 */
package cn.com.dorrario.UMO.capture.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.capture.HistoryItem;
import cn.com.dorrario.UMO.common.LoginInformation;

import java.util.List;

/**
 * A dossier's history as a conversation: the signed-in user's own steps on the right, the city's
 * on the left. A tap on a step with pictures opens them.
 */
public class HistoryListAdapter extends BaseAdapter {
	public interface HistoryDetailInterface {
		void showImages(HistoryItem item);
	}

	private final List<HistoryItem> mList;
	private final LayoutInflater mInflater;
	private HistoryDetailInterface mInterface;

	public HistoryListAdapter(Context context, List<HistoryItem> list) {
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	public void setHistoryDetailInterface(HistoryDetailInterface historyDetailInterface) {
		mInterface = historyDetailInterface;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		String me = LoginInformation.getInstance().getmUserName();
		// A null user name puts every step on the left.
		return me != null && me.equals(mList.get(position).getOperator()) ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The layout is chosen only when inflating. Reuse still works because the list passes
			// back only a view of the same type.
			convertView = mInflater.inflate(getItemViewType(position) == 1 ? R.layout.history_item_right
					: R.layout.history_item_left, parent, false);
		}
		final HistoryItem item = mList.get(position);
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(item.getTime());
		TextView content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
		content.setText(item.getOperator() + ": " + item.getDetails());
		// The listener is cleared for steps without pictures, because a recycled view may still
		// hold one from a step that had them.
		content.setOnClickListener(!item.hasImages() ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInterface != null) {
					mInterface.showImages(item);
				}
			}
		});
		return convertView;
	}
}
