// Stand-in for the Weex host's JS callback (com.taobao.weex.bridge.JSCallback): the host hands one in for each
// callback argument; invoke answers once, invokeAndKeepAlive may answer again.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
