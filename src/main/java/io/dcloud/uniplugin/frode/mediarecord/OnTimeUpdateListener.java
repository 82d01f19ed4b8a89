/*
 * Recording lifecycle callbacks, implemented by the JavaScript module and the notification
 * resolver.
 */
package io.dcloud.uniplugin.frode.mediarecord;

public interface OnTimeUpdateListener {

    void onStartRecording();

    void onError(Exception e);

    void onTimeUpdate(int secondsPassed);

    // 暂停录音
    void onPauseRecording();

    // 恢复录音
    void onResumeRecording();

    // 停止录音
    void onStopRecording(String path);
}
