package com.zaltavik.analysis.request;

import com.zaltavik.analysis.http.HttpSender;

import java.util.Map;

/**
 * A request that retries itself: execute() runs it on a background thread. An HTTP 200 answer goes
 * to the listener; any other outcome sends it again while needRetry() allows, counting each retry.
 */
public abstract class HttpRequestTask {
    private NetworkListener listener;
    private int retryTimes;
    private volatile boolean running;

    public abstract boolean isPost();

    public abstract String getUrl();

    public abstract Map getParams();

    public abstract String getBody();

    public abstract boolean needRetry();

    public abstract boolean isGzipRequest();

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The number of retries made so far.
     */
    public int getRetryCount() {
        return retryTimes;
    }

    public void execute() {
        if (running) {
            return;
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder answer = new StringBuilder();
                int code = HttpSender.request(getUrl(), getParams(), getBody(), isPost(), isGzipRequest(), answer);
                running = false;
                if (code == 200) {
                    listener.onComplete(answer.toString(), code);
                } else if (needRetry()) {
                    retryTimes++;
                    execute();
                }
            }
        }).start();
    }
}
