/*
 * Holds the JSON-object form of the show options that showPageWatermarkByJs reads. Each field is
 * copied into ShowPageWatermarkOptions, and each UTSCallback is wrapped in a typed lambda that
 * forwards the payload.
 */
package uts.sdk.modules.hansWatermark

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * text is lateinit, so reading it before it has been assigned throws.
 */
open class ShowPageWatermarkOptionsJSONObject : UTSJSONObject() {

	/**
	 * 水印文本
	 */
	open lateinit var text: String

	/**
	 * 透明度（0-1）
	 */
	open var opacity: Number? = null

	/**
	 * 旋转角度（度）
	 */
	open var rotation: Number? = null

	/**
	 * 字体大小（px）
	 */
	open var fontSize: Number? = null

	/**
	 * 水印颜色
	 */
	open var color: String? = null

	/**
	 * X 方向间距（px）
	 */
	open var gapX: Number? = null

	/**
	 * Y 方向间距（px）
	 */
	open var gapY: Number? = null

	/**
	 * 布局模式
	 */
	open var mode: String? = null

	/**
	 * 抖动强度（px）
	 */
	open var jitterPx: Number? = null

	/**
	 * 角度随机浮动（度）
	 */
	open var angleVariance: Number? = null

	/**
	 * 随机种子
	 */
	open var seed: Number? = null

	/**
	 * 接口调用成功的回调函数
	 */
	open var success: UTSCallback? = null

	/**
	 * 接口调用失败的回调函数
	 */
	open var fail: UTSCallback? = null

	/**
	 * 接口调用结束的回调函数（调用成功、失败都会执行）
	 */
	open var complete: UTSCallback? = null
}
