/*
 * A generic base for queues that keep pending items in a list guarded by a fair read-write lock.
 * Each instance also owns a Handler on its own started HandlerThread. The scheduled and running
 * flags are kept here for subclasses to coordinate posted runs.
 */
package com.zaltavik.analysis.session.base;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class RequestQueue<T> {
    protected Handler mHandler;
    protected List<T> items;
    /**
     * Fair mode makes waiting threads acquire the lock roughly in arrival order.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private Lock readLock = this.lock.readLock();
    private Lock writeLock = this.lock.writeLock();

    public boolean scheduled;
    public boolean running;

    public RequestQueue() {
        items = new ArrayList<>();
        // Every instance starts a new thread with this name, and mHandler posts to that thread's
        // looper.
        HandlerThread thread = new HandlerThread("alydbsession");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    protected void lockRead() {
        this.readLock.lock();
    }

    protected void unlockRead() {
        this.readLock.unlock();
    }

    protected void lockWrite() {
        this.writeLock.lock();
    }

    protected void unlockWrite() {
        this.writeLock.unlock();
    }
}
