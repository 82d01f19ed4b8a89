/*
 * Opens an HTTP stream on Android and turns its text into message events for the caller.
 * connectStream registers a per-request context in bridgeContexts under a generated id, then on
 * the next event-loop turn asks SSEStreamManager to connect with four callbacks. Those callbacks
 * go to handleOpen, handleChunk, handleError and handleComplete, which look up the context, add
 * text to its buffer, split it with parseBuffer by protocol and emit each message. Error,
 * completion and HTTP status 400 or above finish the connection and remove the context; abort
 * removes it too, so later callbacks for that id are dropped.
 */
package uts.sdk.modules.hensSse

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.setTimeout
import io.dcloud.uts.numberEquals
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus
import io.dcloud.uts.inc
import io.dcloud.uts.toString
import io.dcloud.uts.indexOf
import io.dcloud.uts.slice
import io.dcloud.uts.split
import io.dcloud.uts.toUpperCase
import io.dcloud.uts._uA
import io.dcloud.uts._uO

// 统一错误主题
val UniErrorSubject = "hens-sse-stream-api"

// 统一错误码表
val StreamErrors = Map<Number, String>(_uA(
	_uA(9030001, "Invalid stream options"),
	_uA(9030002, "Invalid stream URL"),
	_uA(9030003, "Network request failed"),
	_uA(9030004, "HTTP status error"),
	_uA(9030005, "Stream decode failed"),
	_uA(9030006, "Stream parse failed"),
	_uA(9030007, "Platform not supported")
))

/**
 * Every error built in this file passes through here, with a code from the StreamErrors table such
 * as 9030002 to 9030004.
 */
fun createStreamError(code : Number, message : String?, data : UTSJSONObject?) : StreamFail {
	return StreamFailImpl(code, message, data)
}

// 统一日志前缀
val LOG_TAG = "[hens-sse]"

// 逐请求上下文，维护连接、协议与缓冲
internal val bridgeContexts : Map<String, StreamAndroidBridgeContext> = Map()
/**
 * Only nextRequestId changes this counter and it is never reset, so two ids made in the same
 * millisecond still differ.
 */
var bridgeIndex : Number = 0

/**
 * The id is "sse_", the current millisecond time, "_" and the counter, so the third call gives
 * "sse_" plus the time plus "_3".
 */
fun nextRequestId() : String {
	bridgeIndex = bridgeIndex + 1
	return "sse_".plus(Date.now().toString(10)).plus("_").plus(bridgeIndex.toString(10))
}

// 规范化协议与方法
fun normalizeProtocol(inputProtocol : String?) : String {
	// Only null is replaced; any other string passes unchanged, and parseBuffer handles unknown
	// names the same way as "raw".
	return inputProtocol ?: "sse"
}

fun normalizeMethod(method : String?) : String {
	// Null becomes "GET" and the value is trimmed and upper-cased, so " post " gives "POST"; a
	// blank string falls through to the "GET" below.
	val normalized = "${method ?: "GET".toString()}".trim().toUpperCase()
	if (normalized.length > 0) {
		return normalized
	}
	return "GET"
}

fun normalizeDebug(debug : Boolean?) : Boolean {
	return debug ?: false
}

/**
 * Null is kept on purpose so resolveAutoParseJson can apply the per-protocol default later.
 */
fun normalizeAutoParseJson(autoParseJson : Boolean?) : Boolean? {
	return autoParseJson
}

// 未显式指定时，仅 jsonl 协议默认解析 JSON
fun resolveAutoParseJson(streamProtocol : String, autoParseJson : Boolean?) : Boolean {
	// An explicit value always wins; with null only "jsonl" parses JSON, so "sse" with null gives
	// false.
	if (autoParseJson != null) {
		return autoParseJson == true
	}
	return streamProtocol == "jsonl"
}

fun normalizeBodyText(options : StreamConnectOptions) : String? {
	if (options.body == null) {
		return null
	}
	val bodyRaw = options.body
	// A string body is sent as-is rather than quoted again; any other value is serialized with
	// JSON.stringify.
	if (UTSAndroid.`typeof`(bodyRaw) == "string") {
		return bodyRaw as String
	}
	return JSON.stringify(bodyRaw)
}

// 解析 data 字段内容，优先尝试 JSON
fun parseDataText(dataText : String) : Any? {
	// The trimmed text is used only for detection; on fallback the original untrimmed dataText is
	// returned, while whitespace-only input gives "".
	val text = dataText.trim().toString()
	if (text.length == 0) {
		return ""
	}
	// Only text wrapped in braces or brackets is parsed, so "42" or "true" stay strings.
	val looksLikeObject = text.startsWith("{") && text.endsWith("}")
	val looksLikeArray = text.startsWith("[") && text.endsWith("]")
	if (looksLikeObject || looksLikeArray) {
		try {
			if (looksLikeObject) {
				// A parse error lands in the catch and the raw text is returned, so "{bad}" comes
				// back as "{bad}".
				return UTSJSONObject(JSON.parse(text))
			}
			val parsed = JSON.parse(text) as UTSArray<Any?>?
			if (parsed != null) {
				return parsed
			}
		}
		catch (e : Throwable) {
			// ignore parse error, fallback to plain text
		}
	}
	return dataText
}

fun makeMessage(rawText : String, event : String?, id : String?, data : Any?) : StreamMessageEvent {
	return StreamMessageEvent(event ?: "", id ?: "", data, rawText)
}

/**
 * Every line, empty ones included, becomes one message, and a trailing \r is cut so CRLF works;
 * text after the last \n stays in rest unless flush is set. With "a\r\nb", flush false gives
 * message "a" and rest "b", while flush true also emits "b".
 */
fun parseLineBuffer(buffer : String, flush : Boolean, autoParseJson : Boolean = false): ParserResult {
	val messages = UTSArray<StreamMessageEvent>()
	var rest = buffer
	while(true) {
		val nlIndex = rest.indexOf("\n")
		if (numberEquals(nlIndex, -1)) {
			break
		}
		var line = rest.slice(0, nlIndex)
		if (line.endsWith("\r")) {
			line = line.slice(0, -1)
		}
		rest = rest.slice(nlIndex + 1)
		messages.push(makeMessage(line, null, null, if (autoParseJson) { parseDataText(line) } else { line }))
	}
	if (flush && rest.length > 0) {
		var lastLine = rest
		if (lastLine.endsWith("\r")) {
			lastLine = lastLine.slice(0, -1)
		}
		messages.push(makeMessage(lastLine, null, null, if (autoParseJson) { parseDataText(lastLine) } else { lastLine }))
		rest = ""
	}
	return ParserResult(messages, rest)
}

/**
 * Only the default differs from parseLineBuffer; parseBuffer always passes the resolved flag, so
 * the default matters only for direct calls.
 */
fun parseJsonlBuffer(buffer : String, flush : Boolean, autoParseJson : Boolean = true): ParserResult {
	return parseLineBuffer(buffer, flush, autoParseJson)
}

/**
 * Events end at a blank line; the earlier of the two separators is chosen and 2 or 4 characters
 * are skipped. "data: x\n\ndata: y" gives message "x" and rest "data: y".
 */
fun parseSseBuffer(buffer : String, flush : Boolean, autoParseJson : Boolean = false): ParserResult {
	val messages = UTSArray<StreamMessageEvent>()
	var rest = buffer
	while(true) {
		var idx = rest.indexOf("\n\n")
		val crlfIdx = rest.indexOf("\r\n\r\n")
		var useCrlf = false
		// 取最先出现的事件分隔符（\n\n 或 \r\n\r\n）
		if (!numberEquals(crlfIdx, -1) && (numberEquals(idx, -1) || crlfIdx < idx)) {
			idx = crlfIdx
			useCrlf = true
		}
		if (numberEquals(idx, -1)) {
			break
		}
		val block = rest.slice(0, idx)
		if (useCrlf) {
			rest = rest.slice(idx + 4)
		} else {
			rest = rest.slice(idx + 2)
		}
		val parsed = parseSseBlock(block, autoParseJson)
		if (parsed != null) {
			messages.push(parsed!!)
		}
	}
	// On flush the leftover text is parsed as a last block even without a closing blank line.
	if (flush && rest.length > 0) {
		val parsed = parseSseBlock(rest, autoParseJson)
		if (parsed != null) {
			messages.push(parsed!!)
		}
		rest = ""
	}
	return ParserResult(messages, rest)
}

/**
 * Multiple data lines are joined with \n, so "data: a\ndata: b" gives data "a\nb"; fields other
 * than event, id and data are ignored, and the last event or id line wins.
 */
fun parseSseBlock(block : String, autoParseJson : Boolean) : StreamMessageEvent? {
	val lines = block.split("\n")
	var event : String? = null
	var id : String? = null
	val dataLines = UTSArray<String>()
	var i : Number = 0
	while (i < lines.length) {
		var line = lines[i]
		if (line.endsWith("\r")) {
			line = line.slice(0, -1)
		}
		if (line.length == 0) {
			i++
			continue
		}
		// 以冒号开头的是注释行
		if (line.startsWith(":")) {
			i++
			continue
		}
		val colonIndex = line.indexOf(":")
		// "data:x" gives field "data" and value "x"; a bare "data" line gives value "", and only
		// one space after the colon is removed.
		val field = if (numberEquals(colonIndex, -1)) { line } else { line.slice(0, colonIndex) }
		var value = if (numberEquals(colonIndex, -1)) { "" } else { line.slice(colonIndex + 1) }
		if (value.startsWith(" ")) {
			value = value.slice(1)
		}
		when(field) {
			"event" -> event = value
			"id" -> id = value
			"data" -> dataLines.push(value)
		}
		i++
	}
	// A block with no event, id or data, such as one made only of comments, yields no message; a
	// single empty "data:" line still counts.
	if ((event == null || event!!.length == 0) && (id == null || id!!.length == 0) && numberEquals(dataLines.length, 0)) {
		return null
	}
	val dataText = dataLines.join("\n")
	return makeMessage(dataText, event, id, if (autoParseJson) { parseDataText(dataText) } else { dataText })
}

fun parseBuffer(
	streamProtocol : String,
	buffer : String,
	flush : Boolean,
	autoParseJson : Boolean?
) : ParserResult {
	val resolvedAutoParseJson = resolveAutoParseJson(streamProtocol, autoParseJson)
	// The raw branch and unknown names produce no messages and keep the whole buffer as rest
	// unless flush is set.
	return when(streamProtocol) {
		"raw" -> ParserResult(parseRawChunk(buffer), if (flush) { "" } else { buffer })
		"sse" -> parseSseBuffer(buffer, flush, resolvedAutoParseJson)
		"line" -> parseLineBuffer(buffer, flush, resolvedAutoParseJson)
		"jsonl" -> parseJsonlBuffer(buffer, flush, resolvedAutoParseJson)
		else -> ParserResult(parseRawChunk(buffer), if (flush) { "" } else { buffer })
	}
}

/**
 * Logging is off unless enabled; non-null data is passed as a second argument to console.log.
 */
fun logDebug(enabled : Boolean, requestId : String, stage : String, data : Any? = null) {
	if (!enabled) {
		return
	}
	val prefix = "${LOG_TAG} [${requestId}] ${stage}".toString()
	if (data != null) {
		console.log(prefix, data!!)
		return
	}
	console.log(prefix)
}

/**
 * Keys and values are paired by index and stop at the shorter array, so extra entries are dropped.
 */
fun buildHeadersObject(keys : UTSArray<String>, values : UTSArray<String>) : UTSJSONObject {
	val headers = UTSJSONObject()
	val length = if (keys.length < values.length) keys.length else values.length
	var i : Number = 0
	while (i < length) {
		headers.set(keys[i], values[i])
		i = i + 1
	}
	return headers
}

/**
 * After removal every handler for this id returns early.
 */
fun releaseContext(requestId : String) {
	bridgeContexts.delete(requestId)
}

/**
 * Returns an empty array whatever the text, so raw content reaches the caller only through
 * emitChunk.
 */
fun parseRawChunk(text : String): UTSArray<StreamMessageEvent> {
	return UTSArray<StreamMessageEvent>()
}

fun handleOpen(
	requestId : String,
	statusCode : Number,
	headerKeys : UTSArray<String>,
	headerValues : UTSArray<String>
) {
	// A missing context means the request already finished, failed or was aborted.
	val context = bridgeContexts.get(requestId)
	if (context == null) {
		return
	}

	val openEvent = StreamOpenEvent(statusCode, buildHeadersObject(headerKeys, headerValues))
	logDebug(context!!.debug, requestId, "open", openEvent)
	context!!.connection.emitOpen(openEvent)
	// The open event is emitted even for error statuses; 404 gives open, then error 9030004 "HTTP
	// 404" with statusCode in its data, then finish and release.
	if (statusCode >= 400) {
		val data = _uO()
		data.set("statusCode", statusCode)
		val statusError = createStreamError(9030004, "HTTP ${statusCode.toString(10)}", data)
		logDebug(context!!.debug, requestId, "error", statusError)
		context!!.connection.emitError(statusError)
		context!!.connection.finishOnce()
		releaseContext(requestId)
	}
}

fun handleChunk(requestId : String, text : String) {
	val context = bridgeContexts.get(requestId)
	if (context == null) {
		return
	}
	// Empty chunks emit nothing, not even a chunk event.
	if (text.length == 0) {
		return
	}

	logDebug(context!!.debug, requestId, "chunk", _uO("length" to text.length, "text" to text))
	// The unparsed text goes out for every protocol before any parsing.
	context!!.connection.emitChunk(text)
	// 非 raw 协议按行/块拆分并逐条发出
	if (context!!.streamProtocol != "raw") {
		// The buffer carries partial text across chunks; with flush false, "data: a\n" yields
		// nothing, and a following "\ndata: b\n\n" yields "a" and "b".
		context!!.buffer = context!!.buffer.plus(text)
		val parsed = parseBuffer(context!!.streamProtocol, context!!.buffer, false, context!!.autoParseJson)
		context!!.buffer = parsed.rest
		var i : Number = 0
		while (i < parsed.messages.length) {
			var message = parsed.messages[i]
			logDebug(context!!.debug, requestId, "message", message)
			context!!.connection.emitMessage(message)
			i++
		}
	}
}

fun handleError(requestId : String, message : String) {
	val context = bridgeContexts.get(requestId)
	if (context == null) {
		return
	}
	// Every native failure maps to 9030003 with the native message, emitted before finish and
	// release.
	val fail = createStreamError(9030003, message, null)
	logDebug(context!!.debug, requestId, "error", fail)
	context!!.connection.emitError(fail)
	context!!.connection.finishOnce()
	releaseContext(requestId)
}

fun handleComplete(requestId : String) {
	val context = bridgeContexts.get(requestId)
	if (context == null) {
		return
	}

	// Raw streams never append to the buffer, so there is nothing to flush for them.
	if (context!!.streamProtocol != "raw") {
		// complete 阶段强制 flush，确保尾包输出
		val parsed = parseBuffer(context!!.streamProtocol, context!!.buffer, true, context!!.autoParseJson)
		context!!.buffer = parsed.rest
		var i : Number = 0
		while (i < parsed.messages.length) {
			var message = parsed.messages[i]
			logDebug(context!!.debug, requestId, "message", message)
			context!!.connection.emitMessage(message)
			i++
		}
	}
	logDebug(context!!.debug, requestId, "complete")
	// Finishing after the final messages lets listeners receive the tail before completion.
	context!!.connection.finishOnce()
	releaseContext(requestId)
}

/**
 * The connection is returned at once and all events come later through setTimeout 0, so the caller
 * can attach listeners first. An empty URL emits 9030002 on the next turn under the "pending" id
 * without registering a context or calling native code.
 */
val connectStream : (options : StreamConnectOptions) -> StreamConnection = fun(options : StreamConnectOptions) : StreamConnection {
	val connection = StreamConnectionImpl()
	val debug = normalizeDebug(options.debug)
	if (options.url.length == 0) {
		// 延迟到下一轮事件循环再回调错误
		setTimeout({
			val fail = createStreamError(9030002, "Invalid stream URL", null)
			logDebug(debug, "pending", "error", fail)
			connection.emitError(fail)
			connection.finishOnce()
		}, 0)
		return connection
	}
	val streamProtocol = normalizeProtocol(options.protocol)
	val autoParseJson = normalizeAutoParseJson(options.autoParseJson)
	val method = normalizeMethod(options.method)
	// Without a timeout option 60000 is passed to the native connect.
	val timeout : Number = if (options.timeout == null) { 60000 } else { options.timeout!! }
	val bodyText = normalizeBodyText(options)
	val requestId = nextRequestId()
	// The context is registered before the timer runs, so an abort in between removes it and the
	// check below skips the connect.
	bridgeContexts.set(requestId, StreamAndroidBridgeContext(connection, streamProtocol, "", autoParseJson, debug))
	// The aborter stops the native request and removes the context; it emits no error or finish
	// here.
	connection.setAborter({
		logDebug(debug, requestId, "abort")
		SSEStreamManager.abort(requestId)
		releaseContext(requestId)
	})
	setTimeout({
		// An abort before this turn has released the context, so nothing is opened.
		if (bridgeContexts.get(requestId) == null) {
			return@setTimeout
		}
		logDebug(debug, requestId, "connect", _uO(
			"url" to options.url,
			"method" to method,
			"protocol" to streamProtocol,
			"timeout" to timeout,
			"autoParseJson" to autoParseJson,
			"hasHeaders" to (options.headers != null),
			"hasBody" to (bodyText != null)
		))
		// Each callback looks up the context by requestId, so callbacks that arrive after release
		// are ignored.
		val started = SSEStreamManager.connect(requestId, options.url, method, streamProtocol, timeout, options.headers, bodyText,
			{ statusCode, headerKeys, headerValues ->
				handleOpen(requestId, statusCode, UTSArray.fromNative(headerKeys), UTSArray.fromNative(headerValues))
			},
			{ text ->
				handleChunk(requestId, text)
			},
			{ message ->
				handleError(requestId, message)
			},
			{
				handleComplete(requestId)
			}
		)
		// 连接未能发起时按无效 URL 处理
		if (!started) {
			// The error is emitted only if the context is still registered, while the release
			// below runs either way.
			val context = bridgeContexts.get(requestId)
			if (context != null) {
				val fail = createStreamError(9030002, "Invalid stream URL", null)
				logDebug(debug, requestId, "error", fail)
				context.connection.emitError(fail)
				context.connection.finishOnce()
			}
			releaseContext(requestId)
		}
	}, 0)
	return connection
}

/**
 * The error is wrapped in a proxy, and the int handle returned by UTSBridge registration is what
 * JavaScript receives.
 */
fun createStreamErrorByJs(code : Number, message : String?, data : UTSJSONObject?) : Int {
	val fail = createStreamError(code, message, data)
	return UTSBridge.registerJavaScriptClassInstance(StreamFailByJsProxy(fail))
}

fun connectStreamByJs(options : StreamConnectOptionsJSONObject) : Int {
	// Fields are copied from the JSON-object options in constructor order, and the connection goes
	// back to JavaScript as a registered proxy handle.
	val connection = connectStream(StreamConnectOptions(
		options.url,
		options.method,
		options.headers,
		options.body,
		options.timeout,
		options.protocol,
		options.autoParseJson,
		options.debug
	))
	return UTSBridge.registerJavaScriptClassInstance(StreamConnectionByJsProxy(connection))
}
