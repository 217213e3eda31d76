/*
 * Tests OkhttpUtils against a local MockWebServer that is started fresh before each test and shut
 * down after it. Async calls report through Result, whose one-shot latch lets a test wait up to
 * ten seconds for either callback. Blocking calls are checked as soon as they return. Each test
 * queues canned responses first, then makes its calls, then takes the recorded requests off the
 * server in order to check method, User-Agent, body and headers.
 */
package com.rz.gms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rz.gms.BuildConfig;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.FormBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OkhttpUtilsTest {
    private final OkhttpUtils utils = OkhttpUtils.getInstance();
    private MockWebServer server;

    /** Records the one outcome of a call. */
    static class Result<T> implements OkhttpUtils.ResultCallback<T> {
        /**
         * A count of one means whichever callback fires first releases await; a later countDown
         * leaves it at zero.
         */
        final CountDownLatch done = new CountDownLatch(1);
        T value;
        /**
         * Holds the exception given to onFail, or in BodyResult an IOException from reading the
         * body.
         */
        Exception error;

        @Override
        public void onSuccess(T t) {
            value = t;
            done.countDown();
        }

        @Override
        public void onFail(Exception e) {
            error = e;
            done.countDown();
        }

        Result<T> await() throws InterruptedException {
            // Fails with "no callback" after ten seconds rather than letting a test hang when
            // neither callback arrives.
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    /** Reads the body inside onSuccess, as the Response is closed once it returns. */
    static class BodyResult extends Result<Response> {
        String body;

        @Override
        public void onSuccess(Response response) {
            try {
                // string() consumes the body, so it can be read only once; on a read failure error
                // is set but onSuccess still runs below, so value and error can both end up set.
                body = response.body().string();
            } catch (IOException e) {
                error = e;
            }
            // Called last so the latch opens only after body is stored, and the waiting thread
            // then sees it.
            super.onSuccess(response);
        }
    }

    @Before
    public void setUp() throws IOException {
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private String url() {
        // Each test's server gets its own port, so the URL is rebuilt from the running server on
        // every call.
        return server.url("/path").toString();
    }

    private RecordedRequest taken() throws InterruptedException {
        // Returns null on timeout, so a request that was never sent fails at the next use of the
        // result.
        return server.takeRequest(10, TimeUnit.SECONDS);
    }

    /** Takes the next request, checking that it is a POST with the SDK User-Agent and this body. */
    private RecordedRequest takenPost(String body) throws InterruptedException {
        RecordedRequest request = taken();
        assertEquals("POST", request.getMethod());
        assertEquals(OkhttpUtils.getUserAgent(), request.getHeader(OkhttpUtils.USER_AGENT));
        // readUtf8 drains the recorded body, so each request's body can be checked only once.
        assertEquals(body, request.getBody().readUtf8());
        return request;
    }

    @Test
    public void userAgentIsBuiltFromBuildConfig() {
        // The expected value is three slash-joined name/value segments, each ending in a
        // semicolon, built from BuildConfig fields.
        assertEquals("AppPackage/AndroidSdkVersion/" + BuildConfig.VERSION_NAME
                        + ";AndroidBuildTime/" + BuildConfig.BUILD_TIME
                        + ";AndroidGitCommitId/" + BuildConfig.GIT_COMMITID + ";",
                OkhttpUtils.getUserAgent());
    }

    @Test
    public void getDeliversBodyAndSendsUserAgent() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        Result<String> result = new Result<>();
        utils.get(url(), result);
        assertEquals("hello", result.await().value);
        RecordedRequest request = taken();
        assertEquals("GET", request.getMethod());
        assertEquals(OkhttpUtils.getUserAgent(), request.getHeader(OkhttpUtils.USER_AGENT));

        // The server sends headers and then drops the socket partway through the body, so the
        // failure arises while reading the body and must reach onFail as an IOException.
        server.enqueue(new MockResponse().setBody("cut off mid-body")
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        Result<String> cut = new Result<>();
        utils.get(url(), cut);
        assertTrue(cut.await().error instanceof IOException);
    }

    @Test
    public void getSynReturnsResponse() throws Exception {
        server.enqueue(new MockResponse().setBody("plain"));
        try (Response response = utils.getSyn(url())) {
            assertEquals("plain", response.body().string());
        }
        assertEquals("GET", taken().getMethod());
    }

    @Test
    public void getSynWithCallbackHandsOnResponse() throws Exception {
        server.enqueue(new MockResponse().setBody("blocking"));
        BodyResult result = new BodyResult();
        utils.getSyn(url(), result);
        // No await is needed, because the blocking getSyn must have fired the callback before it
        // returned.
        assertEquals(0, result.done.getCount());
        assertEquals("blocking", result.body);
        assertEquals(200, result.value.code());
    }

    @Test
    public void postSendsFormWithUserAgentAndNullBodySendsGet() throws Exception {
        server.enqueue(new MockResponse().setBody("posted"));
        server.enqueue(new MockResponse().setBody("got"));
        Result<String> posted = new Result<>();
        utils.post(url(), new FormBody.Builder().add("a", "1").add("b", "x y").build(), posted);
        assertEquals("posted", posted.await().value);
        assertEquals("application/x-www-form-urlencoded",
                takenPost("a=1&b=x%20y").getHeader("Content-Type"));

        Result<String> got = new Result<>();
        // A null body is expected to go out as a GET, which the second queued response answers.
        utils.post(url(), null, got);
        assertEquals("got", got.await().value);
        assertEquals("GET", taken().getMethod());
    }

    @Test
    public void postSynDeliversBodyString() throws Exception {
        server.enqueue(new MockResponse().setBody("done"));
        Result<String> result = new Result<>();
        utils.postSyn(url(), new FormBody.Builder().add("k", "v").build(), result);
        // postSyn blocks, so value is read without waiting on the latch.
        assertEquals("done", result.value);
        takenPost("k=v");
    }

    @Test
    public void postJsonSendsJson() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        Result<String> result = new Result<>();
        utils.postJson(url(), "{\"id\":1}", result);
        assertEquals("{}", result.await().value);
        assertEquals("application/json; charset=utf-8",
                takenPost("{\"id\":1}").getHeader("Content-Type"));
    }

    @Test
    public void closingCancelsAsyncAndBlockingCalls() throws Exception {
        // NO_RESPONSE holds each connection open without replying, so each call stays in flight
        // until it is cancelled.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));

        Result<String> async = new Result<>();
        utils.get(url(), async);
        // Waiting until the server has recorded the request makes sure the call is in flight
        // before it is cancelled.
        taken();
        utils.closeAllRequest();
        assertTrue(async.await().error instanceof IOException);

        final BodyResult blocking = new BodyResult();
        // getSyn blocks, so it runs on its own thread while this thread cancels it.
        new Thread(() -> utils.getSyn(url(), blocking)).start();
        taken();
        utils.closeDownLoadTask();
        assertTrue(blocking.await().error instanceof IOException);
    }

    @Test
    public void nonSuccessStatusFails() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(500));
        Result<String> async = new Result<>();
        utils.get(url(), async);
        // The async failure message is just the status code as text.
        assertEquals("404", async.await().error.getMessage());

        BodyResult blocking = new BodyResult();
        utils.getSyn(url(), blocking);
        // A 500 gives the blocking callback an IOException, and onSuccess never runs, so value
        // stays null.
        assertTrue(blocking.error instanceof IOException);
        assertNull(blocking.value);
    }

    @Test
    public void emptyUrlSendsNothing() throws Exception {
        assertNull(utils.getSyn(""));
        Result<String> result = new Result<>();
        utils.get("", result);
        // Neither callback fires for "", so the count stays at 1; calling await here would only
        // time out.
        assertEquals(1, result.done.getCount());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void refusedConnectionFails() throws Exception {
        String url = url();
        // Shutting down closes the port, so the saved URL has nothing listening and the connection
        // is refused.
        server.shutdown();
        Result<String> result = new Result<>();
        utils.get(url, result);
        assertTrue(result.await().error instanceof ConnectException);
    }

    @Test
    public void untrustedCertificateFailsHandshake() throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").build();
        // The server presents a certificate made just for this test, which the client does not
        // trust, so the handshake fails before the queued body is sent.
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("secret"));
        Result<String> result = new Result<>();
        utils.get(url(), result);
        // The message shows the actual error if it is not an SSLHandshakeException.
        assertTrue(String.valueOf(result.await().error),
                result.error instanceof SSLHandshakeException);
    }
}
