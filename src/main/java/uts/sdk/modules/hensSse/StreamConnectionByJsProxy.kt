/*
 * Adapts a StreamConnection for calls from JavaScript: each ByJs method forwards to the wrapped
 * instance, turning a UTSCallback into a typed Kotlin function first. A null callback is passed on
 * as null, which on StreamConnectionImpl clears that listener just as the matching off method
 * does. The wrapper is kept in the callback's fnJS field, so registering the same UTSCallback
 * again hands over the same function object.
 */
package uts.sdk.modules.hensSse

import io.dcloud.uts.UTSCallback

internal class StreamConnectionByJsProxy(
	ins: StreamConnection
) {
	/**
	 * Assigned once in init from the constructor argument; every method delegates to it.
	 */
	lateinit var __instance: StreamConnection
	init {
		this.__instance = ins
	}
	
			/**
			 * On StreamConnectionImpl, abort does nothing once the stream has already finished.
			 */
			fun abortByJs() {
				__instance.abort()
			}
			
			// The wrapper function is cached on the callback so repeated registrations reuse it
			fun onOpenByJs(callback: UTSCallback?) {
							__instance.onOpen(
								if(callback == null){
									null
								}else{
									(callback.fnJS ?: run {
										callback.fnJS = fun(evt: StreamOpenEvent) {
											callback.invoke(evt)
										}
										callback.fnJS
									}) as (evt: StreamOpenEvent) -> Unit
								}
							)
						}
						
			fun offOpenByJs() {
				__instance.offOpen()
			}
			
			fun onChunkByJs(callback: UTSCallback?) {
							__instance.onChunk(
								if(callback == null){
									null
								}else{
									(callback.fnJS ?: run {
										callback.fnJS = fun(evt: StreamChunkEvent) {
											callback.invoke(evt)
										}
										callback.fnJS
									}) as (evt: StreamChunkEvent) -> Unit
								}
							)
						}
						
			fun offChunkByJs() {
				__instance.offChunk()
			}
			
			fun onMessageByJs(callback: UTSCallback?) {
							__instance.onMessage(
								if(callback == null){
									null
								}else{
									(callback.fnJS ?: run {
										callback.fnJS = fun(evt: StreamMessageEvent) {
											callback.invoke(evt)
										}
										callback.fnJS
									}) as (evt: StreamMessageEvent) -> Unit
								}
							)
						}
						
			fun offMessageByJs() {
				__instance.offMessage()
			}
			
			fun onErrorByJs(callback: UTSCallback?) {
							__instance.onError(
								if(callback == null){
									null
								}else{
									(callback.fnJS ?: run {
										// The error object goes to the JavaScript callback as its
										// only argument.
										callback.fnJS = fun(error: StreamFail) {
											callback.invoke(error)
										}
										callback.fnJS
									}) as (err: StreamFail) -> Unit
								}
							)
						}
						
			fun offErrorByJs() {
				__instance.offError()
			}
			
			fun onCompleteByJs(callback: UTSCallback?) {
							__instance.onComplete(
								if(callback == null){
									null
								}else{
									(callback.fnJS ?: run {
										// Completion carries no event, so this wrapper calls the
										// JavaScript callback with no arguments.
										callback.fnJS = fun() {
											callback.invoke()
										}
										callback.fnJS
									}) as () -> Unit
								}
							)
						}
						
			fun offCompleteByJs() {
				__instance.offComplete()
			}
}
