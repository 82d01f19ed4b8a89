/*
 * Delivers one event to eventCallback when run; a no-op if none is set.
 */
package uts.sdk.modules.aikeWowDevice

class WowEventDispatchRunnable(event: AikeWowDeviceEvent) : Runnable {
    lateinit var event: AikeWowDeviceEvent

    init {
        this.event = event
    }

    override fun run() {
        eventCallback?.invoke(event);
    }
}
