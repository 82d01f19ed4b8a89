/*
 * Wraps the Xhs share SDK. Constructing an instance registers the app with the configured key, and
 * the outcome goes to the config's callbacks. Each share call resolves the paths in its options
 * through getResourcePath and builds a note: an image note lists the image and then the thumb,
 * while a video note takes the video plus an optional cover. It then starts the share and installs
 * a result callback through setShareCallback, which reports to that call's own options. The other
 * methods query install state, package name and version support, or open a URL, each using the
 * current uni activity.
 */
package uts.sdk.modules.limeXhsshare

import com.xingin.xhssharesdk.XhsShareSdkTools
import com.xingin.xhssharesdk.callback.XhsShareCallback
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback
import com.xingin.xhssharesdk.core.XhsShareSdk
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean
import com.xingin.xhssharesdk.model.sharedata.XhsNote
import com.xingin.xhssharesdk.model.sharedata.XhsVideoInfo
import com.xingin.xhssharesdk.model.sharedata.XhsVideoResourceBean

import io.dcloud.uts.UTSAndroid

import java.util.ArrayList

open class LimeXhsShareImpl(options: LimeXhsShareConfig) : LimeXhsShareSdk {
    /**
     * Becomes true only in the registration success handler; a failed registration leaves it
     * false.
     */
    private var isRegistered = false

    init {
        // 初始化
        val activity = UTSAndroid.getUniActivity()!!
        XhsShareSdk.registerApp(activity, options.appKey, XhsShareGlobalConfig()
            .setEnableLog(true) // 开启小红书分享 SDK 日志
            .setClearCacheWhenShareComplete(true), // 分享结束时清理缓存
            object :XhsShareRegisterCallback {
                override fun onSuccess() {
                    this@LimeXhsShareImpl.isRegistered = true
                    val res = LimeXhsSuccessCallbackResult("ok")
                    options.success?.invoke(res)
                    options.complete?.invoke(res)
                }
                override fun onError(errorCode:Int, errorMessage: String, exception: Exception?) {
                    // The SDK's errorCode is dropped: every registration failure becomes 9010008
                    // and keeps only the SDK message.
                    val err = LimeXhsFailImpl(9010008, "${errorMessage}")
                    options.fail?.invoke(err)
                    options.complete?.invoke(err)
                }
            })
    }

    /**
     * 是否已安装小红书应用
     */
    override fun isInstalled(): Boolean {
        val activity = UTSAndroid.getUniActivity()!!
        // Tests presence only; whether the installed version can share notes is checked by
        // isSupportShareNote.
        return XhsShareSdkTools.isXhsInstalled(activity)
    }
    /**
     * 支持分享视频与图文到小红书
     */
    override fun share(options: LimeXhsShareOptions) {
        val note = XhsNote()
        note.setTitle(options.title ?: "")
        note.setContent(options.summary ?: "")
        // Resolved once: it becomes the second image of an image note, or the cover of a video
        // note.
        val thumb = getResourcePath(options.thumb)
        // Stays empty when type is neither "image" nor "video"; then nothing is shared, no error
        // is reported, and the callback below is still installed.
        var shareSessionId = ""
        if (options.type == "image") {
            val imageList = ArrayList<XhsImageResourceBean>()
            val imageUrl = getResourcePath(options.imageUrl)
            if (imageUrl != null) {
                imageList.add(XhsImageResourceBean.fromUrl(imageUrl))
            }
            if (thumb != null) {
                imageList.add(XhsImageResourceBean.fromUrl(thumb))
            }
            // Fails only when both paths are null, so a missing imageUrl with a valid thumb shares
            // the thumb alone.
            if (imageUrl == null && thumb == null) {
                val err = LimeXhsFailImpl(9010003)
                options.fail?.invoke(err)
                options.complete?.invoke(err)
                // Returning here skips setShareCallback, so no result callback is installed for
                // this call.
                return
            }
            note.setImageInfo(XhsImageInfo(imageList))
            val activity = UTSAndroid.getUniActivity()!!
            // The returned session id is what onSuccess compares against.
            shareSessionId = XhsShareSdk.shareNote(activity, note)
        } else
        if (options.type == "video") {
            val videoUrl = getResourcePath(options.videoUrl)
            // A video note fails with 9010003 whenever the video does not resolve, even if a thumb
            // exists.
            if (videoUrl == null) {
                val err = LimeXhsFailImpl(9010003)
                options.fail?.invoke(err)
                options.complete?.invoke(err)
                return
            }
            var thumbBean : XhsImageResourceBean? = null
            if (thumb != null) {
                thumbBean = XhsImageResourceBean.fromUrl(thumb)
            }
            // When no thumb resolves, the cover passed is null.
            note.setVideoInfo(XhsVideoInfo(XhsVideoResourceBean.fromUrl(videoUrl), thumbBean))
            val activity = UTSAndroid.getUniActivity()!!
            shareSessionId = XhsShareSdk.shareNote(activity, note)
        }
        // Captures this call's options and shareSessionId, so results go only to the call that
        // installed it.
        val xhsShareCallback = object :XhsShareCallback {
            override fun onSuccess(sessionId: String) {
                // A success carrying another session id reports nothing here.
                if (shareSessionId == sessionId) {
                    val res = LimeXhsSuccessCallbackResult("分享成功")
                    options.success?.invoke(res)
                    options.complete?.invoke(res)
                }
                // Every path unsubscribes after the first result, so each share call reports at most
                // one result.
                XhsShareSdk.setShareCallback(null)// 取消订阅
            }
            override fun onError(sessionId: String, errorCode: Int, errorMsg: String, e: Throwable?) {
                // No session check here, and every error is mapped to 9010008 with the SDK message
                // only.
                val err = LimeXhsFailImpl(9010008, "${errorMsg}")
                options.fail?.invoke(err)
                options.complete?.invoke(err)
                XhsShareSdk.setShareCallback(null)// 取消订阅
            }

            override fun onError2(sessionId:String, newErrorCode: Int, oldErrorCode: Int, errorMsg: String, e: Throwable?) {
                // Both newErrorCode and oldErrorCode are ignored; the mapping is the same as in
                // onError.
                val err = LimeXhsFailImpl(9010008, "${errorMsg}")
                options.fail?.invoke(err)
                options.complete?.invoke(err)
                XhsShareSdk.setShareCallback(null)// 取消订阅
            }
        }
        // Runs after shareNote so that shareSessionId already holds the id the callback matches
        // against.
        XhsShareSdk.setShareCallback(xhsShareCallback) // 订阅小红书分享回调
    }

    // 打开小红书
    override fun openUrl(url: String) {
        val activity = UTSAndroid.getUniActivity()!!
        XhsShareSdk.openUrlInXhs(activity, url)
    }
    /**
     * 获取小红书的packageName
     */
    override val xhsPackageName: String
        get() = XhsShareSdkTools.getXhsPackageName()
    /**
     * 判断设备上的小红书版本是否支持分享笔记，支持返回true，不支持返回false
     */
    override fun isSupportShareNote(): Boolean {
        val activity = UTSAndroid.getUniActivity()!!
        val versionInfo = XhsShareSdkTools.isSupportShareNote(activity)
        // Only check result code 0 means supported; any other code returns false.
        return versionInfo.checkResultCode == 0
    }

}
