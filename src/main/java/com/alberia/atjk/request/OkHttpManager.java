/*
 * Sends HTTP requests through one shared OkHttpClient and delivers each outcome to an
 * OkHttpCallback on the main thread. The post, put and delete methods send their parameters as a
 * URL-encoded form, get puts them in the query string, and postFiles builds a multipart body
 * holding both fields and files. Every method hands off to enqueue, which runs the call on
 * OkHttp's threads, turns a non-2xx status into an IOException, reads the body there, and posts
 * either onSuccess or onFailure to the main looper. Cookies go into a SharedPrefsCookiePersistor
 * whenever a response sets them and are read back for every request, so a login session survives
 * across calls and app restarts. The singleton must not be created before App.onCreate, because
 * the cookie jar needs App.getContext().
 */
package com.alberia.atjk.request;

import android.os.Handler;
import android.os.Looper;

import com.alberia.atjk.App;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求：表单参数，异步执行，回调在主线程。Cookie 保存在 SharedPrefsCookiePersistor 中，会话因此得以保持。
 */
public class OkHttpManager {

    /**
     * Both methods run on the main thread; onSuccess gets the raw body text, and onFailure gets
     * network errors, non-2xx statuses and body read errors.
     */
    public interface OkHttpCallback {
        void onSuccess(Call call, String result);

        void onFailure(IOException e);
    }

    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static OkHttpManager instance;
    private final OkHttpClient client;

    private OkHttpManager() {
        // A connection attempt gives up after 15 seconds, and waiting for data gives up after 30
        // seconds.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        // Every cookie from every response is saved, whatever its host; a fresh
                        // persistor is opened on each call over the same preferences.
                        new SharedPrefsCookiePersistor(App.getContext()).saveAll(cookies);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        // Only stored cookies that match this URL and have not expired are sent;
                        // expired ones are skipped here but stay in storage.
                        List<Cookie> valid = new ArrayList<>();
                        for (Cookie cookie : new SharedPrefsCookiePersistor(App.getContext()).loadAll()) {
                            if (cookie.matches(url) && cookie.expiresAt() > System.currentTimeMillis()) {
                                valid.add(cookie);
                            }
                        }
                        return valid;
                    }
                })
                .build();
    }

    /**
     * Synchronized so that two threads calling at once still end up sharing one client.
     */
    public static synchronized OkHttpManager getInstance() {
        if (instance == null) {
            instance = new OkHttpManager();
        }
        return instance;
    }

    public void postByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        enqueue(new Request.Builder().url(url).post(form(params)).build(), callback);
    }

    public void putByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        enqueue(new Request.Builder().url(url).put(form(params)).build(), callback);
    }

    /**
     * DELETE carries its parameters as a form body, not in the URL.
     */
    public void deleteByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        enqueue(new Request.Builder().url(url).delete(form(params)).build(), callback);
    }

    public void getByAsyn(String url, Map<String, Object> params, OkHttpCallback callback) {
        // HttpUrl.parse returns null for a URL it cannot parse, so url must be a full http or
        // https address. Non-null values are appended as text, so a map of {"id": 3} gives
        // "?id=3".
        HttpUrl.Builder builder = HttpUrl.parse(url).newBuilder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        enqueue(new Request.Builder().url(builder.build()).get().build(), callback);
    }

    /**
     * Each file goes out as application/octet-stream under its map key, named by file.getName();
     * the files map must hold no null File.
     */
    public void postFiles(String url, Map<String, Object> params, Map<String, File> files, OkHttpCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File file = entry.getValue();
            builder.addFormDataPart(entry.getKey(), file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
        }
        enqueue(new Request.Builder().url(url).post(builder.build()).build(), callback);
    }

    /** A null value is left out, as a form has no way to send it. */
    private static RequestBody form(Map<String, Object> params) {
        // Each value is turned into text with String.valueOf, so an Integer 2 is sent as "2".
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.add(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder.build();
    }

    private void enqueue(Request request, final OkHttpCallback callback) {
        // Callbacks from OkHttp arrive on a worker thread; this handler moves them to the main
        // thread so callers can touch views.
        final Handler main = new Handler(Looper.getMainLooper());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    // A status outside 200 to 299, for example 404, becomes the IOException "HTTP
                    // 404" and takes the failure path below.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The body is read here on the worker thread, because string() does I/O and
                    // the response is closed before the posted Runnable runs.
                    final String body = response.body().string();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(call, body);
                        }
                    });
                } catch (IOException e) {
                    // Reuses onFailure so that status and read errors reach the caller on the main
                    // thread, just like network errors.
                    onFailure(call, e);
                } finally {
                    // Runs on both paths and releases the connection; the body text has already
                    // been copied out on success.
                    response.close();
                }
            }
        });
    }
}
