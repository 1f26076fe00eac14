/*
 * Contract for a queue that is scheduled, resumed and given a DbInsertListener.
 */
package com.zaltavik.analysis.session;

public interface SessionCallback {
    public void schedule();

    void resume();

    void setCallback(DbInsertListener callback);
}
