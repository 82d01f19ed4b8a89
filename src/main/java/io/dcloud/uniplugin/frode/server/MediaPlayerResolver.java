/*
 * Plays audio from a URI through a caching local HTTP proxy and keeps a media session, a
 * notification and the MediaServer singleton in step with the player. A command first changes the
 * MediaPlayer, then informs PlaybackStateResolver and NotificationResolver, and most commands then
 * post a MyEvent to MediaServer. onPlayFromUri prepares a new source asynchronously. onPrepared
 * then builds metadata from the stored extras and calls onPlay, which starts playback only once
 * audio focus is granted. While playing, a 300 ms timer posts the real position and a linear
 * ValueAnimator posts estimated progress scaled by the speed. onDestroy releases the player and
 * shuts the proxy down, so it must be the last call.
 */
package io.dcloud.uniplugin.frode.server;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.danikula.videocache.HttpProxyCacheServer;

import io.dcloud.uniplugin.frode.bean.MusicInfo;
import io.dcloud.uniplugin.frode.server.eventbus.MyEvent;

import java.io.IOException;
import java.util.Objects;

public class MediaPlayerResolver  implements CallBackListener
        , MediaPlayer.OnPreparedListener,MediaPlayer.OnErrorListener,MediaPlayer.OnCompletionListener
{


    /**
     * Compared in onPlayFromUri to decide whether to reuse the current source. It is reset to
     * empty on stop, error and completion, so the next request for that URI prepares again.
     */
    private String currentUriString="";
    /**
     * False from prepareAsync until onPrepared, so a repeated request for the same URI waits for the
     * preparation, which starts playback itself.
     */
    private boolean prepared;
    private String TAG = getClass().getSimpleName();
    private void log(String str) {
        Log.d(TAG, str);
    }

    private MediaPlayer mediaPlayer;
    /**
     * Set in onPrepared. It stays 0 until the first preparation and keeps the previous track's
     * value while a new one prepares.
     */
    private int duration =0;
    /**
     * Divides the animator length in startProgressAnima. It is reset to 1 on stop, error and
     * completion.
     */
    private float playbackSpeed=1.0f;
    private HttpProxyCacheServer proxy;
    private MediaServer mediaServer;
    private NotificationResolver notificationResolver;
    private PlaybackStateResolver playbackStateResolver;
    private AudioManager audioManager;

    private ValueAnimator mProgressAnimator;

    /**
     * The no-argument Handler binds to the constructing thread's looper, so the timer and its
     * position posts run on that thread.
     */
    private Handler handler=new Handler();

    // Posts the current playback position every 300 ms while playing
    private Runnable timerTask =new Runnable() {
        @Override
        public  void run() {
            if (isPlaying()) {
                handler.post(() -> {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    mediaServer.onEvent(new MyEvent(MyEvent.FLAG_ON_CURRENT_DURATION, currentPosition));
                });
            }
            // The task reschedules itself on every run, even while paused, so it keeps ticking
            // until stopTimer removes it.
            handler.postDelayed(this, 300);
        }
    };

    public MediaPlayerResolver(Service service, MediaSessionCompat session
                               ) {

        // The proxy caches streamed data up to 1 GiB (1024*1024*1024 bytes). onPlayFromUri gives
        // the player this proxy's local URL instead of the remote one.
        proxy = new HttpProxyCacheServer.Builder(service)
                .maxCacheSize(1024 * 1024 * 1024)
                .build();
        
        mediaServer =MediaServer.getInstance();
        notificationResolver=new NotificationResolver(service);

        playbackStateResolver=new PlaybackStateResolver(session);
        // Both resolvers hold a back-reference to this object.
        playbackStateResolver.setMediaPlayerResolver(this);
        notificationResolver.setMediaPlayerResolver(this);

        mediaPlayer = new MediaPlayer();
        // This object is the player's prepared, error and completion listener, so those callbacks
        // start playback and reset the URI and speed state.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);

        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * Animates from the current position to the duration over a real time scaled by speed. For
     * example, at position 10000 of 70000 ms with speed 2.0, the animator runs for 30000 ms and
     * emits values from 10000 to 70000.
     */
    public void startProgressAnima() {
        int start =(int)getCurrentPosition();
        int end = getDuration();
        int playbackSpeedDuration = (int) ((end -start)/playbackSpeed);
        log("startProgressAnima-start:"+start+",end:"+end+",playbackSpeed:"+playbackSpeed+",duration:"+playbackSpeedDuration);
        // Any earlier animator and timer are cancelled first, so a restart never leaves two of
        // them running.
        stopProgressAnima();

        startTimer();
        // An unknown duration (-1, as for a live stream) has no end to animate to; the timer still
        // posts the position.
        if (end < 0) {
            return;
        }

        mProgressAnimator = ValueAnimator.ofInt( start, end).setDuration(playbackSpeedDuration);
        mProgressAnimator.setInterpolator(new LinearInterpolator());
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // touching is public and static, so one flag covers every instance. A cancelled
                // animator is not restarted here; only the next startProgressAnima call starts one
                // again.
                if (touching) {
                    animation.cancel(); //拖动时，禁止动画和定时器操作进度条
                    return;
                }
                mediaServer.onEvent(new MyEvent(MyEvent.FLAG_ON_PROGRESSCHANGE ,animation.getAnimatedValue()));

            }
        });
        mProgressAnimator.start();
    }
    /**
     * Called on pause, stop and destroy, and before every restart.
     */
    public void stopProgressAnima() {
        stopTimer();
        if (mProgressAnimator != null) {
            mProgressAnimator.cancel();
            mProgressAnimator = null;
        }
    }
    private void startTimer() {
        handler.postDelayed(timerTask, 300);
    }
    private void stopTimer() {
        handler.removeCallbacks(timerTask);
    }

    /**
     * On regaining focus, playback restarts with the same steps as onPlay. Both permanent and
     * transient loss go through onPause. Other focus values, such as loss with ducking, are
     * ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            log("onAudioFocusChange:"+focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    log("获取焦点");

                    mediaPlayer.start();
                    playbackStateResolver.onPlay();
                    notificationResolver.onPlay();
                    mediaServer.onEvent(new MyEvent(MyEvent.FLAG_ON_PLAY,getDuration()));

                    startProgressAnima();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    log("丢失焦点");
                    onPause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    log("暂时丢失焦点");
                    onPause();
                    break;
            }
        }
    };

    public void setSessionToken(MediaSessionCompat.Token token) {
        this.notificationResolver.setSessionToken(token);
    }

    public void setTransportControls(MediaControllerCompat.TransportControls transportControls) {
        this.notificationResolver.setTransportControls(transportControls);
    }


    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void onPlay() {
        // Transient gain is requested. If it is denied, nothing starts and no event is posted.
        if (audioManager.requestAudioFocus(audioFocusChangeListener,AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)== AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            log("onPlay:");
            mediaPlayer.start();
            playbackStateResolver.onPlay();
            notificationResolver.onPlay();
            // The FLAG_ON_PLAY event carries the duration cached in onPrepared.
            mediaServer.onEvent(new MyEvent(MyEvent.FLAG_ON_PLAY,getDuration()));

            startProgressAnima();
        } else {
            log("无法获得音频焦点");
        }
    }


    private String album_art_uri;
    private String artist;
    private String title;
    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) throws IOException {
        log("onPlayFromUri:"+uri.toString());

        // These three values feed the metadata built in onPrepared, and missing keys fall back to
        // fixed defaults. extras is dereferenced here, so it must not be null.
        album_art_uri = extras.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,"http://d040779c2cd49.scdn.itc.cn/s_w_z/pic/20161213/184474627999795968.jpg");
        artist = extras.getString(MediaMetadataCompat.METADATA_KEY_ARTIST,"艺术家名称");
        title = extras.getString(MediaMetadataCompat.METADATA_KEY_TITLE,"音频标题");
        // A repeat of the current URI never re-prepares: once prepared, playback continues from
        // the current position.
        if (Objects.equals(currentUriString, uri.toString())) {
            if (prepared) {
                onPlay();
            }
        } else {
            // reset returns the player to the idle state, so a new data source can be set whatever
            // state it was in.
            mediaPlayer.reset();
            String proxyUrl = proxy.getProxyUrl(uri.toString());
            log("proxyUrl:" + proxyUrl);
            mediaPlayer.setDataSource(proxyUrl);
            prepared = false;
            mediaPlayer.prepareAsync();

            currentUriString = uri.toString();
        }
    }

    @Override
    public void onPause() {
        log("onPause");

        // Focus is kept while paused, so the focus listener can resume playback on
        // AUDIOFOCUS_GAIN.
        mediaPlayer.pause();
        playbackStateResolver.onPause();
        notificationResolver.onPause();

        mediaServer.onEvent(new MyEvent(MyEvent.FLAG_ON_PAUSE));
        stopProgressAnima();
    }

    @Override
    public void onStop() {
        log("onStop");
        // Focus is abandoned before stopping, and no MediaServer event is posted. Clearing the URI
        // makes the next onPlayFromUri reset and prepare again, even for the same URI.
        audioManager.abandonAudioFocus(audioFocusChangeListener);

        mediaPlayer.stop();
        playbackStateResolver.onStop();
        notificationResolver.onStop();

        stopProgressAnima();

        currentUriString="";
        playbackSpeed = 1;
    }

    @Override
    public void onSeekTo(long pos) {
        log("onSeekTo");
        // The position is cast to int milliseconds, as MediaPlayer.seekTo requires.
        mediaPlayer.seekTo((int) pos);
        playbackStateResolver.onSeekTo(pos);
        notificationResolver.onSeekTo(pos);
        // While playing, the animator restarts from the new position. When paused, a single
        // progress event reports the seek target instead.
        if (isPlaying()) {
            startProgressAnima();
        } else {
            mediaServer.onEvent(new MyEvent(MyEvent.FLAG_ON_PROGRESSCHANGE, (int)pos));
        }
    }


    @Override
    public void onSetPlaybackSpeed(float playbackSpeed) {
        try {
            log("setPlaybackSpeed");
            boolean playing = isPlaying();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed));
                // A new speed starts a paused player, so it is paused again.
                if (!playing && isPlaying()) {
                    mediaPlayer.pause();
                }
            }
            // Stored only once the player took it, so a failure keeps the old speed.
            this.playbackSpeed=playbackSpeed;
            playbackStateResolver.onSetPlaybackSpeed(playbackSpeed);
            notificationResolver.onSetPlaybackSpeed(playbackSpeed);
            // Progress moves only while playing.
            if (playing) {
                startProgressAnima();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public void onFastForward() {
        // Moves 15000 ms forward, for example from 40000 to 55000.
        onSeekTo(mediaPlayer.getCurrentPosition()+1000*15);
    }
    @Override
    public void onRewind() {
        // Moves 15000 ms back, for example from 40000 to 25000.
        onSeekTo(mediaPlayer.getCurrentPosition()-1000*15);
    }


    public static boolean touching=false;
    @Override
    public void onPrepared(MediaPlayer mp) {
        // The duration is cached here for getDuration and the metadata, and prepared is set before
        // onPlay runs below.
        duration =mp.getDuration();
        prepared = true;

        // 创建音乐信息
        MusicInfo musicInfo=new MusicInfo();

        // 创建MediaMetadata
        MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,musicInfo.getMediaId())
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE,musicInfo.getGenre())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,musicInfo.getAlbum())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION,musicInfo.getDescription())
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI,musicInfo.getArtUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,album_art_uri)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .build();
        playbackStateResolver.setMetadata(mediaMetadata);
        notificationResolver.setMetadata(mediaMetadata);

        // Playback starts by itself once the source is prepared, subject to audio focus.
        onPlay();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log("onError");
        // Clearing the URI lets the same URI be retried with a fresh preparation. Returning false
        // tells MediaPlayer to also call onCompletion.
        mediaServer.onEvent(new MyEvent(MyEvent.FLAG_ON_PLAY_ERROR));
        currentUriString="";
        playbackSpeed = 1;
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        log("onCompletion:"+isPlaying());
        // Gives up focus, reports completion and clears the URI and speed, so replaying the same
        // URI prepares again.
        audioManager.abandonAudioFocus(audioFocusChangeListener);

        mediaServer.onEvent(new MyEvent(MyEvent.FLAG_ON_PLAY_COMPLETION));


        notificationResolver.onStop();
        currentUriString="";
        playbackSpeed = 1;
    }
    /**
     * Called when the owning service is destroyed: gives up focus and releases the player, the
     * notification's receiver and the caching proxy.
     */
    public void onDestroy() {
        // Animations and focus are dropped before release, since a released player cannot be used.
        stopProgressAnima();
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        notificationResolver.onDestroy();
        mediaPlayer.release();
        proxy.shutdown();
    }

    public int getDuration() {
        // Milliseconds cached at preparation, or 0 before any preparation.
        return duration;
    }

}
