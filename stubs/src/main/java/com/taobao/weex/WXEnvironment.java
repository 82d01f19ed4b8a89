// Stand-in for the Weex host's environment (com.taobao.weex.WXEnvironment): the application the host runs in.
package com.taobao.weex;

import android.app.Application;

public class WXEnvironment {
    /** Set when the host creates an SDK instance with a context. */
    static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
