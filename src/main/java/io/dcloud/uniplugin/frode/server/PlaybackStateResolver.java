/*
 * Keeps the session's PlaybackStateCompat in step with the player: each callback publishes a
 * playing, paused or stopped state with a position, the stored speed and the actions offered in
 * that state. Positions and the playing flag come from the MediaPlayerResolver given by
 * setMediaPlayerResolver, which must be set before any callback. onPlay also activates the session
 * and pushes the metadata from setMetadata.
 */
package io.dcloud.uniplugin.frode.server;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import java.io.IOException;

public class PlaybackStateResolver implements CallBackListener {
    /**
     * Starts at normal speed and is carried into every state published afterwards.
     */
    private float playbackSpeed = 1f;
    private MediaSessionCompat mediaSessionCompat;
    private String TAG = this.getClass().getSimpleName();
    private MediaMetadataCompat metadata;

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    private MediaPlayerResolver mediaPlayerResolver;

    private boolean isPlaying() {
        return mediaPlayerResolver.isPlaying();
    }

    private long getCurrentPosition() {
        return mediaPlayerResolver.getCurrentPosition();
    }

    public PlaybackStateResolver(MediaSessionCompat mediaSessionCompat) {
        this.mediaSessionCompat = mediaSessionCompat;
    }

    @Override
    public void onPlay() {
        // Activation comes first, and the metadata is pushed on each play, so a later setMetadata
        // only reaches the session at the next onPlay.
        mediaSessionCompat.setActive(true);
        mediaSessionCompat.setMetadata(metadata);
        mediaSessionCompat.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PLAYING, getCurrentPosition(), playbackSpeed)
                        .setActions(PlaybackStateCompat.ACTION_PAUSE |
                                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .build()
        );
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) throws IOException {

    }

    @Override
    public void onPause() {
        mediaSessionCompat.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setState(
                                PlaybackStateCompat.STATE_PAUSED,
                                getCurrentPosition(),
                                playbackSpeed)
                        .setActions(
                                PlaybackStateCompat.ACTION_PLAY
                                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                        | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .build());
    }

    @Override
    public void onStop() {
        mediaSessionCompat.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setState(
                                PlaybackStateCompat.STATE_STOPPED,
                                getCurrentPosition(),
                                playbackSpeed)
                        .setActions(
                                PlaybackStateCompat.ACTION_PLAY
                                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                        | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        .build());
    }

    @Override
    public void onSeekTo(long pos) {
        // The state follows the player and the position is the target pos. For example, seeking to
        // 30000 while paused publishes STATE_PAUSED at 30000 with play, previous and play-pause
        // actions, while playing offers only pause.
        mediaSessionCompat.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setState(
                                isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                                pos,
                                playbackSpeed)
                        .setActions(
                                isPlaying() ? (
                                        PlaybackStateCompat.ACTION_PAUSE
                                ) : (
                                        PlaybackStateCompat.ACTION_PLAY
                                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                                | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                        )
                        .build());
    }

    @Override
    public void onSetPlaybackSpeed(float playbackSpeed) {
        // The speed is stored first, so the state republished through onSeekTo at the current
        // position already carries it; a value of 2.0 yields the current state at speed 2.0.
        this.playbackSpeed = playbackSpeed;
        onSeekTo(getCurrentPosition());
    }

    @Override
    public void onFastForward() {

    }

    @Override
    public void onRewind() {

    }

    public void setMediaPlayerResolver(MediaPlayerResolver mediaPlayerResolver) {
        this.mediaPlayerResolver = mediaPlayerResolver;
    }

    public void setMetadata(MediaMetadataCompat metadata) {
        this.metadata = metadata;
    }
}
