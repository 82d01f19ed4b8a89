/*
 * launchMiniProgram ignores every option and always reports code 9013001 to fail and then to
 * complete, so success is never called. launchMiniProgramByJs moves the JS object's fields and
 * callbacks into LaunchMiniProgramOptions and delegates.
 */
package uts.sdk.modules.qWechatLaunchMiniprogram

import io.dcloud.uts.Map
import io.dcloud.uts._uA

val UniErrorSubject: String = "q-wechat-launch-miniprogram"

val LaunchMiniProgramErrors: Map<Number, String> = Map<Number, String>(
    _uA(
        _uA(9013001, "not supported"),
        _uA(9013002, "invalid appId"),
        _uA(9013003, "invalid userName"),
        _uA(9013004, "missing runtime context"),
        _uA(9013005, "wechat sdk error")
    )
)

val launchMiniProgram: (options: LaunchMiniProgramOptions) -> Unit = fun(options: LaunchMiniProgramOptions) {
    val error = LaunchMiniProgramFailImpl(9013001)
    options.fail?.invoke(error)
    options.complete?.invoke(error)
}

fun launchMiniProgramByJs(options: LaunchMiniProgramOptionsJSONObject) {
    val argOptions = LaunchMiniProgramOptions(
        options.appId,
        options.userName,
        options.path,
        options.miniprogramType,
        { res -> options.success?.invoke(res) },
        { res -> options.fail?.invoke(res) },
        { res -> options.complete?.invoke(res) }
    )
    launchMiniProgram(argOptions)
}
