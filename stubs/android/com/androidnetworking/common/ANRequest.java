/*
 * Stand-in for the Fast Android Networking client (see AndroidNetworking): one GET request. A
 * 2xx answer goes to onResponse with its body; any other status goes to onError with that status
 * as the error code, and no answer at all with code 0.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRequest {
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AndroidNetworking");
        thread.setDaemon(true);
        return thread;
    });

    private final GetRequestBuilder builder;

    private ANRequest(GetRequestBuilder builder) {
        this.builder = builder;
    }

    public void getAsString(final StringRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        NETWORK.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(builder.url).openConnection();
                connection.setUseCaches(builder.cache);
                for (Map.Entry<String, String> header : builder.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                final int status = connection.getResponseCode();
                // A non-2xx answer is disconnected without reading its body, so the ANError
                // carries only the status. The library's ANError also holds the error body.
                if (status / 100 != 2) {
                    connection.disconnect();
                    main.post(() -> listener.onError(new ANError(status)));
                    return;
                }
                final String body = read(connection.getInputStream());
                main.post(() -> listener.onResponse(body));
            } catch (IOException | RuntimeException e) {
                main.post(() -> listener.onError(new ANError(0)));
            }
        });
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public static class GetRequestBuilder {
        private final String url;
        private final Map<String, String> headers = new HashMap<>();
        private boolean cache = true;

        public GetRequestBuilder(String url) {
            this.url = url;
        }

        public GetRequestBuilder addHeaders(Map<String, String> headerMap) {
            headers.putAll(headerMap);
            return this;
        }

        public GetRequestBuilder doNotCacheResponse() {
            cache = false;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
