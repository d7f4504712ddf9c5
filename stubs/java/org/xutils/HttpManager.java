package org.xutils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;

/**
 * Stand-in for xUtils' HTTP manager: posts the body parameters as a url-encoded form on a worker thread and
 * answers on the main thread.
 */
public class HttpManager {
    /**
     * Returns nothing, unlike xUtils, whose post returns a Cancelable; a request here cannot be
     * cancelled, and onCancelled is never called.
     */
    public void post(final RequestParams params, final Callback.CommonCallback<String> callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String result = send(params);
                mainHandler.post(() -> {
                    callback.onSuccess(result);
                    callback.onFinished();
                });
            } catch (IOException e) {
                mainHandler.post(() -> {
                    callback.onError(e, false);
                    callback.onFinished();
                });
            }
        }).start();
    }

    private static String send(RequestParams params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(params.getUri()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(params.getBodyForm().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " from " + params.getUri());
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
