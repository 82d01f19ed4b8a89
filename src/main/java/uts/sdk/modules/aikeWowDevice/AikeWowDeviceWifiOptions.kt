/*
 * Two Wi-Fi flags, enabled and autoConnect, both false unless set.
 */
package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class AikeWowDeviceWifiOptions(
    @JsonNotNull
    var enabled: Boolean = false,
    @JsonNotNull
    var autoConnect: Boolean = false,
) : UTSObject()
