/*
 * A singleton that drives recording through RecordService and passes recording events to one
 * listener. register stores the context that every other method needs, so it must be called before
 * any start, pause, resume, stop, delete or clear call. Each of the four control methods sends an
 * intent with a fixed action string to RecordService through startService. onEvent turns incoming
 * MyEvent flags into calls on the OnTimeUpdateListener set by setOnTimeUpdateListener. The file
 * helpers act only on the app's external files directory.
 */
package io.dcloud.uniplugin.frode.mediarecord;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import io.dcloud.uniplugin.frode.mediarecord.eventbus.MyEvent;

import java.io.File;
import java.io.IOException;

public class MediaRecordManager {

    private Context mContext;
    private String TAG = getClass().getSimpleName();
    /**
     * Created on the first getInstance call and kept in a static field, so every caller shares one
     * context and one listener.
     */
    private static MediaRecordManager instance;
    private OnTimeUpdateListener onTimeUpdateListener;

    private void log(String log) {
        Log.d(TAG, log);
    }

    public static MediaRecordManager getInstance() {
        if (instance == null) {
            instance = new MediaRecordManager();
        }
        return instance;
    }

    /**
     * 事件
     *
     * @param event 事件值
     */
    public void onEvent(MyEvent event) {
        // Each flag expects its own data type: an Exception for errors, a String path for stop and
        // an Integer second count for time updates; any other type throws ClassCastException.
        // Unmatched flags are ignored, and with no listener set each event is only logged.
        switch (event.flag) {
            case MyEvent.FLAG_ON_PLAY://开始录音
                log("FLAG_ON_PLAY");
                if (onTimeUpdateListener != null) {
                    onTimeUpdateListener.onStartRecording();
                }
                break;
            case MyEvent.FLAG_ON_PAUSE://暂停录音
                log("FLAG_ON_PAUSE");
                if (onTimeUpdateListener != null) {
                    onTimeUpdateListener.onPauseRecording();
                }
                break;
            case MyEvent.FLAG_ON_RESUME://恢复录音
                log("FLAG_ON_RESUME");
                if (onTimeUpdateListener != null) {
                    onTimeUpdateListener.onResumeRecording();
                }
                break;
            case MyEvent.FLAG_ON_ERROR://出错
                log("FLAG_ON_ERROR:" + event.data);
                if (onTimeUpdateListener != null) {
                    onTimeUpdateListener.onError((Exception) event.data);
                }
                break;
            case MyEvent.FLAG_ON_STOP://停止录音
                log("FLAG_ON_STOP:" + event.data);
                if (onTimeUpdateListener != null) {
                    onTimeUpdateListener.onStopRecording((String) event.data);
                }
                break;
            case MyEvent.FLAG_ON_TIME_UPDATE://时间修改
                if (onTimeUpdateListener != null) {
                    onTimeUpdateListener.onTimeUpdate((Integer) event.data);
                }
                break;
        }
    }

    /**
     * 开始转录
     */
    public void startRecord() {
        // startService hands the intent to the service's onStartCommand even when the service is
        // already running, so the same path serves all four commands.
        Intent intent = new Intent(mContext, RecordService.class);
        intent.setAction("ACTION_START_RECORD");
        mContext.startService(intent);
    }

    /**
     * 暂停转录
     */
    public void pauseRecord() {
        Intent intent = new Intent(mContext, RecordService.class);
        intent.setAction("ACTION_PAUSE_RECORD");
        mContext.startService(intent);
    }

    /**
     * 恢复转录
     */
    public void resumeRecord() {
        Intent intent = new Intent(mContext, RecordService.class);
        intent.setAction("ACTION_RESUME_RECORD");
        mContext.startService(intent);
    }

    /**
     * 停止转录
     */
    public void stopRecord() {
        Intent intent = new Intent(mContext, RecordService.class);
        intent.setAction("ACTION_STOP_RECORD");
        mContext.startService(intent);
    }

    /**
     * 删除文件
     */
    public boolean deleteFile(String path) {
        File file = new File(path);
        if (!isInsideRecordDir(file)) {
            return false;
        }
        return file.delete();
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison, and the
     * trailing separator rejects the directory itself and any sibling that shares its prefix. With
     * base /x/files, /x/files/a.m4a passes, while /x/files/../a.m4a and /x/files2/a.m4a fail. A
     * missing external directory or an IOException also gives false.
     */
    private boolean isInsideRecordDir(File file) {
        File baseDir = mContext.getExternalFilesDir(null);
        if (baseDir == null) {
            return false;
        }
        try {
            String base = baseDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public void clearCacheDir() {
        clearExternalFilesDir(mContext);
    }

    // 删除本应用外部文件目录中的所有文件
    private void clearExternalFilesDir(Context context) {
        // This removes the external files directory itself along with its contents, and the result
        // of deleteDirectory is ignored.
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null && externalFilesDir.exists()) {
            // 删除目录及其所有内容
            deleteDirectory(externalFilesDir);
        }
    }

    // 递归删除目录及其所有内容
    private boolean deleteDirectory(File directory) {
        // Depth first: children go before their parent, and the first failed delete stops the walk
        // and returns false, leaving later entries in place. A plain file skips the loop and is
        // deleted directly.
        if (directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(new File(directory, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return directory.delete();
    }

    /**
     * 注册
     */
    public void register(Context context) {
        mContext = context;
    }


    /**
     * 设置时间更新监听器
     */
    public void setOnTimeUpdateListener(OnTimeUpdateListener onTimeUpdateListener) {
        this.onTimeUpdateListener = onTimeUpdateListener;
    }
}
