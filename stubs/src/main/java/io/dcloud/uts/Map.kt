// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

/**
 * JS Map. get gives null for a missing key, and number keys match by value, so 9010001.0 finds
 * the key 9010001.
 */
class Map<K, V>() {
	private val entries = LinkedHashMap<Any?, V>()

	/**
	 * Each inner array holds a key and its value.
	 */
	constructor(pairs: UTSArray<UTSArray<Any?>>) : this() {
		for (pair in pairs) {
			@Suppress("UNCHECKED_CAST")
			entries[keyOf(pair[0])] = pair[1] as V
		}
	}

	private fun keyOf(key: Any?): Any? {
		if (key is Number && key.toDouble() == Math.floor(key.toDouble()) && !key.toDouble().isInfinite()) return key.toLong()
		if (key is Number) return key.toDouble()
		return key
	}

	operator fun get(key: K): V? = entries[keyOf(key)]

	fun set(key: K, value: V): Map<K, V> {
		entries[keyOf(key)] = value
		return this
	}

	fun delete(key: K): Boolean {
		val k = keyOf(key)
		if (!entries.containsKey(k)) return false
		entries.remove(k)
		return true
	}
}
