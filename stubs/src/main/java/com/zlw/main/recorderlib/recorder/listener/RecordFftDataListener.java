// Stand-in for the recorder library's listener (com.zlw.main.recorderlib): the magnitude spectrum of each buffer.
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordFftDataListener {
    void onFftData(byte[] data);
}
