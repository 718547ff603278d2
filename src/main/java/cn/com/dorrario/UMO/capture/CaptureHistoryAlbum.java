/*
 * Shows a swipeable album of images whose URIs arrive in the launching intent's "list" extra,
 * under a title from its "name" extra, with a back view that finishes the activity. onCreate reads
 * screen size, configures asynchronous loading with a custom scaling displayer, then builds one
 * inflated page per URI and hands the pages to the pager adapter.
 */
package cn.com.dorrario.UMO.capture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录相册
 */
public class CaptureHistoryAlbum extends UMOActivity {

	private ViewPager viewPager = null;
	private TextView textView = null;
	private ImageView imageView = null;
	private TextView pageNumber = null;

	/**
	 * One inflated page per image, in intent order, given to the adapter all at once.
	 */
	private List<View> views = new ArrayList<View>();

	private String titleName = null;
	private List<String> items;

	private int imageListSize = 0;

	/**
	 * Screen size from the application, read in onCreate before any image is displayed; the
	 * displayer's scaling depends on it.
	 */
	private int screenWidth;
	private int screenHeight;

	private DisplayImageOptions options = null;
	private ImageLoader imageLoader = null;
	private ImageLoadingListener animateFirstListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_layout);

		screenWidth = ((UMOApplication) getApplication()).getWidth();
		screenHeight = ((UMOApplication) getApplication()).getHeight();

		this.animateFirstListener = new UMOUtil.AnimateFirstDisplayListener(
				this);
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.image_holder)
				.showImageForEmptyUri(R.drawable.image_holder)
				.showImageOnFail(R.drawable.image_holder).cacheInMemory()
				.cacheOnDisc().displayer(new BitmapDisplayer() {
					// Portrait bitmaps scale to 4/7 of screen height and others, squares included,
					// to 4/5 of screen width; e.g. screenHeight 1400 and a bitmap 800 tall gives
					// 1400*4/7/800 = 1.0.
					@Override
					public Bitmap display(Bitmap bm, ImageView imageView) {

						Matrix matrix = new Matrix();

						int height = bm.getHeight();
						int width = bm.getWidth();

						float scale;

						if (height > width) {
							// 竖排
							scale = screenHeight * 4.0f / 7 / height;

						} else {
							// 横排
							scale = screenWidth * 4.0f / 5 / width;

						}

						// 实现图片的缩放。
						matrix.setScale(scale, scale);
						imageView.setImageBitmap(Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true));
						return null;
					}
				}).build();

		Intent intent = getIntent();
		this.titleName = intent.getStringExtra("name");
		this.items = intent.getStringArrayListExtra("list");
		// A missing or empty "list" extra leaves the count at zero, so no pages are built and the
		// pager gets an empty adapter.
		if (this.items != null && this.items.size() > 0) {
			this.imageListSize = this.items.size();
		} else {
			this.imageListSize = 0;
		}

		viewPager = (ViewPager) findViewById(R.id.album_viewpager);
		textView = (TextView) findViewById(R.id.album_title);
		imageView = (ImageView) findViewById(R.id.album_back);

		textView.setText(titleName);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Runs after the views are looked up, since building pages needs viewPager and the loader
		// options.
		initBaseData();
	}

	private void initBaseData() {
		initViewPager();
	}

	private void initViewPager() {
		for (int i = 0; i < this.imageListSize; i++) {
			View view = getLayoutInflater().inflate(
					R.layout.album_detail_item, null);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.album_detail_item_image);
			imageLoader.displayImage(this.items.get(i), imageView, options,
					animateFirstListener);

			// The field is reassigned on every page, so after the loop it refers to the last
			// page's label.
			pageNumber = (TextView) view
					.findViewById(R.id.album_detail_page_number);

			// Counts from one, so i = 0 of 3 images reads "1/3".
			pageNumber.setText((i + 1) + "/" + this.imageListSize);

			views.add(view);
		}

		viewPager.setAdapter(new AlbumViewAdapter(views));

	}
}
