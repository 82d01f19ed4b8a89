package uts.sdk.modules.limeXhsshare

/**
 * limeXhsshare 扩展模块接口
 */
interface LimeXhsShareSdk {

  /**
   * 小红书包名
   */
  val xhsPackageName: String

  /**
   * 是否安装小红书
   */
  fun isInstalled(): Boolean

  /**
   * 是否支持分享笔记
   */
  fun isSupportShareNote(): Boolean

  /**
   * 打开指定 URL
   */
  fun openUrl(url: String)

  /**
   * 分享到小红书
   * 
   * @param options 分享配置参数
   */
  fun share(options: LimeXhsShareOptions)
}
