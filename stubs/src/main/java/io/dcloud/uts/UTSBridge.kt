// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds the native instances that JS refers to by id.
 */
object UTSBridge {
	private val instances = ConcurrentHashMap<Int, Any>()
	private val lastId = AtomicInteger(0)

	fun registerJavaScriptClassInstance(instance: Any): Int {
		val id = lastId.incrementAndGet()
		instances[id] = instance
		return id
	}

	/**
	 * Host side: the instance registered under id, or null.
	 */
	fun getJavaScriptClassInstance(id: Int): Any? = instances[id]
}
