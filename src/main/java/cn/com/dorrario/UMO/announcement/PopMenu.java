/*
 * A drop-down list of strings shown in a PopupWindow beneath an anchor view. Items are appended
 * with addItems, and the window is shown with showAsDropDown. A row tap closes the window and
 * reports the row index together with the mode fixed at construction, so one listener can serve
 * several menus and tell them apart by mode.
 */
package cn.com.dorrario.UMO.announcement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.com.dorrario.UMO.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A drop-down list under a view; a chosen row is reported with its index and the menu's mode.
 */
public class PopMenu implements AdapterView.OnItemClickListener {
	public interface PopItemClick {
		void onItemClick(int index, int mode);
	}

	private final ArrayList<String> itemList = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	private final PopupWindow popupWindow;
	private final int mode;
	private final int yoff;
	private PopItemClick listener;

	/** The menu is as wide as the screen divided by dividerNumber. */
	public PopMenu(Context context, int mode, int dividerNumber) {
		this.mode = mode;
		View view = LayoutInflater.from(context).inflate(R.layout.popmenu, null);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		// The adapter wraps itemList itself, so items added later appear once the adapter is told
		// of the change.
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, itemList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// dividerNumber must not be zero. On a 1080-pixel-wide screen, a dividerNumber of 3 gives
		// a 360-pixel-wide menu.
		popupWindow = new PopupWindow(view, context.getResources().getDisplayMetrics().widthPixels / dividerNumber,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable and outside-touchable lets a touch outside the menu close it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popmenu_bg));
		yoff = context.getResources().getDimensionPixelSize(R.dimen.popmenu_yoff);
	}

	public void addItems(String[] items) {
		// Items go after the existing ones and duplicates are kept, so reported indexes count from
		// the first item ever added.
		itemList.addAll(Arrays.asList(items));
		adapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(PopItemClick listener) {
		this.listener = listener;
	}

	public void showAsDropDown(View parent) {
		popupWindow.showAsDropDown(parent, 0, yoff);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The window is dismissed before the listener runs, so a listener that opens another
		// window starts with this menu already closed.
		popupWindow.dismiss();
		if (listener != null) {
			listener.onItemClick(position, mode);
		}
	}
}
