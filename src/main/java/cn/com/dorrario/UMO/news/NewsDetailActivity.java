/*
 * Shows one news article that arrives through Intent extras: the title, a date cut from the time
 * string, the body text and, when there is one, an image loaded by the shared ImageLoader. The
 * layout has two body TextViews, and initDetailView fills either the one beside the image or the
 * one used alone, depending on the image extra. Both the header's menu button and the back key
 * close the screen.
 */
package cn.com.dorrario.UMO.news;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/**
 * 资讯详细层
 */
public class NewsDetailActivity extends UMOActivity {
	private TextView newsTitle;
	//文章时间
	private TextView newsTime;
	//有图片的文章的正文
	private TextView newsDetail;
	//无图片时的新闻内容
	private TextView newsNoImgDetail;
	//文章图片
	private ImageView newsImage;
	//图片缓存配置
	private DisplayImageOptions options = null;
	//图片加载器
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.news_detail_activity_layout);
		// The same placeholder drawable is shown while loading, for an empty URI and on failure,
		// and the bitmap is cached in memory and on disc for later views.
		options = new DisplayImageOptions.Builder()  
		        .showStubImage(R.drawable.image_holder)          // 设置图片下载期间显示的图片  
		        .showImageForEmptyUri(R.drawable.image_holder)  // 设置图片Uri为空或是错误的时候显示的图片  
		        .showImageOnFail(R.drawable.image_holder)       // 设置图片加载或解码过程中发生错误显示的图片     
		        .cacheInMemory()                        // 设置下载的图片是否缓存在内存中  
		        .cacheOnDisc()                         // 设置下载的图片是否缓存在SD卡中  
		        .displayer(new SimpleBitmapDisplayer()) // 普通显示方式 
		        .build(); 
		
		newsTitle = (TextView) findViewById(R.id.news_detail_title);
		newsTime = (TextView) findViewById(R.id.news_detail_createtime);
		newsDetail = (TextView) findViewById(R.id.news_details_txt);
		newsImage = (ImageView) findViewById(R.id.news_detail_image);
		newsNoImgDetail = (TextView) findViewById(R.id.news_detail_no_image);
		
		// These header widgets are inherited from UMOActivity; on this screen the down button is
		// hidden and the menu button acts as back.
		mTextView.setText(R.string.news_title);
		mDownButton.setVisibility(View.GONE);
		//返回按钮
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initDetailView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 初始化文章内容
	 */
	private void initDetailView() {
		Intent intent = getIntent();
		
		String title = intent.getStringExtra("title");
		//只取日期部分
		String time = intent.getStringExtra("time").substring(0, 10);
		String detail = intent.getStringExtra("detail");
		String image = intent.getStringExtra("image");
		
		newsTitle.setText(title);
		newsTime.setText(getString(R.string.detail_time_label) + time);
		
		// The image extra must be non-null. "noImage" and "null" both mean there is no picture:
		// the image and the body beside it are hidden, and the text goes into newsNoImgDetail. Any
		// other value is handed to the loader as the image URI.
		if (image.equals("noImage") || image.equals("null")) {
			newsImage.setVisibility(View.GONE);
			newsDetail.setVisibility(View.GONE);
			newsNoImgDetail.setText(detail);
		} else {
			newsNoImgDetail.setVisibility(View.GONE);
			imageLoader.displayImage(image, newsImage, options);
			newsDetail.setText(detail);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
