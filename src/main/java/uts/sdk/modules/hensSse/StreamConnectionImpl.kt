/*
 * Holds one listener per event kind and hands events to them until the stream finishes. The emit
 * methods and finishOnce feed events in. Each one drops its event once completed is set, and each
 * ignores any exception a listener throws. finishOnce sets completed before it calls the complete
 * listener, so completion is reported at most once, whether it comes from abort or from a direct
 * call.
 */
package uts.sdk.modules.hensSse

internal class StreamConnectionImpl: StreamConnection {
	private var openCallback: ((StreamOpenEvent) -> Unit)? = null
	private var chunkCallback: ((StreamChunkEvent) -> Unit)? = null
	private var messageCallback: ((StreamMessageEvent) -> Unit)? = null
	private var errorCallback: ((StreamFail) -> Unit)? = null
	private var completeCallback: (() -> Unit)? = null
		
	/**
	 * Once true it stays true; every emit method, abort and finishOnce check it first.
	 */
	private var completed = false
	/**
	 * Supplied through setAborter; abort runs it before reporting completion.
	 */
	private var aborter: (() -> Unit)? = null

	fun setAborter(aborter: (() -> Unit)?) {
		this.aborter = aborter
	}

	override fun abort() {
		if (completed) {
			return
		}

		// A throwing aborter is ignored so that finishOnce still runs and completion is still
		// reported.
		try {
			aborter?.invoke()
		} catch (_: Throwable) {
			// ignore
		}

		finishOnce()
	}

	override fun onOpen(callback: ((StreamOpenEvent) -> Unit)?) {
		openCallback = callback
	}

	override fun offOpen() {
		openCallback = null
	}

	override fun onChunk(callback: ((StreamChunkEvent) -> Unit)?) {
		chunkCallback = callback
	}

	override fun offChunk() {
		chunkCallback = null
	}

	override fun onMessage(callback: ((StreamMessageEvent) -> Unit)?) {
		messageCallback = callback
	}

	override fun offMessage() {
		messageCallback = null
	}

	override fun onError(callback: ((StreamFail) -> Unit)?) {
		errorCallback = callback
	}

	override fun offError() {
		errorCallback = null
	}

	override fun onComplete(callback: (() -> Unit)?) {
		completeCallback = callback
	}

	override fun offComplete() {
		completeCallback = null
	}

	fun emitOpen(evt: StreamOpenEvent): Unit {
		if (completed) {
			return
		}
		try {
			openCallback?.invoke(evt)
		} catch (_: Throwable) {
			// ignore
		}
	}
	fun emitChunk(text: String): Unit {
		if (completed) {
			return
		}
		// An empty string produces no event: emitChunk("") returns before any StreamChunkEvent is
		// built.
		if (text.length == 0) {
			return
		}
		val evt = StreamChunkEvent(text = text)
		try {
			chunkCallback?.invoke(evt)
		} catch (_: Throwable) {
			// ignore
		}
	}
	fun emitMessage(evt: StreamMessageEvent): Unit {
		if (completed) {
			return
		}
		try {
			messageCallback?.invoke(evt)
		} catch (_: Throwable) {
			// ignore
		}
	}
	/**
	 * Reporting an error does not finish the stream; later events still flow until finishOnce or
	 * abort.
	 */
	fun emitError(err: StreamFail): Unit {
		if (completed) {
			return
		}
		try {
			errorCallback?.invoke(err)
		} catch (_: Throwable) {
			// ignore
		}
	}
	fun finishOnce(): Unit {
		if (completed) {
			return
		}
		// This is set before the listener runs, so an abort or finishOnce called from inside that
		// listener returns early.
		completed = true
		try {
			completeCallback?.invoke()
		} catch (_: Throwable) {
			// ignore
		}
	}

}
