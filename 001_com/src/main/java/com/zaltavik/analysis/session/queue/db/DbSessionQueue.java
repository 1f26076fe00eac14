/*
 * Moves pending rows from a database table into a RequestStore in batches, then deletes or stamps
 * those rows once their requests finish. scheduleQuery queues a QueueItem marker and posts
 * queryTask to the handler thread. The task drains the markers, and each marker it keeps asks the
 * SessionCallback to run doQueryEventInDb with a database. That method trims the table, marks up
 * to 200 rows, hands them to the store and schedules itself again while rows remain.
 * onRequestFinished closes the loop and may schedule again; the marker list, running and
 * delayPosted are shared with BaseQueue.
 */
package com.zaltavik.analysis.session.queue.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.constants.SqlConstant;
import com.zaltavik.analysis.database.order.OrderCallback;
import com.zaltavik.analysis.database.order.SqlOrder;
import com.zaltavik.analysis.database.service.QueryResult;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.session.SessionCallback;
import com.zaltavik.analysis.session.SessionExecutor;
import com.zaltavik.analysis.request.base.BaseQueue;
import com.zaltavik.analysis.request.queue.Request;
import com.zaltavik.analysis.request.queue.RequestCallback;
import com.zaltavik.analysis.request.queue.RequestStore;
import com.zaltavik.analysis.utils.AlyLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class DbSessionQueue extends BaseQueue<QueueItem> implements RequestCallback, SessionExecutor {
    /**
     * Receives each batch of row maps and reports back through onRequestFinished and isConnected.
     */
    private RequestStore store;
    private SessionCallback callback;
    /**
     * Time of the last marker passed to callback.execute; while it is 0, the 20 ms skip is off.
     */
    private long lastSendTime;
    /**
     * True when the last batch left matching rows behind; onRequestFinished reads it to decide
     * whether to schedule again.
     */
    private boolean hasPending;
    /**
     * userReady stays true once the callback confirms it; waitingUser stops further isUserReady
     * calls until onUserReady clears it.
     */
    private boolean userReady;
    private boolean waitingUser;
    /**
     * Counts runs that reached the count query and drives the every-5th and every-10th cleanup
     * steps.
     */
    private int queryCount;

    public DbSessionQueue() {
        this.store = new RequestStore();
        // Registering this object as the store's RequestCallback is what routes finished requests
        // into onRequestFinished.
        this.store.setCallback(this);
    }

    @Override
    public void scheduleQuery() {
        boolean busy = false;
        boolean alreadyPosted = false;
        // Returns without adding a marker; a later onRequestFinished can schedule again once the
        // store drains.
        if (store != null && store.sizeNoLock() > 16) {
            return;//队列待发送中已经超出安全范围
        }
        lockWrite();
        queue.add(QueueItem.create());
        busy = running;
        alreadyPosted = delayPosted;
        unlockWrite();
        // Calls are merged: three calls within 10 ms add three markers but post one task, which
        // drains all three.
        if (!busy && !alreadyPosted) {
            delayPosted = true;
            handler.postDelayed(queryTask, 10);
        }
    }

    private Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            boolean work = true;
            lockRead();
            delayPosted = false;
            running = true;
            unlockRead();
            // Without user readiness the loop never runs and the markers stay queued; onUserReady
            // schedules again.
            if (callback != null && !userReady) {
                if (!waitingUser) {
                    userReady = callback.isUserReady();
                }
                if (!userReady) {
                    waitingUser = true;
                    if (ALYSDKConstant.debugMode) {
                        AlyLogger.debug("tryExeQueryRequest, userid，未获取");
                    }
                    work = false;
                }
            }
            // Drains every queued marker, including any added by scheduleQuery while the task is
            // running.
            while (work) {
                QueueItem marker = null;
                lockRead();
                if (queue.size() > 0) {
                    marker = queue.remove(0);
                } else {
                    work = false;
                    // Cleared under the lock, so a later scheduleQuery posts a new task.
                    running = false;
                }
                unlockRead();
                if (null != marker) {
                    // 与上次发送间隔不足20毫秒的请求直接跳过
                    if (lastSendTime > 0 && marker.timestamp > 0) {
                        // With lastSendTime 1000, a marker stamped 1015 gives 15 and is skipped,
                        // while one stamped 1025 is executed.
                        long sinceLastSend = marker.timestamp - lastSendTime;
                        if (Math.abs(sinceLastSend) < 20L)
                            continue;
                    }
                    
                    if (callback != null) {
                        // Set before execute, so the next marker is compared with this attempt
                        // whether or not the query finds rows.
                        lastSendTime = System.currentTimeMillis();
                        // Only onExecuteVoidCall does work: the database query runs with the db
                        // the callback supplies, and no extra object is attached.
                        callback.execute(new OrderCallback() {
                            @Override
                            public void onQueryResult(SqlOrder order, QueryResult set) {
                            }

                            @Override
                            public void onSqlResult(SqlOrder order, boolean result) {
                            }

                            @Override
                            public void onExecuteVoidCall(SqlOrder order, SQLiteDatabase db) {
                                try {
                                    doQueryEventInDb(db);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }, null);
                    } else if (ALYSDKConstant.debugMode) {
                        AlyLogger.debug("tryExeQueryRequest, 未设置_dbSessionCallback，无法查询发送数据");
                    }
                }
            }
            // Also reached when user readiness stopped the task, so a later scheduleQuery can post
            // again.
            lockRead();
            running = false;
            unlockRead();
        }
    };

    /**
     * Returns at once on a null database; otherwise it trims, counts, takes one batch and may
     * schedule another run.
     */
    void doQueryEventInDb(SQLiteDatabase database) {
        if (null == database) {
            return;
        }
        String delsql = "", updatesql = "";
        String where = "";

        // Tested before queryCount is incremented, so calls 0, 10, 20 check the size cap and calls
        // 0, 5, 10 delete rows with extra_int above 16.
        boolean check = queryCount % 10 == 0;
        if (queryCount % 5 == 0) {
            where = " WHERE extra_int > " + 16;
            delsql = SqlConstant.DELETE_PREFIX + SqlConstant.TABLE_NAME + where;
            database.execSQL(delsql);
        }
        int count = 0;
        long nowtime = System.currentTimeMillis();
        where = SqlConstant.WHERE_PREFIX + nowtime + "-failtime>20*1000)";
        String sql = SqlConstant.SELECT_PREFIX + SqlConstant.TABLE_NAME + where;
        QueryResult rset = new QueryResult();
        Cursor cursor = database.rawQuery(sql, null);
        rset.setCursor(cursor);
        // The first column of the first row is read as the number of matching rows; it stays 0
        // when the result is empty.
        if (rset.hasNext()) {
            rset.moveToFirst();
            count = rset.getIntOrDefault(0, 0);
        }
        rset.close();
        queryCount++; 
        /*
        *每10次检查一次，查询数据总量不能超过６千条
         */
        if (check && count  > 6000) {
            // With 6250 matching rows, 250 are deleted, lowest level and oldest date first, and
            // the count is read again.
            int num = count - 6000;
            String orderStr = where + " ORDER  BY level ASC, date ASC LIMIT " + num + " OFFSET 0 ";
            sql = "SELECT id FROM " + SqlConstant.TABLE_NAME + orderStr;
            delsql = SqlConstant.DELETE_PREFIX + SqlConstant.TABLE_NAME + " WHERE ID in (" + sql + ")";
            database.execSQL(delsql);

            //重新计算总数
            sql = SqlConstant.SELECT_PREFIX + SqlConstant.TABLE_NAME + where;
            rset = new QueryResult();
            cursor = database.rawQuery(sql, null);
            rset.setCursor(cursor);
            if (rset.hasNext()) {
                rset.moveToFirst();
                count = rset.getIntOrDefault(0, 0);
                rset.close();
            }
        }

        // An empty table, or one holding only recently failed rows, ends the run here.
        if (count <= 0) {
            return;
        }

        where += SqlConstant.LIMIT_CLAUSE + 200 +"  OFFSET 0 ";//每一次取出200条数据
        // At most 200 rows per run, using the same filter as the count.
        sql = "SELECT ID,key,value FROM " + SqlConstant.TABLE_NAME + where;
        rset = new QueryResult();
        cursor = database.rawQuery(sql, null);
        rset.setCursor(cursor);
        if (rset.hasNext()) {
            rset.moveToFirst();
            ArrayList list = new ArrayList();
            rset.moveToFirst();
            // Builds the id set for the UPDATE alongside the row maps, for example "( 7,8,9,"
            // before trimming.
            StringBuilder wherestr = new StringBuilder();
            wherestr.append(" ( ");
            HashMap<String, Object> maps = null;
            while (rset.hasNext()){ //循环记录
                maps = new HashMap<String, Object>();
                maps.put(SqlConstant.COL_ID, rset.getIntByName(SqlConstant.COL_ID));
                maps.put(SqlConstant.COL_KEY, rset.getStringByName(SqlConstant.COL_KEY));
                maps.put(SqlConstant.COL_VALUE, rset.getStringByName(SqlConstant.COL_VALUE));
                list.add(maps);
                wherestr.append(rset.getIntByName(SqlConstant.COL_ID)).append(",");
                rset.moveToNext();
            }
            rset.close();
            if (list.size() > 0) {
                wherestr.deleteCharAt(wherestr.length()-1);//去掉末尾的逗号
                wherestr.append(" ) ");
                // Flags the batch rows with sendState '2' before they are handed to the store.
                updatesql = "UPDATE " + SqlConstant.TABLE_NAME + " set sendState='2' WHERE ID IN " +wherestr.toString();
                database.execSQL(updatesql);
                // With 450 matching rows and a full batch of 200, 250 remain and trigger another
                // run.
                count -= list.size();
                store.enqueue(list);
            } else {
                if (ALYSDKConstant.sDebugLog) {
                    AlyLogger.debug("doQueryEventInDBGcd, 当前表中没有符合条件的数据: ");
                }
            }
            if (count > 0) {//当前仍有未处理的数据
                hasPending = true;
                // No reschedule while the store is batch-ready or the network is down;
                // onRequestFinished picks it up later via hasPending.
                if (!store.isBatchReady()) {//当前不处于忙状态
                    if (callback.isNetworkAvailable()) {//通道畅通
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scheduleQuery();
                            }
                        }, 10);//１０毫秒后再进行
                    } else if (ALYSDKConstant.debugMode){//通网未畅通
                        AlyLogger.debug("网络未连接，放弃本次数据库轮循");
                    }
                }
            } else {
                hasPending = false;
            }
        }
    }

    /**
     * Only acts if a task actually stopped for the user, which avoids an extra query when
     * readiness was never in doubt.
     */
    @Override
    public void onUserReady() {
        if (waitingUser) {
            waitingUser = false;
            scheduleQuery();
        }
    }

    @Override
    public void setCallback(SessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onRequestFinished(final Request request, final boolean success) {
        if (callback != null) {
            callback.execute(new OrderCallback() {
                @Override
                public void onQueryResult(SqlOrder order, QueryResult set) {
                }

                @Override
                public void onSqlResult(SqlOrder order, boolean result) {
                }

                @Override
                public void onExecuteVoidCall(SqlOrder order, SQLiteDatabase db) {
                    String idList = (String) order.obj;
                    if (request != null && idList != null) {
                        // On failure, the ids come from request.buildIdString() rather than from
                        // the attached object.
                        if (!success) {
                            idList = request.buildIdString();
                        }
                        String idStr = null;
                        // Drops one trailing comma, so "3,4,5," becomes "3,4,5" inside the IN
                        // list.
                        if (idList.endsWith(",")) {
                            idStr = idList.substring(0, idList.length() - 1);
                        } else {
                            idStr = idList;
                        }
                        String where = " WHERE ID IN (" + idStr + ")";
                        if (!success) { //会话数据失败
                            markSendFailTime(db, where);
                        } else {
                            deleteByIds(db, where);
                        }
                    }
                    
                    // Schedules again when rows are left and the store can take more, or when the
                    // store is empty.
                    if ((hasPending && !store.isBatchReady())
                            || store.size() == 0) {
                        scheduleQuery();
                    }
                }
            }, request.getIds());
        }
    }

    /**
     * Guards against a null or near-empty clause, then stamps the current time through
     * UPDATE_TIME_PREFIX on the matched rows.
     */
    private void markSendFailTime(SQLiteDatabase database, String wherestr){
        if (wherestr == null || wherestr.length() < 3) {
            return;
        }
        long nowtime = System.currentTimeMillis();
        String where_db = SqlConstant.UPDATE_TIME_PREFIX + nowtime + wherestr;
        String sql = "UPDATE  " + SqlConstant.TABLE_NAME + where_db;
        database.execSQL(sql);
    }
    
    /**
     * The clause is used exactly as passed, so the caller must supply the full WHERE with its ids.
     */
    private void deleteByIds(SQLiteDatabase database, String wherestr) {
        String prefixsql = SqlConstant.DELETE_PREFIX + SqlConstant.TABLE_NAME + wherestr;
        database.execSQL(prefixsql);
    }

    @Override
    public boolean isConnected() {
        return this.callback.isNetworkAvailable();
    }
}
