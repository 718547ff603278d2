/*
 * Shows the history of one dossier. onCreate reads the dossier number from the intent and builds a
 * response handler, then initData sends a GET for that dossier. On success the handler turns each
 * entry of the response's "list" into a HistoryItem, with image URLs when present, appends it to
 * historyItems and binds the list to a HistoryListAdapter. The adapter calls back showImages
 * through HistoryDetailInterface to open the album screen for one item's images.
 */
package cn.com.dorrario.UMO.capture;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.capture.ui.HistoryListAdapter;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureNewDetail extends UMOActivity implements HistoryListAdapter.HistoryDetailInterface{
	
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;
	private String dossierNumber = null;
	/**
	 * Appended to by the success handler and passed whole to the adapter in setupDetailListView.
	 */
	private List<HistoryItem> historyItems = new ArrayList<HistoryItem>();
	private HistoryListAdapter historyListAdapter = null;
	
	private ListView listView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.capture_new_detail);
		
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				if(isExist()){
					// Parsing goes ahead when the request path contains the dossier-list path or
					// the loading dialog is still showing.
					boolean all = getRequestURI().toString().contains("/capture/v1/dossiers");
						
					if(all || getmLoadingDialog().isShowing()){
						hideProgress();
						try{
							JSONObject historyObject = response;
							int count = historyObject.getInt("count");
							JSONArray list = historyObject.getJSONArray("list");
							// Loops up to the server's "count", not the array length; a
							// JSONException stops parsing, but the entries already added are still
							// shown by setupDetailListView.
							for(int i=0; i<count; i++)
							{
								JSONObject obj = list.getJSONObject(i);
								String objText = obj.toString();
								String history_details = "" + obj.getString("details");
								String history_time = "" + obj.getString("historyTime");
								String history_operator = "" + obj.getString("operator");
								HistoryItem item;
								// Image URLs are detected by searching the entry's JSON text for
								// the key; each URL string is copied into a list that showImages
								// later passes on.
								if(objText.contains("imgURLs"))
								{
									JSONArray imgList = obj.getJSONArray("imgURLs");
									ArrayList<String> imgs = new ArrayList<String>();
									for(int j=0; j<imgList.length(); j++)
									{
										String imageURL = imgList.getString(j);
										imgs.add(imageURL);
									}
									item = new HistoryItem(history_details, history_operator, history_time, imgs);
								}else{
									item = new HistoryItem(history_details, history_operator, history_time);
								}
								historyItems.add(item);
							}
						}catch(JSONException e){
							e.printStackTrace();
						}
						setupDetailListView();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Throwable error,
					JSONObject errorResponse) {
				super.onFailure(statusCode, error, errorResponse);
				// doError shows a toast chosen by the server's code; for requests outside the list
				// path a generic load-failed toast follows.
				doError(errorCode, errorMsg);
				hideProgress();
				boolean all = getRequestURI().toString().contains("/capture/v1/dossiers");
				if(!all && this!= null){
					hideProgress();
					UMOUtil.showToast(CaptureNewDetail.this, getString(R.string.load_failed));
				}
			}
		};
		dossierNumber = getIntent().getStringExtra("dossierNumber");
		initBaseView();
		initData();
	}
	
	
	
	private void initBaseView() {
		listView = (ListView)findViewById(R.id.history_new_dlistView);
		mTextView.setText("案卷详情");
		mMenuButton.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mDownButton.setVisibility(View.GONE);
	}
	
	private void initData(){
		UMOHttpService.stop(this, true);
		showProgress();
		
		// The dossier number goes both into the path and into the dossierNumber query parameter.
		String itemURL = "/capture/v1/dossier/" + dossierNumber;
		RequestParams params = new RequestParams();
		params.add("dossierNumber", dossierNumber);
		
		UMOHttpService.get(itemURL, params, jsonHttpResponseHandler);
	}
	
	private void setupDetailListView(){
		hideProgress();
		historyListAdapter = new HistoryListAdapter(this, historyItems);
		historyListAdapter.setHistoryDetailInterface(this);
		listView.setAdapter(historyListAdapter);
	}
	
	/**
	 * A null code shows nothing, and a code that is not an integer makes parseInt throw
	 * NumberFormatException. Any code other than 20605 gets the generic capture error toast.
	 */
	public void doError(String errorCode, String errorMsg){
		if(errorCode != null) {
			int error = Integer.parseInt(errorCode);
			switch(error) {
				// user does not exist
				case 20605:
					UMOUtil.showToast(R.string.user_is_not_exist);
					break;
				default:
					UMOUtil.showToast(R.string.unknow_capture_error);
					break;
			}
		}
	}

	/**
	 * Opens the album titled with the dossier name label followed by the number, passing the
	 * item's image URLs under "list".
	 */
	@Override
	public void showImages(HistoryItem item) {
		Intent intent = new Intent();
		intent.setClass(this, CaptureHistoryAlbum.class);
		intent.putExtra("name", getString(R.string.capture_dossier_name) + dossierNumber);
		intent.putStringArrayListExtra("list", item.getImages());
		startActivity(intent);
	}
}
