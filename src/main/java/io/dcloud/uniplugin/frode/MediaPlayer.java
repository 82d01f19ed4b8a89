/*
 * Exposes audio playback to uni-app JavaScript by passing each call to a MediaServer instance and
 * sending its playback callbacks back as global events. register must run first: it gets the
 * MediaServer from getInstance, binds it to the page context and installs the listener, and every
 * other method uses the mediaServer field it sets. Each callback builds a map with an action name
 * and, for some actions, an integer data value, and fires it under the one event name myEvent, so
 * JavaScript tells the events apart by their action.
 */
package io.dcloud.uniplugin.frode;

import android.os.Bundle;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.frode.server.MediaServer;
import io.dcloud.uniplugin.frode.server.OnMediaCallbackListener;

import java.util.HashMap;
import java.util.Map;

public class MediaPlayer extends UniModule {
    private String TAG = getClass().getSimpleName();
    /**
     * Null until register runs; play, pause, seekTo and the other calls throw NullPointerException
     * if they come first.
     */
    private MediaServer mediaServer;

    private void log(String log) {
        Log.d(TAG, log);
    }

    /**
     * 注册
     */
    @UniJSMethod(uiThread = false)
    public void register() {
        mediaServer = MediaServer.getInstance();
        mediaServer.register(mWXSDKInstance.getContext());
        // onPlay, onProgressChanged and onCurrentDuration add their integer as data; onPlayError,
        // onPause and onPlayCompletion send only the action.
        mediaServer.setOnMediaCallbackListener(new OnMediaCallbackListener() {
            @Override
            public void onPlay(int duration) {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onPlay");
                param.put("data", duration);
                mUniSDKInstance.fireGlobalEventCallback("myEvent", param);
            }

            @Override
            public void onPlayError() {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onPlayError");
                mUniSDKInstance.fireGlobalEventCallback("myEvent", param);
            }

            @Override
            public void onPause() {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onPause");
                mUniSDKInstance.fireGlobalEventCallback("myEvent", param);
            }

            @Override
            public void onProgressChanged(int position) {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onProgressChanged");
                param.put("data", position);
                mUniSDKInstance.fireGlobalEventCallback("myEvent", param);
            }

            @Override
            public void onPlayCompletion() {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onPlayCompletion");
                mUniSDKInstance.fireGlobalEventCallback("myEvent", param);
            }

            @Override
            public void onCurrentDuration(int currentPosition) {
                Map<String, Object> param = new HashMap<>();
                param.put("action", "onCurrentDuration");
                param.put("data", currentPosition);
                mUniSDKInstance.fireGlobalEventCallback("myEvent", param);
            }
        });
    }

    /**
     * 播放
     *
     * @param url 链接地址
     */
    @UniJSMethod(uiThread = false)
    public void play(String url, String title, String artist) {
        log("play--" + url);
        // These key strings match Android's MediaMetadata artist and title keys; the bundle
        // carries the track's metadata to MediaServer.play together with the url.
        Bundle bundle = new Bundle();
        bundle.putString("android.media.metadata.ARTIST", artist);
        bundle.putString("android.media.metadata.TITLE", title);
        mediaServer.play(url, bundle);
    }

    /**
     * 暂停
     */
    @UniJSMethod(uiThread = false)
    public void pause() {
        mediaServer.pause();
    }

    /**
     * 停止
     */
    @UniJSMethod(uiThread = false)
    public void stop() {
        mediaServer.stop();
    }

    /**
     * 播放倍速
     *
     * @param rate 倍速
     */
    @UniJSMethod(uiThread = false)
    public void setPlaybackSpeed(float rate) {
        // The rate is passed on unchanged, with no range check at this level.
        mediaServer.setPlaybackSpeed(rate);
    }

    /**
     * 快进
     */
    @UniJSMethod(uiThread = false)
    public void fastForward() {
        mediaServer.fastForward();
    }

    /**
     * 快退
     */
    @UniJSMethod(uiThread = false)
    public void rewind() {
        mediaServer.rewind();
    }

    /**
     * 设置是否正在拖动进度
     */
    @UniJSMethod(uiThread = false)
    public void setTouching(boolean flag) {
        mediaServer.setTouching(flag);
    }

    /**
     * 跳转到
     */
    @UniJSMethod(uiThread = false)
    public void seekTo(long position) {
        mediaServer.seekTo(position);
    }
}
