/*
 * Lets the user pick one category title and hands it back to the caller. The launching intent
 * carries a "category" extra holding either a title or the marker "empty"; a matching title sets
 * selectedNumber so the adapter can mark that row as preselected. Taps move a tick icon between
 * rows and record the title. Leaving through the menu button or the Back key runs backToPhoto,
 * which returns the title with result code CATEGORY_RETURN or, when nothing is chosen, asks
 * whether to leave without one.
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

public class CaptureCategory extends UMOActivity {
	public static final String TAG = "cn.com.dorrario.UMO.capture";
	/**
	 * All seven titles are searched for the incoming extra, but onCreate puts only the first five
	 * in the list.
	 */
	private static final int[] categoryArray = { R.string.category_01,
			R.string.category_02, R.string.category_03, R.string.category_04,
			R.string.category_05, R.string.category_06, R.string.category_07 };

	private ImageView imageView = null;

	private ListView listView = null;
	private CategoryListAdapter categoryListAdapter;

	private String selectedCategory = null;
	private int selectedNumber = -1;

	static ImageView preImageView = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		baseSetContentView(R.layout.capture_category);

		Intent intent = getIntent();
		// The caller must pass this extra, since a null here would make the equals call below
		// throw.
		selectedCategory = intent.getStringExtra("category");
		int i;
		// A title that matches none of the seven leaves selectedNumber at -1 but keeps
		// selectedCategory, so leaving at once still returns the passed title unchanged.
		if (!selectedCategory.equals("empty")) {
			for (i = 0; i < categoryArray.length; i++) {
				if (getString(categoryArray[i]).equals(selectedCategory)) {
					selectedNumber = i;
					break;
				}
			}
		} else {
			selectedCategory = null;
		}

		mMenuButton.setText(getString(R.string.back));
		mDownButton.setVisibility(View.GONE);
		mTextView.setText(getString(R.string.category_name));

		listView = (ListView) findViewById(R.id.capture_category_list);

		String[] arrays = new String[5];
		for (i = 0; i < 5; i++)
			arrays[i] = getString(categoryArray[i]);
		initListView(arrays);

		mMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backToPhoto();
			}
		});
	}

	/**
	 * Every key returns true and is consumed here, not only Back; Back also runs backToPhoto,
	 * which decides whether to finish.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToPhoto();
		}
		return true;
	}

	/**
	 * 填充数据到ListView
	 */
	private void initListView(String[] arrays) {
		categoryListAdapter = new CategoryListAdapter(CaptureCategory.this,
				selectedNumber, arrays);
		listView.setAdapter(categoryListAdapter);

		/**
		 * 点击取消，不可重复点击
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (selectedNumber != -1) {
					// The preselected row is cleared only on the first tap. Later taps rely on
					// preImageView.
					clearListView();
				}

				// The row position indexes categoryArray directly, which holds because the list
				// rows are its first five titles in order.
				selectedCategory = getString(categoryArray[position]);

				imageView = (ImageView) view
						.findViewById(R.id.category_selected);

				if (preImageView != null) {
					preImageView.setVisibility(View.GONE);
				}

				imageView.setVisibility(View.VISIBLE);
				preImageView = imageView;
				categoryListAdapter.setSelectedItem(position);
			}
		});
	}

	/**
	 * @desc 清空ListView
	 */
	private void clearListView() {
		// The adapter holds the view that shows the selected row's icon, wherever the list has
		// scrolled, and none for a category beyond the five listed.
		categoryListAdapter.dismissImageView();
		selectedNumber = -1;
	}

	private void backToPhoto() {
		// With a title, the result carries it under the key "category" with result code
		// CATEGORY_RETURN instead of RESULT_OK; without one, the dialog's negative button keeps
		// the user here and the positive one finishes with no result set.
		if (selectedCategory != null) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("category", selectedCategory);
			intent.putExtras(bundle);
			setResult(MessageCode.CATEGORY_RETURN, intent);
			CaptureCategory.this.finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					CaptureCategory.this);
			builder.setTitle(getString(R.string.alert_no_category));
			builder.setNegativeButton(getString(R.string.confirm_no), null);
			builder.setPositiveButton(getString(R.string.confirm_ok),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							CaptureCategory.this.finish();
						}
					});

			builder.create().show();
		}
	}

}
