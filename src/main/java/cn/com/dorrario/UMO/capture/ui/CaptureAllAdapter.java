/*
 * Fills the dossier list rows from HistoryDossierItem objects. It turns the numeric type into a
 * name from the category_list array and the status into text from the capture_status array, both
 * loaded once when the adapter is built. Rows are recycled, and each bind attaches a listener that
 * hands the whole item to HistoryAllInterface.showDetail.
 */
package cn.com.dorrario.UMO.capture.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.capture.HistoryDossierItem;

import java.util.List;

/**
 * The rows of the dossier list: number, category, upload time and status; a tap opens the dossier.
 */
public class CaptureAllAdapter extends BaseAdapter {
	public interface HistoryAllInterface {
		void showDetail(HistoryDossierItem item);
	}

	private final List<HistoryDossierItem> mList;
	private final LayoutInflater mInflater;
	private final String[] mCategories;
	private final String[] mStatuses;
	private HistoryAllInterface mInterface;

	public CaptureAllAdapter(List<HistoryDossierItem> list, Context context) {
		mList = list;
		mInflater = LayoutInflater.from(context);
		mCategories = context.getResources().getStringArray(R.array.category_list);
		mStatuses = context.getResources().getStringArray(R.array.capture_status);
	}

	public void setHistoryAllInterface(HistoryAllInterface historyAllInterface) {
		mInterface = historyAllInterface;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.capture_history_all_item_new, parent, false);
		}
		// A type outside the category array, such as -1 or a value equal to its length, shows as
		// empty text instead of failing.
		final HistoryDossierItem item = mList.get(position);
		((TextView) convertView.findViewById(R.id.dossier_id)).setText(item.getId());
		((TextView) convertView.findViewById(R.id.dossier_type)).setText(item.getType() >= 0
				&& item.getType() < mCategories.length ? mCategories[item.getType()] : "");
		((TextView) convertView.findViewById(R.id.dossier_time)).setText(item.getTime());
		((TextView) convertView.findViewById(R.id.dossier_status)).setText(statusText(item.getStatus()));
		// A new listener per bind keeps a recycled row from opening the dossier it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInterface != null) {
					mInterface.showDetail(item);
				}
			}
		});
		return convertView;
	}

	/** The server sends the status as its index in the status list. */
	private String statusText(String status) {
		// A status of "2" becomes the third entry of the status array. A non-number such as
		// "done", a null status, or an index outside the array falls back to the value as given.
		// Catching RuntimeException covers both the parse failure and the out-of-range index.
		try {
			return mStatuses[Integer.parseInt(status)];
		} catch (RuntimeException e) {
			return status;
		}
	}
}
