/*
 * Pairs an integer flag, one of the FLAG_ constants for playback events, with an optional payload
 * object.
 */
package io.dcloud.uniplugin.frode.server.eventbus;

public class MyEvent {

    //开始播放
    public static final int FLAG_ON_PLAY = 1;

    //暂停播放
    public static final int FLAG_ON_PAUSE = 2;

    //进度变更
    public static final int FLAG_ON_PROGRESSCHANGE = 3;
    public static final int FLAG_ON_TOUCHING = 4;
    //播放错误
    public static final int FLAG_ON_PLAY_ERROR = 5;
    //播放结束
    public static final int FLAG_ON_PLAY_COMPLETION = 6;
    public static final int FLAG_ON_CURRENT_DURATION = 7;

    public int flag;
    /**
     * Payload whose type depends on the flag; null when built with the one-argument constructor.
     */
    public Object data;

    public MyEvent(int flag, Object data) {
        this.flag = flag;
        this.data = data;

    }

    public MyEvent(int flag) {
        this.flag = flag;

    }
}
