/*
 * Records short voice clips while a button is held and keeps them as a list attached to a photo or
 * a video, chosen by the "type" intent extra. onCreate restores that type's static list and count.
 * Pressing the button runs initRecordIndicator and startRecording. Releasing it runs finishRecord
 * and stopRecording, which keep clips of at least one second and delete shorter ones. A background
 * thread posts volume levels and a Timer posts a stop at 30 seconds; both reach the UI only
 * through RecordHandler. Leaving saves the list to the static fields and returns the clip paths
 * and count as the activity result.
 */
package cn.com.dorrario.UMO.capture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.capture.ui.CircleProgreeView;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 声音捕获模块
 * 
 * 
 */
public class CaptureVoice extends UMOActivity implements VoiceListAdapter.PlayAudioInterface,
		VoiceListAdapter.UIRefreshInterface {
	private static final String TAG = "cn.com.dorrario.UMO.capture_voice";
	/**
	 * 音量图标
	 */
	private static int[] mics = { R.drawable.mic_01, R.drawable.mic_02,
			R.drawable.mic_03, R.drawable.mic_04, R.drawable.mic_05,
			R.drawable.mic_06, R.drawable.mic_07, R.drawable.mic_08,
			R.drawable.mic_09, R.drawable.mic_10 };

	/**
	 * 常量:录音文件路径
	 */
	private static final String filesPath = "/UMO/Cache/Capture/VOICES";
	/**
	 * Hold-to-speak button; its label and background switch between pressed and normal states in
	 * the touch listener and in RecordHandler.
	 */
	private Button button = null;

	/**
	 * 定义录音进度对话框
	 */
	private Dialog recordIndicator = null;

	/**
	 * 语音ListView
	 */
	private ListView listView = null;

	/**
	 * 录音提示图片
	 */
	private ImageView voice_imageView = null;

	/**
	 * 最长录音时间
	 */
	private static final int MAX_RECORD_TIME = 30 * 1000;

	/**
	 * 最短录音时间
	 */
	private static final int MIN_RECORD_TIME = 1000;

	/**
	 * 圆形进度条
	 */
	private CircleProgreeView circleProgreeView = null;

	/**
	 * 进度变量
	 */
	private int progress = 0;

	/**
	 * 刷新音量ImageView
	 */
	private ImageView imageView;

	/**
	 * 语音列表的Adapter
	 */
	private VoiceListAdapter listAdapter = null;

	/**
	 * 语音列表保存变量
	 */
	private List<VoiceDossier> audioList = null;

	/**
	 * 录音对象
	 */
	private MediaRecorder mediaRecorder = null;

	/**
	 * 播放
	 */
	private MediaPlayer mediaPlayer = null;

	/**
	 * 线程变量：处理声音
	 */
	private static ObtainDecibelThread obtainDecibelThread;

	/**
	 * 消息处理句柄
	 */
	private Handler voiceHandler;

	/**
	 * 录音文件目录
	 */
	private String voice_dir;

	/**
	 * 录音标志
	 */
	private boolean isRecording = false;

	/**
	 * 录音文件路径
	 */
	private String voicePath;

	/**
	 * 录音文件开始时间
	 */
	private String beginTime;

	/**
	 * Wall-clock milliseconds at the press; finishRecord measures the clip length from it against
	 * MIN_RECORD_TIME.
	 */
	private long startTime;

	/**
	 * 定时器
	 */
	private Timer timer;

	/**
	 * 录音文件
	 */
	private File voiceFile;

	/**
	 * 保存语音文件的类型
	 */
	private static String type = null;

	/**
	 * 静态变量：photo语音个数
	 */
	static int photo_numberVoice = 0;
	/**
	 * Clip count for the current screen, copied from the photo or video count in onCreate and
	 * raised by finishRecord; ACTION_DOWN allows a recording only while it is at most 2, so at
	 * most three clips exist.
	 */
	static int numberVoice = 0;

	/**
	 * 静态变量：保存photo的语音List
	 */
	static List<VoiceDossier> pList = new ArrayList<VoiceDossier>();

	/**
	 * 静态变量：保存video的语音List
	 */
	static List<VoiceDossier> vList = new ArrayList<VoiceDossier>();

	/**
	 * 静态变量：video语音个数
	 */
	static int video_numberVoice = 0;

	/**
	 * 创建方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.capture_voice);
		// Starts as a fresh list; below it is replaced by the saved static list when one is
		// non-empty, and then both names refer to one list object, so later additions also land in
		// the static list.
		audioList = new ArrayList<VoiceDossier>();
		// 初始化
		voice_imageView = (ImageView) findViewById(R.id.voice_hint_img);
		listView = (ListView) findViewById(R.id.voice_list);
		button = (Button) findViewById(R.id.voice_button);

		// 界面标题
		mDownButton.setVisibility(View.GONE);
		mMenuButton.setText(this.getString(R.string.back));
		mTextView.setText(this.getString(R.string.item_name_02));

		// 录音文件目录
		voice_dir = Environment.getExternalStorageDirectory() + filesPath;
		File voice_dirs = new File(voice_dir);
		// Creates the directory up front so the file creation and the recorder output in
		// initRecordIndicator have an existing parent.
		if (!voice_dirs.exists())
			voice_dirs.mkdirs();

		// 初始化消息处理句柄
		voiceHandler = new RecordHandler();

		// 获取语音文件保存类型
		Intent intent = getIntent();
		// Kept in a static field; saveData reads it again to choose which static list and count to
		// write back.
		type = intent.getStringExtra("type");

		// 判断加载哪个
		if (type.equals("photo")) {
			// Photo and video keep separate counts and lists in static fields, so reopening the
			// screen for the same type continues from the saved clips within the process.
			numberVoice = photo_numberVoice; // 初始化语音文件个数
			if (pList != null && pList.size() > 0) {
				audioList = pList;
			}
			Log.d(TAG, "number from photo is " + numberVoice);
		} else if (type.equals("video")) {
			numberVoice = video_numberVoice; // 初始化语音文件个数
			if (vList != null && vList.size() > 0) {
				audioList = vList;
			}
			Log.d(TAG, "number from video is " + numberVoice);
		} else {
			// Any other type starts with no clips, and saveData later stores nothing for it.
			numberVoice = 0;
		}
		// 判断音源
		if (audioList.size() != 0) {
			listView.setVisibility(View.VISIBLE);
			voice_imageView.setVisibility(View.INVISIBLE);
			initListView();
		} else {
			listView.setVisibility(View.INVISIBLE);
			voice_imageView.setVisibility(View.VISIBLE);
		}

		// 注册触摸事件监听
		button.setOnTouchListener(new buttonTouchListener());

		// 顶部返回事件
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 保存数据
				if (audioList == null || audioList.size() <= 0) {
					showReturnDialog();
				} else {
					saveData();
					returnVoiceNumber();
				}
			}
		});

	}

	/**
	 * 物理返回键
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 物理返回键响应
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (audioList == null || audioList.size() <= 0) {
				showReturnDialog();
				// Consumes the back key so the activity stays open while the confirmation dialog
				// is shown.
				return true;
			} else {
				// 保存数据
				saveData();
				returnVoiceNumber();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 显示返回的Dialog
	 */
	private void showReturnDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.confirm_back_null_voice));
		builder.setNegativeButton(this.getString(R.string.confirm_no), null);
		builder.setPositiveButton(this.getString(R.string.confirm_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirming returns an empty result: count "0" and an empty path list.
						returnVoiceNumber();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 返回语音个数的方法
	 */
	private void returnVoiceNumber() {
		// 媒体播放器
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// 语音文件个数 返回额外的参数
		ArrayList<String> voice_list = new ArrayList<String>();
		for (VoiceDossier vd : audioList) {
			voice_list.add(vd.getPath());
		}
		// Recomputed from the list so the returned count matches the kept clips; for example,
		// three clips give "3" under "numberVoice" and three paths under "voiceList".
		numberVoice = audioList.size();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("numberVoice", String.valueOf(numberVoice));
		bundle.putStringArrayList("voiceList", voice_list);
		intent.putExtras(bundle);
		setResult(MessageCode.VOICE_RETURN, intent);
		finish();
	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		// The adapter is built once over audioList and registered for playback and UI callbacks;
		// later calls, after finishRecord adds a clip, only refresh it.
		if (listAdapter == null) {
			listAdapter = new VoiceListAdapter(this, audioList);
			listAdapter.setPlayAudioInterface(this);
			listAdapter.setUiRefreshInterface(this);
			listView.setAdapter(listAdapter);
		} else {
			listAdapter.notifyDataSetChanged();
		}
		voice_imageView.setVisibility(View.GONE);
	}

	class buttonTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// 按下录音
			case MotionEvent.ACTION_DOWN:
				// With two clips already kept, the third press is still allowed; once numberVoice
				// is 3, a press only shows a toast.
				if (numberVoice <= 2) { // 不超过3个

					// 界面变化
					button.setText(CaptureVoice.this
							.getString(R.string.voice_holding));
					button.setBackgroundResource(R.drawable.submit_bg_pressed);
					voice_imageView.setVisibility(View.GONE);

					// 显示录音进度
					initRecordIndicator();
				} else {
					showToast(getString(R.string.more_than_three_voice));
				}
				break;
			// 放开停止录音
			case MotionEvent.ACTION_UP:
				// Same limit as on press, so releasing after a refused press does nothing; the
				// mediaRecorder check also skips the release when the 30 s or error handler has
				// already finished the recording.
				if (numberVoice <= 2) {
					if (mediaRecorder != null) {
						// 界面变化
						button.setBackgroundResource(R.drawable.submit_bg_normal);
						button.setText(CaptureVoice.this
								.getString(R.string.hold_to_speak));
						// 处理文件
						finishRecord();
					}
				}
				break;
			default:
				break;
			}
			// Returning false leaves the touch unconsumed, so the button's own press handling
			// still runs.
			return false;
		}
	}

	/**
	 * 显示Toast
	 * 
	 * @param s
	 */
	private void showToast(String s) {
		Toast toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 根据当前时间生成录音文件名
	 * 
	 * @return
	 */
	private String getVoiceFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'VOICE'_yyyyMMdd_HHmmss");
		// Names have one-second resolution: the literal VOICE, then date and time digits, then a
		// .3gp extension.
		return dateFormat.format(date) + ".3gp";
	}

	/**
	 * 播放完的图标显示
	 */
	@Override
	public void showNormal() {
		// Called back by the list adapter through the UIRefreshInterface registered in
		// initListView; it hides the list and shows the hint image.
		listView.setVisibility(View.GONE);
		voice_imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * 录音进度条初始化
	 */
	private void initRecordIndicator() {
		listView.setVisibility(View.VISIBLE);
		startTime = System.currentTimeMillis(); // 当前录音开始毫秒值
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Kept as display text for the clip's VoiceDossier when finishRecord accepts it.
		beginTime = dateFormat.format(date);
		voicePath = voice_dir + "/" + getVoiceFileName();
		voiceFile = new File(voicePath);
		if (!voiceFile.exists()) {
			try {
				// 创建文件
				voiceFile.createNewFile();
			} catch (IOException e) {
				// A creation failure is only logged; recording still goes ahead to the same path.
				e.printStackTrace();
			}
		}
		// 初始化对话框
		recordIndicator = new Dialog(this);
		// 点击输出disable
		recordIndicator.setCanceledOnTouchOutside(false);
		View view = this.getLayoutInflater().inflate(
				R.layout.capture_voice_dialog, null);
		circleProgreeView = (CircleProgreeView) view
				.findViewById(R.id.voice_mic_circle);
		// With the two-step counting in RecordHandler, 940 steps at 62 ms take roughly the 30 s
		// limit.
		circleProgreeView.setMax(940);
		imageView = (ImageView) view.findViewById(R.id.voice_mic);
		// 设置控制提示量
		recordIndicator.getWindow().getAttributes().gravity = Gravity.CENTER_VERTICAL;
		// Must precede setContentView, because Android rejects window features requested after
		// content is added.
		recordIndicator.requestWindowFeature(Window.FEATURE_NO_TITLE);
		recordIndicator.setContentView(view);
		// Recording starts before the dialog shows; on failure the VOICE_ERROR message is handled
		// only after this method returns, so finishRecord then dismisses the dialog shown here.
		startRecording(voicePath);
		recordIndicator.show();
	}

	/**
	 * 开始录音
	 * 
	 * @param voiceFilePath
	 */
	private void startRecording(String voiceFilePath) {
		mediaRecorder = new MediaRecorder();
		//listener for recording
		mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mediaRecorder, int what, int extra) {
				Log.d(TAG, "record error");
				Log.d(TAG, "what is " + what);
				Log.d(TAG, "extra is " + extra);
			}
		});
		try {
			// 设置音频来自麦克风
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// 被编码时默认的方式
			mediaRecorder
					.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			// 被编码时默认的编码方式,AMR_NB,
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// 文件保存路径
			mediaRecorder.setOutputFile(voiceFilePath);
			// 最大30秒
			mediaRecorder.setMaxDuration(MAX_RECORD_TIME);
			// 单声道录音
			mediaRecorder.setAudioChannels(1);
			// 准备录音
			mediaRecorder.prepare();
			// 开始录音
			mediaRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			showToast(CaptureVoice.this.getString(R.string.alert_voice_error));
			// On a start failure the recorder is left non-null; the 1061 handler releases it
			// without stopping the recording that never began.
			voiceHandler.sendEmptyMessage(MessageCode.VOICE_ERROR);
			// Returning here skips the thread and Timer, so isRecording stays false and no
			// progress updates run.
			return;
		}
		// 启动音量检测线程
		obtainDecibelThread = new ObtainDecibelThread();
		obtainDecibelThread.start();
		// 如果计时主线程在跑，先停止
		if (timer != null) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		// 启动计时线程
		timer = new Timer();
		Message message = Message.obtain();
		// progress begins at 0 because stopRecording resets it after each clip.
		message.obj = progress;
		message.what = MessageCode.PROGRESS_UPDATE;
		isRecording = true;

		voiceHandler.sendMessageDelayed(message, 80);
		// Fires once on the Timer thread after 30 s.
		timer.schedule(new AudioRecListener(), MAX_RECORD_TIME);
	}

	class ObtainDecibelThread extends Thread {
		/**
		 * Volatile so that exit() called on the main thread is seen by the polling loop.
		 */
		private volatile boolean running = true;

		public void exit() {
			running = false;
		}

		public void run() {
			while (running) {
				try {
					// Polls about five times a second.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Checked again after the sleep, because the main thread may have called exit or
				// nulled the recorder meanwhile.
				if (mediaRecorder == null || !running) {
					break;
				}
				int x = mediaRecorder.getMaxAmplitude();
				// Zero is skipped since log(0) is negative infinity.
				if (x != 0) {
					// f is 10·log10(x); for example, x = 100 gives 20 and icon 3, and x = 1000
					// gives 30 and icon 5, with each band of 5 moving one icon up.
					int f = (int) (10 * Math.log(x) / Math.log(10));
					Message message = Message.obtain();
					message.what = MessageCode.UPDATE_IMAGE;
					if (f < 10) {
						message.obj = 0;
					} else if (f < 15) {
						message.obj = 1;
					} else if (f < 20) {
						message.obj = 2;
					} else if (f < 25) {
						message.obj = 3;
					} else if (f < 30) {
						message.obj = 4;
					} else if (f < 35) {
						message.obj = 5;
					} else if (f < 40) {
						message.obj = 6;
					} else if (f < 45) {
						message.obj = 7;
					} else if (f < 50) {
						message.obj = 8;
					} else {
						message.obj = 9;
					}
					voiceHandler.sendMessage(message);
				}
			}
		}
	}

	/**
	 * 异步处理录音过程中消息
	 */
	class RecordHandler extends Handler {
		public void handleMessage(Message msg) {
			// Stops the thread and recorder here; finishRecord's stopRecording then finds the
			// recorder null and only cancels the Timer and resets the progress.
			if (msg.what == MessageCode.ARRIVE_MAX_TIME) {
				if (obtainDecibelThread != null) {
					obtainDecibelThread.exit();
					obtainDecibelThread = null;
				}
				if (mediaRecorder != null) {
					mediaRecorder.stop();
					mediaRecorder.release();
					mediaRecorder = null;
				}
				showToast(getString(R.string.audio_record_finish));
				button.setBackgroundResource(R.drawable.submit_bg_normal);
				button.setText(CaptureVoice.this
						.getString(R.string.hold_to_speak));
				finishRecord();
			} else if (msg.what == MessageCode.VOICE_ERROR) {
				if (obtainDecibelThread != null) {
					obtainDecibelThread.exit();
					obtainDecibelThread = null;
				}
				// The error path releases without calling stop.
				if (mediaRecorder != null) {
					mediaRecorder.release();
					mediaRecorder = null;
				}
				button.setBackgroundResource(R.drawable.submit_bg_normal);
				button.setText(CaptureVoice.this
						.getString(R.string.hold_to_speak));
				finishRecord();
			} else if (msg.what == MessageCode.UPDATE_IMAGE) {
				// Level 0 to 9 from the decibel thread indexes the ten mic icons.
				imageView.setImageResource(mics[(Integer) msg.obj]);
			} else if (msg.what == MessageCode.PROGRESS_UPDATE) {
				// 判断是否还在录音中
				if (isRecording) { // 尚在录音
					// Each pass advances progress twice: the shown values run 0, 2, up to 940 over
					// 471 passes, about 80 + 470 × 62 ms ≈ 29.2 s, and the chain stops when
					// progress reaches 941.
					circleProgreeView.setProgress(progress++);
					if (progress <= circleProgreeView.getMax()) {
						// 发一个延时消息
						Message message = Message.obtain();
						message.obj = progress++;
						message.what = MessageCode.PROGRESS_UPDATE;
						voiceHandler.sendMessageDelayed(message, 62);
					}
				}
			}

		}
	}

	/**
	 * Only posts a message, so the recorder and views are still handled on the main thread.
	 */
	class AudioRecListener extends TimerTask {
		public void run() {
			// 确保录音还在进行中.
			if (mediaRecorder != null)
				// 简单来说就是让handler发送一个int为1024的空消息，让线程停止.
				voiceHandler.sendEmptyMessage(MessageCode.ARRIVE_MAX_TIME);
		}
	}

	private void stopRecording() {
		// 停止计时器
		if (timer != null) {
			// Cancelled first so that the 30 s stop cannot fire after this clip has ended.
			timer.cancel();
			timer = null;
		}
		// 停止接收声音
		if (obtainDecibelThread != null) {
			// The polling thread is told to exit before the recorder is released.
			obtainDecibelThread.exit();
			obtainDecibelThread = null;
		}
		// 停止录音
		if (mediaRecorder != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				// released before any sound was recorded: finishRecord drops the file
			}
			mediaRecorder.release();
			mediaRecorder = null;
		}
		isRecording = false;
		// Reset so the next recording's ring starts from zero.
		progress = 0;
		circleProgreeView.setProgress(0); // 还原
	}

	/**
	 * 处理停止录音文件后的逻辑
	 */
	private void finishRecord() {
		stopRecording();
		// Guarded because finishRecord is reached from both the release path and the handler
		// paths.
		if (recordIndicator.isShowing()) {
			recordIndicator.dismiss();
		}
		// Measured from the press, not from recorder start.
		long intervalTime = System.currentTimeMillis() - startTime;
		// Under one second the clip is discarded; for example, a 700 ms press deletes the file and
		// brings back the hint image.
		if (intervalTime < MIN_RECORD_TIME) {
			showToast(this.getString(R.string.voice_time));
			// 删除该文件
			File file = new File(voicePath);
			file.delete();
			voice_imageView.setVisibility(View.VISIBLE);
		} else if (intervalTime >= MIN_RECORD_TIME) {
			// The count rises only for kept clips.
			numberVoice++;
			// 实例化VoiceDossier
			VoiceDossier audioDossier = new VoiceDossier();
			audioDossier.setTime(beginTime);
			// Whole seconds by integer division: 4500 ms gives "4" plus the seconds label.
			audioDossier.setRecordLength(""
					+ (intervalTime / 1000)
					+ getString(R.string.capture_second_f));
			audioDossier.setPath(voicePath);
			audioList.add(audioDossier);
			initListView();
		}
	}

	// 保存数据
	private void saveData() {
		if (type.equals("photo")) {
			photo_numberVoice = audioList.size();
			// Assigns the list reference, so the static list and this screen's list are the same
			// object afterward.
			pList = audioList;
		} else if (type.equals("video")) {
			video_numberVoice = audioList.size();
			vList = audioList;
		}
	}

	/**
	 * 音频播放接口.
	 * 
	 * @param path
	 */
	@Override
	public void playAudio(String path) {
		// 初始化 如为空，初始化
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		} else if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			// Any earlier player is stopped and released, so only one clip plays at a time.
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
		// Runtime exceptions from setDataSource are not caught here.
		mediaPlayer.start();
	}

	/**
	 * 停止音频播放接口.
	 */
	@Override
	public void stopPlay() {
		// Only stops playback; the player is released by the next playAudio, returnVoiceNumber or
		// onDestroy.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	/**
	 * saveData runs here too, so the static list keeps the clips even when the screen closes by
	 * another route.
	 */
	@Override
	protected void onDestroy() {
		// 保存数据
		saveData();
		// a recording or clip still running when the screen goes is stopped and released
		if (mediaRecorder != null) {
			stopRecording();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

}
