/*
 * Static logging helpers over android.util.Log that drop null messages; d and i print only while
 * isPrint is true, whereas pi, w and both e variants log regardless of it.
 */
package com.pelbedex.ble.utils;

import android.util.Log;

public final class BleLog {

    /**
     * Mutable global switch read on every d and i call, so changing it silences or restores those
     * calls for all callers at once.
     */
    public static boolean isPrint = true;

    public static void d(String msg) {
        if (isPrint && msg != null) {
            Log.d("", msg);
        }
    }

    public static void pi(String msg) {
        if (msg != null) {
            Log.i("", msg);
        }
    }

    public static void i(String msg) {
        if (isPrint && msg != null) {
            Log.i("", msg);
        }
    }

    public static void w(String msg) {
        if (msg != null) {
            Log.w("", msg);
        }
    }

    public static void e(String msg) {
        if (msg != null) {
            Log.e("", msg);
        }
    }

    public static void e(String msg, Throwable e) {
        if (msg != null) {
            Log.e("", msg, e);
        }
    }
}
