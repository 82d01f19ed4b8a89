/*
 * Runs audio recording as a started service. Intents carrying one of four action strings drive a
 * MediaRecorderResolver. Each recorder callback goes to a NotificationResolver and also, wrapped
 * as a MyEvent with the matching flag, to the MediaRecordManager singleton. Audio focus is
 * requested before recording starts and given up when it stops; focus changes themselves are only
 * logged. The resolvers are built in onCreate, which the service lifecycle runs before any
 * onStartCommand.
 */
package io.dcloud.uniplugin.frode.mediarecord;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;
import android.util.Log;

import io.dcloud.uniplugin.frode.mediarecord.eventbus.MyEvent;

public class RecordService extends Service  {
    /**
     * Callers set one of these four strings as the Intent action, and onStartCommand compares
     * against them to choose a recorder call.
     */
    public final static String ACTION_START_RECORD = "ACTION_START_RECORD";
    public final static String ACTION_PAUSE_RECORD= "ACTION_PAUSE_RECORD";
    public final static String ACTION_RESUME_RECORD = "ACTION_RESUME_RECORD";
    public final static String ACTION_STOP_RECORD = "ACTION_STOP_RECORD";

    private String TAG = getClass().getSimpleName();
    private void log(String str) {
        Log.d(TAG, str);
    }
    private MediaRecorderResolver mediaRecorderResolver;
    private NotificationResolver notificationResolver;
    private AudioManager audioManager;

    private MediaRecordManager mediaRecordManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Used only to request audio focus before a start and to abandon it after a stop.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Singleton that receives every recorder callback as a MyEvent.
        mediaRecordManager=MediaRecordManager.getInstance();

        notificationResolver=new NotificationResolver(this);

        mediaRecorderResolver =new MediaRecorderResolver( this);
        // Each callback updates the notification first and then posts a MyEvent whose flag names
        // the callback. The elapsed time, the exception or the stop path travels as the event's
        // data; start, pause and resume carry no data.
        mediaRecorderResolver.setOnTimeUpdateListener(new OnTimeUpdateListener() {
            @Override
            public void onStartRecording() {
                notificationResolver.onStartRecording();
                mediaRecordManager.onEvent(new MyEvent(MyEvent.FLAG_ON_PLAY));
            }

            @Override
            public void onError(Exception e) {
                notificationResolver.onError(e);
                mediaRecordManager.onEvent(new MyEvent(MyEvent.FLAG_ON_ERROR,e));
            }

            @Override
            public void onTimeUpdate(int time) {
                notificationResolver.onTimeUpdate(time);
                mediaRecordManager.onEvent(new MyEvent(MyEvent.FLAG_ON_TIME_UPDATE,time));

            }

            @Override
            public void onPauseRecording() {
                notificationResolver.onPauseRecording();
                mediaRecordManager.onEvent(new MyEvent(MyEvent.FLAG_ON_PAUSE));
            }

            @Override
            public void onResumeRecording() {
                notificationResolver.onResumeRecording();
                mediaRecordManager.onEvent(new MyEvent(MyEvent.FLAG_ON_RESUME));
            }

            @Override
            public void onStopRecording(String path) {
                notificationResolver.onStopRecording(path);
                mediaRecordManager.onEvent(new MyEvent(MyEvent.FLAG_ON_STOP,path));
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because onStartCommand returns START_STICKY, the system may restart the service with a
        // null intent, and this check skips that case.
        if (intent != null) {
            String action = intent.getAction();
            switch (action){
                case ACTION_START_RECORD:
                    // Transient focus gain is requested. Recording starts only if the request is
                    // granted; otherwise the start intent is dropped with only a log line.
                    if (audioManager.requestAudioFocus(audioFocusChangeListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)== AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        log("有焦点开始播放");
                        mediaRecorderResolver.startRecording();
                    } else {
                        log("无法获取焦点");
                    }
                    break;
                // Pause and resume go straight to the recorder, without any focus check.
                case ACTION_PAUSE_RECORD:
                    mediaRecorderResolver.pauseRecording();
                    break;
                case ACTION_RESUME_RECORD:
                    mediaRecorderResolver.resumeRecording();
                    break;
                case ACTION_STOP_RECORD:
                    mediaRecorderResolver.stopRecording();
                    // Focus is abandoned only after the recorder has stopped, which balances the
                    // request made in the start branch.
                    audioManager.abandonAudioFocus(audioFocusChangeListener);
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);// 停止前台服务--参数：表示是否移除之前的通知
        stopSelf();
        // The notification is torn down after the foreground state and its notification have been
        // dropped.
        notificationResolver.stopNotification();
    }

    /**
     * Focus changes are only logged here; losing focus does not pause or stop a recording.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            log("onAudioFocusChange:"+focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    log("获取焦点");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    log("丢失焦点");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    log("暂时丢失焦点");
                    break;
            }
        }
    };
}
