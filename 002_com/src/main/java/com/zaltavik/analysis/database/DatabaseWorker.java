/*
 * Runs database commands one at a time on a dedicated background thread, in queue order. enqueue
 * adds a DbOrder to a shared list under a lock and, when no run is pending or active, posts
 * flushTask 50 ms later; flushTask opens the database lazily and drains the list until it is
 * empty. Consecutive insert orders at the head commit together in one transaction and table
 * observers are told afterwards, while each query, update, delete, reset or custom call runs alone
 * and reports through the order's callback. initialize must run before enqueue.
 */
package com.zaltavik.analysis.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.order.DbOrder;
import com.zaltavik.analysis.order.DbOrderType;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.storage.db.EventDbHelper;
import com.zaltavik.analysis.storage.db.HostCallback;
import com.zaltavik.analysis.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 功能介绍：数据库顺序执行命令队列
 */

public class DatabaseWorker implements DbHelper {


    /**
     * 数据库
     */
    private SQLiteDatabase database;
    /**
     * Opened lazily on the worker thread by flushTask; dbOpened records success so later runs skip
     * reopening.
     */
    private EventDbHelper dbHelper;
    private boolean dbOpened;

    /**
     * Bound to the single HandlerThread made in initialize, so every flush runs on that one thread
     * and orders never run concurrently.
     */
    private Handler mHandler;


    /**
     * 队列所要受访的锁
     */
    private ReadWriteLock rwLock;
    /**
     * Guard the order list and the working and scheduled flags read with it; the lock is fair, so
     * waiting threads get it in arrival order.
     */
    private Lock readLock;
    private Lock writeLock;


    /**
     * 命令队列
     */
    private List<DbOrder> orders;


    /**
     * scheduled is true from posting flushTask until it starts; working is true while a run drains
     * the list. enqueue posts only when both are false, so an order added during a run is picked
     * up by that run.
     */
    private volatile boolean scheduled;
    private volatile boolean working;


    /**
     * 观察者
     */
    private Map<String, HostCallback> observers;


    @Override
    public void initialize(Context context, String dbname, int dbversion) {

        dbHelper = new EventDbHelper(context, dbname, null, dbversion);


        rwLock = new ReentrantReadWriteLock(true);
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();

        orders = new ArrayList<>();
        HandlerThread thread = new HandlerThread("channelSDK");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }


    /**
     * 添加一个命令到队列中
     */
    @Override
    public void enqueue(DbOrder order) {


        boolean busy = false;
        boolean exist = false;
        writeLock.lock();

        // DbOrder does not override equals, so this rejects only the same order object queued
        // twice, not a different order with identical SQL.
        if (!orders.contains(order)) {
            orders.add(order);
        }
        busy = working;
        exist = scheduled;
        writeLock.unlock();
        if (!busy && !exist) {
            scheduled = true;
            // The 50 ms delay lets orders enqueued in a burst collect first, so consecutive
            // inserts can share one transaction.
            mHandler.postDelayed(flushTask, 50);
        }
    }

    /**
     * 添加观察者，表名->数据库变更观察者
     */
    @Override
    public void addObserver(String tablename, HostCallback observer) {


        // A null table name or observer is ignored; a second observer for the same table replaces
        // the first.
        if (tablename == null || observer == null) {
            return;
        }

        if (observers == null) {
            observers = new ConcurrentHashMap<>();
        }
        observers.put(tablename, observer);

    }


    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // Cleared at the start so that if the open below fails and the run returns, the next
            // enqueue posts again and retries the open; queued orders stay in the list meanwhile.
            scheduled = false;
            if (!dbOpened) {
                try {
                    database = dbHelper.getWritableDatabase();
                    dbOpened = database != null && database.isOpen();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (!dbOpened) {
                return;
            }

            DbOrder currentOrder = null;

            ArrayList<DbOrder> insertLists = new ArrayList<>();
            working = true;


            // Each pass takes one batch off the head of the list, runs it outside the lock and
            // loops; the pass that finds the list empty clears work and the next pass breaks out.
            // Example: [insert A, insert B, query Q, insert C] runs A and B in one transaction,
            // then Q, then C, then ends.
            for (boolean work = true; ; ) {
                if (work) {
                    insertLists.clear();
                    readLock.lock();
                    currentOrder = null;
                    if (orders.size() > 0) {
                        currentOrder = orders.get(0);

                        // Inserts are taken while they stay at the head; the first non-insert
                        // stops the loop and stays queued for the next pass, so an insert batch
                        // never jumps past another order.
                        while (currentOrder.type == DbOrderType.ALYDBOrderTypeInsertData) {
                            insertLists.add(currentOrder);
                            orders.remove(currentOrder);
                            currentOrder = null;
                            if (orders.size() > 0) {
                                currentOrder = orders.get(0);

                            } else {

                                break;
                            }
                        }
                        // Only when no insert was taken is the head order removed and run alone in
                        // this pass.
                        if (insertLists.size() == 0) {
                            orders.remove(currentOrder);
                        }
                    } else {
                        work = false;
                        // Cleared only once the queue is found empty, under the lock, so an
                        // enqueue after this sees working false and posts a new run.
                        working = false;
                    }
                    readLock.unlock();
                    if (work) {
                        try {
                            if (insertLists.size() > 0) {

                                ArrayList<String> tableNames = null;
                                if (observers != null) {
                                    tableNames = new ArrayList<>();
                                }
                                boolean transactionEnded = false;
                                // All inserts of the batch commit together or not at all.
                                database.beginTransaction();

                                try {
                                    if (ALYSDKConstant.ENABLE_LOG){
                                        Logger.log("开始插入数据：" + insertLists.size());
                                    }


                                    for (DbOrder item : insertLists) {
                                        if (!TextUtils.isEmpty(item.sql)) {
                                            database.execSQL(item.sql);

                                        }
                                        // Each table name is collected once, so an observer hears
                                        // once per batch however many rows its table got.
                                        if (observers != null && !TextUtils.isEmpty(item.tableName) && tableNames != null && !tableNames.contains(item.tableName)) {
                                            tableNames.add(item.tableName);
                                        }
                                    }

                                    database.setTransactionSuccessful();
                                    // transactionEnded marks the commit so the catch below does
                                    // not end the transaction again when a later observer call
                                    // throws.
                                    database.endTransaction();
                                    transactionEnded = true;
                                    if (ALYSDKConstant.ENABLE_LOG){
                                        Logger.log("完成插入数据：" + insertLists.size());
                                    }

                                    // Observers run only after commit, on the worker thread.
                                    if (observers != null && tableNames.size() > 0) {
                                        for (String name : tableNames) {
                                            HostCallback observer = observers.get(name);
                                            if (observer != null) {
                                                observer.onDatabaseInserted(name);
                                            }
                                        }

                                    }

                                    if (ALYSDKConstant.ENABLE_LOG){
                                        Logger.log("====数据插入运行完成===");
                                    }
                                } catch (Throwable e) {
                                    if (!transactionEnded) {
                                        try {
                                            // Ending without setTransactionSuccessful rolls back
                                            // every insert of the batch; those orders are already
                                            // off the list and are not retried.
                                            database.endTransaction();
                                        } catch (Throwable e1) {
                                        }
                                    }
                                    e.printStackTrace();
                                } finally {
                                    insertLists.clear();
                                }


                            } else if (currentOrder != null) {
                                if (!TextUtils.isEmpty(currentOrder.sql) && currentOrder.type == DbOrderType.ALYDBOrderTypeQueryData) {

                                    Cursor cursor = null;
                                    try {
                                        cursor = database.rawQuery(currentOrder.sql, null);
                                        CursorReader reader = new CursorReader();
                                        reader.setCursor(cursor);
                                        // With a callback, the reader and its cursor are handed
                                        // over and not closed here, leaving closing to the
                                        // callback, for example through CursorReader.close;
                                        // without one the cursor is closed at once.
                                        if (currentOrder.callback != null) {
                                            currentOrder.callback.onQueryResult(currentOrder, reader);
                                        } else if (cursor != null) {
                                            cursor.close();
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                } else if (currentOrder.type == DbOrderType.ALYDBOrderTypeExeVoidCall) {

                                    // The order's sql is not used here; the callback gets the open
                                    // database on the worker thread.
                                    if (currentOrder.callback != null) {

                                        currentOrder.callback.onExecute(currentOrder, database);
                                    }

                                } else if (!TextUtils.isEmpty(currentOrder.sql) && (currentOrder.type == DbOrderType.ALYDBOrderTypeUpdateData
                                        || currentOrder.type == DbOrderType.ALYDBOrderTypeResetSendState || currentOrder.type == DbOrderType.ALYDBOrderTypeDeleteData)) {

                                    // A failing statement is swallowed and reported to the
                                    // callback as false; no transaction wraps it.
                                    boolean result = false;

                                    try {
                                        database.execSQL(currentOrder.sql);
                                        result = true;
                                    } catch (Exception e) {

                                    }

                                    if (currentOrder.callback != null) {

                                        currentOrder.callback.onUpdateResult(currentOrder, result);
                                    }

                                }
                            }

                        } catch (Throwable e) {
                            // Failures escaping a branch, such as a throwing callback, are printed
                            // and the loop goes on with the next order, so one bad order does not
                            // stop the queue.
                            e.printStackTrace();

                        }
                    }
                } else {
                    break;
                }
            }
        }
    };


}
