// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

/**
 * JS array over an ArrayList.
 */
open class UTSArray<E> : ArrayList<E> {
	constructor() : super()

	constructor(vararg items: E) : super(items.asList())

	val length: Number
		get() = size

	operator fun get(index: Number): E = super.get(index.toInt())

	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}

	/**
	 * Null elements join as empty strings, numbers as JS prints them.
	 */
	fun join(separator: String): String = joinToString(separator) { item ->
		when (item) {
			null -> ""
			is Number -> item.toString(10)
			else -> item.toString()
		}
	}

	companion object {
		fun isArray(value: Any?): Boolean = value is UTSArray<*>

		fun <T> fromNative(arr: Array<T>): UTSArray<T> = UTSArray(*arr)
	}
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(*items)
