/*
 * Base activity that gives each screen a shared shell layout with a header bar, a content area and
 * a loading dialog, and makes screen transitions slide. onCreate builds the shell, registers the
 * activity with the application and creates the dialog; subclasses then insert their own layout
 * through baseSetContentView. The back key and the header buttons close the screen, except that
 * back on a menu screen ends the application. onDestroy stops HTTP work tied to the activity.
 */
package cn.com.dorrario.UMO.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.login.LoginActivity;
import cn.com.dorrario.UMO.menu.MenuActivity;
import cn.com.dorrario.UMO.newmenu.NewMenuActivity;

import com.umeng.analytics.MobclickAgent;

public class UMOActivity extends FragmentActivity implements View.OnClickListener{
	protected Button mMenuButton;
	protected TextView mTextView;
	protected Button mDownButton;
	protected Button callButton;
	protected RelativeLayout mTitleLayout;
	protected FrameLayout mFrameLayout;
	protected View mView;
	protected ProgressDialog mProgressDialog;
	protected UMOApplication mUMOApplication;
	private Dialog mLoadingDialog;

	public Dialog getmLoadingDialog() {
		return mLoadingDialog;
	}

	public void setmLoadingDialog(Dialog mLoadingDialog) {
		this.mLoadingDialog = mLoadingDialog;
	}

	private ImageView mProgressImageView;
	private Animation mLoadingAnim;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, because Android throws if a window
		// feature is requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.umo_layout);
		mFrameLayout = (FrameLayout)findViewById(R.id.umo_frame_layout);
		initHeaderView();
		mView = findViewById(R.id.umo_activity);
		mUMOApplication = (UMOApplication)this.getApplication();
		mUMOApplication.addActivity(this);
		initDialog();
	}
	
	/**
	 * Must run after super.onCreate, since umo_content only exists once the shell layout is set.
	 * Inflating with a null parent drops the layout_ attributes of the inflated root, so the
	 * content gets the container's default parameters.
	 */
	public void baseSetContentView(int layoutResId){
		//将资源layout的布局放置于这个layout中
        LinearLayout llContent = (LinearLayout) findViewById(R.id.umo_content);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(layoutResId, null);
        llContent.addView(contentView);
	}
	
	private void initHeaderView(){
		mTitleLayout = (RelativeLayout)findViewById(R.id.umo_header);
		mMenuButton = (Button)findViewById(R.id.menu);
		mDownButton = (Button)findViewById(R.id.down);
		callButton = (Button)findViewById(R.id.phone_call);
		mMenuButton.setOnClickListener(this);
		mDownButton.setOnClickListener(this);
		mTextView = (TextView)findViewById(R.id.title);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getString(R.string.loading));
		mProgressDialog.setCancelable(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	
	private void initDialog(){
		mLoadingDialog = new Dialog(this);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setContentView(R.layout.umo_loading_dialog_layout);
		mLoadingDialog.setCanceledOnTouchOutside(false);
		mProgressImageView = (ImageView) mLoadingDialog.findViewById(R.id.dialog_progress);
		mLoadingAnim = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
	}
	
	/**
	 * Restarts the rotation before showing, so the spinner moves each time the dialog appears.
	 * This needs onCreate to have run first, because mLoadingDialog is built there.
	 */
	protected void showProgress(){
		if(mLoadingAnim != null){
			mProgressImageView.clearAnimation();
			mProgressImageView.startAnimation(mLoadingAnim);
		}
		mLoadingDialog.show();
	}
	
	protected void hideProgress(){
		mLoadingDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		// The down button closes the screen only while its label equals the done string, so a
		// subclass can relabel it for another action without triggering this finish.
		if(v == mDownButton){
			Button b = (Button)v;
			if(b.getText().equals(getString(R.string.done))){
				finish();
			}
		}
		if(v == mMenuButton){
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true. On either menu screen it calls the application's
		// onTerminate instead of finishing; elsewhere it closes the current screen with the
		// slide-back transition.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//primary screen - menu
			if(this instanceof MenuActivity || this instanceof NewMenuActivity){
				mUMOApplication.onTerminate();
			}else{
				finish();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// The transition is applied after the call, so every screen opened from a subclass slides
		// in from the right.
		overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
	}
	
	@Override
	public void finish() {
		//if primary screen do not anymotion
		if(this instanceof MenuActivity || this instanceof LoginActivity || this instanceof NewMenuActivity){
			super.finish();
		}else{
			super.finish();
			overridePendingTransition( R.anim.new_dync_in_from_left, R.anim.new_dync_out_to_right );
		}
	}
	
	/**
	 * Lets a caller choose the exit animation directly, whatever the activity's type.
	 */
	public void finish(boolean anim){
		if(anim){
			super.finish();
			overridePendingTransition( R.anim.new_dync_in_from_left, R.anim.new_dync_out_to_right );
		}else{
			super.finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Restarts the spinner only if it had already started, so a configuration change handled
		// by the activity keeps the loading animation running.
		if(mLoadingAnim != null && mProgressImageView != null && mLoadingAnim.hasStarted()){
			mProgressImageView.clearAnimation();
			mProgressImageView.startAnimation(mLoadingAnim);
		}
	}
	
	@Override
    protected void onDestroy() {
		// Stops HTTP requests tied to this activity before the framework tears it down.
		UMOHttpService.stop(this, true);
		System.gc();
        super.onDestroy();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent is told of each resume and the matching pause so it can time
		// sessions; every subclass inherits this pair.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
