/*
 * Runs HTTP requests over OkHttp and streams the response body back to callers as text chunks,
 * keyed by a requestId. connect builds the request and client and records the Call and a
 * StreamDiagnostics entry in two concurrent maps. It then schedules a repeating stall probe on the
 * main thread and enqueues the call. OkHttp callbacks read the body on a background thread and
 * pass every open, chunk, error and complete event to the main thread through postToMain. Reusing
 * a requestId cancels the older call, and abort removes the entries and cancels. Map entries are
 * removed only when they still belong to the same call, so a replaced request cannot clear its
 * successor.
 */
package uts.sdk.modules.hensSse

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.alibaba.fastjson.JSONObject
import dc.squareup.okhttp3.Call
import dc.squareup.okhttp3.Callback
import dc.squareup.okhttp3.MediaType
import dc.squareup.okhttp3.OkHttpClient
import dc.squareup.okhttp3.Protocol
import dc.squareup.okhttp3.Request
import dc.squareup.okhttp3.RequestBody
import dc.squareup.okhttp3.Response
import dc.squareup.okio.ByteString
import io.dcloud.uts.UTSJSONObject
import java.io.IOException
import java.io.InputStreamReader
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object SSEStreamManager {
    private const val TAG = "hens-sse"
    /**
     * The probe checks every 15 000 ms, so a warning is first logged once idle time is somewhere
     * between 30 and 45 seconds.
     */
    private const val STALL_WARNING_MS = 30_000L
    private const val STALL_PROBE_INTERVAL_MS = 15_000L

    /**
     * Delivers caller callbacks and runs stall probes, so a probe keeps firing until
     * removeCallbacks is called with its exact Runnable.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the current Call for each requestId; removals elsewhere compare by identity so a newer
     * call under the same id survives.
     */
    private val activeCalls = ConcurrentHashMap<String, Call>()
    private val diagnosticStates = ConcurrentHashMap<String, StreamDiagnostics>()

    /**
     * Written by the OkHttp thread and read by the main-thread probe and by logging, hence the
     * volatile fields and atomic counters; times are elapsedRealtime milliseconds.
     */
    internal class StreamDiagnostics(
        val startedAt: Long
    ) {
        @Volatile
        var stage: String = "waiting-response"

        @Volatile
        var statusCode: Int = 0

        val chunkCount: AtomicLong = AtomicLong(0)
        val charCount: AtomicLong = AtomicLong(0)
        // Starts at startedAt, so before any response arrives idleMs measures time since the
        // request began.
        val lastActivityAt: AtomicLong = AtomicLong(startedAt)

        // Kept so finishDiagnostics, abort and a replacing connect can cancel the pending probe.
        @Volatile
        var stallProbe: Runnable? = null
    }

    /**
     * statusCode stays 0 until response headers arrive, so it shows as "pending". Example:
     * startedAt 1000, last activity 4000 and now 9000 give elapsedMs=8000 idleMs=5000.
     */
    private fun diagnosticSummary(requestId: String, diagnostics: StreamDiagnostics, now: Long = SystemClock.elapsedRealtime()): String {
        val statusText = if (diagnostics.statusCode == 0) "pending" else diagnostics.statusCode.toString()
        return "requestId=${requestId} stage=${diagnostics.stage} statusCode=${statusText} chunks=${diagnostics.chunkCount.get()} chars=${diagnostics.charCount.get()} elapsedMs=${now - diagnostics.startedAt} idleMs=${now - diagnostics.lastActivityAt.get()}"
    }

    private fun scheduleStallProbe(requestId: String, call: Call, diagnostics: StreamDiagnostics) {
        val runnable = object : Runnable {
            override fun run() {
                // Stops rescheduling once this request is finished, aborted or replaced under the
                // same id, so a stale probe never reports on a newer request.
                if (activeCalls[requestId] !== call || diagnosticStates[requestId] !== diagnostics) {
                    return
                }

                val now = SystemClock.elapsedRealtime()
                val idleMs = now - diagnostics.lastActivityAt.get()
                if (idleMs >= STALL_WARNING_MS) {
                    Log.w(TAG, "stream idle ${diagnosticSummary(requestId, diagnostics, now)}")
                }

                // Reposts itself, so the probe repeats every interval until it is removed or the
                // identity check above fails.
                mainHandler.postDelayed(this, STALL_PROBE_INTERVAL_MS)
            }
        }

        diagnostics.stallProbe = runnable
        mainHandler.postDelayed(runnable, STALL_PROBE_INTERVAL_MS)
    }

    private fun finishDiagnostics(requestId: String, call: Call, diagnostics: StreamDiagnostics) {
        // Two-argument remove deletes only when the stored value still matches, leaving a newer
        // call or diagnostics under the same id in place.
        activeCalls.remove(requestId, call)
        diagnosticStates.remove(requestId, diagnostics)
        diagnostics.stallProbe?.let { mainHandler.removeCallbacks(it) }
    }

    private fun postToMain(block: () -> Unit) {
        // Runs inline when already on the main thread; otherwise the block is queued. Blocks
        // posted from the one reader thread run in posting order, so chunks stay ahead of
        // completion.
        if (Looper.myLooper() === Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * A null timeout becomes 60 000 ms for connect and write. The read timeout of 0 disables it so
     * long-lived streams are not cut off, and a stall is only logged by the probe.
     */
    private fun createClient(timeoutMs: Number?): OkHttpClient {
        val resolvedTimeoutMs = timeoutMs?.toLong() ?: 60_000L
        return OkHttpClient.Builder()
            .connectTimeout(resolvedTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(resolvedTimeoutMs, TimeUnit.MILLISECONDS)
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .build()
    }

    /**
     * Returns null only when the builder rejects the URL; header and body building are not
     * guarded.
     */
    private fun createRequest(
        url: String,
        method: String,
        protocol: String,
        headers: UTSJSONObject?,
        bodyText: String?
    ): Request? {
        val requestBuilder = Request.Builder()

        try {
            requestBuilder.url(url)
        } catch (_: Exception) {
            return null
        }

        // Set before the custom headers because header() replaces existing values, so a
        // caller-supplied Accept overrides this default.
        requestBuilder.header(
            "Accept",
            if (protocol == "sse") "text/event-stream" else "text/plain"
        )

        headers?.let { value ->
            (value.toJSONObject() as JSONObject).let { jsonObject ->
                jsonObject.keys.forEach { key ->
                    requestBuilder.header(key, jsonObject[key].toString())
                }
            }
        }

        when (method) {
            "HEAD" -> {
                requestBuilder.head()
            }

            "POST", "PUT", "PATCH", "DELETE" -> {
                // A missing or empty Content-Type falls back to JSON in UTF-8, and a null bodyText
                // sends an empty body.
                val contentType = headers?.getString("Content-Type")?.takeIf { value -> value.isNotEmpty() }
                    ?: "application/json; charset=utf-8"
                val mediaType = MediaType.parse(contentType)
                val body = RequestBody.create(mediaType, ByteString.encodeUtf8(bodyText ?: ""))

                requestBuilder.method(method, body)
            }

            else -> {
                // Methods not listed above, such as GET, are sent without a body.
                requestBuilder.method(method, null)
            }
        }

        return requestBuilder.build()
    }

    /**
     * Returns false only when the request cannot be built; otherwise it returns true, and all
     * callbacks later run on the main thread. Each attempt ends with onError followed by
     * onComplete, or with onComplete alone after the body is fully read.
     */
    fun connect(
        requestId: String,
        url: String,
        method: String,
        protocol: String,
        timeoutMs: Number?,
        headers: UTSJSONObject?,
        bodyText: String?,
        onOpen: (Number, Array<String>, Array<String>) -> Unit,
        onChunk: (String) -> Unit,
        onError: (String) -> Unit,
        onComplete: () -> Unit
    ): Boolean {
        val request = createRequest(url, method, protocol, headers, bodyText) ?: return false
        val client = createClient(timeoutMs)
        val call = client.newCall(request)
        val now = SystemClock.elapsedRealtime()
        val diagnostics = StreamDiagnostics(now)

        // Registered before enqueue so abort can find the call at once.
        val previousCall = activeCalls.put(requestId, call)
        val previousDiagnostics = diagnosticStates.put(requestId, diagnostics)
        previousDiagnostics?.stallProbe?.let { mainHandler.removeCallbacks(it) }

        // The replaced call's own callbacks still fire later, but its finishDiagnostics leaves the
        // new entries alone because removal is value-matched.
        previousCall?.cancel()
        scheduleStallProbe(requestId, call, diagnostics)
        Log.i(TAG, "request started requestId=${requestId} method=${method} protocol=${protocol} connectTimeoutMs=${timeoutMs?.toLong() ?: 60_000L} readTimeoutMs=0")

        call.enqueue(object : Callback {
            // Handles connect failures and cancellations that occur before a response; canceled
            // calls are logged at info level instead of as errors.
            override fun onFailure(call: Call, e: IOException) {
                val canceled = call.isCanceled()
                diagnostics.stage = if (canceled) "canceled" else "connect-or-read-failure"
                val summary = "request failed ${diagnosticSummary(requestId, diagnostics)} canceled=${canceled} exception=${e.javaClass.name}"
                if (canceled) {
                    Log.i(TAG, summary)
                } else {
                    Log.e(TAG, summary, e)
                }
                finishDiagnostics(requestId, call, diagnostics)
                postToMain {
                    onError(e.message ?: "Network request failed")
                    onComplete()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    try {
                        diagnostics.stage = "response-headers"
                        diagnostics.statusCode = response.code()
                        diagnostics.lastActivityAt.set(SystemClock.elapsedRealtime())
                        Log.i(TAG, "response opened ${diagnosticSummary(requestId, diagnostics)}")
                        // Only the first value of each header name is forwarded; names and values
                        // are parallel arrays matched by index.
                        val responseHeaderNames = response.headers().names().toTypedArray()
                        val responseHeaderValues = responseHeaderNames.map { name ->
                            response.headers(name).firstOrNull() ?: ""
                        }.toTypedArray()

                        // Posted even for non-2xx statuses, so callers learn the status code
                        // before receiving onError.
                        postToMain {
                            onOpen(
                                response.code(),
                                responseHeaderNames,
                                responseHeaderValues
                            )
                        }

                        // isSuccessful covers codes 200 to 299; any other code reports "HTTP
                        // <code>" without reading the body.
                        if (!response.isSuccessful()) {
                            diagnostics.stage = "http-error"
                            Log.w(TAG, "http error ${diagnosticSummary(requestId, diagnostics)}")
                            postToMain {
                                onError("HTTP ${response.code()}")
                                onComplete()
                            }
                            return
                        }

                        val body = response.body()
                        if (body == null) {
                            diagnostics.stage = "empty-body"
                            Log.e(TAG, "empty response body ${diagnosticSummary(requestId, diagnostics)}")
                            postToMain {
                                onError("Response body is empty")
                                onComplete()
                            }
                            return
                        }

                        diagnostics.stage = "stream-read"
                        // The reader decodes UTF-8 across network reads, so a multi-byte character
                        // split between packets is not corrupted. Each read of up to 4096 chars
                        // becomes one raw text chunk, with no event parsing, whatever the
                        // protocol.
                        InputStreamReader(body.byteStream(), Charsets.UTF_8).use { reader ->
                            val buffer = CharArray(4096)
                            while (true) {
                                val read = reader.read(buffer)
                                if (read == -1) {
                                    break
                                }

                                // Copied into a new String because the buffer is reused by the
                                // next read while the posted block may run later.
                                val text = String(buffer, 0, read)
                                if (text.isEmpty()) {
                                    continue
                                }

                                diagnostics.chunkCount.incrementAndGet()
                                diagnostics.charCount.addAndGet(read.toLong())
                                diagnostics.lastActivityAt.set(SystemClock.elapsedRealtime())
                                postToMain {
                                    onChunk(text)
                                }
                            }
                        }

                        diagnostics.stage = "complete"
                        Log.i(TAG, "stream completed ${diagnosticSummary(requestId, diagnostics)}")

                        postToMain {
                            onComplete()
                        }
                    } catch (e: Exception) {
                        val canceled = call.isCanceled()
                        diagnostics.stage = if (canceled) "canceled-during-stream" else "stream-failure"
                        val summary = "stream failed ${diagnosticSummary(requestId, diagnostics)} canceled=${canceled} exception=${e.javaClass.name}"
                        if (canceled) {
                            Log.i(TAG, summary)
                        } else {
                            Log.e(TAG, summary, e)
                        }
                        postToMain {
                            onError(e.message ?: "Stream decode failed")
                            onComplete()
                        }
                    }
                } finally {
                    // Runs on every exit, including the early returns for HTTP errors and empty
                    // bodies.
                    finishDiagnostics(requestId, call, diagnostics)
                    // Errors while closing the response are ignored
                    try {
                        response.close()
                    } catch (_: Exception) {
                    }
                }
            }
        })

        return true
    }

    /**
     * Removes both entries unconditionally, stops the probe, then cancels. If the call is still
     * running, cancellation leads OkHttp to report a failure, so onError and onComplete still
     * reach the caller. An unknown id only logs.
     */
    fun abort(requestId: String) {
        val call = activeCalls.remove(requestId)
        val diagnostics = diagnosticStates.remove(requestId)
        diagnostics?.stallProbe?.let { mainHandler.removeCallbacks(it) }
        if (diagnostics != null) {
            diagnostics.stage = "aborted"
            Log.i(TAG, "abort ${diagnosticSummary(requestId, diagnostics)} hasActiveCall=${call != null} alreadyCanceled=${call?.isCanceled() == true}")
        } else {
            Log.i(TAG, "abort requestId=${requestId} hasActiveCall=${call != null}")
        }
        call?.cancel()
    }
}
