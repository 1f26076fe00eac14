/*
 * Base for queues that keep a list of items, a fair read/write lock guarding that list, and a
 * Handler bound to a dedicated, already-started HandlerThread where subclasses post their work.
 * Subclasses wrap each queue access in the matching lock and unlock calls. They use the public
 * running and delayPosted flags to avoid posting duplicate tasks.
 */
package com.zaltavik.analysis.request.base;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class BaseQueue<T> {
    protected Handler handler;
    protected List<T> queue;
    /**
     * Fair mode hands the lock to waiting threads roughly in arrival order, so a steady stream of
     * readers cannot starve a writer.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock(true);
    private Lock readLock = lock.readLock();
    private Lock writeLock = lock.writeLock();
    public boolean running;
    public boolean delayPosted;

    public BaseQueue() {
        this.queue = new ArrayList<T>();
        HandlerThread thread = new HandlerThread("alydbsession");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    protected void lockRead() {
        readLock.lock();
    }

    protected void unlockRead() {
        readLock.unlock();
    }

    protected void lockWrite() {
        writeLock.lock();
    }

    protected void unlockWrite() {
        writeLock.unlock();
    }
}
