/*
 * Builds GET requests with the map as query parameters and POST requests with it as a form body,
 * and passes both to send, which enqueues them on the shared OkHttp client. Every outcome goes
 * through deliver, which posts the callback onto the main-thread handler, so onSuccess and
 * onFailure never run on an OkHttp thread. Success or failure is decided only by whether a result
 * object was produced.
 */
package com.torvenix.sdk.http;

import com.torvenix.sdk.http.ApkDownloader.ApkDownloadTask;
import com.torvenix.sdk.http.ApkDownloader.ResponseCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous requests over HttpManager's OkHttp client. The callback runs on the main thread:
 * onSuccess with the body as a String (a File for an ApkDownloadTask), onFailure with the HTTP
 * status, or -1 when no answer came.
 */
public class HttpClient {

    /**
     * A null map sends the URL unchanged; HttpUrl.get throws IllegalArgumentException on a
     * malformed URL before anything is enqueued.
     */
    public static void get(String url, Map<String, String> params, ResponseCallback callback) {
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        send(new Request.Builder().url(builder.build()).get().build(), callback);
    }

    public static void post(String url, Map<String, String> params, ResponseCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // String.valueOf turns a null value into the text null, so the field is still sent
                // instead of failing in add.
                body.add(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        send(new Request.Builder().url(url).post(body.build()).build(), callback);
    }

    private static void send(Request request, final ResponseCallback callback) {
        final HttpManager manager = HttpManager.getInstance();
        // enqueue returns at once; one of the two callbacks below runs later on an OkHttp thread.
        manager.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(manager, callback, -1, e.toString(), null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx answer fails with the status code and reason phrase, and the body
                    // is never read.
                    if (!response.isSuccessful()) {
                        deliver(manager, callback, response.code(), response.message(), null);
                    } else if (callback instanceof ApkDownloadTask) {
                        // A download task reads the stream and saves it itself; the File it
                        // returns is the result, so a null return reaches onFailure with code 0.
                        deliver(manager, callback, 0, null, ((ApkDownloadTask) callback).save(response.body().byteStream()));
                    } else {
                        deliver(manager, callback, 0, null, response.body().string());
                    }
                } catch (IOException e) {
                    deliver(manager, callback, -1, e.toString(), null);
                } finally {
                    // Closing in finally frees the connection whichever branch ran, including
                    // after an IOException while reading the body.
                    response.close();
                }
            }
        });
    }

    private static void deliver(HttpManager manager, final ResponseCallback callback, final int code,
                                final String errorMsg, final Object result) {
        // With no callback the outcome is dropped, though a successful body has already been read.
        if (callback == null) {
            return;
        }
        manager.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only result decides the branch: an empty body string is non-null and still
                // counts as success, and code is only used on failure.
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onFailure(code, errorMsg);
                }
            }
        });
    }
}
