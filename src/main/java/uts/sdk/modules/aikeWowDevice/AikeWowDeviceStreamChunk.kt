package uts.sdk.modules.aikeWowDevice

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * 一帧 OPUS 码流数据。
 */
open class AikeWowDeviceStreamChunk(
    @JsonNotNull
    var seq: Number,
    @JsonNotNull
    var byteLength: Number,
    @JsonNotNull
    var opusBytes: UTSArray<Number>,
) : UTSObject()
