/*
 * Drives the streaming client through its script-facing proxy against a local MockWebServer under
 * Robolectric, and also calls its parser and helper functions directly. connect builds the options
 * from a JSON literal, starts the connection, then attaches five listeners. Each listener appends
 * one line to the shared events list, in a form that depends on the event type. Events arrive
 * through the main looper, so runUntil keeps idling it until a given line appears or five seconds
 * pass, and the tests then compare the ordered lines. The server starts on the loopback address
 * with a free port before each test and shuts down after it.
 */
package uts.sdk.modules.hensSse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.dcloud.uts.JSON;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.UTSBridge;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HensSseTest {
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Turns each event into one comparable string. Open gives its status and X-Served header (null
     * when absent), and chunk gives its text. Message gives event|id|data, with non-string data
     * stringified, and errors give code, message and stringified data. Any other argument, such as
     * complete's, records only the listener's kind.
     */
    private UTSCallback recording(String kind) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                // Covers callbacks invoked with no arguments.
                Object arg = args.length == 0 ? null : args[0];
                if (arg instanceof StreamOpenEvent) {
                    StreamOpenEvent e = (StreamOpenEvent) arg;
                    events.add("open " + e.getStatusCode() + " " + e.getHeaders().getString("X-Served"));
                } else if (arg instanceof StreamChunkEvent) {
                    events.add("chunk " + ((StreamChunkEvent) arg).getText());
                } else if (arg instanceof StreamMessageEvent) {
                    StreamMessageEvent e = (StreamMessageEvent) arg;
                    Object data = e.getData();
                    events.add("message " + e.getEvent() + "|" + e.getId() + "|"
                            + (data instanceof String ? data : JSON.INSTANCE.stringify(data)));
                } else if (arg instanceof StreamFail) {
                    StreamFail f = (StreamFail) arg;
                    events.add("error " + f.getErrCode() + " " + f.getErrMsg() + " " + JSON.INSTANCE.stringify(f.getData()));
                } else {
                    events.add(kind);
                }
                return null;
            }
        };
    }

    /** Connects as the host does: connectStreamByJs, then every listener on the proxy in the same turn. */
    private StreamConnectionByJsProxy connect(String json) {
        StreamConnectOptionsJSONObject options = new StreamConnectOptionsJSONObject();
        UTSJSONObject given = (UTSJSONObject) JSON.INSTANCE.parse(json);
        // Checks the raw JSON text rather than the parsed object, so an explicit empty url is
        // passed through instead of being replaced by the server's address.
        options.setUrl(json.contains("\"url\"") ? (String) given.get("url") : server.url("/s").toString());
        // Keys absent from the JSON leave these options null, which lets tests exercise the
        // defaults.
        options.setMethod(given.getString("method"));
        options.setHeaders((UTSJSONObject) given.get("headers"));
        options.setBody(given.get("body"));
        options.setProtocol(given.getString("protocol"));
        StreamConnectionByJsProxy proxy = (StreamConnectionByJsProxy) UTSBridge.INSTANCE
                .getJavaScriptClassInstance(IndexKt.connectStreamByJs(options));
        proxy.onOpenByJs(recording("open"));
        proxy.onChunkByJs(recording("chunk"));
        proxy.onMessageByJs(recording("message"));
        proxy.onErrorByJs(recording("error"));
        proxy.onCompleteByJs(recording("complete"));
        return proxy;
    }

    /**
     * Polls instead of blocking because events only run when the main looper is idled. If the line
     * never appears, it returns after about five seconds and the following assertions fail on the
     * events seen so far.
     */
    private void runUntil(String last) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains(last) && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private List<String> messages() {
        List<String> out = new ArrayList<>();
        for (String e : events) {
            if (e.startsWith("message ")) {
                out.add(e);
            }
        }
        return out;
    }

    @Test
    public void sseGivesOpenMessagesInOrderAndOneComplete() throws Exception {
        // The body is sent seven bytes at a time, so SSE fields are split across reads. It mixes a
        // comment line, multi-line data, CRLF endings and a final record with no blank line.
        server.enqueue(new MockResponse().setHeader("X-Served", "yes").throttleBody(7, 5, TimeUnit.MILLISECONDS)
                .setBody(": comment\nevent: greeting\nid: 1\ndata: hello\n\ndata: a\ndata: b\n\n"
                        + "id: 3\r\ndata: {\"n\":3}\r\n\r\ndata: tail"));
        connect("{}");
        runUntil("complete");
        // One more idle, so that any event posted after complete would break the last-element
        // check.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("open 200 yes", events.get(0));
        // Comment lines are dropped and consecutive data lines join with a newline. Event and id
        // apply only to their own record, and the unterminated tail is still delivered when the
        // stream ends.
        assertEquals(List.of("message greeting|1|hello", "message ||a\nb", "message |3|{\"n\":3}", "message ||tail"),
                messages());
        assertEquals(1, events.stream().filter("complete"::equals).count());
        assertEquals("complete", events.get(events.size() - 1));
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        // A request with no method or headers given goes out as a GET asking for an event stream.
        assertEquals("text/event-stream", request.getHeader("Accept"));
    }

    @Test
    public void jsonlPostsBodyAndHeadersAndParsesObjects() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":1}\n[2]\nplain\n"));
        // The method is padded and lower-case, to show it is trimmed and upper-cased. The body
        // object goes out as JSON text, and the caller's Content-Type is kept.
        connect("{\"method\":\" post \",\"protocol\":\"jsonl\",\"headers\":{\"Content-Type\":\"application/x-test\","
                + "\"X-Token\":\"t\"},\"body\":{\"q\":\"hi\"}}");
        runUntil("complete");
        // Each JSONL line becomes one message, and a line that is not JSON still yields a message
        // with its text.
        assertEquals(List.of("message ||{\"a\":1}", "message ||[2]", "message ||plain"), messages());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("{\"q\":\"hi\"}", request.getBody().readUtf8());
        assertEquals("t", request.getHeader("X-Token"));
        assertEquals("application/x-test", request.getHeader("Content-Type"));
    }

    @Test
    public void lineKeepsJsonAsTextAndRawGivesChunksOnly() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":1}\r\nlast"));
        connect("{\"protocol\":\"line\"}");
        runUntil("complete");
        // The line protocol splits on CRLF as well as LF, and delivers the last line even without
        // a trailing newline.
        assertEquals(List.of("message ||{\"a\":1}", "message ||last"), messages());

        events.clear();
        server.enqueue(new MockResponse().setBody("x\ny\n"));
        connect("{\"protocol\":\"raw\"}");
        runUntil("complete");
        // The raw protocol gives chunks and no message events. Open shows null because this
        // response has no X-Served header.
        assertEquals(List.of("open 200 null", "chunk x\ny\n", "complete"), events);
    }

    @Test
    public void httpErrorGivesOpenErrorComplete() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        connect("{}");
        runUntil("complete");
        // A 404 still gives open with its status, then an error carrying the status in its data,
        // then complete.
        assertEquals(List.of("open 404 null", "error 9030004 HTTP 404 {\"statusCode\":404}", "complete"), events);
    }

    @Test
    public void emptyUrlFailsAfterTheCallReturns() throws Exception {
        connect("{\"url\":\"\"}");
        // Nothing is delivered before connect returns, so listeners attached after the call still
        // see the URL failure.
        assertTrue(events.isEmpty());
        runUntil("complete");
        assertEquals(List.of("error 9030002 Invalid stream URL null", "complete"), events);
    }

    @Test
    public void abortCompletesAndNothingFollows() throws Exception {
        // Eight bytes every 100 ms keep later records unsent when abort runs.
        server.enqueue(new MockResponse().throttleBody(8, 100, TimeUnit.MILLISECONDS)
                .setBody("data: 1\n\ndata: 2\n\ndata: 3\n\ndata: 4\n\n"));
        StreamConnectionByJsProxy proxy = connect("{}");
        runUntil("message ||1");
        proxy.abortByJs();
        // count is taken right after abortByJs, so complete must already be the last line when
        // abort returns. Waiting half a second with the looper idled must add nothing more.
        int count = events.size();
        Thread.sleep(500);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("complete", events.get(count - 1));
        assertEquals(count, events.size());
    }

    @Test
    public void createStreamErrorIsRegisteredWithItsCode() {
        StreamFailByJsProxy proxy = (StreamFailByJsProxy) UTSBridge.INSTANCE
                .getJavaScriptClassInstance(IndexKt.createStreamErrorByJs(9030006, null, null));
        assertEquals(9030006, proxy.getErrCode());
        assertEquals("Stream parse failed", proxy.__instance.getErrMsg());
        assertEquals("hens-sse-stream-api", proxy.__instance.getErrSubject());
    }

    @Test
    public void parserKeepsSplitMessagesUntilTheRestArrivesOrFlush() {
        // Without flush, an SSE record missing its blank-line end stays in rest, and a flush emits
        // it and empties rest. For lines, a trailing CR is held back because it may be the first
        // half of CRLF, until a flush emits the line without it.
        ParserResult first = IndexKt.parseBuffer("sse", "data: a\n\ndata: b", false, null);
        assertEquals(1, first.getMessages().size());
        assertEquals("data: b", first.getRest());
        ParserResult flushed = IndexKt.parseBuffer("sse", first.getRest(), true, null);
        assertEquals("b", flushed.getMessages().get(0).getData());
        assertEquals("", flushed.getRest());
        ParserResult lines = IndexKt.parseBuffer("line", "a\r\nb\r", false, null);
        assertEquals("a", lines.getMessages().get(0).getData());
        assertEquals("b\r", lines.getRest());
        assertEquals("b", IndexKt.parseBuffer("line", "b\r", true, null).getMessages().get(0).getData());
    }

    @Test
    public void autoParseJsonDefaultsToJsonlOnly() {
        String object = "{\"a\":1}";
        // The last argument is autoParseJson. Null parses only for jsonl, false keeps jsonl lines
        // as text, and true makes sse data parse as well.
        assertTrue(IndexKt.parseBuffer("jsonl", object + "\n", false, null).getMessages().get(0).getData()
                instanceof UTSJSONObject);
        assertEquals(object, IndexKt.parseBuffer("jsonl", object + "\n", false, false).getMessages().get(0).getData());
        assertEquals(object, IndexKt.parseBuffer("sse", "data: " + object + "\n\n", false, null).getMessages().get(0).getData());
        assertTrue(IndexKt.parseBuffer("sse", "data: " + object + "\n\n", false, true).getMessages().get(0).getData()
                instanceof UTSJSONObject);
    }

    @Test
    public void headersStopAtTheShorterListAndMethodsNormalise() {
        // Names and values are paired by index and pairing stops at the shorter array, so "b" is
        // dropped.
        UTSJSONObject headers = IndexKt.buildHeadersObject(UTSArray.Companion.fromNative(new String[] {"a", "b"}),
                UTSArray.Companion.fromNative(new String[] {"1"}));
        assertEquals("{\"a\":\"1\"}", JSON.INSTANCE.stringify(headers));
        // A null or blank method defaults to GET; any other is trimmed and upper-cased.
        assertEquals("GET", IndexKt.normalizeMethod(null));
        assertEquals("GET", IndexKt.normalizeMethod("  "));
        assertEquals("PATCH", IndexKt.normalizeMethod(" patch "));
    }
}
