// Stand-in for the Weex host's module base class (com.taobao.weex.common.WXModule): the host creates a module by
// class name, sets its instance, and hands it the activity's permission results and destruction.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityDestroy() {
    }
}
