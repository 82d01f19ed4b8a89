// Stand-in for the recorder library's listener (com.zlw.main.recorderlib): for each buffer read, the sound size in
// dB (0 for silence), whether the microphone delivered any sound, and the recorded time in milliseconds.
package com.zlw.main.recorderlib.recorder.listener;

public interface RecordSoundSizeListener {
    void onSoundSize(int soundSize, boolean hasSound, int time);
}
