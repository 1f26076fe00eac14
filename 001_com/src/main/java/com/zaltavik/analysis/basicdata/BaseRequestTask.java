package com.zaltavik.analysis.basicdata;

/**
 * A request task with a body: a POST whose body is the text of getBody(), with the params in the
 * URL query.
 */
public abstract class BaseRequestTask extends HttpRequestTask {

    @Override
    public boolean isPost() {
        return true;
    }

    @Override
    public abstract String getBody();
}
