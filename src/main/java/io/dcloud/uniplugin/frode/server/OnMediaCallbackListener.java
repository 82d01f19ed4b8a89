/*
 * Callbacks that MediaServer.onEvent passes playback events to; each int is the Integer payload of
 * its event.
 */
package io.dcloud.uniplugin.frode.server;

public interface OnMediaCallbackListener {
    public void onPlay(int duration);

    public void onPlayCompletion();

    public void onPlayError();

    public void onPause();

    public void onProgressChanged(int position);

    public void onCurrentDuration(int position);
}
