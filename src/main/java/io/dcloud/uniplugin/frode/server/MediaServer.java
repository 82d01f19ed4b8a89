/*
 * Gives the rest of the app one shared client for an audio service: register binds a
 * MediaBrowserCompat to the nested MediaService and, once connected, builds a
 * MediaControllerCompat from the service's session token. The play, pause, seek, speed and skip
 * methods send commands through that controller's TransportControls to the session callback in
 * MediaService, which forwards each one to MediaPlayerResolver. Playback events given to onEvent
 * are passed on to the one registered OnMediaCallbackListener. register must be called, and the
 * connection must complete, before any transport method, because transportControls stays null
 * until onConnected runs.
 */
package io.dcloud.uniplugin.frode.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import io.dcloud.uniplugin.frode.server.eventbus.MyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaServer {
    /**
     * The one instance that getInstance hands out; every caller shares its browser, controller and
     * listener.
     */
    private static MediaServer instance;
    private MediaBrowserCompat mediaBrowserCompat;

    private MediaControllerCompat mediaControllerCompat;
    /**
     * Set only in connectSession, so it is null between construction and the first successful
     * onConnected.
     */
    private MediaControllerCompat.TransportControls transportControls;
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    /**
     * Only one listener is held; each call to setOnMediaCallbackListener replaces the previous
     * one, and null stops delivery.
     */
    private OnMediaCallbackListener onMediaCallbackListener;
    /**
     * Used both as the custom action name and as the key of the speed value inside its Bundle, and
     * MediaService reads it back under the same name.
     */
    public static final String ACTION_PLAYBACK_SPEED_KEY = "ACTION_PLAYBACK_SPEED_KEY";
    public static final String METADATA_KEY = "METADATA_KEY";

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MediaServer getInstance() {
        if (instance == null) {
            instance = new MediaServer();
        }
        return instance;
    }

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Keeps the given context for connectSession, which builds the controller with it, and
     * replaces any browser from an earlier call.
     */
    public void register(Context mContext) {
        MediaBrowserCompat previous = mediaBrowserCompat;
        this.mContext = mContext;
        mediaBrowserCompat = new MediaBrowserCompat(mContext,
                new ComponentName(mContext, MediaService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        log("onConnected");
                        super.onConnected();
                        try {
                            // Reads the field rather than a captured browser, so the token comes
                            // from whichever browser is current when the callback fires.
                            connectSession(mediaBrowserCompat.getSessionToken());
                        } catch (Exception e) {
                            log("connectSession 异常:" + e.getMessage());
                            // After logging, the failure is rethrown unchecked, so it escapes the
                            // connection callback instead of leaving transportControls null
                            // without any sign.
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void onConnectionSuspended() {
                        log("onConnectionSuspended");
                        super.onConnectionSuspended();
                    }

                    @Override
                    public void onConnectionFailed() {
                        log("onConnectionFailed");
                        super.onConnectionFailed();
                    }
                },
                null);
        if (!mediaBrowserCompat.isConnected()) {
            // connect only starts an asynchronous bind; the controller is not ready until
            // onConnected runs later.
            mediaBrowserCompat.connect();
        }
        // The browser of an earlier call lets go after the new one has asked to connect, so
        // repeated calls hold one connection and the service stays bound.
        if (previous != null) {
            previous.disconnect();
        }
    }

    /**
     * Attaches a controller to the service's session; the callback registered here only logs
     * state, metadata and session changes and changes nothing.
     */
    private void connectSession(MediaSessionCompat.Token token) throws Exception {
        mediaControllerCompat = new MediaControllerCompat(mContext, token);
        mediaControllerCompat.registerCallback(
                new MediaControllerCompat.Callback() {
                    @Override
                    public void onSessionReady() {
                        log("onSessionReady");
                        super.onSessionReady();
                    }

                    @Override
                    public void onSessionEvent(String event, Bundle extras) {
                        log("onSessionEvent");
                        super.onSessionEvent(event, extras);
                    }

                    @Override
                    public void onAudioInfoChanged(MediaControllerCompat.PlaybackInfo info) {
                        log("onAudioInfoChanged");
                        super.onAudioInfoChanged(info);
                    }

                    @Override
                    public void onSessionDestroyed() {
                        log("onSessionDestroyed");
                        super.onSessionDestroyed();
                    }

                    @Override
                    public void onPlaybackStateChanged(PlaybackStateCompat state) {
                        log("onPlaybackStateChanged:" + state.getState());
                        super.onPlaybackStateChanged(state);
                    }

                    @Override
                    public void onMetadataChanged(MediaMetadataCompat metadata) {
                        log("onMetadataChanged:" + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                        super.onMetadataChanged(metadata);
                    }
                }
        );
        // Assigned last, so transportControls is only set once a controller has been built from
        // the token.
        transportControls = mediaControllerCompat.getTransportControls();
    }

    /**
     * Flags that are not listed below are ignored, and when no listener is set, an event is only
     * logged or dropped.
     */
    public void onEvent(MyEvent event) {
        switch (event.flag) {
            // play started
            case MyEvent.FLAG_ON_PLAY:
                log("FLAG_ON_PLAY");
                if (onMediaCallbackListener != null)
                    onMediaCallbackListener.onPlay((Integer) event.data);
                break;

            // play completed
            case MyEvent.FLAG_ON_PLAY_COMPLETION:
                log("FLAG_ON_PLAY_COMPLETION:" + event.data);
                if (onMediaCallbackListener != null)
                    onMediaCallbackListener.onPlayCompletion();
                break;
            // play error
            case MyEvent.FLAG_ON_PLAY_ERROR:
                log("FLAG_ON_PLAY_ERROR:" + event.data);
                if (onMediaCallbackListener != null)
                    onMediaCallbackListener.onPlayError();
                break;
            // paused
            case MyEvent.FLAG_ON_PAUSE:
                log("FLAG_ON_PAUSE");
                if (onMediaCallbackListener != null)
                    onMediaCallbackListener.onPause();
                break;
            // progress changed
            case MyEvent.FLAG_ON_PROGRESSCHANGE:
                if (onMediaCallbackListener != null)
                    onMediaCallbackListener.onProgressChanged((Integer) event.data);
                break;

            // current duration
            case MyEvent.FLAG_ON_CURRENT_DURATION:
                if (onMediaCallbackListener != null)
                    onMediaCallbackListener.onCurrentDuration((Integer) event.data);
                break;
        }
    }

    /**
     * The string is parsed as a Uri and reaches MediaService.onPlayFromUri together with the same
     * extras.
     */
    public void play(String uri, Bundle extras) {
        transportControls.playFromUri(Uri.parse(uri), extras);
    }

    public void pause() {
        transportControls.pause();
    }

    public void stop() {
        transportControls.stop();
    }

    /**
     * The position is passed to the session unchanged, in the session's milliseconds.
     */
    public void seekTo(long position) {
        transportControls.seekTo(position);
    }

    /**
     * For example, setPlaybackSpeed(1.5f) sends a custom action whose Bundle holds 1.5 under
     * ACTION_PLAYBACK_SPEED_KEY, and the service passes 1.5 to onSetPlaybackSpeed.
     */
    public void setPlaybackSpeed(float speed) {
        Bundle bundle = new Bundle();
        bundle.putFloat(ACTION_PLAYBACK_SPEED_KEY, speed);
        transportControls.sendCustomAction(ACTION_PLAYBACK_SPEED_KEY, bundle);
    }

    public void fastForward() {
        transportControls.fastForward();
    }

    public void rewind() {
        transportControls.rewind();
    }

    /**
     * Writes a static field, so the value applies across MediaPlayerResolver as a class and not to
     * one instance.
     */
    public void setTouching(boolean touching) {
        MediaPlayerResolver.touching = touching;
    }

    public void setOnMediaCallbackListener(
            OnMediaCallbackListener onMediaCallbackListener) {
        this.onMediaCallbackListener = onMediaCallbackListener;
    }

    /**
     * The bound service that owns the MediaSessionCompat and the MediaPlayerResolver and turns
     * session commands into calls on the resolver.
     */
    public static class MediaService extends MediaBrowserServiceCompat {
        private String TAG = this.getClass().getSimpleName();
        private MediaSessionCompat mediaSessionCompat;
        private Context mContext;
        private MediaControllerCompat.TransportControls mTransportControls;
        private MediaPlayerResolver mediaPlayerResolver;
        public static final String MEDIA_ID_EMPTY_ROOT = "__EMPTY_ROOT__";
        public static final String MEDIA_ID_ROOT = "__ROOT__";

        private void log(String msg) {
            Log.d(TAG, msg);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            log("onDestroy");
            // Passes the service's end on to the resolver created in onCreate.
            mediaPlayerResolver.onDestroy();
        }

        @Override
        public boolean onUnbind(Intent intent) {
            log("onUnbind");
            return super.onUnbind(intent);
        }

        @Override
        public void onCreate() {
            log("onCreate");
            super.onCreate();
            mContext = this;
            mediaSessionCompat = new MediaSessionCompat(this.mContext, TAG);
            mediaPlayerResolver = new MediaPlayerResolver(this, mediaSessionCompat);
            // Each session command is logged and then sent to the resolver method of the same
            // meaning; MediaServer's transport calls arrive here.
            mediaSessionCompat.setCallback(new MediaSessionCompat.Callback() {

                @Override
                public void onPlay() {
                    log("onPlay");
                    super.onPlay();
                    mediaPlayerResolver.onPlay();
                }

                @Override
                public void onPlayFromUri(Uri uri, Bundle extras) {
                    log("onPlayFromUri:" + uri);
                    super.onPlayFromUri(uri, extras);
                    // A source that can't be opened is reported as a playback error.
                    try {
                        mediaPlayerResolver.onPlayFromUri(uri, extras);
                    } catch (IOException e) {
                        log("onPlayFromUri 异常:" + e.getMessage());
                        mediaPlayerResolver.onError(null, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN,
                                android.media.MediaPlayer.MEDIA_ERROR_IO);
                    }
                }

                @Override
                public void onPause() {
                    log("onPause");
                    super.onPause();
                    mediaPlayerResolver.onPause();
                }

                @Override
                public void onStop() {
                    log("onStop");
                    super.onStop();
                    mediaPlayerResolver.onStop();
                }

                @Override
                public void onSeekTo(long pos) {
                    log("onSeekTo:" + pos);
                    super.onSeekTo(pos);
                    mediaPlayerResolver.onSeekTo(pos);
                }

                @Override
                public void onCustomAction(String action, Bundle extras) {
                    log("onCustomAction:" + action);
                    super.onCustomAction(action, extras);
                    // Every custom action is read as a speed change; getFloat gives 0.0 when the
                    // key is absent.
                    float playbackSpeed = extras.getFloat(MediaServer.ACTION_PLAYBACK_SPEED_KEY);
                    mediaPlayerResolver.onSetPlaybackSpeed(playbackSpeed);
                }

                @Override
                public void onFastForward() {
                    log("onFastForward");
                    super.onFastForward();
                    mediaPlayerResolver.onFastForward();
                }

                @Override
                public void onRewind() {
                    log("onRewind");
                    super.onRewind();
                    mediaPlayerResolver.onRewind();
                }
            });
            // Asks the session to receive media button and transport control commands, so the
            // controllers built on its token reach the callback above.
            mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // The token must be set here first, because getSessionToken on the next line reads it
            // back.
            setSessionToken(mediaSessionCompat.getSessionToken());
            MediaSessionCompat.Token token = getSessionToken();
            MediaControllerCompat mediaControllerCompat = null;
            try {
                // A controller on the service's own session gives the resolver TransportControls
                // that send commands back into the callback above.
                mediaControllerCompat = new MediaControllerCompat(mContext, token);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mTransportControls = mediaControllerCompat.getTransportControls();
            mediaPlayerResolver.setSessionToken(getSessionToken());
            mediaPlayerResolver.setTransportControls(mTransportControls);
        }

        @Override
        public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
            log("onGetRoot:" + clientPackageName + "," + clientUid + "," + rootHints);
            // Every client gets the same root id, whatever its package, uid or hints.
            return new BrowserRoot(MEDIA_ID_ROOT, null);
        }

        @Override
        public void onLoadChildren(String parentId,
                                   Result<List<MediaBrowserCompat.MediaItem>> result) {
            log("onLoadChildren:" + parentId + "," + result);
            // Only the empty-root id is answered at once, with an empty list; any other id,
            // including MEDIA_ID_ROOT from onGetRoot, is detached and the result object is not
            // kept.
            if (MEDIA_ID_EMPTY_ROOT.equals(parentId)) {
                result.sendResult(new ArrayList<>());
            } else {
                result.detach();
            }
        }
    }
}
