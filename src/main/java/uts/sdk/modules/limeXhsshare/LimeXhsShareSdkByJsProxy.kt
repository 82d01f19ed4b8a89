/*
 * Forwards each ByJs method to the matching call on an injected LimeXhsShareSdk so script callers
 * can reach it. Only shareByJs does real work: it rebuilds a LimeXhsShareOptions from the JSON
 * options before handing it on.
 */
package uts.sdk.modules.limeXhsshare

/**
 * limeXhsshare 扩展模块 JavaScript (nvue) 代理类
 */
open class LimeXhsShareSdkByJsProxy(ins: LimeXhsShareSdk) {

  /**
   * Set in init from the constructor argument, so it is initialized before any method can read it.
   */
  lateinit var __instance: LimeXhsShareSdk

  init {
    __instance = ins
  }

  open fun isInstalledByJs(): Boolean {
    return __instance.isInstalled()
  }

  open fun shareByJs(options: LimeXhsShareOptionsJSONObject) {
    // Each lambda calls the JSON object's callback through ?.invoke, so a callback that is not set
    // is skipped instead of throwing.
    val opt = LimeXhsShareOptions(
      options.type,
      options.title,
      options.summary,
      options.thumb,
      options.imageUrl,
      options.videoUrl,
      { res ->
        options.success?.invoke(res)
      },
      { err ->
        options.fail?.invoke(err)
      },
      { res ->
        options.complete?.invoke(res)
      }
    )
    __instance.share(opt)
  }

  open fun openUrlByJs(url: String) {
    __instance.openUrl(url)
  }

  open fun getXhsPackageNameByJs(): String {
    return __instance.xhsPackageName
  }

  open fun isSupportShareNoteByJs(): Boolean {
    return __instance.isSupportShareNote()
  }
}
