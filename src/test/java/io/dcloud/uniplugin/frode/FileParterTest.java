/*
 * Tests FileParter's file digest and ranged upload against a local HTTP server from
 * HostMedia.serve, which hands each request it receives to puts::add. Every FileParter call
 * answers through the shared callback, which adds its JSONObject to results. result() waits for
 * that answer, so each test makes one call and then takes one result, in that order. setUp writes
 * a sixteen-byte file that every range in the tests indexes into.
 */
package io.dcloud.uniplugin.frode;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin.example.HostMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileParterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final FileParter parter = new FileParter();
    /**
     * A blocking queue lets result() wait for a callback that may arrive after the call has
     * returned.
     */
    private final BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
    /**
     * Each request the test server received, read back by the tests as "body" and "headers".
     */
    private final BlockingQueue<JSONObject> puts = new LinkedBlockingQueue<>();
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            results.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Both delivery modes end in results, so a test need not know which one FileParter
            // uses.
            invoke(data);
        }
    };
    private HttpServer server;
    private String file;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; upload() and the URLs read the real one back
        // from server.getAddress().
        server = HostMedia.serve(0, puts::add);
        file = folder.newFile("part.bin").getPath();
        // Byte i of the file is the i-th character of this string, so a range can be checked by
        // its text.
        Files.write(new File(file).toPath(), "0123456789abcdef".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private JSONObject result() throws InterruptedException {
        // Returns null after ten seconds without an answer, so a missing callback fails the
        // assertion instead of hanging the run.
        return results.poll(10, TimeUnit.SECONDS);
    }

    private JSONObject upload(int start, int end, String query, JSONObject headers) throws InterruptedException {
        JSONObject options = new JSONObject();
        options.put("filePath", file);
        options.put("startIndex", start);
        options.put("endIndex", end);
        // The tag "t" + start comes back as data, so a result can be matched to its call.
        options.put("tag", "t" + start);
        // The query is passed on to the test server; the 201 test shows "?status=201" changes the
        // reply it sends.
        options.put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/part" + query);
        options.put("headers", headers);
        parter.uploadFile(options, callback);
        return result();
    }

    @Test
    public void getFileMd5GivesTheHexDigestOrMinusOneForAMissingFile() throws Exception {
        parter.getFileMd5(file, callback);
        assertEquals(JSONObject.parseObject("{\"code\":0,\"msg\":\"获取成功!\",\"data\":\"4032af8d61035123906e58e067140cc5\"}"), result());
        parter.getFileMd5(file + ".missing", callback);
        assertEquals(-1, result().getIntValue("code"));
        // A directory fails the same way as a missing path.
        parter.getFileMd5(folder.getRoot().getPath(), callback);
        assertEquals(-1, result().getIntValue("code"));
        // An empty file still gives a digest rather than an error.
        parter.getFileMd5(folder.newFile("empty").getPath(), callback);
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", result().getString("data"));
    }

    @Test
    public void uploadFilePutsExactlyTheRangeWithTheHeaders() throws Exception {
        JSONObject headers = new JSONObject();
        headers.put("X-Token", "abc");
        // endIndex is exclusive: bytes 3 to 12 are the ten characters "3456789abc".
        assertEquals(JSONObject.parseObject("{\"code\":0,\"msg\":\"上传成功!\",\"data\":\"t3\"}"), upload(3, 13, "", headers));
        JSONObject put = puts.poll();
        assertEquals("3456789abc", put.getString("body"));
        // HttpServer's Headers store names with only the first letter upper-case, so "X-Token" is
        // looked up as "X-token".
        assertEquals("abc", put.getJSONObject("headers").getString("X-token"));
        // With no Content-Type among the given headers, the upload sends application/octet-stream.
        assertEquals("application/octet-stream", put.getJSONObject("headers").getString("Content-type"));
    }

    @Test
    public void uploadFileFailsOnOtherStatusesAndShortFiles() throws Exception {
        JSONObject headers = new JSONObject();
        headers.put("Content-Type", "text/plain");
        JSONObject failed = upload(0, 4, "?status=201", headers);
        // A caller's Content-Type replaces the default.
        assertEquals("text/plain", puts.poll().getJSONObject("headers").getString("Content-type"));
        // Status 201 counts as a failure even though it is a 2xx code, and the message carries the
        // status.
        assertEquals(JSONObject.parseObject("{\"code\":-1,\"msg\":\"上传失败:请求失败:201\",\"data\":\"t0\"}"), failed);
        // The range 8..17 runs past the sixteen-byte file, so the upload fails; null headers are
        // accepted.
        assertEquals(-1, upload(8, 17, "", null).getIntValue("code"));
        // The 201 request was already taken from puts, so an empty queue shows that the short-file
        // upload sent nothing.
        assertEquals(0, puts.size());
    }
}
