/*
 * Lets the user pick one entry from either the category list or the status list, depending on the
 * "type" extra, and hands back its index. The "selected" extra gives the preselected index, and -2
 * means none was passed. Taps move a tick icon and set selectedNumber. Leaving through the menu
 * button or Back runs backToOption, which returns the index and type with result code
 * CHOOSE_RETURN or, while selectedNumber is still -2, asks whether to leave without one.
 */
package cn.com.dorrario.UMO.capture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;

public class CaptureChoose extends UMOActivity {
	private static final int[] categoryArray = { R.string.category_01,
			R.string.category_02, R.string.category_03, R.string.category_04,
			R.string.category_05 };

	private static final int[] statusArray = {

	R.string.status_01, R.string.status_02, R.string.status_03 };

	private ListView listView = null;

	private ImageView imageView = null;
	/**
	 * Only -2 keeps backToOption from returning; an incoming -1 is returned as the data value.
	 */
	private int selectedNumber = -1;
	private int type = -1;

	static ImageView preImageView = null;
	private CategoryListAdapter categoryListAdapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.capture_choose_layout);

		Intent intent = getIntent();
		type = intent.getIntExtra("type", -1);
		selectedNumber = intent.getIntExtra("selected", -2);

		String[] arrays = null;
		if (type != -1) {
			int i = 0;
			// The two checks are separate ifs, so a type matching neither constant leaves arrays
			// null, the same as a missing type: no title is set and no list is built.
			if (type == CaptureHistoryOption.DOSSIER_CATEGORY) {
				arrays = new String[categoryArray.length];
				for (i = 0; i < categoryArray.length; i++) {
					arrays[i] = getString(categoryArray[i]);
				}

				mTextView.setText(getString(R.string.category_name));

			}

			if (type == CaptureHistoryOption.DOSSIER_STATUS) {
				arrays = new String[statusArray.length];
				for (i = 0; i < statusArray.length; i++) {
					arrays[i] = getString(statusArray[i]);
				}

				mTextView.setText(getString(R.string.status_name));

			}
		}

		mMenuButton.setText(getString(R.string.back));
		mDownButton.setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.capture_choose_list);

		mMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToOption();
			}
		});

		// Without an adapter no row can be tapped, so backing out returns the incoming selection
		// or asks.
		if (arrays != null) {
			initListView(arrays);
		}
	}

	private void backToOption() {
		if (selectedNumber != -2) {
			Intent intent = new Intent();
			// The result carries the index under "data" and echoes the type, so the caller can
			// tell which list it came from.
			intent.putExtra("data", selectedNumber);
			intent.putExtra("type", type);
			setResult(MessageCode.CHOOSE_RETURN, intent);
			CaptureChoose.this.finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CaptureChoose.this);
			builder.setTitle(getString(R.string.alert_no_category));
			builder.setNegativeButton(getString(R.string.confirm_no), null);
			builder.setPositiveButton(getString(R.string.confirm_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							CaptureChoose.this.finish();
						}
					});

			builder.create().show();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consumed, as in CaptureCategory, so that backToOption alone decides whether to finish.
			backToOption();
			return true;
		}
		// Other keys get the default handling, whereas CaptureCategory consumes every key.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 填充数据到ListView
	 */
	private void initListView(String[] array) {
		categoryListAdapter = new CategoryListAdapter(CaptureChoose.this,
				selectedNumber, array);
		listView.setAdapter(categoryListAdapter);

		/**
		 * 点击取消，不可重复点击
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// -1 / -2 mean nothing is selected yet
				if (selectedNumber >= 0) {
					clearListView();
				}

				imageView = (ImageView) view
						.findViewById(R.id.category_selected);

				if (preImageView != null) {
					preImageView.setVisibility(View.GONE);
				}

				imageView.setVisibility(View.VISIBLE);
				preImageView = imageView;

				selectedNumber = position;
				categoryListAdapter.setSelectedItem(position);
			}
		});
	}

	/**
	 * @desc 清空ListView
	 */
	private void clearListView() {
		// The adapter holds the view that shows the selected row's icon, wherever the list has
		// scrolled.
		categoryListAdapter.dismissImageView();
		selectedNumber = -1;
	}
}
