package com.quanovex.uni_recordaudio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.RecordService;
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Weex 录音模块
 * */
public class RecordAudio extends WXModule {

    private String TAG = "RecordAudio";
    private RecordManager recordManager;
    private  boolean isstart = false;  //是否开始
    private  boolean ispause = false;  //是否暂停中
    private  boolean isresume = false;  //是否恢复
    private  boolean isstop = false;     //是否结束

    private int times = 0; // 录制时长
    private Timer timer;
    private TimerTask task;

    private  JSONObject startData;
    private JSCallback startCallback,stopCallback,timeCallback;
    private int stopType = 0; // 0正常结束 1 申请麦克风被占用
    private String format;
    private JSONObject permissions;

    public RecordAudio(){

        timer = new Timer();
    }

    @JSMethod(uiThread = true)
    public void start(JSONObject data, JSCallback callback) {
        boolean isPermission = checkAudioPermission();
        // The data and callback are stored before the permission check so
        // onRequestPermissionsResult can continue the same start after a grant.
        startData = data;
        startCallback = callback;
        permissions =  data.getJSONObject("permissions");
        if(!isPermission){
            return;
        }

        startRecord(data);
    }


    /**
     * Recording options are applied only when recordManager is null, which means the first start
     * or a start after stop or onActivityDestroy cleared it. A start while a manager exists only
     * resets the flags and restarts with the old settings.
     */
    private void startRecord(JSONObject data){
        if(recordManager == null){
            recordManager = RecordManager.getInstance();
            recordManager.init(WXEnvironment.getApplication(), false);

            format = data.getString("format");

            if(TextUtils.isEmpty(format)){
                format = "wav";
            }

            // The format is matched case-insensitively. A missing value becomes "wav", and any
            // unknown value also records WAV.
            if(format.toLowerCase().equals("mp3")){
                recordManager.changeFormat(RecordConfig.RecordFormat.MP3);
            }else if(format.toLowerCase().equals("pcm")){
                recordManager.changeFormat(RecordConfig.RecordFormat.PCM);
            }else if(format.toLowerCase().equals("aac")){
                recordManager.changeFormat(RecordConfig.RecordFormat.AAC);
            }else{
                recordManager.changeFormat(RecordConfig.RecordFormat.WAV);
            }


            // A missing rate reads as 0. Any rate not listed here, including 0, falls back to
            // 16000.
            int rate = data.getIntValue("rate");
            switch (rate){
                case 8000:
                case 11025:
                case 12000:
                case 16000:
                case 22050:
                case 24000:
                case 32000:
                case 44100:
                case 48000:
                case 64000:
                case 88200:
                case 96000:
                    break;
                default:
                    rate = 16000;
            }
            recordManager.changeRecordConfig(recordManager.getRecordConfig().setSampleRate(rate));




            // These are static fields on RecordService, so they are shared by every module
            // instance and must be set before recordManager.start().
            RecordService.isShowNotification = data.getBooleanValue("showNotification");
            RecordService.notificationName = data.getString("notificationName");
            RecordService.notificationText = data.getString("notificationText");


            // Only 8 selects 8-bit PCM. Any other value, including a missing one, gives 16-bit.
            int encode = data.getIntValue("encode");
            if(encode == 8){
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_8BIT));
            }else{
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setEncodingConfig(AudioFormat.ENCODING_PCM_16BIT));
            }

            // Only 1 selects mono. Missing or any other value gives stereo.
            int channel = data.getIntValue("channel");
            if(channel == 1){
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setChannelConfig(AudioFormat.CHANNEL_IN_MONO));
            }else{
                recordManager.changeRecordConfig(recordManager.getRecordConfig().setChannelConfig(AudioFormat.CHANNEL_IN_STEREO));
            }

            float reduceNoise = data.getFloatValue("reduceNoise");
            // 降噪值
            recordManager.changeRecordConfig(recordManager.getRecordConfig().setReduceNoise(reduceNoise));



            String saveDir = data.getString("saveDir");
            if (!TextUtils.isEmpty(saveDir)) {
                File file = new  File(saveDir,"RecordAudio");
                if(!file.exists()){
                    file.mkdir();
                }

                // saveDirStr is static and tells deleteCache which folder to clear. An empty value
                // sends deleteCache to the cache folder instead.
                saveDirStr = file.getAbsolutePath();
                String path = file.getAbsolutePath() + "/";

                recordManager.changeRecordDir(path);

            } else {
                saveDirStr = "";
                File file = new  File(getDiskCachePath(mWXSDKInstance.getContext()),"RecordAudio");
                if(!file.exists()){
                    file.mkdir();
                }

                String path = file.getAbsolutePath() + "/";
                recordManager.changeRecordDir(path);
            }
            initRecordEvent();
        }
        // times is reset here, so the duration reported in onResult counts only this session.
        isstart = true;
        ispause = false;
        isresume = false;
        isstop = false;
        times = 0;
        stopType = 0;
        recordManager.start();
    }

    @JSMethod(uiThread = false)
    public void setStreamVolume(int volume) {
        AudioManager audioManager = (AudioManager) mWXSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Flag 0 sets the music stream volume without showing any volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private static String saveDirStr;
    private boolean isdelete = false;
    @JSMethod(uiThread = false)
    public void deleteCache(){
        // isdelete stops a second delete thread from starting while one runs. Only plain files
        // directly inside the folder are deleted; subfolders are left.
        if(isdelete){
            return;
        }
        isdelete = true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                String cachePath = "";
                if (!TextUtils.isEmpty(saveDirStr)) {
                    cachePath = saveDirStr;
                } else {
                    cachePath = getDiskCachePath(mWXSDKInstance.getContext()) + "/RecordAudio";
                }
                if (TextUtils.isEmpty(cachePath)) {
                    return;
                }
                File file = new File(cachePath);
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    for (int i=0; i < files.length; i++) {
                        if (files[i].isFile()) {
                            files[i].delete();
                        }
                    }
                }
                isdelete = false;
            }
        }).start();
    }

    /**
     * The external cache is used when storage is mounted or not removable. Otherwise the internal
     * cache is used.
     */
    public static String getDiskCachePath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            return context.getExternalCacheDir().getPath();
        } else {
            return context.getCacheDir().getPath();
        }
    }

    @JSMethod(uiThread = false)
    public void pause() {
        if (recordManager == null)  return;
        // Pause acts only while RECORDING. In any other state it does nothing and sends no
        // callback.
        if(recordManager.getState() != RecordHelper.RecordState.RECORDING){
            return;
        }
        isstart = false;
        ispause = true;
        isresume = false;
        isstop = false;
        recordManager.pause();
        if (startCallback != null) {
            JSONObject json = new JSONObject();
            json.put("code",1);
            json.put("msg","暂停中");
            startCallback.invokeAndKeepAlive(json);
        }
    }

    @JSMethod(uiThread = false)
    public void resume() {
        if (recordManager == null)  return;
        // Resume acts only from PAUSE.
        if(recordManager.getState() != RecordHelper.RecordState.PAUSE){
            return;
        }
        isstart = true;
        ispause = false;
        isresume = true;
        isstop = false;
        recordManager.resume();
        if (startCallback != null) {
            JSONObject json = new JSONObject();
            json.put("code",2);
            json.put("msg","录音中");
            json.put("soundSize",0);
            startCallback.invokeAndKeepAlive(json);
        }

    }

    @JSMethod(uiThread = false)
    public void updateNotificationText(String text) {
        if (recordManager == null)  return;
        recordManager.setNotificationText(text);

    }

    @JSMethod(uiThread = true)
    public void stop(JSCallback callback) {

        // The callback is stored before the state checks, so it is kept even when stop returns
        // early.
        stopCallback = callback;
        if(recordManager == null){
            return;
        }
        // Only a paused or recording session can be stopped.
        if(recordManager.getState() == RecordHelper.RecordState.PAUSE ||
                recordManager.getState() == RecordHelper.RecordState.RECORDING){

        }else{
            return;
        }
        isstart = false;
        ispause = false;
        isresume = false;
        isstop = true;
        recordManager.stop();
        // Clearing the manager makes the next start rerun the full configuration.
        recordManager = null;
    }


    @JSMethod(uiThread = false)
    public void updateTime(JSCallback callback) {
        timeCallback = callback;
    }


    /**
     * method：开启时间计时器
     */
    private void StartTime() {
        // Each tick reports the current count and then increments it. The first report comes after
        // 1 s with 0. After 3 ticks, times is 3 and the callback has received 0, 1, 2.
        task = new TimerTask() {
            public void run() {
                if(timeCallback != null){
                    timeCallback.invokeAndKeepAlive(times);
                }
                times++;
            }
        };

        if (timer == null) {
            timer = new Timer();
            timer.schedule(task, 1000, 1000);
        }else{
            timer.schedule(task, 1000, 1000);
        }
    }
    /**
     * method：关闭时间计时器
     */
    private void pauseTime(){
        if(task != null){
            if ( !task.cancel()){
                task.cancel();
                timer.cancel();
                timer = null;
                task = null;
            }
        }
    }

    private void initRecordEvent(){

        recordManager.setRecordStateListener(new RecordStateListener() {
            @Override
            public void onStateChange(final RecordHelper.RecordState state) {
                JSONObject json = new JSONObject();
                switch (state) {
                    case IDLE:
                        json.put("code",-1);
                        json.put("msg","空闲中");
                        break;
                    case RECORDING:
                        json.put("code",2);
                        json.put("msg","录音中");
                        json.put("soundSize",50);
                        // Every entry into RECORDING, including after resume, schedules a new
                        // task. PAUSE and FINISH call pauseTime.
                        StartTime();
                        break;
                    case PAUSE:

                        json.put("code",1);
                        json.put("msg","暂停中");
                        pauseTime();
                        break;
                    case STOP:
                        json.put("code",2);
                        json.put("msg","停止");
                        break;
                    case FINISH:
                        json.put("code",3);
                        json.put("msg","录音结束");
                        //停止计时器
                        pauseTime();
                        break;
                    default:

                        break;
                }

            }
            @Override
            public void onError(final String error) {
                if(startCallback != null){
                    JSONObject json = new JSONObject();
                    json.put("code",-2);
                    json.put("msg","录音出错~");
                    json.put("errorMsg",error);
                    startCallback.invokeAndKeepAlive(json);
                }
            }
        });
        recordManager.setRecordSoundSizeListener(new RecordSoundSizeListener() {
            @Override
            public void onSoundSize(final int soundSize,boolean hasSound,int time) {
                if(startCallback != null && isstart){
                    JSONObject json = new JSONObject();
                    json.put("code",2);
                    json.put("msg","录音中");
                    json.put("soundSize",soundSize);
                    startCallback.invokeAndKeepAlive(json);

                }

                // Silence handling depends on elapsed ticks. If at least one tick has passed, the
                // session is paused, and code 101 is sent only if it was RECORDING before the
                // pause, with soundSize 0. Before the first tick, the session is stopped and code
                // 102 is sent.
                if(!hasSound && startCallback != null && recordManager != null){ // 无声音

                    if(times > 0){
                        boolean recording = recordManager.getState() == RecordHelper.RecordState.RECORDING;
                        pause();

                        if(recording && soundSize == 0){
                            JSONObject json = new JSONObject();
                            json.put("code",101);
                            json.put("msg","检测到麦克风被其他应用占用,点恢复录音可以继续");
                            startCallback.invokeAndKeepAlive(json);
                        }

                    }else {
                        // stopType 1 makes onResult delete the file. stop(null) also clears
                        // stopCallback, so no result is reported.
                        stopType = 1;
                        stop(null);

                        JSONObject json = new JSONObject();
                        json.put("code",102);
                        json.put("msg","检测到麦克风被其他应用占用,无法开启录音功能");
                        startCallback.invokeAndKeepAlive(json);
                    }
                }
            }
        });
        recordManager.setRecordResultListener(new RecordResultListener() {
            @Override
            public void onResult(File result) {

                // stopType is reset to 0 here so the next session keeps its file.
                if(stopType == 1){
                    stopType = 0;
                    result.delete();
                }

                if(stopCallback != null){
                    long fileSize = result.length();
                    JSONObject json = new JSONObject();
                    json.put("code",0);
                    json.put("msg","录音结束");
                    json.put("filePath",result.getAbsolutePath());
                    json.put("fileSize",fileSize);
                    // The duration is the tick count, in seconds, and it is reset after reporting.
                    json.put("duration",times); //录制时长
                    stopCallback.invoke(json);
                    times = 0;
                }
            }
        });
        recordManager.setRecordFftDataListener(new RecordFftDataListener() {
            @Override
            public void onFftData(byte[] data) {
                //监听录音中频率数据

            }
        });
    }

    /**
     * Any exception, including a missing or unparsable duration, yields 0. The retriever is
     * released on every path.
     */
    private static long getDuration(String mUri) throws IOException {
        long duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (mUri != null) {
                mmr.setDataSource(mUri);
            }
            String durations = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(durations);
        } catch (Exception ex) {
            return 0;
        }finally {
            mmr.release();
        }
        return duration;
    }

    private boolean checkAudioPermission() {
        List<String> list = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.RECORD_AUDIO);
        }
        // From SDK 34, the foreground-service microphone permission is checked as well.
        if (Build.VERSION.SDK_INT >= 34 && ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.FOREGROUND_SERVICE_MICROPHONE)
                != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Returns true only when nothing is missing. Otherwise permissions are requested and false
        // is returned, and start continues in onRequestPermissionsResult.
        if (list.size() == 0) return true;

        if (Build.VERSION.SDK_INT >= 34) {
            // Request code 1006 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions((Activity)(mWXSDKInstance.getContext()),
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE}, 1006);
        }else {
            ActivityCompat.requestPermissions((Activity)(mWXSDKInstance.getContext()), new String[]{
                    Manifest.permission.RECORD_AUDIO}, 1006);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every entry must equal PERMISSION_GRANTED for recording to continue with
        // the saved startData. Any denial shows a toast instead.
        if (requestCode == 1006 && grantResults.length >= 1) {
            int length = grantResults.length;
            int result = 0;
            for (int i = 0; i < length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) result++;
            }
            if (result == 0) {
                startRecord(startData);
            } else {
                //没有开启权限
                ((Activity)(mWXSDKInstance.getContext())).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The toast uses permissions.title when it is given and falls back to this
                        // default when it is absent.
                        String title = "应用需要开启:麦克风权限，才可正常使用录音";
                        if(RecordAudio.this.permissions != null){
                            title = RecordAudio.this.permissions.getString("title");
                            if(title == null){
                                title = "应用需要开启:麦克风权限，才可正常使用录音";
                            }
                        }

                        Toast.makeText(mWXSDKInstance.getContext(), title,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        // The timer's thread ends with the activity; a later StartTime makes a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
            task = null;
        }
        // stopType is set to 0 so the file recorded before destruction is not deleted.
        if (recordManager == null)return;
        isstart = false;
        ispause = false;
        isresume = false;
        isstop = true;
        stopType = 0;
        recordManager.stop();
        recordManager = null;
    }
}
