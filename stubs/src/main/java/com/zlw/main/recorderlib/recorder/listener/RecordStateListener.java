// Stand-in for the recorder library's listener (com.zlw.main.recorderlib): state changes and errors, on the main looper.
package com.zlw.main.recorderlib.recorder.listener;

import com.zlw.main.recorderlib.recorder.RecordHelper;

public interface RecordStateListener {
    void onStateChange(RecordHelper.RecordState state);

    void onError(String error);
}
