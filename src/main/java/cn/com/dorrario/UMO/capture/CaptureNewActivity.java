/*
 * Collects one report: up to three camera photos, up to three press-and-hold voice clips or typed
 * text, one category and a location. It posts them as a multipart request to /capture/v1/dossier.
 * The photo and audio lists each keep a placeholder entry last while fewer than three real items
 * exist; numberPhotos and numberAudio count only the real items at the front. The location arrives
 * through propertyEvent after the first takePhoto or after a timed-out submit, and a successful
 * reply clears the form through cleanUI. Recording runs through RecordHandler on the main thread,
 * fed by a decibel polling thread, a recorder error listener and a Timer that ends recording at
 * MAX_RECORD_TIME.
 */
package cn.com.dorrario.UMO.capture;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.capture.ui.CategoryPageAdapter;
import cn.com.dorrario.UMO.capture.ui.CircleProgreeView;
import cn.com.dorrario.UMO.capture.ui.InputMethodRelativeLayout;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOJsonHttpResponseHandler;
import cn.com.dorrario.UMO.login.LoginActivity;
import cn.com.dorrario.UMO.quiz.BadgeView;

import com.amap.api.maps.model.LatLng;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for its adapters, its root layout and the application's location
 * listener, so most entry points below are invoked by those collaborators rather than by this
 * class.
 */
public class CaptureNewActivity extends UMOActivity implements BadgeInterface, InputMethodRelativeLayout.OnSizeChangedListenner,
AudioGridAdapter.AudioInterface, PhotoGridAdapter.PhotoInterface, UMOApplication.ReLocListener, CategoryGridAdapter.CategoryGridInterface{

	// request param
	private double longitude = 0.0;
	private double latitude = 0.0;
	/**
	 * Real photos in photoList, from 0 to 3; the placeholder is not counted, so this is also the
	 * index where the placeholder sits.
	 */
	private int numberPhotos = 0;
	/**
	 * While true, the next location update is stored; propertyEvent clears it so later updates do
	 * not move the report, and removing the last photo or cleanUI sets it again.
	 */
	private boolean isNewDossier = true;
	/**
	 * One shared placeholder instance, appended after the real photos while fewer than three exist
	 * and removed when a photo takes its slot.
	 */
	private ImageItem defaultItem = new ImageItem();
	
	/**
	 * Reused by doError to open the login screen.
	 */
	private Intent intent = new Intent();
	private String phoneStr = "96310";
	/**
	 * Stamped by every onActivityResult; while it is still -1 the 20-minute submit check is
	 * skipped.
	 */
	private long captureTime = -1L;
	private float density;
	private String image_dir;
	/**
	 * Set by takePhoto before the camera starts and read back by onActivityResult and showPhotos
	 * when it returns.
	 */
	private String imagePath;
	private File imageFile;
	private List<ImageItem> photoList;
	private PhotoGridAdapter adapter;
	private UMOJsonHttpResponseHandler jsonHttpResponseHandler;

	// audio params
	private ImageView imageView;
	private RelativeLayout audioLayout;
	private GridView audioGrid;
	private EditText audioContent;
	private AudioGridAdapter audioAdapter;
	/**
	 * Started by startRecording after the recorder starts and stopped and cleared by
	 * stopRecording.
	 */
	private static ObtainDecibelThread obtainDecibelThread;
	private Handler audioHandler;
	private static final int MIN_RECORD_TIME = 1000; // min record time:1000 ms
	/**
	 * Enforced twice: as the recorder's max duration and by the AudioRecordListener timer that
	 * stops recording through the handler.
	 */
	private static final int MAX_RECORD_TIME = 30000;// max record time: 30000 ms
	/**
	 * Shared by recording and playback: starting either one cancels whatever the other had
	 * scheduled.
	 */
	private Timer timer;
	/**
	 * Length label of the clip being played; yellow while it plays, back to white when
	 * PlayListener fires or another clip starts.
	 */
	private TextView currentPlayer;
	private MediaRecorder mediaRecorder;
	private MediaPlayer mediaPlayer;
	private Dialog recordIndicator;
	private CircleProgreeView circleProgreeView;
	private String audio_dir;
	private String beginTime;
	private long startTime;
	private String voicePath;
	private File voiceFile;
	private String audioMessage;
	private int numberAudio;
	/**
	 * Tick count of the circular indicator, advanced by RecordHandler while isRecording and reset
	 * to 0 by stopRecording.
	 */
	private int progress;
	private boolean isRecording;
	private VoiceDossier defaultAudio = new VoiceDossier();
	/**
	 * Same placeholder scheme as photoList, with defaultAudio last while numberAudio is below 3.
	 */
	private List<VoiceDossier> audioList;
	/**
	 * Ten microphone images indexed 0 to 9 by the loudness band ObtainDecibelThread computes.
	 */
	private static final int[] mics = { R.drawable.mic_01, R.drawable.mic_02,
		R.drawable.mic_03, R.drawable.mic_04, R.drawable.mic_05, R.drawable.mic_06,
		R.drawable.mic_07, R.drawable.mic_08, R.drawable.mic_09, R.drawable.mic_10};
	
	private InputMethodRelativeLayout root;
	private TextView audioText;
	private TextView wordText;
	private TextView wordLimit;
	private Button submitButton;
	private BadgeView badgeView;
	private RelativeLayout photoRoot;
	private GridView photoGird;

	// category params
	private ViewPager categoryPager;
	private List<View> contentGrids;
	private TextView currentCategory;
	private ImageView categoryBack;
	private ImageView categoryNext;
	private String selectCategory;
	/**
	 * Parallel arrays: typeArray[i] is the shown label and numberArray[i] the id that is posted as
	 * category for the same item.
	 */
	private static String[] typeArray;
	private static String[] numberArray;
	private List<CategoryItem> categoryList;
	/**
	 * Categories per pager page, chosen from screen density in onCreate.
	 */
	private int pageSize;
	private int pageNumber;
	private String token;
	/**
	 * YES or NO from the server's isWorkingTime; NO swaps the success toast for the out-of-hours
	 * one.
	 */
	private static String returnType;
	private static String returnMsg;

	/**
	 * Returns the form to its just-created state after a successful submit or a timed-out capture:
	 * counters, location, paths, text and category go back to their defaults, and each grid keeps
	 * only its placeholder.
	 */
	private void cleanUI() {
		longitude = 0.0;
		latitude = 0.0;
		numberPhotos = 0;
		isNewDossier = true;
		// The folders stay as onCreate set them: the next photo or voice note is written there.
		image_dir = Environment.getExternalStorageDirectory() + "/UMO/Cache/Capture/PHOTOS";
		imagePath = null;
		imageFile = null;
		startTime = 0;
		audio_dir = Environment.getExternalStorageDirectory() + "/UMO/Cache/Capture/AUDIOS";
		beginTime = null;
		voicePath = null;
		voiceFile = null;
		numberAudio = 0;
		progress = 0;
		// Clearing audioContent also fires audioWatcher, which recomputes 130 from the empty text;
		// the explicit reset keeps wordLimit right in either order.
		numberWords = 130;
		isRecording = false;
		audioMessage = null;
		audioContent.setText("");
		wordLimit.setText(numberWords+"");
		// The old label is redrawn as unselected before its reference is dropped; otherwise it
		// would stay highlighted with no category chosen.
		if(currentCategory != null){
			currentCategory.setBackgroundResource(R.drawable.radio_unselected);
		}
		currentCategory = null;
		selectCategory = null;
		// The size checks skip lists not built yet; clearing and re-adding the single placeholder
		// restores the empty grid.
		if (photoList != null && photoList.size() > 0) {
			photoList.clear();
			photoList.add(defaultItem);
			adapter.notifyDataSetChanged();
		}
		if(audioList != null && audioList.size() > 0){
			audioList.clear();
			audioList.add(defaultAudio);
			audioAdapter.notifyDataSetChanged();
		}
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.capture_new_main);

		// @formatter:off
		// init category type array
		typeArray = getResources().getStringArray(R.array.category_list);
		numberArray = getResources().getStringArray(R.array.category_id_list);
		//@formatter:on
		
		//@formatter:off
		jsonHttpResponseHandler = new UMOJsonHttpResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(response);
				if (isExist()) {
					String result = response.toString();
					try {
						JSONObject jsonObject = new JSONObject(result);
						// A reply without an event code still sets returnType below, and shows no
						// code rather than the last submit's.
						returnMsg = jsonObject.optString("eventCode");
						// A missing isWorkingTime counts as YES, so only an explicit NO produces
						// the out-of-hours toast.
						if(jsonObject.has("isWorkingTime")){
							returnType = jsonObject.getString("isWorkingTime");
						}else{
							returnType = "YES";
						}						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					hideProgress();
					if(returnType.equals("NO")){
						UMOUtil.showToast(getString(R.string.wrong_time_upload));
					} else {
						UMOUtil.showToast(getString(R.string.submit_success)+returnMsg);
					}					
					// empty the data view
					cleanUI();
					// show badeview
					showBadeView();
				}
			}

			@Override
			public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, e, errorResponse);
				if (isExist()) {
					// The code-specific message from doError comes first, then the generic failure
					// toast.
					doError(errorCode, errorMsg);
					UMOUtil.showToast(getString(R.string.submit_failed));
					// hide progress
					hideProgress();
				}
			}
		};
		//@formatter:on
		
		density = ((UMOApplication) getApplicationContext()).getDensity();
		// Example: density 1.5 gives 6 categories a page, 3.0 gives 10, and 1.0 or less gives 2.
		if (density <= 1.0) {
			pageSize = 2;
		} else if (density < 2.0) {
			pageSize = 6;
		} else {
			pageSize = 10;
		}

		audioHandler = new RecordHandler();
		image_dir = Environment.getExternalStorageDirectory() + "/UMO/Cache/Capture/PHOTOS";
		audio_dir = Environment.getExternalStorageDirectory() + "/UMO/Cache/Capture/AUDIOS";

		root = (InputMethodRelativeLayout) findViewById(R.id.capture_root);
		// onSizeChange then hides the photos and the submit button while the keyboard takes space.
		root.setOnSizeChangedListenner(this);

		photoRoot = (RelativeLayout) findViewById(R.id.photo_view);
		photoGird = (GridView) findViewById(R.id.photo_grid);
		audioGrid = (GridView) findViewById(R.id.audio_grid);
		audioContent = (EditText) findViewById(R.id.audio_content);
		audioLayout = (RelativeLayout) findViewById(R.id.audio_layout);
		audioText = (TextView) findViewById(R.id.aduio_txt);
		wordText = (TextView) findViewById(R.id.word_text);
		wordLimit = (TextView) findViewById(R.id.word_limit);
		categoryPager = (ViewPager) findViewById(R.id.category_viewpager);
		categoryBack = (ImageView) findViewById(R.id.category_back);
		categoryNext = (ImageView) findViewById(R.id.category_next);
		// The arrows have no click action; they only show direction, and PageChangeListener
		// toggles their visibility while the user swipes.
		categoryBack.setOnClickListener(null);
		categoryNext.setOnClickListener(null);
		
		submitButton = (Button) findViewById(R.id.capture_new_submit);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// login
				SharedPreferences spf = getSharedPreferences("umo_preferences", Context.MODE_PRIVATE);
				token = spf.getString("token", null);
				if(token == null ){
					Intent intent2 = new Intent();
					intent2.setClass(CaptureNewActivity.this, LoginActivity.class);
					startActivityForResult(intent2, MessageCode.CAPTURE_LOGIN);
				}
				// 20分钟提醒
				else if(token != null){
					// Once something has come back through onActivityResult, a submit more than 20
					// minutes later discards the form and asks for a new location instead of
					// posting; cleanUI sets isNewDossier so that location is accepted. Example: a
					// photo returned, then submit 21 minutes later fails the check.
					if (captureTime != -1l) {
						long finalTime = System.currentTimeMillis();
						if (finalTime - captureTime > 20 * 60 * 1000l) {
							UMOUtil.showToast(R.string.capture_submit_timeout);
							UMOApplication.getInstance().setmReLocListener(CaptureNewActivity.this);
							UMOApplication.getInstance().enableMyLocation();
							cleanUI();
							return;
						}
					}
					showProgress();
					submitCapture();
				}
			}
		});

		initBaseView();
		initPhotoView();
		initAudioView();
		initCategoryView();
	}

	/**
	 * Validates in order: at least one photo, then a clip or text, then a category, then a
	 * non-zero location; the first failing check shows its toast and hides progress. Otherwise it
	 * builds multipart params and posts. Example: two photos and one clip give voice1, image1,
	 * image2, image1RecordTime and image2RecordTime.
	 */
	private void submitCapture() {
		audioMessage = audioContent.getText().toString();
		UMOHttpService.stop(this, true);
		showProgress();
		RequestParams param = new RequestParams();
		if (photoList != null && audioList != null) {
			if (photoList != null && numberPhotos < 1) {
				UMOUtil.showToast(getString(R.string.alert_take_photo));
				hideProgress();
			} else if (numberAudio < 1 && audioMessage.equals("")) {
				UMOUtil.showToast(getString(R.string.alert_take_msg));
				hideProgress();
			} else {
				// Empty text is left out rather than sent as an empty message.
				if (!audioMessage.equals("")) {
					param.put("message", audioMessage);
				}
				if (selectCategory == null) {
					UMOUtil.showToast(getString(R.string.alert_choose_category));
					hideProgress();
				} else {
					param.put("category", selectCategory);
					if (longitude != 0.0 && latitude != 0.0) {
						param.put("longitude", longitude + "");
						param.put("latitude", latitude + "");
						if(audioList != null && audioList.size() != 0){
							// Real clips sit at indexes 0 to numberAudio-1, ahead of any
							// placeholder, so the loop never reaches the placeholder; part names
							// are 1-based.
							for (int i = 0; i < numberAudio; i++) {
								String fileName = audioList.get(i).getPath();
								File file;
								try {
									file = new File(fileName);
									param.put("voice" + (i + 1) + "", file, "audio/basic");
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									// A file that cannot be attached ends the submit without
									// posting.
									return;
								}
							}
						}
						if(photoList != null && photoList.size() != 0){
							// Same layout as the audio loop; each image also carries the
							// yyyy-MM-dd HH:mm:ss time showPhotos stored.
							for (int i = 0; i < numberPhotos; i++) {
								String fileName = photoList.get(i).getImageName();
								param.put("image" + (i + 1) + "RecordTime", photoList.get(i).getTime());
								File file;
								try {
									file = new File(fileName);
									param.put("image" + (i + 1) + "", file, "image/jpeg");
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									return;
								}
							}
						}
						UMOHttpService.post("/capture/v1/dossier", param, jsonHttpResponseHandler);
					} else {
						hideProgress();
						UMOUtil.showToast(getString(R.string.alert_cannot_submit));
					}
				}
			}
		}
	}

	/**
	 * Wires the title bar: mMenuButton closes the screen, mDownButton opens history after a login
	 * check, and callButton offers a dial dialog.
	 */
	private void initBaseView() {
		mTextView.setText(getString(R.string.capture_title));
		mMenuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CaptureNewActivity.this.finish();
			}
		});
		mDownButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Load history check
				SharedPreferences spf = getSharedPreferences("umo_preferences", Context.MODE_PRIVATE);
				token = spf.getString("token", null);
				if(token == null ){
					Intent intent2 = new Intent();
					intent2.setClass(CaptureNewActivity.this, LoginActivity.class);
					startActivityForResult(intent2, MessageCode.CAPTURE_LOGIN);
				} else {
					// Opening history clears the badge that a successful submit showed.
					dismissBadge();
					Intent intent2 = new Intent();
					intent2.setClass(CaptureNewActivity.this, CaptureNewHistory.class);
					startActivity(intent2);
				}
			}
		});
		callButton.setVisibility(View.VISIBLE);
		callButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UMOUtil.showDialog(CaptureNewActivity.this, "拨打城管热线96310", new OnClickListener() {
					@Override
					public void onClick(View v) {
						// ACTION_CALL dials directly rather than opening the dialer, which Android
						// allows only with the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneStr));
						startActivity(intent);
					}
				});
			}
		});
	}

	/**
	 * The grid starts with only the placeholder entry; showPhotos and removePhoto edit this same
	 * list and notify the adapter.
	 */
	private void initPhotoView() {
		photoList = new ArrayList<ImageItem>();
		photoList.add(defaultItem);
		adapter = new PhotoGridAdapter(this, photoList);
		adapter.setPhotoInterface(this);
		photoGird.setAdapter(adapter);
	}

	// @formatter:off
	private void initAudioView() {
		// The two labels switch between voice mode (clip grid shown) and text mode (text field and
		// counter shown); both inputs keep their content, and submitCapture reads both.
		audioText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				audioLayout.setBackgroundResource(R.color.aduio_select);
				wordLimit.setVisibility(View.GONE);
				audioGrid.setVisibility(View.VISIBLE);
				audioContent.setVisibility(View.GONE);
			}
		});
		wordText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				audioLayout.setBackgroundResource(R.color.aduio_normal);
				wordLimit.setVisibility(View.VISIBLE);
				audioGrid.setVisibility(View.GONE);
				audioContent.setVisibility(View.VISIBLE);
			}
		});
		audioList = new ArrayList<VoiceDossier>();
		audioList.add(defaultAudio);
		audioAdapter = new AudioGridAdapter(this, audioList);
		audioAdapter.setAudioInterface(this);
		audioGrid.setAdapter(audioAdapter);
		audioContent.addTextChangedListener(audioWatcher);
	}

	/**
	 * Counts remaining characters down from 130: onTextChanged computes the number and
	 * afterTextChanged displays it. Example: 12 characters typed shows 118.
	 */
	private TextWatcher audioWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			numberWords = 130 - s.length();
		}

		@Override
		public void afterTextChanged(Editable s) {
			wordLimit.setText(numberWords + "");
		}
	};
	// @formatter:on

	private void initCategoryView() {
		// Splits the categories into pages of pageSize, each a two-column GridView whose adapter
		// reports taps back to OnItemSelected.
		categoryList = new ArrayList<CategoryItem>();
		loadCategory();
		contentGrids = new ArrayList<View>();
		// The division rounded up gives the page count. For example, 13 categories with
		// pageSize 6 gives 3 pages, and an exact multiple such as 12 gives 2.
		pageNumber = (categoryList.size() + pageSize - 1) / pageSize;
		for (int i = 0; i < pageNumber; i++) {
			GridView gridView = new GridView(this);
			int start = i * pageSize;
			// end is clamped so the last page takes the remainder; with 13 items and pageSize 6,
			// page 3 is subList(12, 13), one item.
			int end = i * pageSize + pageSize;
			if (end > categoryList.size()) {
				end = categoryList.size();
			}
			CategoryGridAdapter categoryAdapter = new CategoryGridAdapter(this, categoryList.subList(start, end));
			categoryAdapter.setCategoryGridInterface(this);
			gridView.setAdapter(categoryAdapter);
			gridView.setNumColumns(2);
			gridView.setVerticalSpacing(10);
			contentGrids.add(gridView);
		}
		categoryPager.setAdapter(new CategoryPageAdapter(contentGrids));
		categoryPager.setOnPageChangeListener(new PageChangeListener());
		// With one page both arrows hide; otherwise their visibility stays as laid out until a
		// page is selected.
		if (pageNumber == 1) {
			categoryBack.setVisibility(View.GONE);
			categoryNext.setVisibility(View.GONE);
		}
	}

	private void loadCategory() {
		// numberArray must be at least as long as typeArray, since ids are read by the same index.
		for (int i = 0; i < typeArray.length; i++) {
			CategoryItem categoryItem = new CategoryItem(typeArray[i], numberArray[i]);
			categoryList.add(categoryItem);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMAGE'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	@SuppressLint("SimpleDateFormat")
	private void showPhotos() {
		// image rotate
		Bitmap photo = null;
		int matrixNumber = 0;
		ExifInterface exifInterface = null;
		try {
			exifInterface = new ExifInterface(imagePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		String result = exifInterface == null ? null : exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
		// Orientations other than the four listed, or none, or an unreadable file, leave the angle
		// at 0.
		switch (exifInterface == null ? ExifInterface.ORIENTATION_NORMAL
				: exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrixNumber = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrixNumber = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrixNumber = 270;
			break;
		case ExifInterface.ORIENTATION_NORMAL:
			matrixNumber = 0;
			break;
		}
		
		// show pic after big bitmap.
		File file = new File(imagePath);
		// The scale grows with file size: up to 50,000 bytes it is 1, up to 500,000 it is 4, up to
		// 1,000,000 it is 8, and beyond that size/150,000. Example: a 3,000,000-byte photo is
		// decoded with scale 20.
		long size = file.length();
		int inscale;
		if (size <= 50000) {
			inscale = 1;
		} else if (size <= 500000 && size > 50000) {
			inscale = 4;
		} else if (size <= 1000000 && size > 500000) {
			inscale = 8;
		} else {
			inscale = (int) (size / 150000);
		}
		photo = UMOUtil.decodeBigPic(imagePath, inscale);
		int w = photo.getWidth();
		int h = photo.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(matrixNumber);
		// The rotation matrix turns the pixels themselves; writing back means the uploaded file is
		// the rotated, downscaled one.
		photo = Bitmap.createBitmap(photo, 0, 0, w, h, matrix, true);
		UMOUtil.writeToFile(photo, imagePath);
		Date date = new Date(System.currentTimeMillis());
		// The same text is later posted as the image's RecordTime.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = dateFormat.format(date) + "";
		Bitmap rectImage = UMOUtil.toRoundCorner(photo, 40);
		ImageItem imageItem = new ImageItem(time, rectImage, imagePath);
		numberPhotos++;
		// The last entry is the placeholder; the new photo replaces it, and the placeholder
		// returns only while fewer than three photos exist. Example: [p1, p2, placeholder] becomes
		// [p1, p2, p3] with no add cell.
		if (photoList != null && photoList.size() >= 1) {
			photoList.remove(photoList.size() - 1);
			photoList.add(imageItem);
			if (numberPhotos >= 0 && numberPhotos < 3) {
				photoList.add(defaultItem);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void showBadeView() {
		if (badgeView == null) {
			badgeView = new BadgeView(this, mDownButton);
			badgeView.setBadgePosition(2);
			badgeView.setTextSize(7);
			badgeView.setBadgeMargin(-1, -1);
		}
		badgeView.show();
	}

	@Override
	public void dismissBadge() {
		if (badgeView != null) {
			badgeView.hide();
		}
	}

	// @formatter:off
	@Override
	public void takePhoto() {
		if(numberPhotos == 0){
			UMOApplication.getInstance().setmReLocListener(this);
			UMOApplication.getInstance().enableMyLocation();
		}
		//check the sd card exist
		if (!UMOUtil.existSDCard()) {
			Toast.makeText(this, getString(R.string.warn_sd_disable), Toast.LENGTH_SHORT).show();
		}
		// check the sd card size
		else if (!UMOUtil.getSDFreeSize()) {
			Toast.makeText(this, getString(R.string.warn_sd_size_low), Toast.LENGTH_SHORT).show();
		} 
		// capture
		else {
			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			//check the dir exist
			File image_dirs = new File(image_dir);
			if(!image_dirs.exists()){
				image_dirs.mkdirs();
			}
			// The path is kept in imagePath so onActivityResult and showPhotos can find the file
			// once the camera returns.
			imagePath = image_dir + "/" + getPhotoFileName();
			imageFile = new File(imagePath);
			if (!imageFile.exists()) {
				try {
					imageFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// a file: URI may not leave the app (targetSdk 24+): the camera gets a content URI to write
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, UMOApplication.PACKAGE_NAME + ".fileprovider", imageFile));
			// The write grant lets the camera app write through that content URI.
			captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(captureIntent, MessageCode.CAMERA_FLAG);
		}
	}
	// @formatter:on

	@Override
	public void removePhoto(final int position) {
		UMOUtil.showDialog(this, "是否删除?", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photoList != null && photoList.size() >= 2) {
					photoList.remove(position);
					if (numberPhotos == 3) {
						photoList.add(defaultItem);
					}
				}
				numberPhotos--;
				if (numberPhotos == 0) {
					// With no photos left, the next location update is stored again.
					isNewDossier = true;
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		captureTime = System.currentTimeMillis();
		if (requestCode == MessageCode.CAMERA_FLAG) {
			//@formatter:off
			showProgress();
			if (imagePath != null) {
				File file = new File(imagePath);
				// The file was created empty before the camera ran, so zero length means nothing
				// was written, for example when the user backed out; the empty file is removed.
				if(file.length() == 0l){
					file.delete();
					hideProgress();
					return;
				}
				showPhotos();
			}
			//@formatter:on
			hideProgress();
		}
	}

	@Override
	public void propertyEvent(LatLng latLng) {
		if (latLng != null && isNewDossier) {
			latitude = latLng.latitude;
			longitude = latLng.longitude;
			isNewDossier = false;
		}
	}

	@Override
	public void onLocationFailed() {
	}

	/**
	 * Builds a new dialog for each press, starts the recorder, then shows the dialog; setMax
	 * bounds the ticks RecordHandler adds.
	 */
	private void initRecordIndicator() {
		recordIndicator = new Dialog(CaptureNewActivity.this);
		recordIndicator.setCanceledOnTouchOutside(false);
		View view = getLayoutInflater().inflate(R.layout.capture_voice_dialog, null);
		circleProgreeView = (CircleProgreeView) view.findViewById(R.id.voice_mic_circle);
		circleProgreeView.setMax(940);
		imageView = (ImageView) view.findViewById(R.id.voice_mic);
		recordIndicator.getWindow().getAttributes().gravity = Gravity.TOP;
		// Android needs requestWindowFeature before setContentView, so the order of these two
		// calls matters.
		recordIndicator.requestWindowFeature(Window.FEATURE_NO_TITLE);
		recordIndicator.setContentView(view);
		startRecording();
		recordIndicator.show();
	}

	@Override
	public void recordAudio(View v, MotionEvent event, ImageView imageView) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			imageView.setImageResource(R.drawable.add_audio_pressed);
			initRecordIndicator();
			break;
		case MotionEvent.ACTION_UP:
			imageView.setImageResource(R.drawable.add_audio);
			stopRecording();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			imageView.setImageResource(R.drawable.add_audio);
			stopRecording();
			break;
		}
	}

	/**
	 * Stamps the start times, creates the file, then configures and starts the recorder. Only
	 * after a successful start do the poller, the progress loop and the max-time timer begin; a
	 * failure posts VOICE_ERROR so stopRecording runs through the handler.
	 */
	private void startRecording() {
		startTime = System.currentTimeMillis();
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		beginTime = dateFormat.format(date);
		File audio_dirs = new File(audio_dir);
		if(!audio_dirs.exists()){
			audio_dirs.mkdirs();
		}
		voicePath = audio_dir + "/" + getVoiceFileName();
		voiceFile = new File(voicePath);
		if (!voiceFile.exists()) {
			try {
				voiceFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mediaRecorder = new MediaRecorder();
		// Errors the recorder reports later also end the recording through the handler, on the
		// main thread.
		mediaRecorder.setOnErrorListener(new OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				UMOUtil.showToast(getString(R.string.alert_voice_error));
				audioHandler.sendEmptyMessage(MessageCode.VOICE_ERROR);
			}
		});
		try {
			// setAudioSource/setOutputFormat/set AudioEncoder must before the method prepare() , otherwise occurs error
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mediaRecorder.setOutputFile(voicePath);
			mediaRecorder.setMaxDuration(MAX_RECORD_TIME);
			mediaRecorder.setAudioChannels(1);
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			UMOUtil.showToast(getString(R.string.alert_voice_error));
			audioHandler.sendEmptyMessage(MessageCode.VOICE_ERROR);
			return;
		}
		obtainDecibelThread = new ObtainDecibelThread();
		obtainDecibelThread.start();
		// This first PROGRESS_UPDATE starts RecordHandler's self-reposting progress loop;
		// isRecording is set before sending so the handler keeps it going.
		Message msg = Message.obtain();
		msg.obj = progress;
		msg.what = MessageCode.PROGRESS_UPDATE;
		isRecording = true;
		audioHandler.sendMessageDelayed(msg, 0);

		// A pending playback timer is cancelled here too, since both share this field.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new AudioRecordListener(), MAX_RECORD_TIME);
	}

	/**
	 * Runs on the Timer thread, so it only posts ARRIVE_MAX_TIME; RecordHandler calls
	 * stopRecording on the main thread.
	 */
	class AudioRecordListener extends TimerTask {
		@Override
		public void run() {
			if (mediaRecorder != null) {
				audioHandler.sendEmptyMessage(MessageCode.ARRIVE_MAX_TIME);
			}
		}
	}

	/**
	 * Dismisses the indicator, stops the poller and timer, stops and releases the recorder and
	 * resets progress; it then keeps the clip only if it lasted at least MIN_RECORD_TIME.
	 */
	private void stopRecording() {
		// already stopped, e.g. by the max duration timer before the finger is lifted
		if (mediaRecorder == null) {
			return;
		}
		if(recordIndicator.isShowing()){
			recordIndicator.dismiss();
		}
		if (obtainDecibelThread != null) {
			obtainDecibelThread.exit();
			obtainDecibelThread = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				// nothing was recorded (start failed or the press was too short): dropped below
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
		
		isRecording = false;
		progress = 0;
		circleProgreeView.setProgress(0);
		
		// Example: a 2,600 ms hold keeps the clip with record length 2 (whole seconds); an 800 ms
		// hold deletes the file and shows a toast.
		long interval = System.currentTimeMillis() - startTime;
		if (interval < MIN_RECORD_TIME) {
			UMOUtil.showToast(getString(R.string.voice_time));
			File tmpFile = new File(voicePath);
			tmpFile.delete();
		} else if(interval >= MIN_RECORD_TIME) {
			numberAudio++;
			VoiceDossier voiceDossier = new VoiceDossier();
			voiceDossier.setTime(beginTime);
			voiceDossier.setRecordLength(interval / 1000 + "");
			voiceDossier.setPath(voicePath);
			// @formatter:off
			if(audioList != null && audioList.size() >= 1){
				audioList.remove(audioList.size() - 1);
				audioList.add(voiceDossier);
				if (numberAudio >= 0 && numberAudio < 3) {
					audioList.add(defaultAudio);
				}
			}
			// @formatter:on
			audioAdapter.notifyDataSetChanged();
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String getVoiceFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'VOICE'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".3gp";
	}

	@Override
	public void audioPlay(TextView audioLength, String path, int recordLength) {
		if (currentPlayer != null) {
			audioStop();
			currentPlayer.setTextColor(Color.WHITE);
			currentPlayer = null;
		}
		currentPlayer = audioLength;
		// A used player is stopped and released and a new one is created, so every play starts
		// from a new idle instance.
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = new MediaPlayer();
		}
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// a missing or unreadable clip is not played
			return;
		}
		// Starting playback also cancels a pending recording timer, since the field is shared.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		currentPlayer.setTextColor(Color.YELLOW);
		mediaPlayer.start();
		timer.schedule(new PlayListener(), recordLength * 1000);
	}

	/**
	 * Runs on the Timer thread, so it only posts AUDIO_PLAY_DONE for the handler to apply on the
	 * main thread.
	 */
	class PlayListener extends TimerTask {
		@Override
		public void run() {
			audioHandler.sendEmptyMessage(MessageCode.AUDIO_PLAY_DONE);
		}
	}

	@Override
	public void audioStop() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	@Override
	public void removeAudio(final int pos) {
		UMOUtil.showDialog(this, "是否删除?", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( audioList != null && audioList.size() >= 2){
					audioList.remove(pos);
					if (numberAudio == 3) {
						audioList.add(defaultAudio);
					}
				}
				numberAudio--;
				audioAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Remaining characters shown in wordLimit, written by audioWatcher and reset by cleanUI.
	 */
	private int numberWords = 130;
	
	/**
	 * Every 200 ms, reads the recorder's peak amplitude since the previous read and converts it to
	 * 10·log10. It maps the result to a mic image index in 5 dB bands; zero readings are skipped.
	 */
	class ObtainDecibelThread extends Thread {
		/**
		 * volatile so the loop sees exit() called from the main thread.
		 */
		private volatile boolean running = true;

		public void exit() {
			running = false;
		}

		public void run() {
			while (running) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Checked again after sleeping, because stopRecording may have cleared the
				// recorder in the meantime.
				if (mediaRecorder == null || !running) {
					break;
				}
				int amplitude = mediaRecorder.getMaxAmplitude();
				if (amplitude != 0) {
					// Example: amplitude 1000 gives 30 dB, which is not below 30 but is below 35,
					// so index 5.
					int dB = (int) (Math.log(amplitude) * 10 / Math.log(10));
					Message msg = Message.obtain();
					msg.what = MessageCode.UPDATE_IMAGE;
					if (dB < 10) {
						msg.obj = 0;
					} else if (dB < 15) {
						msg.obj = 1;
					} else if (dB < 20) {
						msg.obj = 2;
					} else if (dB < 25) {
						msg.obj = 3;
					} else if (dB < 30) {
						msg.obj = 4;
					} else if (dB < 35) {
						msg.obj = 5;
					} else if (dB < 40) {
						msg.obj = 6;
					} else if (dB < 45) {
						msg.obj = 7;
					} else if (dB < 50) {
						msg.obj = 8;
					} else {
						msg.obj = 9;
					}
					audioHandler.sendMessage(msg);
				}
			}
		}
	}

	// @formatter:off
	class RecordHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The loop reposts itself every 62 ms while isRecording and progress is within the
			// maximum; stopRecording clears isRecording, so the next message ends the loop.
			if (msg.what == MessageCode.PROGRESS_UPDATE && isRecording) {
				circleProgreeView.setProgress(progress++);
				if (progress <= circleProgreeView.getMax()) {
					Message msg2 = Message.obtain();
					msg2.obj = progress++;
					msg2.what = MessageCode.PROGRESS_UPDATE;
					audioHandler.sendMessageDelayed(msg2, 62);
				}
			} else if (msg.what == MessageCode.UPDATE_IMAGE) {
				// msg.obj is the 0 to 9 index from ObtainDecibelThread.
				imageView.setImageResource(mics[(Integer) msg.obj]);
			} else if (msg.what == MessageCode.ARRIVE_MAX_TIME || msg.what == MessageCode.VOICE_ERROR) {
				stopRecording();
			} else if (msg.what == MessageCode.AUDIO_PLAY_DONE && currentPlayer != null) {
				currentPlayer.setTextColor(Color.WHITE);
			}
		}
	}
	// @formatter:on

	@Override
	public void OnItemSelected(TextView v, String categoryId) {
		// reset last select button
		if(currentCategory != null){
			currentCategory.setBackgroundResource(R.drawable.radio_unselected);
		}
		v.setBackgroundResource(R.drawable.radio_selected);
		currentCategory = v;
		selectCategory = categoryId;
	}

	/**
	 * Hides the back arrow on the first page and the next arrow on the last page, and shows both
	 * in between.
	 */
	private final class PageChangeListener implements OnPageChangeListener {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		public void onPageSelected(int position) {
			if (position == 0 && pageNumber > 1) {
				categoryBack.setVisibility(View.GONE);
				categoryNext.setVisibility(View.VISIBLE);
			} else if (position > 0 && position < pageNumber - 1) {
				categoryBack.setVisibility(View.VISIBLE);
				categoryNext.setVisibility(View.VISIBLE);
			} else if (position == pageNumber - 1) {
				categoryBack.setVisibility(View.VISIBLE);
				categoryNext.setVisibility(View.GONE);
			}
			// A single page is both first and last, so this final check hides both arrows.
			if (pageNumber == 1) {
				categoryBack.setVisibility(View.GONE);
				categoryNext.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSizeChange(boolean shown, int w, int h) {		
		if(shown){
			root.setPadding(0, 20, 0, 0);
			photoRoot.setVisibility(View.GONE);
			submitButton.setVisibility(View.GONE);
		}else{
			root.setPadding(0, 0, 0, 0);
			photoRoot.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.VISIBLE);
		}
	}
	
	//@formatter:off
	public void doError(String errorCode, String errorMsg) {
		if (errorCode != null) {
			int errCode = Integer.parseInt(errorCode);
			switch (errCode) {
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
			case 20119:
				UMOUtil.clearLoginInformation(this);
				intent.setClass(this, LoginActivity.class);
				intent.putExtra("isLogin", true);
				startActivity(intent);
				UMOUtil.showToast(R.string.reload_hint);
				break;
			default:
				UMOUtil.showToast(R.string.unknow_capture_error);
			}
		}
	}
	//@formatter:on

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		// a recording or clip still running when the screen goes is stopped and released
		if (mediaRecorder != null) {
			stopRecording();
		}
		// The player is released here because audioStop only stops it.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}
	
}
