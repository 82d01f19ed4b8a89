/*
 * Controls a running stream: abort stops it, and each of the five event kinds pairs an on
 * registration with an off removal.
 */
package uts.sdk.modules.hensSse

interface StreamConnection {
	fun abort()
	fun onOpen(callback: ((evt: StreamOpenEvent) -> Unit)?)
	fun offOpen()
	fun onChunk(callback: ((evt: StreamChunkEvent) -> Unit)?)
	fun offChunk()
	fun onMessage(callback: ((evt: StreamMessageEvent) -> Unit)?)
	fun offMessage()
	fun onError(callback: ((err: StreamFail) -> Unit)?)
	fun offError()
	fun onComplete(callback: (() -> Unit)?)
	fun offComplete()
}
