// Stand-in for the uni-app SDK's page instance that a module is attached to, written from the project's callers.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    /**
     * Host side: receives every global event (name, parameters), as the page's global event listeners do.
     */
    public static BiConsumer<String, Map<String, Object>> globalEventListener;

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        if (globalEventListener != null) {
            globalEventListener.accept(eventName, params);
        }
    }
}
