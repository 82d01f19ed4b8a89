// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * JS promise. The executor runs at once; the first resolve or reject wins, and an executor that
 * throws rejects. Handlers run when the promise settles, or at once when it already has. A
 * rejection passes through then to the next catch, and a promise given to resolve is followed.
 */
open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	private var state = 0 // 0 pending, 1 fulfilled, 2 rejected
	private var settled = false
	private var outcome: Any? = null
	private val handlers = ArrayList<() -> Unit>()

	init {
		try {
			executor({ value -> resolveWith(value) }, { reason -> settle(2, reason) })
		} catch (e: Throwable) {
			settle(2, e)
		}
	}

	private fun resolveWith(value: Any?) {
		if (settled) return
		if (value is UTSPromise<*>) {
			settled = true
			value.whenSettled { finish(value.state, value.outcome) }
			return
		}
		settle(1, value)
	}

	private fun settle(newState: Int, value: Any?) {
		if (settled) return
		settled = true
		finish(newState, value)
	}

	private fun finish(newState: Int, value: Any?) {
		state = newState
		outcome = value
		val pending = ArrayList(handlers)
		handlers.clear()
		for (h in pending) h()
	}

	private fun whenSettled(handler: () -> Unit) {
		if (state == 0) handlers.add(handler) else handler()
	}

	@Suppress("UNCHECKED_CAST")
	fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
		whenSettled {
			if (state == 1) {
				try {
					resolve(onFulfilled(outcome as T))
				} catch (e: Throwable) {
					reject(e)
				}
			} else {
				reject(outcome)
			}
		}
	}

	@Suppress("UNCHECKED_CAST")
	fun <R> catch(onRejected: (Any?) -> R): UTSPromise<R> = UTSPromise { resolve, reject ->
		whenSettled {
			if (state == 2) {
				try {
					resolve(onRejected(outcome))
				} catch (e: Throwable) {
					reject(e)
				}
			} else {
				resolve(outcome as R)
			}
		}
	}
}

/**
 * Carries a promise's rejection reason, which may be any value, through a Deferred.
 */
class UTSPromiseRejectedException(val reason: Any?) : Exception(reason?.toString(), reason as? Throwable)

/**
 * A Deferred completed with the promise's value, or exceptionally with
 * UTSPromiseRejectedException when it rejects.
 */
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
	val deferred = CompletableDeferred<T>()
	this.then { value -> deferred.complete(value) }.catch { reason -> deferred.completeExceptionally(UTSPromiseRejectedException(reason)) }
	return deferred
}
