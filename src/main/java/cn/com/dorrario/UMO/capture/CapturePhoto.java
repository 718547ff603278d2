/*
 * A capture screen that gathers up to three camera photos, a category and voice recordings, then
 * posts them with the device location as one multipart request. takePhoto starts the camera on a
 * new file, and onActivityResult passes that file to showPhotos. showPhotos rotates and shrinks
 * the image, writes it back and adds the same ImageItem to the dossier and to the cover-flow list.
 * Category and voice results also come back through onActivityResult. Submitting runs
 * submitCapture_photos; the JSON reply handler shows the outcome and calls clearUI, which resets
 * the static state that survives between fragment instances.
 */
package cn.com.dorrario.UMO.capture;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.capture.ui.CImageAdapter;
import cn.com.dorrario.UMO.capture.ui.COverFlow;
import cn.com.dorrario.UMO.capture.ui.CViewPagerAdapter;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOFileEntity;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOHttpTask;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.common.http.UMOResponse;

import com.amap.api.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the application's location listener by takePhoto and by the submit timeout, so
 * fixes arrive in propertyEvent.
 */
public class CapturePhoto extends Fragment implements UMOApplication.ReLocListener
{
	private static final String TAG = "cn.com.dorrario.UMO.capture";
	/**
	 * The position of the matching text in this array is what gets sent as the category parameter:
	 * the text of category_03, for example, is sent as "2".
	 */
	private static final int[] categoryArray = new int[] 
	{R.string.category_01,
		R.string.category_02,
		R.string.category_03,
		R.string.category_04,
		R.string.category_05};

	/**
	 * Labels for the two list rows; row 0 is the category and row 1 is the voice count.
	 */
	private int[] itemNames = {R.string.item_name_01,R.string.item_name_02};
	private int[] itemDetails = {R.string.item_detail_01,R.string.item_detail_02};
	/**
	 * Being static, the dossier outlives a single fragment instance; clearUI replaces it with an
	 * empty one.
	 */
	private static PhotoDossier photoDossier = null;
	/**
	 * Number of photos kept, from 0 to 3: showPhotos raises it, the delete dialog lowers it and
	 * clearUI zeroes it. Both photo entry points refuse to take another photo once it reaches 3.
	 */
	private static int  numberPhotos = 0;
	/**
	 * isFirst and notFirst start as true and false. The first location fix swaps them, and they
	 * return to this pair when the photo count drops to zero or clearUI runs.
	 */
	private boolean isFirst = true;
	private boolean notFirst = false;
	/**
	 * Submit is refused while this is false; takePhoto clears it before the first photo, so a new
	 * fix is needed.
	 */
	private boolean locationFlag= false;
	private BadgeInterface badgeInterface = null;
	/**
	 * A coordinate of 0 means no fix has arrived yet; submitCapture_photos refuses if either one
	 * is 0.
	 */
	private double longitude = 0;
	private double latitude = 0;

	private static File imageFile = null;
	/**
	 * Path the camera is told to write to; because it is static, a recreated fragment still finds
	 * it in onActivityResult.
	 */
	private static String imagePath = null;
	private static String category = null;
	private static int numberVoices = 0;
	/**
	 * Detail text of the voice row, taken from the clicked row view and updated when the voice
	 * screen returns.
	 */
	private static TextView numberVoice = null;
	private static String returnMsg = null;
	private static String returnType= null;
	/**
	 * Voice file paths returned by CaptureVoice; each one is uploaded as voice1, voice2 and so on.
	 */
	private static ArrayList<String> voiceList = null; 

	private TextView categoryText = null;
	/**
	 * Holds the same ImageItems as the dossier, in the same order, so deleting one index removes
	 * the same photo from both.
	 */
	private static List<ImageItem> overflowData = null;


	private Button button = null;


	private ListView listView = null;

	private Button submitButton = null;
	private COverFlow overFlow = null;
	private CImageAdapter imageAdapter = null;

	// view pageradapter
	private ViewPager viewPager = null;
	private CViewPagerAdapter viewPagerAdapter = null;
	private List<View> viewPagerItems = null;

	/**
	 * True while the camera is open, so onDestroy keeps the capture state instead of clearing it
	 * and finishing the activity.
	 */
	private boolean isSave = false;
	private UMOHttpTask httpTask = null;
	/**
	 * Time of the most recent activity result, or -1 before any; it drives the 20-minute submit
	 * timeout.
	 */
	private long captureTime = -1;
	/**
	 * A null latLng keeps the old coordinates, but the flag logic still runs. The first call after
	 * a reset sets locationFlag. Later calls set it only while 1 to 3 photos are held, so a fix
	 * that arrives with no photos does not enable submit.
	 */
	public void propertyEvent(LatLng latLng)
	{
		if(latLng != null)
		{
			latitude = latLng.latitude;
			longitude = latLng.longitude;
		}

		if(isFirst && !notFirst)
		{
			isFirst = false;
			notFirst = true;
			locationFlag = true;
		}
		else if(!isFirst && notFirst)
		{
			if(numberPhotos>=1 && numberPhotos<=3)
				locationFlag = true;
		}
	}

	/**
	 * Leaves the coordinates and locationFlag unchanged.
	 */
	public void onLocationFailed()
	{

	}


	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		Log.d(TAG,"on Destory");
	}

	/**
	 * With isSave false (no camera open), destroying the fragment discards the capture and closes
	 * the activity; with the camera open, the state is kept for onActivityResult.
	 */
	@Override
	public void onDestroy()
	{
		Log.d(TAG,"the photo is destroy!");
		if(!isSave)
		{

			clearUI();
			this.getActivity().finish();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The hosting activity must be a CaptureActivity, which serves as the badge interface and
		// owns the progress dialog.
		badgeInterface = (CaptureActivity) getActivity();
		// The dossier and cover-flow list are kept, like numberPhotos, when a previous instance
		// made them: a fragment recreated while the camera is open shows and counts the same
		// photos. clearUI() empties them.
		if(photoDossier == null)
			photoDossier = new PhotoDossier(); 
		if(overflowData == null)
			overflowData = new ArrayList<ImageItem>();
		viewPagerItems = new ArrayList<View>();
		// Needs the activity to exist, because the handler setup reaches the activity's loading
		// dialog.
		initHttpHandler();
	}
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,
			Bundle savedInstanceState)
	{
		Log.d(TAG,"onCreateView");
		View view = inflater.inflate(R.layout.capture_photo_fragment, null);

		overFlow = (COverFlow)view.findViewById(R.id.capture_overflow);

		TextView textView = (TextView)view.findViewById(R.id.title);
		textView.setText(getString(R.string.capture_photo));

		listView = (ListView)view.findViewById(R.id.photo_category_voice);


		submitButton = (Button)view.findViewById(R.id.capture_submit);

		// coverflow data
		initCoverflow();


		// Reads the dossier, so it must run after onCreate has made one.
		setupListView();

		button = (Button)view.findViewById(R.id.down);
		button.setBackgroundResource(R.drawable.done);
		button.setText(getString(R.string.take_photo));
		button.setWidth(button.getHeight());
		Button downButton = (Button)view.findViewById(R.id.menu);

		button.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Checks run in this order: an SD card must be present, it must have enough free
				// space, and fewer than 3 photos may be held. The cover-flow click applies the
				// same checks.
				if(!UMOUtil.existSDCard())
				{
					Toast.makeText(getActivity(), getString(R.string.warn_sd_disable), Toast.LENGTH_SHORT).show();
				}else if(!UMOUtil.getSDFreeSize())
				{
					Toast.makeText(getActivity(), getString(R.string.warn_sd_size_low), Toast.LENGTH_SHORT).show();
				}
				else if(numberPhotos < 3 && numberPhotos >=0)
				{
					takePhoto();
				}
				else
				{
					Log.d(TAG,"MORE THAN THREE PICS");
					Toast.makeText(getActivity(), getString(R.string.more_than_three), Toast.LENGTH_SHORT).show();
				}
			}
		});

		downButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Leaving discards the voice count and the voice screen's list; onDestroy clears
				// the rest because isSave is false.
				numberVoices = 0;
				if(CaptureVoice.pList != null && CaptureVoice.pList.size()>0)
				{
					CaptureVoice.pList.clear();
				}
				getActivity().finish();
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if(captureTime != -1)
				{
					long current_time = System.currentTimeMillis();
					// 20*60*1000 is 1,200,000 ms, which is 20 minutes. A photo taken at minute 0
					// and submitted at minute 21 is discarded, and location is requested again for
					// the next capture.
					if((current_time-captureTime) > 20*60*1000)
					{
						UMOUtil.showToast(R.string.capture_submit_timeout);
						UMOApplication.getInstance().setmReLocListener(CapturePhoto.this);
						UMOApplication.getInstance().enableMyLocation();
						clearUI();
						return;
					}
				}
				((CaptureActivity)getActivity()).showProgress();
				// checkData only shows a message and hides the progress; submitCapture_photos
				// repeats both checks and returns early on its own.
				checkData();
				submitCapture_photos();
			}
		});

		// 设置progressdialog的取消监听事件
		((CaptureActivity)getActivity()).getmLoadingDialog().setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			// A dialog holds a single cancel listener, so this one replaces the listener set in
			// initHttpHandler and cancels httpTask if it is still running.
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Log.d(TAG, "dialog on cancel!");
				if(httpTask != null)
				{
					if(!httpTask.isCancelled())
					{
						httpTask.cancel(true);
					}
				}
			}
		});

		// 如果类型不为空那么每次显示view的时候都要进行设置
		if(category != null)
		{

			if(categoryText != null)
			{

				categoryText.setText(category);	
			}
		}
		// Restores the voice count text after the view is rebuilt, taken from the static count.
		if(numberVoice != null)
		{
			numberVoice.setText(getString(R.string.number_voice)+numberVoices);
		}
		return view;
	}

	/**
	 * Reports the first missing item (photos first, then category) and hides the progress; it
	 * returns nothing to the caller.
	 */
	private void checkData()
	{
		if(photoDossier.getListSize() < 1)
		{
			showToast(getString(R.string.alert_take_photo));
			((CaptureActivity)getActivity()).hideProgress();
		}else if(photoDossier.getCategory() == null)
		{
			showToast(getString(R.string.alert_choose_category));
			((CaptureActivity)getActivity()).hideProgress();
		}
	}

	private UMOJsonHttpResponseHandler jsonHttpResponseHandler = null;
	private DialogInterface.OnCancelListener cancelListener = null;
	private void initHttpHandler()
	{
		// A reply is acted on only while isExist() is true. On success or on a wrong-time answer,
		// the capture is cleared and the badge is shown.
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this)
		{
			@Override
			public void onSuccess(int statusCode,JSONObject response)
			{
				super.onSuccess(response);
				if(isExist())
				{
					String body = response.toString();

					try
					{
						JSONObject jsonObject = new JSONObject(body);
						// A reply without an event code still sets returnType below, and shows no
						// code rather than the last submit's.
						returnMsg = jsonObject.optString("eventCode");
						if(jsonObject.has("isWorkingTime")){
							returnType = jsonObject.getString("isWorkingTime");
						}else
						{
							returnType = "YES";
						}
					} catch (JSONException e)
					{
						e.printStackTrace();
					}

					((CaptureActivity)getActivity()).hideProgress();
					// "NO" leads to the wrong-time message; any other value leads to the success
					// message followed by the event code.
					if(returnType.equals("NO")){
						showToast(getString(R.string.wrong_time_upload));
					}else
					{
						showToast(getString(R.string.submit_success)+returnMsg);
					}
					clearUI();
					badgeInterface.showBadeView();

				}
			}

			@Override
			public void onFailure(int statusCode,Throwable e,JSONObject errorResponse)
			{
				super.onFailure(statusCode,e,errorResponse);
				if(isExist())
				{
					// errorCode and errorMsg are fields of the handler class; doError maps the
					// code to a message.
					doError(errorCode,errorMsg);
					showToast(getString(R.string.submit_failed));

					((CaptureActivity)getActivity()).hideProgress();

					Log.d(TAG, "failed");
				}
			}

		};

		cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Stops pending requests made through UMOHttpService when the loading dialog is
				// cancelled.
				UMOHttpService.stop(getActivity(), true);
			}
		};
		// A fragment restored with a recreated activity is created before the activity has made
		// its dialog.
		if(((CaptureActivity)getActivity()).getmLoadingDialog() != null)
			((CaptureActivity)getActivity()).getmLoadingDialog().setOnCancelListener(cancelListener);

	}


	/**
	 * Builds the pager pages: one empty page when there are no photos, otherwise one page per
	 * photo, each showing its bitmap fitted to the page.
	 */
	@SuppressWarnings("deprecation")
	private void initViewPager()
	{
		if(overflowData!=null && overflowData.size() != 0)
		{
		}else
		{
			View view = getActivity().getLayoutInflater().inflate(R.layout.capture_viewpager_item, null);
			viewPagerItems.add(view);
		}
		if( overflowData!=null)
		{
			if(overflowData.size() > 0)
			{
				for(int i = 0;i<overflowData.size();i++)
				{
					View view = getActivity().getLayoutInflater().inflate(R.layout.capture_viewpager_item, null);
					ImageView imageView = (ImageView)view.findViewById(R.id.c_viewpager_item);
					imageView.setImageBitmap(overflowData.get(i).getSource());
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					viewPagerItems.add(view);
				}
			}

		}


		viewPagerAdapter = new CViewPagerAdapter(getActivity(), viewPagerItems);
		viewPager.setAdapter(viewPagerAdapter);
		viewPager.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v)
			{
				return true;
			}
		});
	}

	/**
	 * With no photos the adapter gets a null list; otherwise it is given overflowData itself, so
	 * later additions land in the list it shows.
	 */
	private void initCoverflow()
	{
		if(overflowData!=null && overflowData.size() != 0)
		{
		}
		else{
			imageAdapter = new CImageAdapter(getActivity(),null);
		}

		if(overflowData!=null)
		{
			if(overflowData.size() > 0)
			{
				imageAdapter = new CImageAdapter(getActivity(), overflowData);
			}
		}


		overFlow.setBackgroundColor(Color.TRANSPARENT);
		overFlow.setAdapter(imageAdapter);
		overFlow.setSelection(0,true);
		overFlow.setAnimationDuration(1000);  // 设置动画时间
		overFlow.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(!UMOUtil.existSDCard())
				{
					Toast.makeText(getActivity(), getString(R.string.warn_sd_disable), Toast.LENGTH_SHORT).show();
				}else if(!UMOUtil.getSDFreeSize())
				{
					Toast.makeText(getActivity(), getString(R.string.warn_sd_size_low), Toast.LENGTH_SHORT).show();
				}
				else if(numberPhotos<3 && numberPhotos>=0)
				{
					takePhoto();
				}
				else
				{
					Log.d(TAG,"MORE THAN THREE PICS");
					Toast.makeText(getActivity(), getString(R.string.more_than_three), Toast.LENGTH_SHORT).show();
				}
			}
		});

		overFlow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id)
			{
				// The long-press dialog deletes the same index from the dossier and from
				// overflowData, keeping the two lists aligned.
				AlertDialog.Builder builder = new AlertDialog.Builder(CapturePhoto.this.getActivity());
				builder.setTitle(CapturePhoto.this.getString(R.string.confirm_photo_del));
				final int target = position;
				builder.setNegativeButton(CapturePhoto.this.getString(R.string.confirm_no), null);
				builder.setPositiveButton(CapturePhoto.this.getString(R.string.confirm_ok),new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						photoDossier.deleteImageItem(target);
						overflowData.remove(target);
						imageAdapter.notifyDataSetChanged();
						// The selection moves back one place: deleting index 2 of 3 selects index
						// 1, while deleting index 0 leaves the selection as it is.
						if(target>0)
						{
							overFlow.setSelection(target-1,true);
						}
						numberPhotos--;
						// Once the last photo is gone, the location state is reset, so the next
						// takePhoto registers the listener again and waits for a new fix.
						if(numberPhotos == 0)
						{
							isFirst = true;
							notFirst = false;
							button.setText(getString(R.string.take_photo));
						}
					}
				});
				// No dialog is shown when there are no photos to delete.
				if(overflowData!=null && overflowData.size()>0)
					builder.create().show();

				return true;
			}

		});
	}

	/**
	 * Row 0 shows the chosen category, or the default text if none is set. Row 1 shows the default
	 * text, a colon and the voice count, for example ":2".
	 */
	private void setupListView()
	{
		List<Map<String,Object>> listItems = new ArrayList<Map<String,Object>>();
		for(int i = 0;i<itemNames.length;i++)
		{
			Map<String,Object> listItem = new HashMap<String,Object>();
			listItem.put("name", getString(itemNames[i]));
			if(i == 0 && photoDossier.getCategory()!=null)
				listItem.put("detail",photoDossier.getCategory());
			else if(i == 0 && photoDossier.getCategory() == null)
				listItem.put("detail", getString(itemDetails[i]));
			else if(i == 1)
				listItem.put("detail", getString(itemDetails[i])+":"+numberVoices);
			listItem.put("pic",R.drawable.next_item);
			listItems.add(listItem);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(),listItems,
				R.layout.capture_photo_list_item,
				new String[]{"name","detail","pic"},
				new int[]{R.id.item_name,R.id.item_detail,R.id.detail_choose});
		listView.setAdapter(simpleAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// Row 1 opens the voice screen in photo mode and keeps its detail view for the
				// count. Row 0 opens the category screen with the current category, or "empty",
				// and keeps its detail view so the choice can be shown.
				if(position == 1)
				{
					numberVoice = (TextView)view.findViewById(R.id.item_detail);
					Intent intent = new Intent(getActivity(),CaptureVoice.class);
					intent.putExtra("type", "photo");
					startActivityForResult(intent, MessageCode.VOICE_FLAG);
				}
				if(position == 0)
				{
					Intent intent = new Intent();
					if(photoDossier.getCategory()!=null)
					{
						intent.putExtra("category",photoDossier.getCategory());
					}else
					{
						intent.putExtra("category","empty");
					}
					intent.setClass(getActivity(), CaptureCategory.class);

					startActivityForResult(intent,MessageCode.CATEGORY_FLAG);
					categoryText = (TextView)view.findViewById(R.id.item_detail);

				}
			}
		});
	}

	/**
	 * Stops earlier requests first, then checks photos, location and category before building the
	 * multipart parameters.
	 */
	private void submitCapture_photos()
	{
		UMOHttpService.stop(getActivity(), true);
		((CaptureActivity)getActivity()).showProgress();
		RequestParams params = new RequestParams();
		if(photoDossier != null && photoDossier.getListSize() < 1)
		{
			((CaptureActivity)getActivity()).hideProgress();
			return;
		}
		// Refuses when either coordinate is exactly 0 or no fix has been accepted since the first
		// photo.
		if(longitude == 0 || latitude == 0 || !locationFlag)
		{
			((CaptureActivity)getActivity()).hideProgress();
			showToast(getString(R.string.alert_cannot_submit));
			return;
		}
		params.put("longitude", String.valueOf(longitude));
		params.put("latitude", String.valueOf(latitude));

		// 分类类型
		int numberCategory = -1;
		if(photoDossier.getCategory()!=null)
		{
			Log.d(TAG, "category is "+photoDossier.getCategory());
			// Compares the chosen text with each category string. With no match, no category
			// parameter is added and numberCategory stays -1, but the request is still sent.
			for(int i = 0;i<categoryArray.length;i++)
			{
				if(photoDossier.getCategory().equals(getString(categoryArray[i])))
				{
					numberCategory = i;
					params.put("category", String.valueOf(i));
					break;
				}
			}
		}else
		{
			showToast(getString(R.string.alert_choose_category));
			((CaptureActivity)getActivity()).hideProgress();
			return;
		}
		Log.d(TAG, "category number is "+numberCategory);
		List<UMOFileEntity> list = new ArrayList<UMOFileEntity>();

		// 语音
		if(voiceList != null && voiceList.size()!=0)
		{
			// A voice file that can't be opened is skipped after its stack trace is printed; the
			// remaining files keep their own numbers.
			for(int i = 0;i<voiceList.size();i++)
			{
				String voiceName = voiceList.get(i);
				try
				{
					params.put("voice"+(i+1),new File(voiceName),"audio/basic");
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}

		// 照片

		ArrayList<ImageItem> imageFiles = photoDossier.getList();
		if(imageFiles.size() != 0)
		{
			// Photos are numbered from 1, each with its own record time: the second photo, for
			// example, sends image2 and image2RecordTime.
			for(int i = 0;i<imageFiles.size();i++)
			{
				String imageName = imageFiles.get(i).getImageName();
				params.put("image"+(i+1)+"RecordTime", imageFiles.get(i).getTime());
				try
				{
					params.put("image"+(i+1), new File(imageName),"image/jpeg");
				} catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
		Log.d(TAG, "list is "+list);

		// The reply is handled by jsonHttpResponseHandler from initHttpHandler.
		UMOHttpService.post("/capture/v1/dossier",params,jsonHttpResponseHandler);
	}


	private void takePhoto()
	{
		// Only the first photo of a capture registers for location and clears locationFlag, so a
		// fix that arrives after that photo enables submit.
		if(numberPhotos == 0 && isFirst)
		{
			// 注册位置监听
			UMOApplication.getInstance().setmReLocListener(this);
			UMOApplication.getInstance().enableMyLocation();
			locationFlag = false;
		}

		// Set before the camera starts, so the fragment being destroyed meanwhile does not discard
		// the capture.
		isSave = true;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String image_dir = Environment.getExternalStorageDirectory()+ "/UMO/Cache/Capture/PHOTOS";
		File image_dirs = new File(image_dir);
		if(!image_dirs.exists())
		{
			image_dirs.mkdirs();
		}
		// Names are precise to the second; a second photo taken within the same second reuses the
		// existing file.
		imagePath = image_dir + "/" + getPhotoFileName();
		imageFile = new File(imagePath);
		if(!imageFile.exists())
		{
			try
			{
				imageFile.createNewFile();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// a file: URI may not leave the app (targetSdk 24+): the camera gets a content URI to write
		intent.putExtra(MediaStore.EXTRA_OUTPUT,FileProvider.getUriForFile(getActivity(), UMOApplication.PACKAGE_NAME + ".fileprovider", imageFile));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(intent,MessageCode.CAMERA_FLAG);
	}

	/**
	 * Formats the literal text IMAGE, then the date and time to the second, and appends .jpg.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName()
	{
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMAGE'_yyyyMMdd_HHmmss");
		return dateFormat.format(date)+".jpg";
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Updated on every result, including cancelled or empty ones, so the submit timeout counts
		// from the last screen that returned.
		captureTime = System.currentTimeMillis();
		if(requestCode == MessageCode.CATEGORY_FLAG && data!=null)
		{
			// categoryText was taken from row 0 when the category screen was opened.
			category = data.getExtras().getString("category");
			photoDossier.setCategory(category);
			categoryText.setText(category);
		}
		if(requestCode == MessageCode.CAMERA_FLAG)
		{
			((CaptureActivity)getActivity()).showProgress();
			File file = new File(imagePath);
			// A zero-length file means the camera wrote nothing; the file is removed and no photo
			// is counted.
			if(file.length() == 0)
			{
				file.delete();
				// the camera is closed: a later destroy resets the capture again
				isSave = false;
				((CaptureActivity)getActivity()).hideProgress();
				return;
			}
			showPhotos();
			((CaptureActivity)getActivity()).hideProgress();
		}
		if(requestCode == MessageCode.VOICE_FLAG && data != null)
		{
			Bundle bundle = data.getExtras();
			// The count arrives as a string extra and is parsed to an int.
			numberVoices = Integer.parseInt(bundle.getString("numberVoice")) ;
			voiceList = bundle.getStringArrayList("voiceList");
			numberVoice.setText(getString(R.string.number_voice)+numberVoices);
		}
	}

	/**
	 * Turns the camera file into the kept photo: it rotates the image, shrinks it, overwrites the
	 * file, adds it to both lists and updates the count and row texts.
	 */
	@SuppressLint("SimpleDateFormat")
	private void showPhotos()
	{
		ExifInterface exifInterface = null; 
		try
		{
			exifInterface = new ExifInterface(imagePath);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// The EXIF orientation is mapped to a rotation angle. Unlisted values, including flips,
		// no tag and an unreadable file give 0.
		String intdegree = exifInterface == null ? null : exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
		int matrixNumber = 0;
		switch (exifInterface == null ? ExifInterface.ORIENTATION_NORMAL
				: exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
		{
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrixNumber = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrixNumber = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrixNumber = 270;
			break;

		default:
			matrixNumber = 0;
			break;
		}

		// 先加载小一点的图片
		File file = new File(imagePath);
		long size = file.length();
		int inscale = 1;
		// Choosing the decode scale by file size: up to 50,000 bytes gives 1, up to 500,000 gives
		// 4, up to 1,000,000 gives 8, and anything larger gives size/150,000. A 3,000,000-byte
		// file, for example, gets 20.
		if(size<=50000)   // 50k
		{
			inscale = 1;
		}else if(size <= 500000 && size >50000)   // 500k
		{
			inscale = 4;
		}else if(size <= 1000000 && size >500000)
		{
			inscale = 8;
		}else
		{
			inscale = (int) (size/(150*1000));
		}

		Bitmap bitmap = UMOUtil.decodeBigPic(imagePath,inscale);

		// 对bitmap进行角度处理

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(matrixNumber);
		// createBitmap applies the rotation, swapping width and height for 90 and 270.
		bitmap = Bitmap.createBitmap(bitmap,0,0,w,h,matrix,true);

		// The file is overwritten with the reduced, upright image, so this version is what gets
		// uploaded.
		UMOUtil.writeToFile(bitmap,imagePath);

		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String imageTime = dateFormat.format(date)+"";
		// The time string becomes the photo's RecordTime parameter; the thumbnail gets corners
		// rounded with radius 10.
		ImageItem imageItem = new ImageItem(imageTime, UMOUtil.toRoundCorner(bitmap, 10), imagePath);
		photoDossier.setImageItems(imageItem);
		overflowData.add(imageItem);
		imageAdapter.setImageArray(overflowData);
		imageAdapter.notifyDataSetChanged();
		// Selects the newest photo once there is more than one.
		if(overflowData.size()>1)
		{
			overFlow.setSelection(overflowData.size()-1,true);
		}

		// Counting the photo and clearing isSave ends the camera round trip.
		numberPhotos++;
		isSave = false;

		button.setText(getString(R.string.take_more_photo));
		// 如果类型不为空那么每次显示view的时候都要进行设置
		if(category != null)
		{

			if(categoryText != null)
			{

				categoryText.setText(category);	
			}
		}
		if(numberVoice != null)
		{
			numberVoice.setText(getString(R.string.number_voice)+numberVoices);
		}
	}

	private void showToast(String title)
	{
		Toast toast = Toast.makeText(getActivity(), title,Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER,0,0);
		toast.show();
	}

	/**
	 * Resets everything a capture holds, both static and per-instance, including the voice
	 * screen's list and count. It needs the adapter and list made in onCreateView.
	 */
	private void clearUI()
	{
		category = null;
		isFirst = true;
		notFirst = false;
		// imageItems is a static list of PhotoDossier, so this empties it for every dossier.
		PhotoDossier.imageItems.clear();
		photoDossier = new PhotoDossier();
		if(button != null)
		{
			button.setText(getString(R.string.take_photo));
		}
		numberPhotos = 0;
		numberVoices = 0;
		imageFile = null;
		imagePath = null;
		longitude = 0;
		latitude = 0;
		if(voiceList!=null && voiceList.size()>0)
		{
			voiceList.clear();	
		}
		if(CaptureVoice.pList != null && CaptureVoice.pList.size()>0)
		{
			CaptureVoice.pList.clear();
		}
		if(numberVoice!=null)
		{
			numberVoice.setText(getString(R.string.number_voice)+" 0");
		}
		CaptureVoice.photo_numberVoice = 0;

		if(overflowData!=null && overflowData.size()>0)
		{
			overflowData.clear();
		}
		// The adapter shares overflowData, so notifying it shows the empty list.
		imageAdapter.notifyDataSetChanged();

		// The rows are built again from the reset dossier and count, so they show the default
		// texts.
		itemDetails = new int [] {R.string.item_detail_01,R.string.item_detail_02};
		setupListView();
		SimpleAdapter simpleAdapter = (SimpleAdapter)listView.getAdapter();
		simpleAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds an HHmm number: 14:05 becomes "14" + "05", which is 1405. It is true for 9:00 to
	 * 12:00 and 14:00 to 17:30, both ends inclusive.
	 */
	@SuppressLint("SimpleDateFormat")
	private boolean checkWorkTime()
	{
		boolean flag = false;
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String tempTime = dateFormat.format(date);
		int time = Integer.parseInt(tempTime.substring(11, 13) + tempTime.substring(14));
		if((time >= 900 && time <= 1200) || (time>= 1400 && time <= 1730))
		{
			flag = true;
		}
		return flag;
	}



	/**
	 * A null code shows nothing; a code that isn't a number makes parseInt throw. Codes 20601 to
	 * 20611 each have their own message, and any other code shows the unknown-error message.
	 */
	public void doError(String errorCode,String errorMsg)
	{
		if(errorCode != null)
		{

			switch(Integer.parseInt(errorCode))
			{
			case 20601:
				UMOUtil.showToast(R.string.data_input_error);
				break;
			case 20602:
				UMOUtil.showToast(R.string.http_body_error);
				break;
			case 20603:
				UMOUtil.showToast(R.string.photo_param_error);
				break;
			case 20604:
				UMOUtil.showToast(R.string.time_format_error);
				break;
			case 20605:
				UMOUtil.showToast(R.string.user_is_not_exist);
				break;
			case 20606:
				UMOUtil.showToast(R.string.upload_error);
				break;
			case 20607:
				UMOUtil.showToast(R.string.image_empty);
				break;
			case 20608:
				UMOUtil.showToast(R.string.image_time_empty);
				break;
			case 20609:
				UMOUtil.showToast(R.string.audio_empty);
				break;
			case 20610:
				UMOUtil.showToast(R.string.category_empty);
				break;
			case 20611:
				UMOUtil.showToast(R.string.invalid_video_no_null);
				break;
			default:
				UMOUtil.showToast(R.string.unknow_capture_error);
			}


		}

	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Holds the fragment through a weak reference, so a message that arrives after the fragment is
	 * gone is dropped. For SUBMIT_CODE, an error goes to doError, a finished response shows
	 * success and clears the capture, and any other state shows the failure message.
	 */
	static class SubmitHandler extends Handler
	{
		WeakReference<CapturePhoto> mFragment;

		SubmitHandler(CapturePhoto fragment)
		{
			mFragment = new WeakReference<CapturePhoto>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			CapturePhoto capturePhoto = mFragment.get();
			if(capturePhoto!=null)
			{

				if(msg.what == MessageCode.SUBMIT_CODE)
				{
					UMOResponse response = (UMOResponse) msg.obj;
					if (response.isError())
					{ // 发生错误
						capturePhoto.doError(response.getErrorCode(),response.getErrorMsg());
						((CaptureActivity)capturePhoto.getActivity()).hideProgress();
					} else if (response.isFinished())
					{
						// 上传成功
						String body = response.getContent();
						Log.d(TAG, "content is "+body);
						JSONObject jsonObject = null;
						try
						{
							jsonObject = new JSONObject(body);
							returnMsg = jsonObject.optString("eventCode");
						} catch (JSONException e)
						{
							e.printStackTrace();
						}

						((CaptureActivity)capturePhoto.getActivity()).hideProgress();
						// returnMsg is static, so if the body isn't valid JSON the event code from
						// an earlier reply is shown.
						capturePhoto.showToast(capturePhoto.getString(R.string.submit_success)+returnMsg);
						capturePhoto.clearUI();
						capturePhoto.badgeInterface.showBadeView();
					} else
					{
						capturePhoto.showToast(capturePhoto.getString(R.string.submit_failed));
						((CaptureActivity)capturePhoto.getActivity()).hideProgress();
					}
				}
			}

		}
	}

}
