// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

/**
 * Plain JS object: keys in insertion order. Subclasses add typed properties.
 */
open class UTSJSONObject() : UTSObject() {
	private val __entries = LinkedHashMap<String, Any?>()

	/**
	 * Copies the entries of another object (such as a JSON.parse result); anything else throws.
	 */
	constructor(obj: Any?) : this() {
		when (obj) {
			is UTSJSONObject -> __entries.putAll(obj.__entries)
			is kotlin.collections.Map<*, *> -> for ((k, v) in obj) __entries[k.toString()] = v
			else -> throw IllegalArgumentException("not an object: " + obj)
		}
	}

	operator fun get(key: String): Any? = __entries[key]

	operator fun set(key: String, value: Any?) {
		__entries[key] = value
	}

	/**
	 * The value under key when it is a string, else null. Keys are case-sensitive.
	 */
	fun getString(key: String): String? = __entries[key] as? String

	/**
	 * The entries as a fastjson JSONObject, nested objects converted too.
	 */
	fun toJSONObject(): Any {
		val out = com.alibaba.fastjson.JSONObject(true)
		for ((k, v) in __entries) {
			out[k] = if (v is UTSJSONObject) v.toJSONObject() else v
		}
		return out
	}

	internal fun entryList(): List<Pair<String, Any?>> = __entries.map { it.key to it.value }
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
	val obj = UTSJSONObject()
	for ((k, v) in pairs) obj[k] = v
	return obj
}
