/*
 * Holds a JSON-backed device state snapshot: five flags default to false, while the five string
 * fields are lateinit and throw if read before assignment.
 */
package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.UTSJSONObject

open class AikeWowDeviceStateJSONObject : UTSJSONObject() {
    var initialized: Boolean = false

    var scanning: Boolean = false

    var connecting: Boolean = false

    var connected: Boolean = false

    var recording: Boolean = false

    lateinit var selectedDeviceId: String;

    lateinit var selectedDeviceName: String;

    lateinit var errorCode: String;

    lateinit var errorMessage: String;

    lateinit var bleSdkVersion: String;
}
