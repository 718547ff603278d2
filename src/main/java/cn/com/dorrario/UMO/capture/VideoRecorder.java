/*
 * Records one video clip of at most 60 seconds from the camera into an MP4 file on external
 * storage, then hands the file's path and start time back to the calling activity. The surface
 * callbacks open the camera and run a portrait preview. Pressing the button releases that preview
 * camera, creates the file and reopens the camera for a MediaRecorder. takeVideo, isRecording, the
 * Timer and the main-thread handler share the recording state: the handler ticks a seconds
 * countdown on screen, and the timer posts a stop message when the limit passes. Each shown exit
 * goes through returnVideoPath, which sets the result and finishes the activity.
 */
package cn.com.dorrario.UMO.capture;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频录制界面。
 */
public class VideoRecorder extends UMOActivity implements SurfaceHolder.Callback {

	@SuppressWarnings("deprecation")
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView = null;
	private Button button = null;
	private MediaRecorder mediaRecorder;
	private Camera camera;
	/**
	 * True while the preview camera is showing frames; startCamera uses it to stop the old preview
	 * before restarting after a surface change.
	 */
	private boolean previewRunning;
	private ImageView imageView = null;
	private TextView textView = null;
	private TextView txtTip = null;
	/**
	 * Absolute path of the clip file. It is non-null from when a recording is set up until the
	 * clip is discarded, and the button only starts a recording while it is null.
	 */
	private String videoPath = null;
	/**
	 * Start time in the form yyyy-MM-dd HH:mm:ss, set as a side effect of building the file name
	 * and returned together with the path.
	 */
	private String videoTime = null;
	private boolean isRecording = false;
	/**
	 * Button state: 0 means the next press starts recording, 1 means the next press stops and
	 * returns the clip.
	 */
	private int takeVideo = 0;

	/**
	 * A cancelled Timer cannot take new tasks, so after a cancel it is set to null and a fresh one
	 * is made for the next recording.
	 */
	private Timer timer = null;

	/**
	 * Also the countdown's start: 60000 / 1000 - 1 = 59 is the first second shown.
	 */
	private static final int MAX_VIDEO_TIME = 60 * 1000; // 设定最大的录制时间(毫秒)
	private File videoFile; // 用于保存录制视频的文件

	// 主线程
	private Handler handler = new Handler() {
		// Runs on the main thread, so the timer thread's stop request and the countdown both reach
		// the views from there.
		public void handleMessage(Message msg) {
			if (msg.what == MessageCode.ARRIVE_MAX_TIME) {
				stopVideoRecorder();
			} else if (msg.what == MessageCode.UPDATE_VIDEO_TIME) {
				if (isRecording) {
					// Only the first tick carries arg2 = 1, so the button becomes clickable again
					// one second after recording started.
					if (msg.arg2 == 1) {
						button.setClickable(true);
					}
					int recordTime = (Integer) msg.obj;
					String recordStr = String.valueOf(recordTime);
					// Pads to two digits: 9 shows as 00:09, 59 as 00:59.
					if (recordTime < 10) {
						recordStr = "0" + recordStr;
					}
					textView.setText("00:" + recordStr);
					// The icon alternates each second: odd counts show the light icon, even counts
					// the normal one.
					if (recordTime % 2 != 0) {
						imageView.setImageResource(R.drawable.recording_icon_light);
					} else if (recordTime % 2 == 0) {
						imageView.setImageResource(R.drawable.recording_icon_nor);
					}
					// Re-posts itself with one second less; the chain ends at the first tick after
					// isRecording turns false.
					Message message = Message.obtain();
					message.what = MessageCode.UPDATE_VIDEO_TIME;
					message.obj = recordTime - 1;
					handler.sendMessageDelayed(message, 1000);
				}
			}
		}
	};

	/**
	 * Wires the views and the surface callback; the camera itself is opened later, in
	 * surfaceCreated.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		baseSetContentView(R.layout.video_recorder_layout);
		surfaceView = (SurfaceView) findViewById(R.id.video_recorder_surface);
		button = (Button) findViewById(R.id.video_recorder);
		imageView = (ImageView) findViewById(R.id.video_rec_img);
		textView = (TextView) findViewById(R.id.video_rec_time);
		txtTip = (TextView) findViewById(R.id.video_recorder_tip);
		// The header menu button acts as back and goes through the same exit as the hardware back
		// key.
		mMenuButton.setText(getString(R.string.back));
		mMenuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnVideoPath();
			}
		});
		
		mDownButton.setVisibility(View.GONE);
		
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		takeVideo = 0;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With takeVideo 0, a press starts only when no clip path is held; with 1 it stops
				// recording, resets the state and returns the clip to the caller.
				switch (takeVideo) {
				case 0:
					if (videoPath == null) {
						startVideoRecorder();
					}
					break;
				case 1:
					stopVideoRecorder();
					takeVideo = 0;
					returnVideoPath();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 返回视频路径
	 */
	private void returnVideoPath() {
		// Leaving while still recording throws the partial clip away: the countdown and timer end,
		// the file is deleted and both fields are cleared, so the caller gets the "noimg"/"noTim"
		// result.
		if (isRecording) {
			timer.cancel();
			timer = null;
			isRecording = false;
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				// nothing recorded yet (left within the first second): the file goes below
			}
			mediaRecorder.release();
			mediaRecorder = null;
			videoPath = null;
			if (videoFile != null && videoFile.exists()) {
				videoFile.delete();
			}
			videoTime = null;
		}
		stopCamera();
		Intent intent = new Intent();

		// A clip counts only when both its path and its start time are present; otherwise fixed
		// placeholder strings are returned under the same result code.
		if (videoPath != null && videoTime != null) {
			intent.putExtra("videoPath", videoPath);
			intent.putExtra("videoTime", videoTime);
		} else {
			intent.putExtra("videoPath", "noimg");
			intent.putExtra("videoTime", "noTim");
		}
		setResult(MessageCode.VIDEO_RETURN, intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through returnVideoPath; true is returned for every key, so other keys are
		// consumed with no action.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnVideoPath();
		}
		return true;
	}

	/**
	 * 准备摄像头
	 */
	private void prepareCamera() {
		// If attaching the preview surface fails, the camera is released and left null, which
		// stopCamera then skips.
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			camera.release();
			camera = null;
			e.printStackTrace();
		}
	}

	/**
	 * 启动摄像头
	 */
	@SuppressLint("InlinedApi")
	private void startCamera() {

		// surfaceChanged can run more than once, and a running preview is stopped before the
		// display is set again.
		if (previewRunning) {
			camera.stopPreview();
		}

		try {
			camera.setPreviewDisplay(surfaceHolder);
			// 在这里设置相机的旋转角度
			camera.setDisplayOrientation(90);
			camera.startPreview();
			previewRunning = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止摄像头
	 */
	private void stopCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			previewRunning = false;
		}
	}

	/**
	 * 启动视频录制器
	 */
	private void startVideoRecorder() {
		// The preview camera must be released first, because prepareVideoRecorder opens the camera
		// again for the recorder.
		stopCamera();
		// Without mounted storage the alert from getSDStatus is shown and the activity finishes.
		if (!getSDStatus()) {
			finish();
			return;
		}

		String video_dir = Environment.getExternalStorageDirectory()
				+ "/UMO/Cache/Capture/VIDEOS";

		File video_dirs = new File(video_dir);
		if (!video_dirs.exists()) {
			video_dirs.mkdirs();
		}

		// The file name comes from the current time to the second; building it also sets
		// videoTime.
		videoPath = video_dir + "/" + getVideoFileName();

		videoFile = new File(videoPath);
		// The empty file is created up front; a failure here is only logged, and the recorder is
		// still pointed at the same path.
		if (!videoFile.exists()) {
			try {
				videoFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		prepareVideoRecorder();
	}

	/**
	 * 创建视频文件名
	 * 
	 * @return 视频文件名
	 */
	@SuppressLint("SimpleDateFormat")
	private String getVideoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// The quoted VIDEO is literal text, giving file names of the form
		// VIDEO_yyyyMMdd_HHmmss.mp4.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'VIDEO'_yyyyMMdd_HHmmss");
		SimpleDateFormat dateFormat1 = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// 取得视频录制时间
		videoTime = dateFormat1.format(date);
		return dateFormat.format(date) + ".mp4";
	}

	/**
	 * 判断SD存储卡是否可用
	 * 
	 * @return true：可用，false：不可用
	 */
	private boolean getSDStatus() {
		String sdStatus = Environment.getExternalStorageState();
		boolean isAvailable = false;
		// Only the mounted state counts as usable; any other state shows an alert whose OK button
		// finishes the activity.
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			isAvailable = true;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.alert_sd_disable));
			builder.setPositiveButton(getString(R.string.confirm_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			builder.create().show();
		}
		return isAvailable;
	}

	/**
	 * 准备MediaRecorder控件
	 */
	@SuppressLint("InlinedApi")
	private void prepareVideoRecorder() {
		// 首次进入时为0，点击按钮时为1
		takeVideo = 1;
		// A timer is reused only if one is still live; after stopVideoRecorder it is null and a
		// new one is made.
		if (timer == null) {
			timer = new Timer();
		}
		mediaRecorder = new MediaRecorder();
		// The camera is reopened here and unlocked so MediaRecorder can take it over; if open
		// returns null, no camera is handed to the recorder.
		camera = Camera.open();
		if (camera != null) {
			camera.setDisplayOrientation(90);
			camera.unlock();
			mediaRecorder.setCamera(camera);
		}
		// MediaRecorder setters must follow this order: sources, then output format, then size,
		// rate and encoders, then prepare. Calling them out of order throws IllegalStateException.
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		// 设置视频采集方式
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// 设置音频采集方式
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		// 800x480 at 15 frames per second; if the device rejects these settings, prepare or start
		// throws into the catch below.
		mediaRecorder.setVideoSize(800, 480);
		mediaRecorder.setVideoFrameRate(15);
		// H.264 when UMOApplication.sysVersion is 11 or more, H.263 below that.
		if (UMOApplication.sysVersion >= 11) {
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		} else {
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
		}
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// Tags the file to play back rotated 90 degrees, matching the portrait preview set with
		// setDisplayOrientation(90).
		mediaRecorder.setOrientationHint(90);
		// The recorder itself stops writing at 60 seconds; the timer scheduled below then drives
		// the stop on the UI side.
		mediaRecorder.setMaxDuration(MAX_VIDEO_TIME);
		mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
		button.setBackgroundResource(R.drawable.is_video_recording);
		txtTip.setText(getString(R.string.is_recording));
		// 录制开始一秒后才恢复可点击
		button.setClickable(false);
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();// 开始拍摄视频
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing is recorded: recorder and camera go, the empty file is not offered as a clip,
			// and the button may start a new try.
			stopVideoRecorder();
			videoFile.delete();
			videoPath = null;
			takeVideo = 0;
			button.setClickable(true);
			return;
		}
		// Reached only after start succeeded, so the countdown and timeout begin only for a
		// running recording.
		isRecording = true;
		Message message = Message.obtain();
		message.what = MessageCode.UPDATE_VIDEO_TIME;
		// The first tick, after one second, shows 59 and has arg2 = 1 to re-enable the button.
		message.obj = MAX_VIDEO_TIME / 1000 - 1;
		message.arg2 = 1;
		handler.sendMessageDelayed(message, 1000);
		// Fires once, 60 seconds on, from the timer's own thread, and only posts to the handler.
		timer.schedule(new VideoRecListener(), MAX_VIDEO_TIME);
		// On a recorder error the same stop path runs and takeVideo stays 1, so the next press
		// returns the clip.
		mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				stopVideoRecorder();
			}
		});
	}

	/**
	 * 停止视频录制器
	 */
	private void stopVideoRecorder() {
		// Cancelling first keeps a pending timeout from posting a second stop.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		isRecording = false;
		button.setBackgroundResource(R.drawable.start_video_recorder);
		txtTip.setText(getString(R.string.press_start_record));
		// Guarded because this also runs on the button press after a timeout stop, when the
		// recorder is already released.
		if (mediaRecorder != null) {
			// 停止拍摄视频
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				// never started, or stopped before any frame: released all the same
			}
			mediaRecorder.release();
			mediaRecorder = null;
			// 停止摄像头
			stopCamera();
		}
	}

	/**
	 * 重新进行视频录制
	 */
	private void reTakeVideo() {
		// 创建确认对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Confirming deletes the held clip, resets the countdown display to 01:00 and starts a new
		// recording; the negative button only closes the dialog.
		builder.setTitle(getString(R.string.alert_re_video));
		builder.setMessage(getString(R.string.alert_confirm_del));
		builder.setNegativeButton(getString(R.string.confirm_no), null);
		builder.setPositiveButton(getString(R.string.confirm_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (videoPath != null && videoFile.exists()) {
							videoFile.delete();
							videoPath = null;
						}
						textView.setText("01:00");
						imageView
								.setImageResource(R.drawable.recording_icon_light);
						startVideoRecorder();
					}
				});
		builder.create().show();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Opens the camera for preview as soon as the surface exists.
		prepareCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
			int width, int height) {
		// Starts or restarts the preview on each size or format change.
		startCamera();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Releases the camera once the surface is gone.
		stopCamera();
	}

	/**
	 * Runs on the timer's thread, so it only asks the main-thread handler to stop rather than
	 * touching the recorder or views itself.
	 */
	class VideoRecListener extends TimerTask {

		@Override
		public void run() {
			// No message is sent if the recorder has already been released.
			if (mediaRecorder != null) {
				handler.sendEmptyMessage(MessageCode.ARRIVE_MAX_TIME);
			}
		}
	}
}
