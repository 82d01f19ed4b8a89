/*
 * Lists the playback commands a player must handle. Of these, only playing from a URI with extras
 * may throw IOException.
 */
package io.dcloud.uniplugin.frode.server;

import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;

public interface CallBackListener {
    void onPlay();
    void onPlayFromUri(Uri uri, Bundle extras) throws IOException;
    void onPause();
    void onStop();
    void onSeekTo(long pos);
    void onSetPlaybackSpeed(float playbackSpeed);
    void onFastForward();
    void onRewind();
}
