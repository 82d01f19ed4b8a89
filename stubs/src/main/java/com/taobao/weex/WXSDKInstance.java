// Stand-in for the Weex host's page instance (com.taobao.weex.WXSDKInstance): the context a module runs in.
package com.taobao.weex;

import android.app.Application;
import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
        WXEnvironment.sApplication = (Application) context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
