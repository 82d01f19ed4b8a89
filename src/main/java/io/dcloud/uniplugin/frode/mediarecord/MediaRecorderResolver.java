package io.dcloud.uniplugin.frode.mediarecord;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.UUID;

/**
 * Wraps one android.media.MediaRecorder and counts elapsed seconds with a Runnable that reposts
 * itself.
 */
public class MediaRecorderResolver implements Runnable {
    private String TAG = getClass().getSimpleName();
    private Context mContext;
    private File recordDir;
    private int secondsPassed;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the constructor must
     * run on a thread that has one.
     */
    private Handler handler = new Handler();
    private File file;
    private android.media.MediaRecorder mediaRecorder;
    private OnTimeUpdateListener onTimeUpdateListener;

    private void log(String log) {
        Log.d(TAG, log);
    }

    public MediaRecorderResolver(Context context) {
        recordDir = context.getExternalFilesDir(null);
        mContext = context;
    }

    @Override
    public void run() {
        // Each tick reposts itself until removeCallbacks runs. For example, after three ticks
        // secondsPassed is 3.
        secondsPassed++;
        handler.postDelayed(this, 1000);
        if (onTimeUpdateListener != null) {
            onTimeUpdateListener.onTimeUpdate(secondsPassed);
        }
    }

    /**
     * 开始录制
     */
    public void startRecording() {
        // A recorder that is already there keeps its file; only a new one gets a new file.
        boolean created = mediaRecorder == null;
        try {
            // Before Android M the permission is granted at install, so no runtime check is
            // needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    throw new Exception("无法开启录音,请授予录音权限");
                }
            }
            if (!recordDir.exists()) {
                recordDir.mkdir();
            }
            if (mediaRecorder == null) {
                String fileName = UUID.randomUUID().toString();
                file = new File(recordDir, fileName + ".m4a");
                // MediaRecorder requires this order: source, then format, then encoder and output
                // file, then prepare before start.
                mediaRecorder = new android.media.MediaRecorder();
                mediaRecorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setOutputFile(file.getPath());
                mediaRecorder.prepare();
            }
            mediaRecorder.start();

            secondsPassed = 0;
            handler.postDelayed(this, 1000);//每隔一秒更新界面

            if (onTimeUpdateListener != null) {
                onTimeUpdateListener.onStartRecording();
            }
        } catch (Exception e) {
            if (created && mediaRecorder != null) {
                // A recorder built here that failed to prepare or start is dropped with its file, so
                // the next start builds a new one.
                mediaRecorder.release();
                mediaRecorder = null;
                file = null;
            }
            if (onTimeUpdateListener != null) {
                onTimeUpdateListener.onError(e);
            }
            e.printStackTrace();
        }
    }

    /**
     * 暂停录制
     */
    public void pauseRecording() {
        // Without a recorder (before a start or after a stop) there is nothing to pause.
        if (mediaRecorder == null) {
            return;
        }
        mediaRecorder.pause();
        handler.removeCallbacks(this);
        if (onTimeUpdateListener != null && file != null) {
            onTimeUpdateListener.onPauseRecording();
        }
    }

    /**
     * 恢复录制
     */
    public void resumeRecording() {
        // Without a recorder (before a start or after a stop) there is nothing to resume.
        if (mediaRecorder == null) {
            return;
        }
        mediaRecorder.resume();
        // The counter is not reset, so time continues from the pause. The partial second before
        // pausing is lost because the delay restarts at a full second. A running tick is removed
        // first, so a resume while recording keeps one tick.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 1000);
        if (onTimeUpdateListener != null && file != null) {
            onTimeUpdateListener.onResumeRecording();
        }
    }

    /**
     * 停止录制
     */
    public void stopRecording() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop throws when no audio was written yet: the recorder is released all the same,
                // and the error is reported instead of a file that holds no recording.
                file = null;
                if (onTimeUpdateListener != null) {
                    onTimeUpdateListener.onError(e);
                }
            }
            mediaRecorder.release();
            // Cleared after release so the next startRecording builds and prepares a new recorder.
            mediaRecorder = null;
        }
        handler.removeCallbacks(this);
        if (onTimeUpdateListener != null && file != null) {
            onTimeUpdateListener.onStopRecording(file.getPath());
        }
    }

    public void setOnTimeUpdateListener(OnTimeUpdateListener onTimeUpdateListener) {
        this.onTimeUpdateListener = onTimeUpdateListener;
    }
}
