// Stand-in for the uni-app runtime (io.dcloud.uts), written from the project's callers.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

// Timers run on the main looper, always after the current call returns. Ids start at 1, so 0
// never names a timer; timeouts and intervals share one pool of ids.

private val timerHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
private val timers = ConcurrentHashMap<Int, Runnable>()
private val lastTimerId = AtomicInteger(0)

private fun delayOf(timeout: Number): Long {
	val d = timeout.toDouble()
	return if (d.isNaN() || d < 0) 0 else d.toLong()
}

fun setTimeout(callback: () -> Unit, timeout: Number): Number {
	val id = lastTimerId.incrementAndGet()
	val task = Runnable {
		if (timers.remove(id) != null) callback()
	}
	timers[id] = task
	timerHandler.postDelayed(task, delayOf(timeout))
	return id
}

fun setInterval(callback: () -> Unit, timeout: Number): Number {
	val id = lastTimerId.incrementAndGet()
	val delay = delayOf(timeout)
	val task = object : Runnable {
		override fun run() {
			if (timers[id] !== this) return
			timerHandler.postDelayed(this, delay)
			callback()
		}
	}
	timers[id] = task
	timerHandler.postDelayed(task, delay)
	return id
}

/**
 * Unknown or null ids are ignored.
 */
fun clearTimeout(id: Number?) {
	if (id == null) return
	val task = timers.remove(id.toInt()) ?: return
	timerHandler.removeCallbacks(task)
}

fun clearInterval(id: Number?) {
	clearTimeout(id)
}
