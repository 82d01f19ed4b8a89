/*
 * Holds the plugin's error table and a resolver that turns caller paths into loadable resources.
 * Two factories build the share wrapper: one from a typed config, and one from a JS-side config
 * that returns a bridge handle. getResourcePath passes http URLs through unchanged. It probes
 * bundled assets by opening them, and it requires every other path to exist on disk.
 */
package uts.sdk.modules.limeXhsshare

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts._uA
import io.dcloud.uts.replace
import io.dcloud.uts.substring

import java.io.File

/**
 * Used as the errSubject of every LimeXhsFailImpl.
 */
val UniErrorSubject = "lime-xhsshare"

val LimeXhsErrors: Map<Number, String> = Map<Number, String>(_uA(
	_uA(9010000, "未知错误，兜底使用"),
	_uA(9010001, "小红书未安装"),
	_uA(9010002, "小红书版本号太低"),
	_uA(9010003, "资源缺失，图文和视频都没传"),
	_uA(9010004, "图片或者视频文件不存在"),
	_uA(9010005, "文件处理失败"),
	_uA(9010006, "生成跨应用 uri 失败"),
	_uA(9010007, "分享方法重复调用，上次分享流程还没有结束"),
	_uA(9010008, "鉴权失败"),
	_uA(9010009, "打开分享页面失败"),
	_uA(9010010, "传递数据有误"),
	_uA(9010011, "分享时还没有注册过"),
	_uA(9010012, "分享上下文为空"),
	_uA(9010013, "sessionId 与上下文不一致"),
	_uA(9010014, "数据处理错误"),
	_uA(9010015, "IO 错误"),
	_uA(9010016, "数据处理线程被打断"),
	_uA(9010017, "JSON 处理错误"),
	_uA(9010018, "无法打开小红书"),
	_uA(9010019, "数据解析失败"),
	_uA(9010020, "小红书内部被新的分享打断并替代"),
	_uA(9010021, "无法发布，不满足小红书的发布规范"),
	_uA(9010022, "用户取消发布"),
	_uA(9010023, "分享过程中提前切回第三方 app，导致获取不到分享结果")
	))

fun isAsset(path: String): Boolean {
	return path.startsWith("/android_asset/")
}

/**
 * 将传入路径转换为可用的资源路径，资源不存在时返回 null
 */
fun getResourcePath(path: String?): String? {
	if (path == null) {
		return null
	}
	// Any string starting with http, https included, is returned without an existence check.
	if (path.startsWith("http")) {
		return path
	}
	var uri: String
	if (path.startsWith("file://")) {
		uri = path.substring(7)
	} else if (path.startsWith("unifile://")) {
		uri = UTSAndroid.convert2AbsFullPath(path)
	} else {
		uri = UTSAndroid.convert2AbsFullPath(path)
		if (isAsset(uri)) {
			// 通过打开 asset 判断资源是否存在
			try {
				val context = UTSAndroid.getUniActivity()!!
				val resources = context.resources!!
				val stream = resources.assets.open(uri.replace("/android_asset/", ""))
				stream.close()
				return uri
			} catch (e: Throwable) {
				return null
			}
		}
	}
	// A missing file yields null, which share turns into error 9010003.
	if (File(uri).exists()) {
		return uri
	}
	return null
}

fun useXhsShare(options: LimeXhsShareConfig): LimeXhsShareSdk {
	return LimeXhsShareImpl(options)
}

fun useXhsShareByJs(options: LimeXhsShareConfigJSONObject): Int {
	val sdk = useXhsShare(LimeXhsShareConfig(appKey = options.appKey, universalLink = options.universalLink, success = fun(result: LimeXhsSuccessCallbackResult) {
		options.success?.invoke(result)
	}, fail = fun(fail: LimeXhsFail) {
		options.fail?.invoke(fail)
	}, complete = fun(res: Any) {
		options.complete?.invoke(res)
	}))
	// The Int is the bridge's handle for the registered proxy.
	return UTSBridge.registerJavaScriptClassInstance(LimeXhsShareSdkByJsProxy(sdk))
}
