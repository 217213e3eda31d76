/*
 * Wraps one shared OkHttp client, built once through a lazily loaded holder, that sends GET, form
 * POST and JSON POST requests either asynchronously through doResult or on the calling thread
 * through doSynTask, reporting results to a ResultCallback. Most POST and GET requests carry a
 * User-Agent assembled from the BuildConfig version, build time and commit id. The client's TLS
 * setup comes from the inner SSLSocketClient, which loads the platform's default trust manager and
 * hostname verifier. startDownCall keeps the latest synchronous call so closeDownLoadTask can
 * cancel it along with everything the dispatcher holds.
 */
package com.rz.gms.utils;

import com.rz.gms.BuildConfig;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkhttpUtils {
    /**
     * Built once in the constructor; every request goes through it, so all calls share its
     * dispatcher limits, connection pool and timeouts.
     */
    private OkHttpClient mOkHttpClient;
    public static final String USER_AGENT = "User-Agent";
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * User-Agent field prefixes; getUserAgent follows the version, build time and commit prefixes
     * with a value and SEPARATE.
     */
    private static final String APP_PACKNAME = "AppPackage/";// 当前app的packname
    private static final String SDK_VERSION = "AndroidSdkVersion/";// 当前版本号
    private static final String SDK_BUILDTIME = "AndroidBuildTime/"; // 编译时间
    private static final String SDK_GIT_BRANCH = "AndroidGitBranch/"; // 当前版本分支
    private static final String SDK_GIT_COMMITID = "AndroidGitCommitId/";// 当前最后一次提交商信息
    private static final String SEPARATE = ";"; //分隔符
    private static final String ROOMID = "RoomId/";   //房间号
    private static final String JOIN_ROOM = "JoinRoomType/";

    private OkhttpUtils() {
        // Runs asynchronous calls: one core thread, up to 5 threads only once the 64-slot queue is
        // full, idle extra threads dropped after 5 minutes; when both are full the oldest queued
        // task is discarded instead of throwing.
        ExecutorService executor = new ThreadPoolExecutor(1, 5,
                5, TimeUnit.MINUTES, new LinkedBlockingQueue<>(64),
                new ThreadPoolExecutor.DiscardOldestPolicy());

        // The dispatcher admits at most 10 running async calls, 5 per host; the rest wait in
        // OkHttp's own queue before reaching the executor.
        Dispatcher dispatcher = new Dispatcher(executor);
        // 默认设置 最大请求数
        dispatcher.setMaxRequests(10);
        // 默认设置 每个请求的IP+端口 的最大请求数
        dispatcher.setMaxRequestsPerHost(5);
        // getTrustManager returns either null or an array holding exactly one X509TrustManager, so
        // index 0 is that manager.
        SSLSocketClient sslSocketClient = new SSLSocketClient();
        TrustManager[] manager = sslSocketClient.getTrustManager();
        X509TrustManager x509TrustManager = null;
        if (manager != null) {
            x509TrustManager = (X509TrustManager) manager[0];
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // With retries off, a failed connection goes straight to the callback's failure path
        // rather than being tried again on another route.
        builder
                .retryOnConnectionFailure(false)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS);
        // If the default trust manager could not be loaded, the builder keeps OkHttp's default
        // socket factory.
        if (x509TrustManager != null) {
            builder.sslSocketFactory(sslSocketClient.getSSLSocketFactory(), x509TrustManager);
        }
        // The pool keeps at most 5 idle connections, each evicted after 1 second idle.
        builder
                .hostnameVerifier(sslSocketClient.getHostnameVerifier())
                .dispatcher(dispatcher)
                .connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS));
        mOkHttpClient = builder.build();
    }

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance.
     */
    private static class OkhttpUtilsHolder {
        private static OkhttpUtils instance = new OkhttpUtils();
    }

    public static OkhttpUtils getInstance() {
        if (OkhttpUtilsHolder.instance == null) {
            synchronized (OkhttpUtilsHolder.instance) {
                if (OkhttpUtilsHolder.instance == null) {
                    OkhttpUtilsHolder.instance = new OkhttpUtils();
                }
            }
        }
        return OkhttpUtilsHolder.instance;
    }

    private Request request;

    /**
     * Asynchronous GET with the User-Agent header; an empty url returns without calling the
     * callback.
     */
    public void get(String url, ResultCallback callback) {
        if (EmptyUtils.isEmpty(url)) {
            return;
        }
        Request request = new Request.Builder()
                .removeHeader(USER_AGENT)
                .addHeader(USER_AGENT, OkhttpUtils.getUserAgent())
                .url(url)
                .build();
        doResult(callback, request);
    }

    /**
     * Blocking GET without the User-Agent; returns null for an empty url or on IOException, and
     * otherwise the caller must close the returned Response.
     */
    public Response getSyn(String url) {
        if (EmptyUtils.isEmpty(url)) {
            return null;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = null;
        try {
            response = mOkHttpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Blocking GET whose callback receives the Response object itself (doget is true), not the
     * body string.
     */
    public void getSyn(String url, ResultCallback callback) {
        if (EmptyUtils.isEmpty(url)){
            return ;
        }
        Request request = new Request.Builder()
                .url(url)
                .build();
        doSynTask(request, callback, true);
    }

    /**
     * Cancels the last synchronous call started by doSynTask, then every queued or running call on
     * the shared dispatcher.
     */
    public void closeDownLoadTask() {
        if (startDownCall != null) {
            startDownCall.cancel();
            startDownCall = null;
        }

        if(mOkHttpClient!=null && mOkHttpClient.dispatcher()!=null){
            mOkHttpClient.dispatcher().cancelAll();
        }
    }

    /**
     * 关闭所有请求
     */
    public void closeAllRequest(){
        mOkHttpClient.dispatcher().cancelAll();
    }

    /**
     * A null body yields a plain GET without the User-Agent header; otherwise a form POST with it.
     */
    public void post(String url, FormBody body, ResultCallback callback) {
        if (EmptyUtils.isEmpty(url)) {
            return;
        }
        Request request;
        if (body == null){
            request = new Request.Builder()
                    .url(url)
                    .build();
        }else {
            request = new Request.Builder()
                    .removeHeader(USER_AGENT)
                    .addHeader(USER_AGENT, OkhttpUtils.getUserAgent())
                    .url(url)
                    .post(body)
                    .build();
        }
        doResult(callback, request);
    }

    private Call startDownCall;

    /**
     * Runs on the calling thread; the call is kept in startDownCall so closeDownLoadTask can
     * cancel it from another thread.
     */
    private void doSynTask(Request request, OkhttpUtils.ResultCallback callback, boolean doget) {
        Response response = null;
        try {
            startDownCall = mOkHttpClient.newCall(request);
            response = startDownCall.execute();
            if (response != null && response.isSuccessful()) {
                if (callback != null) {
                    if (!doget) {
                        // doget false hands over the body as a String; doget true hands over the
                        // Response, which is closed in finally once onSuccess returns, so the
                        // callback must read it before returning.
                        callback.onSuccess(response.body().string());
                    } else {
                        callback.onSuccess(response);
                    }
                }
            } else if (callback != null && response != null) {
                // A non-2xx reply is reported as an IOException whose message is the response's
                // toString.
                callback.onFail(new IOException(response.toString()));
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onFail(e);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private Request postRequest;

    /**
     * Same request shapes as post, but blocking; the callback receives the body string.
     */
    public void postSyn(String url, FormBody body, ResultCallback callback) {
        Request postRequest;
        if (body == null){
            postRequest = new Request.Builder()
                    .url(url)
                    .build();
        }else{
            postRequest = new Request.Builder()
                    .removeHeader(USER_AGENT)
                    .addHeader(USER_AGENT, OkhttpUtils.getUserAgent())
                    .url(url)
                    .post(body)
                    .build();
        }
        doSynTask(postRequest, callback, false);
    }

    private RequestBody body;

    /**
     * Sends json as the body with the utf-8 JSON media type, asynchronously.
     */
    public void postJson(String url, String json, ResultCallback callback) {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .removeHeader(USER_AGENT)
                .addHeader(USER_AGENT, OkhttpUtils.getUserAgent())
                .url(url)
                .post(body)
                .build();
        doResult(callback, request);
    }

    /**
     * Produces AppPackage/AndroidSdkVersion/1.0;AndroidBuildTime/ followed by BUILD_TIME, ;,
     * AndroidGitCommitId/ with GIT_COMMITID, another ;, then whatever getsdkUA returns.
     */
    public static String getUserAgent() {
        StringBuilder sb = new StringBuilder();
        sb.append(APP_PACKNAME)
                .append(SDK_VERSION).append(BuildConfig.VERSION_NAME).append(SEPARATE)
                .append(SDK_BUILDTIME).append(BuildConfig.BUILD_TIME).append(SEPARATE)
                .append(SDK_GIT_COMMITID).append(BuildConfig.GIT_COMMITID).append(SEPARATE)
                .append(getsdkUA());
        return sb.toString();
    }

    private static String getsdkUA() {
        StringBuilder sb = new StringBuilder();
        return sb.toString();
    }

    /**
     * Callbacks run on the dispatcher's executor thread, not the thread that called get, post or
     * postJson.
     */
    private void doResult(ResultCallback callback, Request request) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failcallback(callback, e);
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String message = response.message();
                    if (response.isSuccessful()) {
                        successCallback(callback, message, response.body().string());
                    } else {
                        // A non-2xx reply becomes a RuntimeException whose message is the status
                        // code, e.g. a 404 gives "404".
                        failcallback(callback, new RuntimeException(response.code() + ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Also catches exceptions thrown by the callback's own onSuccess, so a
                    // throwing onSuccess is followed by onFail.
                    failcallback(callback, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * A null callback turns the result into a no-op.
     */
    private void failcallback(ResultCallback callback, Exception e) {
        if (callback != null) {
            callback.onFail(e);
        }
    }

    /**
     * Forwards only the body string to onSuccess.
     */
    private void successCallback(ResultCallback callback, String msg, String body) {
        if (callback != null) {
            callback.onSuccess(body);
        }
    }

    private void successCallback(ResultCallback callback, Response response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }




    /**
     * Inner class supplying the TLS pieces used when building the client.
     */
    class SSLSocketClient {
        public SSLSocketFactory getSSLSocketFactory() {
            try {
                // The context uses the same default trust manager that the constructor passes to
                // the builder.
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, getTrustManager(), new SecureRandom());
                return sslContext.getSocketFactory();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Asks the default TrustManagerFactory for trust managers backed by the platform keystore,
         * which a null KeyStore requests.
         */
        private TrustManager[] getTrustManager() {
            TrustManager[] defaultTrustManagers = null;
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // Any other shape raises IllegalStateException, which the generic catch below
                // logs, so the method then returns null.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                defaultTrustManagers = new TrustManager[]{trustManagers[0]};
                return defaultTrustManagers;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return defaultTrustManagers;
        }

        /**
         * Delegates each check to the default HttpsURLConnection verifier, fetched again at every
         * call.
         */
        public HostnameVerifier getHostnameVerifier() {
            return new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession sslSession) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                }
            };
        }
    }

    /**
     * Raw use in this class means T is a String for body results and a Response for doget results.
     */
    public interface ResultCallback<T> {
        void onSuccess(T t);

        void onFail(Exception e);
    }

}
