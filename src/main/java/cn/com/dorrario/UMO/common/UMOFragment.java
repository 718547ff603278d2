/*
 * Base fragment that inflates a layout supplied by a subclass, builds a loading dialog on the host
 * activity and lets subclasses fill in the content. It holds the activity through a weak reference
 * that is refreshed on each attach, so the retained fragment does not keep an old activity
 * reachable. When the fragment is destroyed, it stops HTTP work tied to the activity if that
 * activity still exists.
 */
package cn.com.dorrario.UMO.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;

import java.lang.ref.WeakReference;

@TargetApi(11)
public abstract class UMOFragment extends Fragment{
	protected WeakReference<UMOActivity> mActivity;
	private Dialog mLoadingDialog;

	public Dialog getmLoadingDialog() {
		return mLoadingDialog;
	}


	public void setmLoadingDialog(Dialog mLoadingDialog) {
		this.mLoadingDialog = mLoadingDialog;
	}

	protected UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	
	private ImageView mProgressImageView;
	private Animation mLoadingAnim;
	
	protected View mRootView;
	
	public UMOFragment(UMOActivity activity){
		super();
		mActivity = new WeakReference<UMOActivity>(activity);
	}

	/**
	 * The system restores a fragment through this constructor; onAttach then gives it its activity.
	 */
	public UMOFragment(){
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A retained or restored fragment is attached to each new activity, so the reference follows it.
		mActivity = new WeakReference<UMOActivity>((UMOActivity) activity);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           // Retain this fragment across configuration changes.
           setRetainInstance(true);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters here: the root view and the dialog exist before initContent runs, so
		// subclasses can look up views in mRootView and call showProgress from it.
		mRootView = inflater.inflate(getFlagmentLayout(),null);
		initDialog();
		initContent();
		return mRootView;
	}
	
	public abstract void initContent();

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Because the instance is retained, the fragment outlives its view; clearing the root lets
		// the old view tree be collected.
		mRootView = null;
	}
	
	public abstract int getFlagmentLayout();
	
	private void initDialog(){
		// If the activity is already gone, no dialog is built, so showProgress and hideProgress
		// then rely on a dialog from an earlier view or one passed to setmLoadingDialog.
		if(mActivity.get() != null){
			mLoadingDialog = new Dialog(mActivity.get());
			mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mLoadingDialog.setContentView(R.layout.umo_loading_dialog_layout);
			mLoadingDialog.setCanceledOnTouchOutside(false);
			mProgressImageView = (ImageView) mLoadingDialog.findViewById(R.id.dialog_progress);
			mLoadingAnim = AnimationUtils.loadAnimation(mActivity.get(), R.anim.progress_rotate);
		}
	}
	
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
	public void onDestroy() {
		if(mActivity.get() != null){
			UMOHttpService.stop(mActivity.get(), true);
		}
		super.onDestroy();
	}
}
