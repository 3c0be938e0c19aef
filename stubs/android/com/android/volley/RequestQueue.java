// Stand-in for Volley (see VolleyError). Each request is sent through java.net on a worker thread;
// its result or error is delivered on the main Looper.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class RequestQueue {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <T> Request<T> add(Request<T> request) {
        // Unlike Volley, which runs requests on a pool of network dispatcher threads with a disk
        // cache and retries, this stub starts one thread per request and neither caches nor
        // retries.
        new Thread(() -> {
            try {
                T result = request.parseResponse(fetch(request));
                mainHandler.post(() -> request.deliverResponse(result));
            } catch (VolleyError error) {
                mainHandler.post(() -> request.deliverError(error));
            }
        }).start();
        return request;
    }

    private static byte[] fetch(Request<?> request) throws VolleyError {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            try {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int status = connection.getResponseCode();
                if (status < 200 || status > 299) throw new VolleyError("HTTP " + status);
                try (InputStream body = connection.getInputStream()) {
                    return body.readAllBytes();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new VolleyError(e);
        }
    }
}
