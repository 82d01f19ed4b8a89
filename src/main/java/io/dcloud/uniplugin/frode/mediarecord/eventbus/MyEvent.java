/*
 * Carries one recorder event to the manager: an integer flag naming which callback fired and an
 * optional payload such as the elapsed time, stop path or exception.
 */
package io.dcloud.uniplugin.frode.mediarecord.eventbus;

public class MyEvent {
    public static final int FLAG_ON_PLAY = 1;
    public static final int FLAG_ON_PAUSE = 2;
    public static final int FLAG_ON_RESUME = 3;
    public static final int FLAG_ON_ERROR = 4;
    public static final int FLAG_ON_STOP = 5;
    public static final int FLAG_ON_TIME_UPDATE = 6;

    public int flag;
    /**
     * Stays null when the one-argument constructor is used.
     */
    public Object data;

    public MyEvent(int flag,Object data) {
        this.flag = flag;
        this.data = data;
    }
    public MyEvent(int flag) {
        this.flag = flag;
    }
}
