package com.zaltavik.analysis.basicdata;

/**
 * <p/>
 * 带请求体的请求任务: a POST whose body is the text of getBody(), with the params in the URL query.
 */
public abstract class BaseRequestTask extends HttpRequestTask {

    @Override
    public boolean isPost() {
        return true;
    }

    @Override
    public abstract String getBody();
}
