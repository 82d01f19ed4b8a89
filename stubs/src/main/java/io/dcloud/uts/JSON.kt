// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

import com.alibaba.fastjson.parser.Feature
import java.lang.reflect.Modifier
import java.math.BigDecimal
import java.math.BigInteger

object JSON {
	/**
	 * Objects become UTSJSONObject and arrays UTSArray; malformed text throws.
	 */
	fun parse(text: String): Any? = fromParsed(com.alibaba.fastjson.JSON.parse(text, Feature.OrderedField))

	private fun fromParsed(value: Any?): Any? = when (value) {
		is kotlin.collections.Map<*, *> -> {
			val obj = UTSJSONObject()
			for ((k, v) in value) obj[k.toString()] = fromParsed(v)
			obj
		}
		is List<*> -> {
			val arr = UTSArray<Any?>()
			for (v in value) arr.add(fromParsed(v))
			arr
		}
		is BigDecimal, is BigInteger -> (value as Number).toDouble()
		else -> value
	}

	/**
	 * Standard JSON. Typed objects write their public properties (unset ones and functions left
	 * out), UTSJSONObject its entries as well.
	 */
	fun stringify(value: Any?): String {
		val sb = StringBuilder()
		write(sb, value)
		return sb.toString()
	}

	private fun isFunction(v: Any?): Boolean = v is Function<*> || v is UTSCallback

	private fun write(sb: StringBuilder, v: Any?) {
		when (v) {
			null -> sb.append("null")
			is String, is Char -> quote(sb, v.toString())
			is Boolean -> sb.append(v)
			is Number -> {
				val d = v.toDouble()
				sb.append(if (d.isNaN() || d.isInfinite()) "null" else v.toString(10))
			}
			is Collection<*> -> writeArray(sb, v)
			is Array<*> -> writeArray(sb, v.asList())
			is kotlin.collections.Map<*, *> -> writeObject(sb, v.entries.map { it.key.toString() to it.value })
			is UTSJSONObject -> writeObject(sb, v.entryList() + properties(v))
			else -> if (isFunction(v)) sb.append("null") else writeObject(sb, properties(v))
		}
	}

	private fun writeArray(sb: StringBuilder, items: Collection<*>) {
		sb.append('[')
		var first = true
		for (item in items) {
			if (!first) sb.append(',')
			first = false
			write(sb, item)
		}
		sb.append(']')
	}

	private fun writeObject(sb: StringBuilder, entries: List<Pair<String, Any?>>) {
		sb.append('{')
		var first = true
		for ((k, v) in entries) {
			if (isFunction(v)) continue
			if (!first) sb.append(',')
			first = false
			quote(sb, k)
			sb.append(':')
			write(sb, v)
		}
		sb.append('}')
	}

	// Public properties in declaration order, base class first, read through their getters.
	private fun properties(obj: Any): List<Pair<String, Any?>> {
		val chain = ArrayList<Class<*>>()
		var c: Class<*>? = obj.javaClass
		while (c != null && c != Any::class.java && c != UTSObject::class.java && c != UTSJSONObject::class.java) {
			chain.add(0, c)
			c = c.superclass
		}
		val out = LinkedHashMap<String, Any?>()
		for (cls in chain) {
			for (f in cls.declaredFields) {
				if (Modifier.isStatic(f.modifiers) || f.isSynthetic || f.name.contains('$') || out.containsKey(f.name)) continue
				try {
					val getterName = if (f.name.startsWith("is") && f.name.length > 2 && f.name[2].isUpperCase()) f.name
						else "get" + f.name[0].uppercaseChar() + f.name.substring(1)
					val getter = try { obj.javaClass.getMethod(getterName) } catch (_: NoSuchMethodException) { null }
					if (getter != null) {
						getter.isAccessible = true
						out[f.name] = getter.invoke(obj)
					} else if (Modifier.isPublic(f.modifiers)) {
						out[f.name] = f.get(obj)
					}
				} catch (_: Throwable) {
					// An unset lateinit property is left out, like undefined in JS.
				}
			}
		}
		return out.map { it.key to it.value }
	}

	private fun quote(sb: StringBuilder, s: String) {
		sb.append('"')
		for (ch in s) {
			when (ch) {
				'"' -> sb.append("\\\"")
				'\\' -> sb.append("\\\\")
				'\n' -> sb.append("\\n")
				'\r' -> sb.append("\\r")
				'\t' -> sb.append("\\t")
				'\b' -> sb.append("\\b")
				'\u000C' -> sb.append("\\f")
				else -> if (ch < ' ') sb.append(String.format("\\u%04x", ch.code)) else sb.append(ch)
			}
		}
		sb.append('"')
	}
}
