/*
 * Drives the HTTP service end to end against a LocalServer on the loopback address, checking what
 * each kind of request puts on the wire and what reaches the response handler. Each test builds an
 * HttpRequest and hands it to the service with a handler that fills an Outcome. It then blocks in
 * await, which idles the Robolectric main looper until the callback sets done. The server keeps
 * the last request's method, query, content type, cookie header and body, so assertions read those
 * fields once the call has returned. Entries put in server.routes replace the default JSON reply
 * for one path.
 */
package com.bralalin.android.service.http;

import android.os.Looper;

import com.bralalin.android.service.BralaLin;
import com.bralalin.android.service.http.response.FileResponseHandler;
import com.bralalin.android.service.http.response.JsonResponseHandler;
import com.bralalin.android.service.http.response.ResponseHandler;
import com.bralalin.android.service.http.response.StringResponseHandler;
import com.bralalin.android.service.reflect.TypeBuilder;
import com.bralalin.api.dto.BuffDTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTP layer as the API classes use it: BralaLin.create(HttpService) → HttpServiceImpl →
 * OkHttpRequest → OkHttp with the app's interceptors → CallbackAdapter → the response handler.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {

    /**
     * A new server for each test, on a port chosen at bind time, so recorded fields and routes
     * never carry over from one test to the next.
     */
    private LocalServer server;
    private HttpService service;

    @Before
    public void setUp() throws IOException {
        server = new LocalServer();
        service = BralaLin.create(HttpService.class);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failuresReachOnFailure, which has already stopped the
        // server itself.
        server.stop();
    }

    @Test
    public void getSendsParamsInTheQuery() {
        // No route is registered for /user, so the default JSON envelope comes back, and the
        // string handler passes it through as text without parsing it.
        Outcome<String> out = run(new HttpRequest.HttpRequestBuilder()
                .method(Method.GET).url(server.url("/user")).params(params("id", "7", "name", "小明")).build());
        assertEquals("GET", server.method);
        // getQuery returns the decoded query, so the non-ASCII name compares as plain text
        // whatever encoding went on the wire; the order follows the LinkedHashMap built by params.
        assertEquals("id=7&name=小明", server.query);
        assertEquals("{\"meta\":{\"code\":1},\"data\":\"ok\"}", out.data);
    }

    @Test
    public void postSendsParamsAsFormBody() {
        run(new HttpRequest.HttpRequestBuilder()
                .method(Method.POST).url(server.url("/user")).params(params("nick", "阿飞", "age", "20")).build());
        assertEquals("POST", server.method);
        // A form POST puts nothing in the URL, so getQuery gives null.
        assertNull(server.query);
        assertTrue(server.contentType.startsWith("application/x-www-form-urlencoded"));
        // The body is compared as raw text, so the non-ASCII nickname shows up percent-encoded as
        // UTF-8 while the digits stay as they are.
        assertEquals("nick=%E9%98%BF%E9%A3%9E&age=20", server.bodyText());
    }

    @Test
    public void multipartUploadSendsFieldsAndFile() throws IOException {
        // A real file on disk, because the multipart part is built from a File and its bytes must
        // appear in the body.
        File file = File.createTempFile("avatar", ".txt");
        Files.write(file.toPath(), "image bytes".getBytes("UTF-8"));
        Map<String, File> files = new HashMap<>();
        files.put("file", file);
        run(new HttpRequest.HttpRequestBuilder()
                .method(Method.POST).contentType(ContentType.MULTIPART).url(server.url("/upload/image"))
                .params(params("width", "300")).files(files).build());
        // The boundary changes from request to request, so only the prefix is checked.
        assertTrue(server.contentType.startsWith("multipart/form-data; boundary="));
        String body = server.bodyText();
        // A part's value follows the blank line that ends its headers and is closed by CRLF before
        // the next boundary; passing the body as the message prints it when the check fails.
        assertTrue(body, body.contains("name=\"width\"") && body.contains("\r\n\r\n300\r\n"));
        // The files map key becomes the part's field name, and the File's own name becomes the
        // filename.
        assertTrue(body, body.contains("name=\"file\"; filename=\"" + file.getName() + "\""));
        assertTrue(body, body.contains("\r\n\r\nimage bytes\r\n"));
    }

    @Test
    public void jsonPostSendsBodyAsGivenAndParamsInTheQuery() {
        // Unlike the form POST, a JSON POST sends body() exactly as given and moves params into
        // the query string.
        run(new HttpRequest.HttpRequestBuilder()
                .method(Method.POST).url(server.url("/actionlog")).params(params("platform", "android"))
                .body("[{\"event\":\"open\"}]").contentType(ContentType.JSON).build());
        assertEquals("application/json; charset=utf-8", server.contentType);
        assertEquals("[{\"event\":\"open\"}]", server.bodyText());
        assertEquals("platform=android", server.query);
    }

    @Test
    public void downloadWritesTheBodyToTheFileWithProgress() throws IOException {
        // The cast wraps every 256 values, so the bytes form a repeating 0 to 255 pattern, and a
        // truncated or shifted file fails assertArrayEquals.
        final byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // send gives the array's length as Content-Length, which the handler needs in order to
        // report a total in onProgress.
        server.routes.put("/effect.zip", exchange -> LocalServer.send(exchange, 200, data));
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "effect.zip");
        // Slot 0 keeps the last currently value and slot 1 the last length; each call overwrites
        // them, so only the final report is checked.
        final long[] lastProgress = new long[2];
        final Outcome<File> out = new Outcome<>();
        service.download(server.url("/effect.zip"), new FileResponseHandler(target.getAbsolutePath()) {
            @Override
            public void onProgress(String url, long currently, long length, boolean done) {
                lastProgress[0] = currently;
                lastProgress[1] = length;
            }

            @Override
            public void onSuccess(String url, File file) {
                out.succeed(file);
            }

            @Override
            public void onFailure(String url, String message, Exception e) {
                out.fail(message);
            }
        });
        await(out);
        assertEquals(target, out.data);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // The last progress report must be 10000 of 10000, which means the download ran to the
        // full advertised size.
        assertArrayEquals(new long[]{10000, 10000}, lastProgress);
    }

    @Test
    public void cachedGetIsServedFromCacheUntilItExpires() throws InterruptedException {
        // The reply carries the hit count at the moment the server answered, so the text shows
        // which server hit produced it.
        server.routes.put("/meta", exchange -> LocalServer.send(exchange, 200, "hit " + server.hits.get()));
        HttpRequest.HttpRequestBuilder fresh = new HttpRequest.HttpRequestBuilder()
                .method(Method.GET).url(server.url("/meta")).useCache(true).cacheTime(60000);
        assertEquals("hit 1", run(fresh.build()).data);
        // The second call returns the same text and the counter stays at 1, so the answer came
        // from the cache and no request reached the server.
        assertEquals("hit 1", run(fresh.build()).data);
        assertEquals(1, server.hits.get());

        // The query v=2 makes a different URL and so a separate cache entry; with cacheTime 1 the
        // entry has expired after the 20 ms sleep, so the hits go to 2 and then 3.
        HttpRequest.HttpRequestBuilder shortLived = new HttpRequest.HttpRequestBuilder()
                .method(Method.GET).url(server.url("/meta?v=2")).useCache(true).cacheTime(1);
        assertEquals("hit 2", run(shortLived.build()).data);
        Thread.sleep(20);
        assertEquals("hit 3", run(shortLived.build()).data);
    }

    @Test
    public void secureRequestsKeepAndSendTheServersCookies() {
        server.routes.put("/requestMobileCode", exchange -> {
            // Two Set-Cookie headers: sid has no Max-Age and is a session cookie, while uid has
            // one.
            exchange.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
            exchange.getResponseHeaders().add("Set-Cookie", "uid=42; Max-Age=3600; Path=/");
            LocalServer.send(exchange, 200, "sent");
        });
        run(new HttpRequest.HttpRequestBuilder().method(Method.GET).url(server.url("/requestMobileCode")).secure(true).build());

        run(new HttpRequest.HttpRequestBuilder().method(Method.GET).url(server.url("/login")).secure(true).build());
        // The server joins all Cookie headers with "; ", so contains works however the client
        // splits the cookies over headers.
        assertTrue(server.cookie, server.cookie.contains("sid=s1") && server.cookie.contains("uid=42"));

        // The same path without secure(true) gets no Cookie header at all, so the stored cookies
        // are sent only with secure requests.
        run(new HttpRequest.HttpRequestBuilder().method(Method.GET).url(server.url("/login")).build());
        assertNull(server.cookie);
    }

    @Test
    public void failuresReachOnFailure() {
        // The 500 reply has a valid JSON body, yet it still fails: the status is checked before
        // the body.
        server.routes.put("/error", exchange -> LocalServer.send(exchange, 500, "{\"meta\":{\"code\":1}}"));
        server.routes.put("/html", exchange -> LocalServer.send(exchange, 200, "<html>busy</html>"));
        server.routes.put("/empty", exchange -> LocalServer.send(exchange, 200, ""));

        Outcome<String> error = run(new HttpRequest.HttpRequestBuilder().method(Method.GET).url(server.url("/error")).build());
        assertEquals("服务器出错或者网络出错", error.message);
        // The exception text comes from the status line, code and reason phrase, not from the
        // body.
        assertEquals("HTTP 500 Internal Server Error", error.error.getMessage());

        // An empty reply is sent with length -1, so no body comes back, and the handler reports
        // its empty-data message.
        Outcome<String> empty = run(new HttpRequest.HttpRequestBuilder().method(Method.GET).url(server.url("/empty")).build());
        assertEquals("返回数据为空", empty.message);

        Outcome<BuffDTO<String>> html = new Outcome<>();
        // The status here is 200, so the HTML reaches the JSON handler, and parsing it as
        // BuffDTO<String> fails with the parse-error message.
        service.execute(new HttpRequest.HttpRequestBuilder().method(Method.GET).url(server.url("/html")).build(),
                html.json(TypeBuilder.newInstance(BuffDTO.class).addTypeParam(String.class).build()));
        await(html);
        assertEquals("解析服务数据出错", html.message);

        // Taken before stop, so the URL points at a port nobody listens on any more.
        String deadUrl = server.url("/gone");
        server.stop();
        Outcome<String> refused = run(new HttpRequest.HttpRequestBuilder().method(Method.GET).url(deadUrl).build());
        assertEquals("服务器出错或者网络出错", refused.message);
        // A refused connection reaches onFailure with the same network-error message as the 500,
        // and its cause is an IOException.
        assertTrue(refused.error instanceof IOException);
    }

    /**
     * Shared by most tests: a string handler, then a blocking wait, so the assertions after it see
     * the finished result.
     */
    private Outcome<String> run(HttpRequest request) {
        Outcome<String> out = new Outcome<>();
        service.execute(request, out.string());
        await(out);
        return out;
    }

    /**
     * Takes alternating keys and values; a LinkedHashMap keeps the insertion order, which the
     * exact query and body strings rely on. An odd count throws ArrayIndexOutOfBoundsException on
     * the last key.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Waits for the callback, running the main looper where handlers post it. */
    static void await(Outcome<?> out) {
        // A ten-second ceiling, so a callback that never comes fails the test instead of hanging
        // it.
        long deadline = System.currentTimeMillis() + 10000;
        while (!out.done) {
            // Idled on every pass, not just once, because the callback can be posted only after
            // the call finishes on another thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("no callback");
            }
            try {
                // The short sleep keeps the loop from spinning at full speed while the network
                // thread works.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Holds the single result of one call. done is volatile and is written last, so once await
     * reads it as true, the data, message and error written before it are visible.
     */
    static class Outcome<T> {
        volatile boolean done;
        T data;
        String message;
        Exception error;

        void succeed(T data) {
            this.data = data;
            done = true;
        }

        /**
         * error is not set here; the handlers below set it before calling fail, because await may
         * return as soon as done is true.
         */
        void fail(String message) {
            this.message = message;
            done = true;
        }

        @SuppressWarnings("unchecked")
        ResponseHandler<T> string() {
            // The unchecked cast is sound only for an Outcome<String>, which is what run creates.
            return (ResponseHandler<T>) new StringResponseHandler() {
                @Override
                public void onSuccess(String url, String data) {
                    succeed((T) data);
                }

                @Override
                public void onFailure(String url, String message, Exception e) {
                    error = e;
                    Outcome.this.fail(message);
                }
            };
        }

        /**
         * For parsed replies: the handler turns the body into the given generic type before
         * onSuccess.
         */
        ResponseHandler<T> json(java.lang.reflect.Type type) {
            return new JsonResponseHandler<T>(type) {
                @Override
                public void onSuccess(String url, T data) {
                    succeed(data);
                }

                @Override
                public void onFailure(String url, String message, Exception e) {
                    error = e;
                    Outcome.this.fail(message);
                }
            };
        }
    }
}
