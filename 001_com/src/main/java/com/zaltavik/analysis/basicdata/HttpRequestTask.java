/*
 * Runs one HTTP request per execute() call on a shared cached thread pool and reports the result
 * to a single ResponseListener. Subclasses supply the URL, params, user agent and retry policy.
 * The worker builds the query or form body, sends a GET or POST, and reads the body only on HTTP
 * 200. It then calls onResponse, re-runs execute() for a retry, or calls onError. The volatile
 * running flag is set in execute() and cleared on every exit of the worker, and callers check
 * isRunning() to avoid overlapping sends of the same task.
 */
package com.zaltavik.analysis.basicdata;

import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.encoding.EncodingUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p/>
 * 基础数据请求任务
 */
public abstract class HttpRequestTask {
    /**
     * Its callbacks run on the pool thread that performed the request.
     */
    private ResponseListener listener;
    //重试次数
    private int retryCount;
    //标识任务是否正在执行
    private volatile boolean running;
    /**
     * Static, so every task of every subclass shares one lazily created pool.
     */
    private static ExecutorService executor;

    public abstract String getUrl();

    /**
     * Keys and values are cast to String when the query is built; a null map is accepted only if
     * allowNullParams() returns true.
     */
    public abstract Map buildParams();

    /**
     * Consulted only for GET; a POST always sends the form content type.
     */
    public boolean useJsonContentType() {
        return false;
    }

    public abstract String getUserAgent();

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * 是否是post请求
     */
    public boolean isPost() {
        return false;
    }

    /**
     * Checked only when a request ends without a usable body; returning true re-submits the whole
     * request.
     */
    public abstract boolean shouldRetry();

    public void incrementRetry() {
        retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }

    private void setNotRunning() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * 当没有params时，是否允许使用null参数发送请求
     */
    public abstract boolean allowNullParams();

    /**
     * A POST sends this text as its body, with the params in the URL query; null sends the params
     * as the body.
     */
    public String getBody() {
        return null;
    }

    /**
     * 是否接收没有body的响应
     */
    public boolean acceptEmptyBody() {
        return false;
    }


    /**
     * synchronized keeps two threads from both seeing running as false and submitting the same
     * task twice; the flag is set before submission, so isRunning() is already true when this
     * returns.
     */
    public synchronized void execute() {
        if (isRunning()) {
            // request already running
            return;
        }
        running = true;
        if (executor == null) {
            // Double-checked creation, so concurrent first calls from different tasks build only
            // one pool.
            synchronized (HttpRequestTask.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new RequestRunnable());
        if (ALYSDKConstant.sDebugLog) {
            AlyLogger.debug("startRequest...");
        }
    }


    /**
     * An empty value string is still stored; only a null map, an empty key or a null value is
     * skipped.
     */
    public void putIfNotEmpty(Map<String, String> map, String key, String value) {
        if (map == null || TextUtils.isEmpty(key) || value == null) {
            return;
        }
        map.put(key, value);
    }

    private class RequestRunnable implements Runnable {

        @Override
        public void run() {
            // Every exit path below clears running; without that, isRunning() would stay true and
            // every later execute() would be ignored.
            String baseUrl = HttpRequestTask.this.getUrl();
            if (TextUtils.isEmpty(baseUrl)) {
                HttpRequestTask.this.setNotRunning();
                if (listener != null) {
                    listener.onError("url is null", -400);
                }
                return;
            }
            Map map = null;
            try {
                map = buildParams();

                // add mandatory param deviceId
                if (map != null && map.size() > 0 && !map.containsKey(ConfigKeys.KEY_DEVICE_ID)) {
                    // Added only to a non-empty map that lacks the key, so a null or empty map
                    // goes out without it, and a null device id is skipped by putIfNotEmpty.
                    putIfNotEmpty(map, ConfigKeys.KEY_DEVICE_ID, CommonUtils.getDeviceId(AnalysisController.getInstance().getContext()));
                }
            } catch (Throwable e) {
                // A failing buildParams leaves map null, which is then handled the same as a
                // subclass returning null.
                e.printStackTrace();
            }
            if (map == null && !allowNullParams()) {
                setNotRunning();
                if (ALYSDKConstant.debugMode) {
                    AlyLogger.debug("GetterTask fail: map is null");
                }
                return;
            }
            // GET and POST-with-body put the params in the query; a POST without getBody() keeps
            // the bare URL and writes the params below as the form body.
            String urlStr = isPost() && getBody() == null ? baseUrl : buildUrl(map, baseUrl);
            if (ALYSDKConstant.debugMode) {
                AlyLogger.debug("GetterTask urlStr: " + urlStr);
                AlyLogger.debug("GetterTask param: " + EncodingUtils.mapToString(map));
            }
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url == null) {
                setNotRunning();
                if (ALYSDKConstant.debugMode) {
                    AlyLogger.debug("GetterTask fail: url is null");
                }
                return;
            }
            HttpURLConnection conn = null;
            int code = 0;
            StringBuilder sb = new StringBuilder();
            try {
                conn = (HttpURLConnection) url.openConnection();
                // The timeouts are 25 s to connect and 15 s per read, and redirects are not
                // followed, so a 3xx reply ends with no body.
                conn.setConnectTimeout(25000);
                conn.setReadTimeout(15000);
                conn.setUseCaches(false);
                conn.setRequestMethod(isPost() ? "POST" : "GET");
                conn.setInstanceFollowRedirects(false);

                if (isPost()) {
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setRequestProperty(ConfigKeys.HEADER_CONTENT_TYPE, ConfigKeys.CONTENT_TYPE_FORM);
                } else {
                    conn.setDoOutput(false);
                    if (useJsonContentType()) {
                        conn.setRequestProperty(ConfigKeys.HEADER_CONTENT_TYPE, ConfigKeys.CONTENT_TYPE_JSON);
                    } else {
                        conn.setRequestProperty(ConfigKeys.HEADER_CONTENT_TYPE, ConfigKeys.CONTENT_TYPE_TEXT);
                    }
                }
                conn.setRequestProperty(ConfigKeys.HEADER_ACCEPT, ConfigKeys.VALUE_ACCEPT);
                conn.setRequestProperty(ConfigKeys.HEADER_CONNECTION, ConfigKeys.VALUE_CONNECTION);
                String ua = getUserAgent();
                if (ALYSDKConstant.debugMode) {
                    AlyLogger.debug(ConfigKeys.HEADER_USER_AGENT + ": " + ua);
                }
                if (!TextUtils.isEmpty(ua)) {
                    conn.setRequestProperty(ConfigKeys.HEADER_USER_AGENT, ua);
                }
                if (isPost()) {
                    OutputStream outputStream = conn.getOutputStream();
                    // With a null map and no body, buildUrl returns the empty prefix, so an empty
                    // body is written.
                    String requestbody = getBody() != null ? getBody() : buildUrl(map, "");
                    byte[] bytes = requestbody.getBytes("UTF-8");
                    outputStream.write(bytes);
                    outputStream.close();
                }
                code = conn.getResponseCode();
                if (ALYSDKConstant.debugMode) {
                    AlyLogger.debug("GetterTask http code: " + code);
                }
                // The body is read only for 200, so any other status leaves sb empty and falls to
                // the retry or error branch; as a result, onResponse always receives code 200.
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    byte[] bf = new byte[4096];
                    int count;
                    while ((count = is.read(bf)) != -1) {
                        os.write(bf, 0, count);
                    }
                    // Decoded with the platform default charset.
                    sb.append(os.toString());
                    is.close();
                    os.close();
                }
            } catch (Exception e) {
                AlyLogger.debug("GetterTask exception: " + e);
                e.printStackTrace();
            } finally {
                try {
                    // If openConnection failed, conn is null and the exception from disconnect is
                    // caught here.
                    conn.disconnect();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            String body = sb.toString();

            // A non-empty body goes to onResponse without consulting acceptEmptyBody or
            // shouldRetry.
            if (!TextUtils.isEmpty(body)) {
                if (listener != null) {
                    listener.onResponse(body, code);
                }
                setNotRunning();
                return;
            }

            // An empty 200 counts as success only for subclasses that opt in; otherwise it is
            // treated as a failure.
            if (code == HttpURLConnection.HTTP_OK && acceptEmptyBody()) {
                if (listener != null) {
                    listener.onResponse(body, code);
                }
                setNotRunning();
                return;
            }

            // running is cleared before the re-call, because execute() returns at once while the
            // flag is set; the retry runs on a new pool thread.
            if (shouldRetry()) {
                incrementRetry();
                setNotRunning();
                execute();
            } else {
                setNotRunning();
                if (listener != null) {
                    // The error result is always empty text; code is 0 when no status was read,
                    // for example on a connect timeout, or else the failing HTTP status such as
                    // 500.
                    listener.onError("", code);
                }
            }
        }
    }

    private String buildUrl(Map params, String url) {
        if (params == null) {
            return url;
        }
        if (params != null) {
            StringBuilder query = new StringBuilder();
            Iterator iterator = params.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = (String) params.get(key);
                if (query.length() > 0) {
                    query.append('&');
                }
                if (value == null) {
                    value = "";
                }
                try {
                    query.append(URLEncoder.encode(key, "UTF-8"))
                            .append('=')
                            .append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {

                }

            }
            if (url.isEmpty()) {
                return query.toString();
            } else {
                if (url.contains("?")) {
                    return url + "&" + query.toString();
                } else {
                    return url + "?" + query.toString();
                }
            }

        }
        return url;
    }

}
