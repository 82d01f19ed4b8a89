/*
 * Exposes recording to uni-app JavaScript. Each method logs and passes the call to the
 * MediaRecordManager singleton, and a listener sends recording callbacks back as global events
 * named recordEvent. Each event is a map with an action and, for errors, time updates and stop, a
 * data value. register must run first, since it gets the manager, gives it the page context and
 * installs the listener; the other methods use the field it sets.
 */
package io.dcloud.uniplugin.frode.mediarecord;

import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class MediaRecorder extends UniModule {
    private String TAG = getClass().getSimpleName();

    /**
     * Null until register runs; calling any other method first throws NullPointerException.
     */
    private MediaRecordManager mediaRecordManager;

    private void log(String log) {
        Log.d(TAG, log);
    }

    /**
     * 注册
     */
    @UniJSMethod(uiThread = false)
    public void register() {
        mediaRecordManager = MediaRecordManager.getInstance();
        mediaRecordManager.register(mWXSDKInstance.getContext());
        mediaRecordManager.setOnTimeUpdateListener(new OnTimeUpdateListener() {
            @Override
            public void onStartRecording() {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onStartRecording");
                mUniSDKInstance.fireGlobalEventCallback("recordEvent", param);
            }

            @Override
            public void onError(Exception e) {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onError");
                // Only the message reaches JavaScript, and it is null for an exception built
                // without one.
                param.put("data", e.getMessage());
                mUniSDKInstance.fireGlobalEventCallback("recordEvent", param);
            }

            @Override
            public void onTimeUpdate(int seconds) {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onTimeUpdate");
                // The count is the seconds value the manager receives with FLAG_ON_TIME_UPDATE.
                param.put("data", seconds);
                mUniSDKInstance.fireGlobalEventCallback("recordEvent", param);
            }

            @Override
            public void onPauseRecording() {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onPauseRecording");
                mUniSDKInstance.fireGlobalEventCallback("recordEvent", param);
            }

            @Override
            public void onResumeRecording() {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onResumeRecording");
                mUniSDKInstance.fireGlobalEventCallback("recordEvent", param);
            }

            @Override
            public void onStopRecording(String path) {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onStopRecording");
                param.put("data", path);
                mUniSDKInstance.fireGlobalEventCallback("recordEvent", param);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void startRecording() {
        log("startRecording--");
        mediaRecordManager.startRecord();
    }

    @UniJSMethod(uiThread = false)
    public void pauseRecording() {
        log("pauseRecord--");
        mediaRecordManager.pauseRecord();
    }


    @UniJSMethod(uiThread = false)
    public void resumeRecording() {
        log("resumeRecord--");
        mediaRecordManager.resumeRecord();
    }

    @UniJSMethod(uiThread = false)
    public void stopRecording() {
        log("stopRecord--");
        mediaRecordManager.stopRecord();
    }

    @UniJSMethod(uiThread = false)
    public void deleteFile(String path) {
        log("deleteFile--" + path);
        // The manager's boolean is not passed back, so JavaScript gets no sign of whether a path
        // outside the external files directory was refused or whether a delete failed.
        mediaRecordManager.deleteFile(path);
    }


    @UniJSMethod(uiThread = false)
    public void clearCacheDir() {
        log("clearCacheDir--");
        // This deletes the whole external files directory, including every recording made so far.
        mediaRecordManager.clearCacheDir();
    }
}
