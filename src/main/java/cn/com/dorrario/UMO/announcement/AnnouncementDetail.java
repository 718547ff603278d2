/*
 * Shows one announcement passed in by AnnouncementActivity through intent extras: title, time,
 * body text and an image value. When the image value is "noImage" or the text "null", the body
 * goes into a text view with no image. Otherwise the body goes into a second text view above an
 * image loaded with Universal Image Loader, which shows a placeholder while loading, for an empty
 * URI or on failure, and caches in memory and on disc.
 */
package cn.com.dorrario.UMO.announcement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class AnnouncementDetail extends UMOActivity {

	public static final String TAG = "cn.com.dorrario.UMO.Announcement";
	private  TextView annTitle = null,annTime = null,annDetail_noImage = null;
	private  ImageView annImageView = null;
	private  TextView annDetail = null;
	private DisplayImageOptions options = null;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.announcement_detail_layout);
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.image_holder)
		.showImageForEmptyUri(R.drawable.image_holder)
		.showImageOnFail(R.drawable.image_holder) 
		.cacheInMemory()
		.cacheOnDisc()
		.displayer(new BitmapDisplayer() {
			@Override
			public Bitmap display(Bitmap bm, ImageView imageView) {
				imageView.setImageBitmap(bm);
				return bm;
			}
		}).build();
		annTitle = (TextView)findViewById(R.id.ann_detail_title);
		annTime = (TextView)findViewById(R.id.ann_detail_createtime);
		annDetail = (TextView)findViewById(R.id.ann_details_txt);
		annImageView = (ImageView)findViewById(R.id.ann_detail_image);		
		annDetail_noImage = (TextView)findViewById(R.id.ann_detail_no_image);
		// initBaseData fills the views found above, so it must run after the findViewById calls.
		initBaseData();
		mTextView.setText(getString(R.string.announcement_title));
		mDownButton.setVisibility(View.GONE);		
		mMenuButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	private void initBaseData(){
		Intent intent = getIntent();  
        // The "author" extra is also sent by the list screen but is not read here.
        String title = intent.getStringExtra("title");
        String time = intent.getStringExtra("time");
        String detail = intent.getStringExtra("details");
        String imageURL = intent.getStringExtra("image");
        annTitle.setText(title);
        annTime.setText(time);
        
        // The text "null" is treated like "noImage", since org.json's getString turns a JSON null
        // into that text.
        if(imageURL.equals("noImage")||imageURL.equals("null")){
        	annDetail.setVisibility(View.GONE);
        	annImageView.setVisibility(View.GONE);
        	annDetail_noImage.setVisibility(View.VISIBLE);
        	annDetail_noImage.setText(detail);
        }else{
        	annDetail_noImage.setVisibility(View.GONE);
        	annDetail.setVisibility(View.VISIBLE);
        	annImageView.setVisibility(View.VISIBLE);
        	annDetail.setText(detail);
        	imageLoader.displayImage(imageURL, annImageView,options);
        }
	}			
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
