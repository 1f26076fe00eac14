/*
 * Wraps a delegate Runnable and records whether it is idle, running or done. run marks it running,
 * calls the delegate, prints any Exception, and in finally always marks it done, even when an
 * Error propagates. reset returns it to idle so the wrapper can be reused, with setDelegate
 * swapping the work.
 */
package com.zaltavik.analysis.task;

public class TaskRunnable implements Runnable {
    final byte STATE_IDLE = -1;
    final byte STATE_RUNNING = 1;
    final byte STATE_DONE = 0;

    Runnable delegate;

    byte state = STATE_IDLE;

    public TaskRunnable(Runnable runnable) {
        delegate = runnable;
    }

    public TaskRunnable() {

    }

    public void setDelegate(Runnable run) {
        delegate = run;
    }

    public void reset() {
        state = STATE_IDLE;
    }

    @Override
    public void run() {
        state = STATE_RUNNING;
        try {
            delegate.run();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            state = STATE_DONE;
        }
    }

    public boolean isRunning() {
        return state == STATE_RUNNING;
    }

    public boolean isDone() {
        return state == STATE_DONE;
    }

    public boolean isIdle() {
        return state == STATE_IDLE;
    }
}
