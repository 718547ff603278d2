/*
 * Shows one exchangeable goods item, built from the string extras of the launching Intent, and
 * lets the user redeem it for points. onCreate builds the image display options and binds the
 * views and action bar. It then calls initHttpHandler, which creates the shared response handler
 * and the dialog-cancel hook, and initDetailView, which fills in the text and image. The exchange
 * button asks for confirmation before postExchangeGoods sends the product id. The handler then
 * either copies the new totals into UserInformation or passes server error codes to doError.
 */
package cn.com.dorrario.UMO.bonus;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.login.LoginActivity;
import cn.com.dorrario.UMO.setting.UserInformation;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 兑换活动详情
 */
public class BonusExchangeGoodsDetailActivity extends UMOActivity {
	
	private Button bonus_googs_exchange_button;
	private TextView bonus_googs_detail_info_textview;
	private ImageView bonus_googs_detail_image;
	
	private DialogInterface.OnCancelListener cancelListener;
	
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	
	/**
	 * Set by initDetailView during onCreate, so it is non-null by the time the exchange button can
	 * be clicked.
	 */
	private BonusExchangeGoodsItem googs;
	
	/**
	 * Placeholder on load, on empty URI and on failure, cached in memory and on disc; built before
	 * initDetailView uses it.
	 */
	private DisplayImageOptions options=null;
	private ImageLoader imageLoader=ImageLoader.getInstance();
	
	/**
	 * A single Intent shared by the login redirects in doError; each redirect sets its class and
	 * extra again before starting it.
	 */
	Intent intent=new Intent();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.bonus_exchange_googs_detail_activity_layout);
		//显示配置
		options=new DisplayImageOptions.Builder()
								.showStubImage(R.drawable.image_holder)
								.showImageForEmptyUri(R.drawable.image_holder)
								.showImageOnFail(R.drawable.image_holder)
								.cacheInMemory()
				 				.cacheOnDisc()
				 				.displayer(new SimpleBitmapDisplayer())
				 				.build();
		
		bonus_googs_exchange_button = (Button)this.findViewById(R.id.bonus_googs_exchange_button);
		
		bonus_googs_detail_info_textview = (TextView)this.findViewById(R.id.bonus_googs_detail_info_textview);
		
		bonus_googs_detail_image=(ImageView)this.findViewById(R.id.bonus_googs_detail_image);
		
		/* actionbar 部分 */
		mTextView.setText(R.string.bonus_exchanged_goods_detail_title);
		mDownButton.setVisibility(View.GONE);
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		bonus_googs_exchange_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The exchange request is sent only from the dialog's confirm listener, so
				// dismissing the dialog sends nothing.
				UMOUtil.showDialog(BonusExchangeGoodsDetailActivity.this, "提示", "您确认兑换『" + googs.getName() + "』吗?", new View.OnClickListener() {
					public void onClick(View v) {
						postExchangeGoods(googs.getId(),googs.getPoint());
					}
				});
			}
		});
		// Creates the handler that postExchangeGoods passes to every request, and attaches the
		// cancel listener to the loading dialog.
		initHttpHandler();
		initDetailView();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen, and the key event still goes on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
    	return super.onKeyDown(keyCode, event);
	}

	private void postExchangeGoods(String id,String point){
		showProgress();
		// Shows progress, then calls UMOHttpService.stop for this activity before the new post is
		// issued.
		UMOHttpService.stop(BonusExchangeGoodsDetailActivity.this,true); 
		RequestParams params = new RequestParams();
		params.add("productId", id);
		UMOHttpService.post("/points/v1/exchange", params, jsonHttpResponseHandler);
	}

	private void initDetailView(){
		Intent intent = this.getIntent();
		// getStringExtra returns null for any extra the caller did not put.
		googs = new BonusExchangeGoodsItem(intent.getStringExtra("id"),intent.getStringExtra("name"),
								intent.getStringExtra("point"),intent.getStringExtra("price"),intent.getStringExtra("imgSrc"),
										intent.getStringExtra("startTime"),intent.getStringExtra("endTime"),
												intent.getStringExtra("content"));
		
		String showDetails = "兑换物描述说明\n\n";
		showDetails += "兑换物品名称: " + googs.getName() + "\n";
		showDetails += "兑换物所需积分: " + googs.getPoint() + " 分\n";
		showDetails += "兑换物实物价值: " + googs.getPrice() + " 元\n";
		showDetails += "有效期限:\n" + googs.getActiveDate() + "\n\n";
		showDetails += googs.getContent();
		
		bonus_googs_detail_info_textview.setText(showDetails);
		
		
		// imgSrc must be non-null here. The literal strings "noImage" or "null" hide the image
		// view; any other value is loaded with the placeholder options.
		if(googs.getImgSrc().equals("noImage") || googs.getImgSrc().equals("null")){
			
			bonus_googs_detail_image.setVisibility(View.GONE);
			
		}else{
			
			imageLoader.displayImage(googs.getImgSrc(), bonus_googs_detail_image,options);
		}
		
		
	}

	private void initHttpHandler(){
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this){
			public void onSuccess(int statusCode, JSONObject response){
				super.onSuccess(statusCode, response);
				// The response is handled only while isExist() is true; otherwise even the
				// progress stays as it is.
				if(isExist()){
					BonusExchangeGoodsDetailActivity.this.hideProgress();
					try {
						String result = response.getString("msg");
						// msg is compared to SUCCESS ignoring case. Any other value is shown to
						// the user; for example, msg "busy" gives "兑换失败,busy!".
						if("SUCCESS".equalsIgnoreCase(result)){
							UMOUtil.showDialog(BonusExchangeGoodsDetailActivity.this, "提示", "兑换成功!");
							
							// The success dialog is already shown when these run. getString throws
							// JSONException if a key is missing, so later fields are then skipped.
							UserInformation.getInstance().setTotalScore(response.getString("totalScore"));
							UserInformation.getInstance().setCurrentUserRank(response.getString("currentUserRank"));
							UserInformation.getInstance().setUserExchangeScore(response.getString("userExchangeScore"));
							
						}else{
							UMOUtil.showDialog(BonusExchangeGoodsDetailActivity.this, "提示", "兑换失败," + result + "!");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			public void onFailure(int statusCode, Throwable e, JSONObject errorResponse){
				super.onFailure(statusCode, e, errorResponse);
				if(isExist()){
					// The error is reported first and the progress is hidden after it.
					BonusExchangeGoodsDetailActivity.this.doError(errorCode, errorMsg);
					BonusExchangeGoodsDetailActivity.this.hideProgress();
				}
			}
		};
		
		cancelListener = new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
				// Cancelling the loading dialog stops this activity's requests.
				UMOHttpService.stop(BonusExchangeGoodsDetailActivity.this,true);
			}
		};
		getmLoadingDialog().setOnCancelListener(cancelListener);
	}
	
	public void doError(String errorCode, String errorMsg){
		if (errorCode!=null) {

			// A null errorCode does nothing. A non-numeric errorCode makes parseInt throw
			// NumberFormatException.
			switch(Integer.parseInt(errorCode)){
				// Clears the stored login, opens LoginActivity with isLogin true, shows the reload
				// hint and returns.
				case 21101: //请先登陆
					UMOUtil.clearLoginInformation(BonusExchangeGoodsDetailActivity.this);// 清除用户信息
					intent.setClass(BonusExchangeGoodsDetailActivity.this, LoginActivity.class);
					intent.putExtra("isLogin", true);
					startActivity(intent);
					UMOUtil.showToast(R.string.reload_hint);
					return;
					
				case 21103: //积分不足
					UMOUtil.showDialog(BonusExchangeGoodsDetailActivity.this, "提示", "积分不足,兑换失败!");
					
					break;
					
				case 21104: //积分参数不合法
					UMOUtil.showDialog(BonusExchangeGoodsDetailActivity.this, "提示", "积分参数不合法,兑换失败!");
					
					break;
					
					
				// Same login redirect as 21101, followed by the unknown-error toast as well.
				case 20119:
					UMOUtil.clearLoginInformation(this);//清除用户信息
					intent.setClass(this, LoginActivity.class);
					intent.putExtra("isLogin", true);
					startActivity(intent);
					UMOUtil.showToast(R.string.reload_hint);
					UMOUtil.showToast(R.string.unknow_bonus_error);
					
					break;	
					
				default:// 未知错误
					UMOUtil.showToast(R.string.unknow_bonus_error);
				
			}		
		
		}
		
		
	}
	
	/**
	 * 组件销毁
	 */
	protected void onDestroy() {
		// Stops this activity's requests before the base class tears the screen down.
		UMOHttpService.stop(BonusExchangeGoodsDetailActivity.this,true); 
		super.onDestroy();
		
	}


}
