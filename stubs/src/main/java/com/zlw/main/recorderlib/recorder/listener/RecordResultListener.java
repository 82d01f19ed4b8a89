// Stand-in for the recorder library's listener (com.zlw.main.recorderlib): the finished file after each stop.
package com.zlw.main.recorderlib.recorder.listener;

import java.io.File;

public interface RecordResultListener {
    void onResult(File result);
}
