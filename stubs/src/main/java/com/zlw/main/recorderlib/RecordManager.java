// Stand-in for the recorder library's entry (com.zlw.main.recorderlib.RecordManager): settings, commands and
// listeners, handed on to the recording engine (RecordHelper).
package com.zlw.main.recorderlib;

import android.app.Application;

import com.zlw.main.recorderlib.recorder.RecordConfig;
import com.zlw.main.recorderlib.recorder.RecordHelper;
import com.zlw.main.recorderlib.recorder.listener.RecordFftDataListener;
import com.zlw.main.recorderlib.recorder.listener.RecordResultListener;
import com.zlw.main.recorderlib.recorder.listener.RecordSoundSizeListener;
import com.zlw.main.recorderlib.recorder.listener.RecordStateListener;

public class RecordManager {
    private static final RecordManager instance = new RecordManager();
    private final RecordHelper helper = RecordHelper.getInstance();

    public static RecordManager getInstance() {
        return instance;
    }

    public void init(Application application, boolean showLog) {
        helper.init(application, showLog);
    }

    public void changeFormat(RecordConfig.RecordFormat format) {
        helper.changeFormat(format);
    }

    public void changeRecordConfig(RecordConfig config) {
        helper.changeRecordConfig(config);
    }

    public RecordConfig getRecordConfig() {
        return helper.getRecordConfig();
    }

    public void changeRecordDir(String recordDir) {
        helper.changeRecordDir(recordDir);
    }

    public void start() {
        helper.start();
    }

    public void pause() {
        helper.pause();
    }

    public void resume() {
        helper.resume();
    }

    public void stop() {
        helper.stop();
    }

    public RecordHelper.RecordState getState() {
        return helper.getState();
    }

    public void setNotificationText(String text) {
        helper.setNotificationText(text);
    }

    public void setRecordStateListener(RecordStateListener listener) {
        helper.setRecordStateListener(listener);
    }

    public void setRecordSoundSizeListener(RecordSoundSizeListener listener) {
        helper.setRecordSoundSizeListener(listener);
    }

    public void setRecordResultListener(RecordResultListener listener) {
        helper.setRecordResultListener(listener);
    }

    public void setRecordFftDataListener(RecordFftDataListener listener) {
        helper.setRecordFftDataListener(listener);
    }
}
