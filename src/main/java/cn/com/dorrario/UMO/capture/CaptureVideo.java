/*
 * Lets the user attach one video and optional voice notes to a report, then upload them with the
 * current location. The take button opens a separate recorder screen, and its result in
 * onActivityResult fills the static videoPath and videoTime. A content-URI copy and an in-place
 * MediaRecorder recording with a ten-second timer also fill these fields. Submitting shows
 * progress and restarts location updates; the first fix stops the updates and calls submitVideo,
 * whose multipart POST reply reaches SubmitHandler. A successful reply, or destroying the fragment
 * while no recorder screen is pending, runs clearUI, which resets this fragment's state and the
 * voice-note statics in CaptureVoice.
 */
package cn.com.dorrario.UMO.capture;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.MessageCode;
import cn.com.dorrario.UMO.common.UMOUtil;
import cn.com.dorrario.UMO.common.http.UMOFileEntity;
import cn.com.dorrario.UMO.common.http.UMOHttpService;
import cn.com.dorrario.UMO.common.http.UMOHttpTask;
import cn.com.dorrario.UMO.common.http.UMOResponse;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AMapLocationListener so it receives the fix that starts submitVideo; only the
 * AMapLocation callback acts, and the plain Location and provider callbacks are empty.
 */
public class CaptureVideo extends Fragment implements AMapLocationListener{

    private static final String TAG = "cn.com.dorrario.UMO.capture";

    /**
     * Resource ids of the list rows' detail labels, indexed in step with itemNames in
     * setupListView; clearUI puts back the same single entry.
     */
    private int[] itemDetails = new int[] { R.string.item_detail_02 };
    private static final String SHAREDPREFERENCES_NAME = "video_intro";
    /**
     * Schedules RecordTimer once per recording; stopRecording cancels it, so a manual stop before
     * the limit leaves no pending tick.
     */
    private Timer timer;
    
    /**
     * Static and holding the fragment through a WeakReference, so a pending upload reply does not
     * keep a destroyed fragment alive.
     */
    static class SubmitHandler extends Handler {
        WeakReference<CaptureVideo> mFragment;

        SubmitHandler(CaptureVideo fragment) {
            mFragment = new WeakReference<CaptureVideo>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CaptureVideo captureVideo = mFragment.get();

            // A reply that comes after the screen was left finds the fragment detached and is
            // dropped.
            if (captureVideo != null && captureVideo.getActivity() != null) {
                // Only VIDEO_SUMIT, the code submitVideo passes to UMOHttpService.post, is
                // handled; other messages are ignored.
                if(msg.what == MessageCode.VIDEO_SUMIT) {
                    UMOResponse response = (UMOResponse) msg.obj;

                    // Error replies map the server code to a toast through doError; each of the
                    // three branches hides the progress dialog so the screen does not stay
                    // blocked.
                    if (response.isError()) {
                        captureVideo.doError(response.getErrorCode(), response.getErrorMsg());
                        ((CaptureActivity) captureVideo.getActivity()).hideProgress();
                    } else {
                        if (response.isFinished()) {
                            String body = response.getContent();
                            
                            try {
                                JSONObject jsobj = new JSONObject(body);
                                // A reply without an event code shows no code, not the previous
                                // submit's from the static returnMsg.
                                returnMsg = jsobj.optString("eventCode");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            ((CaptureActivity) captureVideo.getActivity()).hideProgress();
                            // The toast shows the success text followed by the event code, e.g. a
                            // body of {"eventCode":"A1"} appends A1.
                            captureVideo.showToast(captureVideo.getString(R.string.submit_success) + returnMsg);
                            // clearUI empties the form and the shared voice lists so the next
                            // report starts from scratch, and the badge call goes to the hosting
                            // activity.
                            captureVideo.clearUI();
                            captureVideo.badgeInterface.showBadeView();
                        } else {
                            captureVideo.showToast(captureVideo.getString(R.string.submit_failed));
                            ((CaptureActivity) captureVideo.getActivity()).hideProgress();
                        }
                    }
                }
            }
        }
    };

    /**
     * Created in onCreate on the main thread, so its messages run there; it brings timer and
     * playback-watcher events back to the UI, since RecordTimer and PlayerListener run on other
     * threads.
     */
    @SuppressLint("HandlerLeak")
    class VideoHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            if(msg.what == MessageCode.ARRIVE_MAX_TIME){
                // Both flags must hold: isMaxTime is set only by RecordTimer, and isRecording
                // guards against a tick that arrives after a manual stop.
                if(isRecording && isMaxTime) {
                    timer.cancel();
                    stopRecording();
                }
            }
            // PlayerListener sends this once playback ends, swapping the VideoView back for the
            // thumbnail and play button.
            if(msg.what == MessageCode.VIDEO_STOPED){
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set at the end of takeVideo and cleared in stopRecording.
     */
    private boolean isRecording = false;
    private boolean isMaxTime= false;
    /**
     * 1000 * 10 milliseconds, a ten-second cap on in-place recordings.
     */
    private static final int MAX_VIDEO_TIME = 1000 * 10;
    private BadgeInterface badgeInterface = null;
    private MediaRecorder mediaRecorder = null;
    private RelativeLayout videoLayout = null;
    private ListView listView = null;
    private Button submitButton = null;
    private Button stopRecordButton = null;
    private Button button = null;
    private SurfaceView videoSurface = null;
    private ImageButton startButton = null;
    private ImageView imageView = null;
    private Bitmap videoHolder = null;
    private VideoView videoView = null;
    /**
     * Static, so the chosen video outlives the fragment instance; onCreateView uses a non-null
     * videoFile to show the placeholder and play button again.
     */
    private static File videoFile = null;
    /**
     * Null means no video; checkData, submitVideo and playback all read it.
     */
    private static String videoPath = null;
    private int videoWidth = 200;
    private int videoHeight = 200;
    /**
     * Static handle to the list row's detail label, captured on row click and rewritten in
     * onActivityResult with the voice count.
     */
    private static TextView numberVoice = null;
    /**
     * 0 or 1: the take button opens the recorder only at 0, and a long press offers deletion only
     * when it is not 0.
     */
    private int numberVideo = 0;
    /**
     * Cleared by the back button to end PlayerListener's polling loop.
     */
    private boolean canPlay = true;
    private Handler videoHandler;
    private Camera camera;

    /**
     * A value of 0 for both coordinates means no fix yet; submitVideo treats that pair as missing
     * location, and clearUI restores it.
     */
    private double latitude;
    private double longitude;
    private LocationManagerProxy captureLocManer = null;
    private UMOHttpTask httpTask = null;
    private ArrayList<String> voiceList = null;
    /**
     * Voice-note count as text, shown after the row's detail label; defaults to "0".
     */
    private String voiceNumber;
    /**
     * Formatted yyyy-MM-dd HH:mm:ss; sent as videoRecordTime and required together with videoPath
     * for an upload.
     */
    private String videoTime;
    /**
     * Static so that SubmitHandler, a static class, can write it.
     */
    private static String returnMsg;
    /**
     * True while the recorder screen opened by the take button is pending; onDestroy skips clearUI
     * then, so the static video state survives a fragment rebuilt while that screen is in front.
     */
    private boolean isSave = false;

    private SubmitHandler submitHandler = new SubmitHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate method1");
        // The hosting activity must be a CaptureActivity that implements BadgeInterface, or the
        // cast throws; getActivity() is available here because onAttach runs before onCreate.
        badgeInterface = (CaptureActivity)getActivity();
        // A Handler built without a looper binds to the current thread's looper, here the main
        // one.
        videoHandler = new VideoHandler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // enableMyLocation and disableMyLocation do nothing while this manager is null.
        captureLocManer = LocationManagerProxy.getInstance(getActivity());
        View view = inflater.inflate(R.layout.capture_video_fragment, null);

        //Show instruction
        videoLayout = (RelativeLayout) view.findViewById(R.id.capture_video_layout_view);
        UMOUtil.showIntro(SHAREDPREFERENCES_NAME, getActivity(), R.drawable.capture_video_intro,
                videoLayout);

        startButton = (ImageButton) view.findViewById(R.id.btn_playVideo);
        initVideoButton();

        videoView = (VideoView) view.findViewById(R.id.capture_play_videos);
        videoView.setZOrderOnTop(true);

        imageView = (ImageView) view.findViewById(R.id.capture_videos_holder);
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                deleteVideo();
                return true;
            }
        });

        //初始化显示videoHolder
        if(videoFile != null){
            // The statics survive recreation, so a video chosen before the view was rebuilt shows
            // the generic placeholder rather than its own frame, plus the play button.
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.capture_videoholder);
            startButton.setVisibility(View.VISIBLE);
        }
        
        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(getString(R.string.capture_video));

        button = (Button) view.findViewById(R.id.menu);
        button.setBackgroundResource(R.drawable.done);
        button.setText(getString(R.string.take_video));
        button.setWidth(button.getHeight());
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks run in order: SD card present, enough free space, no video yet; only when
                // all pass is isSave set and the recorder opened, its result arriving under
                // CUSTOM_VIDEO_RECORD.
                if(!UMOUtil.existSDCard()){
                    Toast.makeText(getActivity(), getString(R.string.warn_sd_disable), Toast.LENGTH_LONG).show();
                }else if(!UMOUtil.getSDFreeSize()){
                    Toast.makeText(getActivity(), getString(R.string.warn_sd_size_low), Toast.LENGTH_LONG).show();
                }else if(numberVideo == 0){
                    isSave = true;
                    Intent intent = new Intent(getActivity(), VideoRecorder.class);
                    startActivityForResult(intent, MessageCode.CUSTOM_VIDEO_RECORD);
                }else{
                    showToast(getString(R.string.more_than_one));
                }

            }
        });

        Button downButton = (Button) view.findViewById(R.id.down);
        downButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing canPlay before stopping playback lets PlayerListener's loop exit
                // without posting, before the activity finishes.
                if(videoView.isPlaying()){
                    canPlay = false;
                    videoView.stopPlayback();
                }
                getActivity().finish();
            }
        });

        submitButton = (Button) view.findViewById(R.id.capture_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((CaptureActivity) getActivity()).showProgress();

                // checkData only warns and hides progress; the location request below still runs,
                // and submitVideo checks videoPath and videoTime again and hides progress itself.
                checkData();
                // Removing and then re-adding the listener leaves a single registration, so one
                // click leads to one fix and one submitVideo call.
                disableMyLocation();
                enableMyLocation();
            }
        });

        listView = (ListView) view.findViewById(R.id.video_category);
        setupListView();

        ((CaptureActivity) getActivity()).getmLoadingDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.d(TAG, "dialog on cancel!");
                // Cancelling the progress dialog cancels the upload task if it is still running.
                if (httpTask != null && !httpTask.isCancelled()) {
                    httpTask.cancel(true);
                }
            }
        });

        return view;
    }

    /**
     * Only warns; the caller goes on either way.
     */
    private void checkData() {
        //判断是否已拍摄视频
        if(videoPath == null || videoTime == null){
            showToast(getString(R.string.alert_take_video));
            ((CaptureActivity) getActivity()).hideProgress();
        }
    }

    /**
     * Each tap hides the thumbnail and button, plays videoPath in the VideoView, and starts a new
     * PlayerListener that restores them when playback ends.
     */
    private void initVideoButton(){
        startButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {

                startButton.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                
                PlayerListener pListener = new PlayerListener();
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoPath(videoPath);
                videoView.requestFocus();
                
                videoView.start();
                
                
                pListener.start();
            }
        });
    }
    
    /**
     * Builds the single row from itemNames and itemDetails by index; with voiceNumber "2", for
     * example, the detail reads the item_detail_02 text, a colon, then 2.
     */
    private void setupListView(){
        int[] itemNames = new int[] { R.string.item_name_02 };

        if (voiceNumber == null) {
            voiceNumber = "0";
        }
        List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < itemNames.length; i++) {
            Map<String, Object> listItem = new HashMap<String, Object>();
            listItem.put("name", getString(itemNames[i]));
            listItem.put("detail", getString(itemDetails[i]) + ":" + voiceNumber);
            listItem.put("pic", R.drawable.next_item_white);
            listItems.add(listItem);
        }

        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), listItems, R.layout.capture_photo_list_item, new String[] {
                "name", "detail", "pic" }, new int[] { R.id.item_name, R.id.item_detail, R.id.detail_choose });

        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped row's detail view is kept statically so the result from CaptureVoice,
                // sent with type "video" and returning under VOICE_FLAG_VIDEO, can rewrite it.
                numberVoice = (TextView) view.findViewById(R.id.item_detail);
                
                Intent intent = new Intent(getActivity(), CaptureVoice.class);
                intent.putExtra("type", "video");
                startActivityForResult(intent, MessageCode.VOICE_FLAG_VIDEO);
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private void takeVideo(){
        button.setEnabled(false);
        //创建VIDEOS目录，用来存储拍摄的视频
        String video_dir = Environment.getExternalStorageDirectory() + "/UMO/Cache/Capture/VIDEOS";
        File video_dirs = new File(video_dir);
        if(!video_dirs.exists()){
            video_dirs.mkdirs();
        }
        
        //创建视频文件
        videoPath = video_dir + "/" + getVideoFileName();
        videoFile = new File(videoPath);
        if(!videoFile.exists()){
            try {
                videoFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        videoSurface.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.GONE);
        submitButton.setVisibility(View.INVISIBLE);
        stopRecordButton.setVisibility(View.VISIBLE);
        
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();

        // Any earlier Camera is released before Camera.open so the device camera is not held
        // twice; unlocking it hands it to MediaRecorder.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        camera = Camera.open();
        if (camera != null){
            camera.setDisplayOrientation(90);
            camera.unlock();
            mediaRecorder.setCamera(camera);
        }
        
        //设置录制视频源为Camera(相机)
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        
        //设置录制完成后视频的封装格式THREE_GPP为3gp.MPEG_4为mp4
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        
        //设置录制的视频编码h263 h264
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        // H264 is chosen only when UMOApplication.sysVersion is at least 14; otherwise the default
        // encoder is used.
        if (UMOApplication.sysVersion >= 14) {
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        } else {
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
        }

        //设置视频录制的分辨率。必须放在设置编码和格式的后面，否则报错
        mediaRecorder.setVideoSize(videoWidth, videoHeight);

        //设置录制的视频帧率。必须放在设置编码和格式的后面，否则报错
        mediaRecorder.setVideoFrameRate(15);
        mediaRecorder.setOutputFile(videoFile.getAbsolutePath());


        videoSurface.setBackgroundColor(0);
        mediaRecorder.setPreviewDisplay(videoSurface.getHolder().getSurface());

        try {
            mediaRecorder.prepare();

            // videoTime is stamped again after prepare succeeds, just before start; an IOException
            // from prepare skips start and this stamp.
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            videoTime = df2.format(date) + "";

            mediaRecorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //启动定时器 10秒后出发停止录制视频事件
        timer = new Timer();
        timer.schedule(new RecordTimer(), MAX_VIDEO_TIME);
        
        isRecording = true;
    }

    /**
     * Runs on the UI thread from VideoHandler; stop and release sit in a try because
     * MediaRecorder.stop throws a RuntimeException when no valid data was recorded, and the
     * recorder is nulled either way so RecordTimer sees none.
     */
    private void stopRecording(){
        if(mediaRecorder != null){
            try{
                mediaRecorder.stop();
                mediaRecorder.release();
            }catch(Exception e){
                e.printStackTrace();
            }
            mediaRecorder = null;
        }
        
        //获取视频缩略图
        getVideoHolder();

        // The thumbnail replaces the preview surface only when a frame was decoded; the play and
        // submit buttons are shown either way.
        if(videoHolder != null){
            imageView.setVisibility(View.VISIBLE);
            videoSurface.setVisibility(View.GONE);
            imageView.setImageBitmap(videoHolder);
        }

        startButton.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);
        stopRecordButton.setVisibility(View.GONE);
        submitButton.setText(getString(R.string.confirm_submit));
        
        isRecording = false;
        button.setEnabled(true);

        timer.cancel();
        // From here the take button refuses another recording until deletion or clearUI.
        numberVideo = 1;
    }

    @SuppressLint("SimpleDateFormat")
    private String getVideoFileName(){
        String fileName = null;
        final SimpleDateFormat df = new SimpleDateFormat("'VIDEO'_yyyyMMdd_HHmmss");
        final SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        videoTime = df2.format(date) + "";
        fileName = df.format(date);

        fileName += ".mp4";
        return fileName;
    }

    /**
     * getFrameAtTime takes microseconds, so 500 asks for the sync frame nearest the very start;
     * videoHolder is null when no frame can be decoded.
     */
    private void getVideoHolder(){
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        
        mmr.setDataSource(videoPath);
        videoHolder = mmr.getFrameAtTime(500L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent data) {
         Log.d(TAG, "result!");
     super.onActivityResult(requestCode, resultCode, data);
     // A result without data changes nothing for any of the three request codes.
     if(data != null){
     if(requestCode == MessageCode.VOICE_FLAG_VIDEO){
         Log.d(TAG, "true");
         // Stores the count and file paths that CaptureVoice returned; submitVideo later sends the
         // paths as voice1, voice2 and so on.
         voiceNumber = data.getStringExtra("numberVoice");
         voiceList = data.getStringArrayListExtra("voiceList");
         numberVoice.setText(getString(R.string.number_voice) + voiceNumber);
         }
     if(requestCode == MessageCode.CUSTOM_VIDEO_RECORD){
         videoPath = data.getStringExtra("videoPath");
         videoTime = data.getStringExtra("videoTime");
         // The marker "noimg" in videoPath clears that field and stops here; "noTim" in videoTime
         // clears that field and stops, leaving videoPath set and no placeholder shown.
         if(videoPath.equals("noimg")){
             videoPath = null;
             // the recorder is closed: a later destroy resets the capture again
             isSave = false;
             return;
         }
         if(videoTime.equals("noTim")){
             videoTime = null;
             return;
         }
         // The earlier recording's file is deleted before the new path replaces it.
         if(videoFile != null && videoFile.exists()) videoFile.delete();
         videoFile = new File(videoPath);
         
         imageView.setScaleType(ImageView.ScaleType.FIT_XY);
         imageView.setImageDrawable(getResources().getDrawable(R.drawable.capture_videoholder));
         imageView.setImageResource(R.drawable.capture_videoholder);
         startButton.setVisibility(View.VISIBLE);
         numberVideo = 1;
         isSave = false;
         }
     if(requestCode == MessageCode.VIDEO_FLAG){
         
         // Copies the picked content URI into a new file under UMO/VIDEOS in 1024-byte chunks so
         // upload and thumbnail can read a plain path; read returns -1 at end of stream, which
         // ends the loop.
         if (data != null && data.getData() != null) {
             try{
                 //创建VIDEOS目录，用来存储拍摄的视频
                 String video_dir = Environment.getExternalStorageDirectory() + "/UMO/VIDEOS";
                 File video_dirs = new File(video_dir);
                 if(!video_dirs.exists()){
                     video_dirs.mkdirs();
                 }
                 
                 //创建视频文件
                 videoPath = video_dir + "/" + getVideoFileName();
                 videoFile = new File(videoPath);
                 if(!videoFile.exists()){
                     try {
                         videoFile.createNewFile();
                     } catch (IOException e) {
                         e.printStackTrace();
                     }
                 }
                 AssetFileDescriptor videoAsset = getActivity().getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                 FileInputStream fis = videoAsset.createInputStream();
                 FileOutputStream fos = new FileOutputStream(videoFile);
                 byte[] buf = new byte[1024];
                 int len;
                 while((len = fis.read(buf)) > 0){
                     fos.write(buf, 0, len);
                 }
                 fis.close();
                 fos.close();

                 getVideoHolder();

                 if(videoHolder != null){
                     imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                     // Rounds the thumbnail's corners with radius 10 before showing it.
                     videoHolder = UMOUtil.toRoundCorner(videoHolder, 10);
                     imageView.setBackgroundColor(0);
                     imageView.setImageBitmap(videoHolder);
                     startButton.setVisibility(View.VISIBLE);
                 }
                 numberVideo = 1;
             }catch(IOException io_e){
                 io_e.printStackTrace();
             }
         }
     }

     }
     }

    /**
     * Long toast centred on screen.
     */
    private void showToast(String title){
        Toast toast = Toast.makeText(getActivity(), title, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Offered only when numberVideo is not 0; confirming deletes the file, clears the static path
     * and file, and resets numberVideo so the take button works again.
     */
    private void deleteVideo(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.confirm_video_delete));
        builder.setPositiveButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startButton.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.videoholder);
                numberVideo = 0;
                videoFile.delete();
                videoFile = null;
                videoPath = null;
            }
        });
        builder.setNegativeButton(getString(R.string.confirm_no), null);

        if (numberVideo != 0) {
            builder.create().show();
        }
    }

    /**
     * Runs on the Timer thread, so it only sets the flag and posts to videoHandler, and
     * stopRecording then runs on the main thread; it does nothing once the recorder is gone.
     */
    class RecordTimer extends TimerTask{

        @Override
        public void run() {
            if(mediaRecorder != null){
                isMaxTime = true; 
                videoHandler.sendEmptyMessage(MessageCode.ARRIVE_MAX_TIME);
                }
            }
    }

    @Override
    public void onDestroy() {
        
        if(!isSave){
        clearUI();}
        // a submit still waiting for its fix is dropped with the screen
        disableMyLocation();
        super.onDestroy();
    }

    /**
     * Called from onLocationChanged; cancels any previous upload, then builds the form fields and
     * file parts.
     */
    private void submitVideo() {
        if (httpTask != null && !httpTask.isCancelled()) {
            httpTask.cancel(true);
        }

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        List<UMOFileEntity> fileList = new ArrayList<UMOFileEntity>();

        // With no fix (both coordinates 0) the submit stops with a no-location toast unless voice
        // notes exist; with at least one note it goes on without coordinates, otherwise the
        // coordinates are sent as decimal strings.
        if(longitude == 0 && latitude == 0){
            if(voiceList != null && voiceList.size() == 0) {
                showToast(getString(R.string.alert_no_location));
                ((CaptureActivity) getActivity()).hideProgress();
                return;
            }else if(voiceList == null){
                showToast(getString(R.string.alert_no_location));
                ((CaptureActivity) getActivity()).hideProgress();
                return;
            }
        }
        else{
        params.add(new BasicNameValuePair("latitude", latitude + ""));
        params.add(new BasicNameValuePair("longitude", longitude + ""));
        }
        
        Log.d(TAG, "videoPath is " + videoPath);
        Log.d(TAG, "videoTime is " + videoTime);
        if(videoPath != null && videoTime != null){
            params.add(new BasicNameValuePair("videoRecordTime", videoTime));
            // The video part is named "video" with type video/mpeg; voice files follow with type
            // audio/basic, e.g. two notes give parts voice1 and voice2.
            UMOFileEntity entity = new UMOFileEntity("video", new File(videoPath), "video/mpeg");
            fileList.add(entity);

            params.add(new BasicNameValuePair("videoRecordTime", videoTime));

            if(voiceList != null && voiceList.size() != 0){
                for(int i = 0; i < voiceList.size(); i++){
                    String fileName = voiceList.get(i);
                    entity = new UMOFileEntity("voice" + (i + 1), new File(fileName), "audio/basic");
                    fileList.add(entity);
                }
            }

            // The task is kept so a new submit or a cancelled dialog can cancel it; the reply is
            // posted to submitHandler as VIDEO_SUMIT.
            httpTask = UMOHttpService.post("/capture/v1/spot", params, fileList, submitHandler, MessageCode.VIDEO_SUMIT);
        }else{
            ((CaptureActivity) getActivity()).hideProgress();
        }
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // The first non-null fix is stored, further updates are removed, and the upload starts;
        // later fixes need another submit click.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            Log.d(TAG, "lat is " + latitude);
            Log.d(TAG, "lon is " + longitude);
            disableMyLocation();
            submitVideo();
        }
    }

    /**
     * Required by the interface; nothing here acts on plain Location or provider events.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    /**
     * 启动定位
     */
    public void enableMyLocation() {
        if (captureLocManer != null) {
            // Asks the "lbs" provider for fixes, with 5000 ms and 10 m as the minimum time and
            // distance between updates, delivered to this fragment.
            captureLocManer.requestLocationUpdates("lbs", 5000, 10, this);
        }
    }

    /**
     * 销毁定位
     */
    public void disableMyLocation() {
        if (captureLocManer != null) {
            // Removing the listener ends the single-fix cycle begun by enableMyLocation, so no
            // further submitVideo follows.
            captureLocManer.removeUpdates(this);
        }
    }
    
    /**
     * Resets to an empty report: hides playback, restores the empty placeholder, zeroes counts and
     * coordinates, drops the static path and file, and empties the voice lists here and in
     * CaptureVoice; the file itself is left on storage.
     */
    private void clearUI(){
        if(videoView != null && startButton != null && imageView != null){
            videoView.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.videoholder);
        }

        numberVideo = 0;
        voiceNumber = "0";
        longitude = 0.0;
        latitude = 0.0;
        videoFile = null;
        videoPath = null;
        if(voiceList != null && voiceList.size() > 0) voiceList.clear();
        itemDetails = new int[] { R.string.item_detail_02 };
        CaptureVoice.video_numberVoice = 0;
        videoHolder = null;
        if(CaptureVoice.vList != null && CaptureVoice.vList.size() > 0) {
            CaptureVoice.vList.clear();
        }
        // Asks the list to redraw its rows through the existing adapter.
        SimpleAdapter simpleAdapter = (SimpleAdapter) listView.getAdapter();
        simpleAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }
    
    /**
     * Maps a server error code to a toast; a null code shows nothing, and a code missing from the
     * list shows the generic capture error. Integer.parseInt throws NumberFormatException on
     * non-numeric text, which is not caught here.
     */
    public void doError(String errorCode, String errorMsg) {

        if (errorCode != null) {
            int code = Integer.parseInt(errorCode);
            switch(code) {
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

            case 20612:
                UMOUtil.showToast(R.string.invalid_image_no_null);
                break;

            case 20613:
                UMOUtil.showToast(R.string.invalid_category_no_null);
                break;

            case 20614:
                UMOUtil.showToast(R.string.video_param_error);
                break;

            case 20615:
                UMOUtil.showToast(R.string.video_time_empty);
                break;

            default:
                UMOUtil.showToast(R.string.unknow_capture_error);
                break;
            }
        }
    }

    /**
     * Watches playback from its own thread: it waits 900 ms so the VideoView can report playing,
     * then polls isPlaying in a tight loop until it turns false and posts VIDEO_STOPED once;
     * clearing canPlay ends the loop without a message.
     */
    class PlayerListener extends Thread{

        @Override
        public void run() {
            try {
                Thread.sleep(900);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while(canPlay){
                if(!videoView.isPlaying()){
                    videoHandler.sendEmptyMessage(MessageCode.VIDEO_STOPED);
                    break;
                }
            }
        }
    }
  
}
