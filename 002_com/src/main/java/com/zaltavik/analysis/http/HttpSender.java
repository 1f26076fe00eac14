package com.zaltavik.analysis.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * One request that the subclass retries itself: send() posts it once on a background thread and
 * hands every outcome to the subclass's onHttpRequestCompleted.
 */
public abstract class HttpSender implements HttpCallback {
    private int retryCount;
    private volatile boolean running;

    public abstract boolean isPost();

    public abstract String getUrl();

    public abstract Map getParams();

    public abstract String getBody();

    public abstract boolean canRetry();

    public abstract boolean isGzip();

    public boolean isRunning() {
        return running;
    }

    /**
     * The number of sends so far.
     */
    public int getRetryCount() {
        return retryCount;
    }

    public void send() {
        running = true;
        retryCount++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder answer = new StringBuilder();
                int code = request(getUrl(), getParams(), getBody(), isPost(), isGzip(), answer);
                running = false;
                onHttpRequestCompleted(answer.toString(), code);
            }
        }).start();
    }

    /**
     * Sends one request and appends the answer's body to answer. The params are form-encoded
     * (null values left out): as the body of a POST without a body of its own, else in the query.
     * A body is sent as UTF-8 text. Returns the HTTP status, or 0 when no answer came.
     */
    public static int request(String url, Map params, String body, boolean post, boolean gzip, StringBuilder answer) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Object key : params.keySet()) {
                    Object value = params.get(key);
                    if (value != null) {
                        form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(String.valueOf(key), "UTF-8"))
                                .append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
                    }
                }
            }
            boolean formBody = post && body == null;
            conn = (HttpURLConnection) new URL(formBody || form.length() == 0 ? url : url + "?" + form).openConnection();
            conn.setConnectTimeout(25000);
            conn.setReadTimeout(15000);
            conn.setUseCaches(false);
            conn.setRequestMethod(post ? "POST" : "GET");
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", formBody ? "application/x-www-form-urlencoded" : "text/plain; charset=utf-8");
                if (gzip) {
                    conn.setRequestProperty("Content-Encoding", "gzip");
                }
                try (OutputStream out = gzip ? new GZIPOutputStream(conn.getOutputStream()) : conn.getOutputStream()) {
                    out.write((formBody ? form.toString() : body).getBytes("UTF-8"));
                }
            }
            int code = conn.getResponseCode();
            try (InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) != -1; ) {
                    data.write(buf, 0, n);
                }
                answer.append(data.toString("UTF-8"));
            }
            return code;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
