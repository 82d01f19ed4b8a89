// Stand-in for the uni-app SDK's JS callback handed to a module method; the host implements it.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Calls the JS function once; it is released afterwards. */
    void invoke(Object data);

    /** Calls the JS function and keeps it for further calls. */
    void invokeAndKeepAlive(Object data);
}
