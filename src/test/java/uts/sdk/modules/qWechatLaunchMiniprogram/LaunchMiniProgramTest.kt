/*
 * Calls launchMiniProgramByJs with a user name and all three callbacks and checks that it fails.
 * The fail callback gets exactly one LaunchMiniProgramFail, with code 9013001 and the message "not
 * supported". The complete callback gets that same object, and success gets nothing.
 */
package uts.sdk.modules.qWechatLaunchMiniprogram

import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class LaunchMiniProgramTest {
	class Calls : UTSCallback() {
		val args = ArrayList<Any?>()
		/**
		 * Keeps only the first argument of each call. The true that add returns becomes the
		 * callback's result.
		 */
		override fun invoke(vararg args: Any?): Any? = this.args.add(args.firstOrNull())
	}

	@Test
	fun launchReportsNotSupported() {
		val success = Calls()
		val fail = Calls()
		val complete = Calls()
		val options = LaunchMiniProgramOptionsJSONObject()
		options.userName = "gh_123"
		options.success = success
		options.fail = fail
		options.complete = complete
		launchMiniProgramByJs(options)
		val error = fail.args.single() as LaunchMiniProgramFail
		assertEquals(9013001, error.errCode)
		assertEquals("not supported", error.errMsg)
		assertEquals("q-wechat-launch-miniprogram", error.errSubject)
		assertSame(error, complete.args.single())
		assertEquals(0, success.args.size)
	}
}
