/*
 * Moves stored events from EventTable2 to the network in batches. schedule() adds a QueryRequest
 * and posts queryRunnable on the handler thread. That runnable asks the DbInsertListener to run
 * queryEvents on the database, which marks up to 200 sendable rows as sending and hands them to
 * HttpSession. When HttpSession reports a finished batch through onRequestComplete, sent rows are
 * deleted and failed rows are reset for retry, after which polling may start again. needsQuery,
 * queryCount and lastRequestTime carry state between these steps, and setCallback must supply a
 * listener before any rows are queried or updated.
 */
package com.zaltavik.analysis.session.base.event;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.database.CursorReader;
import com.zaltavik.analysis.order.DbOrder;
import com.zaltavik.analysis.order.DbOrderCallback;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.session.DbInsertListener;
import com.zaltavik.analysis.session.SessionCallback;
import com.zaltavik.analysis.session.base.RequestQueue;
import com.zaltavik.analysis.net.session.BatchRequest;
import com.zaltavik.analysis.net.session.HttpSession;
import com.zaltavik.analysis.net.session.RequestListener;
import com.zaltavik.analysis.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class EventDbQueue extends RequestQueue<QueryRequest> implements RequestListener, SessionCallback {
    private HttpSession httpSession;
    /**
     * Wall-clock milliseconds of the last time a query was queued to the listener. It starts at 0,
     * so the first request always passes the spacing check.
     */
    private long lastRequestTime;
    /**
     * Number of queryEvents runs so far. It is read before its increment to pick every 5th run for
     * purging and every 10th for trimming.
     */
    private int queryCount;
    /**
     * Set when the last query left sendable rows behind, and read by onRequestComplete to decide
     * whether to poll again.
     */
    private boolean needsQuery;
    private DbInsertListener dbSessionCallback;
    /**
     * True while runs are stopped for a missing user id; resume() clears it and schedules again.
     */
    private boolean waitingForUserId;
    /**
     * Assigned only from hasUserId(). Once true, the user id check is skipped for the life of this
     * queue.
     */
    private boolean userIdReady;

    /**
     * Registers this queue as the session's listener, so batch results come back through
     * onRequestComplete.
     */
    public EventDbQueue() {
        httpSession = new HttpSession();
        httpSession.setCallback(this);
    }

    @Override
    public void schedule() {
        // With more than 16 requests in the HTTP session the call is dropped entirely, and no
        // QueryRequest is added.
        if (httpSession != null) {
            int count = httpSession.getRequestCount();
            if (count > 16) {
                return;
            }
        }
        boolean busy = false;
        boolean alreadyPosted = false;
        // The new request is always added, and whether a run gets posted depends on the two flags
        // read together with it.
        lockWrite();
        items.add(QueryRequest.create());
        busy = running;
        alreadyPosted = scheduled;
        unlockWrite();
        // Only one run is posted at a time. If one is already posted or running, the new item is
        // left in items for that run to drain. For example, three calls within 10 ms add three
        // items but post only once.
        if (!busy && !alreadyPosted) {
            scheduled = true;
            mHandler.postDelayed(queryRunnable, 10);
        }
    }

    private Runnable queryRunnable = new Runnable() {

        @Override
        public void run() {
            boolean work = true;
            QueryRequest request = null;
            lockRead();
            scheduled = false;
            running = true;
            unlockRead();

            // Querying waits until the user id is available; resume() restarts it
            if (dbSessionCallback != null && !userIdReady) {
                // hasUserId() is asked only once per wait. While waitingForUserId is set,
                // every run stops here until resume() clears it.
                if (!waitingForUserId) {
                    userIdReady = dbSessionCallback.hasUserId();
                }
                if (!userIdReady) {
                    waitingForUserId = true;
                    if (ALYSDKConstant.ENABLE_LOG) {
                        Logger.log("tryExeQueryRequest, userid，未获取");
                    }
                    work = false;
                }
            }
            // Takes items oldest first until the list is empty.
            while (work) {
                request = null;
                lockRead();
                if (items.size() > 0) {
                    request = items.remove(0);
                } else {
                    work = false;
                }
                unlockRead();
                if (request != null) {
                    // Skip requests that follow the previous query too closely
                    if (lastRequestTime > 0 && request.createTime > 0) {
                        // Example: lastRequestTime 1000 and createTime 1015 give 15, which is
                        // under 20, so the request is removed without a query. Because of
                        // Math.abs, createTime 985 is dropped as well, while a gap of 20 or more
                        // either way goes through.
                        long sinceLastSend = request.createTime - lastRequestTime;
                        if (Math.abs(sinceLastSend) < 20) {
                            if (ALYSDKConstant.sDebugLog) {
                                Logger.log("tryExeQueryRequest, 两次请求的间隔时间太短" + ", dxtime: " + sinceLastSend);
                            }
                            continue;
                        }
                    }
                    if (dbSessionCallback != null) {
                        // Stamped when the callback is queued, not when the query itself runs.
                        lastRequestTime = System.currentTimeMillis();
                        // The second argument is null because this order carries no payload; only
                        // onExecute does any work.
                        dbSessionCallback.queueCallback(new DbOrderCallback() {
                            @Override
                            public void onQueryResult(DbOrder order, CursorReader set) {
                            }
                            @Override
                            public void onExecute(DbOrder order, SQLiteDatabase db) {
                                try {
                                    // Any exception from the query is caught and printed, so it
                                    // does not propagate out of onExecute.
                                    queryEvents(db);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onUpdateResult(DbOrder order, boolean result) {
                            }
                        }, null);
                    } else {
                        if (ALYSDKConstant.ENABLE_LOG) {
                            Logger.log("tryExeQueryRequest, 未设置_dbSessionCallback，无法查询发送数据");
                        }
                    }
                }
            }
            // Cleared only after items was found empty in the loop above.
            lockRead();
            running = false;
            unlockRead();
        }
    };

    /**
     * Runs against the database handed to onExecute. Each call may purge rows, may trim the
     * backlog, then marks one batch of at most 200 sendable rows as sending and passes it to
     * httpSession. A null database returns at once, without incrementing queryCount.
     */
    void queryEvents(SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        if (ALYSDKConstant.sDebugLog) {
            Logger.log("doQueryEventInDBThread callback");
        }
        // check is taken before queryCount is incremented below, so runs 0, 10, 20 and so on may
        // trim the backlog.
        boolean check = (queryCount % 10 == 0);
        CursorReader rset;
        Cursor cursor;
        String delSql;
        String sql;
        // Drop events whose send failed too many times
        if (queryCount % 5 == 0) {
            // resetEvents raises extra_int by one on every failed send. A row is therefore purged
            // on the first purge pass after its 17th failure, and purge passes are runs 0, 5, 10
            // and so on.
            delSql = "Delete from EventTable2 WHERE extra_int > 16";
            database.execSQL(delSql);
            if (ALYSDKConstant.sDebugLog) {
                Logger.log("doQueryEventInDBGcd, 删除数据，delSql: " + delSql);
            }
        }
        int count = 0;
        long nowtime = System.currentTimeMillis();
        // A row is sendable when it is waiting (sendState '1') and has either never failed or
        // failed more than 20 seconds ago. Rows marked '2' by an earlier batch are excluded.
        String where = " WHERE sendState='1' AND (failtime=0 OR " + nowtime + "-failtime>20*1000)";
        String sql2 = "SELECT count(*) FROM EventTable2" + where;
        rset = new CursorReader();
        cursor = database.rawQuery(sql2, null);
        rset.setCursor(cursor);
        if (rset.hasNext()) {
            rset.moveToFirst();
            // If the count query yields no row, count stays 0, and this run then neither trims nor
            // sends.
            count = rset.getIntOrDefault(0, 0);
            if (ALYSDKConstant.ENABLE_LOG) {
                Logger.log("doQueryEventInDBGcd, 当前表中总可发送的数据: " + count);
            }
        } else {
            if (ALYSDKConstant.sDebugLog) {
                Logger.log("doQueryEventInDBGcd, 检查统计表当前可发送的数据总量失败: " + sql2);
            }
        }
        rset.close();

        queryCount++;

        // Trim the lowest-level, oldest events when the backlog is too large
        if (check && count > 6000) {
            // Example: 6250 sendable rows give num 250, so the 250 sendable rows with the lowest
            // level and then the oldest date are deleted.
            int num =  count - 6000;
            if (ALYSDKConstant.sDebugLog) {
                Logger.log("doQueryEventInDBGcd, 准备删除 " + num + " 条数据");
            }
            String orderStr = where + " ORDER  BY level ASC, date ASC LIMIT " + num + " OFFSET 0 ";
            sql2 = "SELECT id FROM EventTable2"
                    + orderStr;
            delSql = "Delete from EventTable2 WHERE ID in (" + sql2 + ")";
            database.execSQL(delSql);
            if (ALYSDKConstant.sDebugLog) {
                Logger.log("doQueryEventInDBGcd, 删除数据，delSql: " + delSql);
            }
            // This recount covers every row in the table, not only sendable ones, and it becomes
            // count from here on.
            sql = "SELECT count(*) FROM EventTable2";
            rset = new CursorReader();
            cursor = database.rawQuery(sql, null);
            rset.setCursor(cursor);
            if (rset.hasNext()) {
                rset.moveToFirst();
                count = rset.getIntOrDefault(0, 0);
                rset.close();
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("doQueryEventInDBGcd, 删除后，剩余数: " + count);
                }
            } else {
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("doQueryEventInDBGcd, 执行删除后查询语句失败: " + sql);
                }
            }
        }
        if (count > 0) {
            if (check && count > 0) {
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + count);
                }
            }

            // Rows are taken highest level first, then newest date, then lowest failtime, capped
            // at 200.
            String orderStr = where + " ORDER  BY level DESC, date DESC, failtime ASC LIMIT "
                    + 200 + "  OFFSET 0 ";
            sql = "SELECT ID,key,value FROM EventTable2"
                    + orderStr;

            rset = new CursorReader();
            cursor = database.rawQuery(sql, null);
            rset.setCursor(cursor);
            if (rset.hasNext()) {
                rset.moveToFirst();

                ArrayList<HashMap<String, Object>>  list = new ArrayList<>();
                rset.moveToFirst();
                // wherestr collects ids as "( 3,7,9," and the trailing comma is removed before the
                // list is closed below.
                StringBuilder wherestr = new StringBuilder();
                wherestr.append(" ( ");
                while (rset.hasNext()) {
                    HashMap<String, Object> maps = new HashMap<>();
                    maps.put("ID", rset.getIntByName("ID"));
                    maps.put("key", rset.getStringByName("key"));
                    maps.put("value", rset.getStringByName("value"));
                    list.add(maps);
                    wherestr.append(rset.getIntByName("ID")).append(",");

                    rset.moveToNext();
                }
                rset.close();

                if (list.size() > 0) {
                    wherestr.deleteCharAt(wherestr.length() - 1);
                    wherestr.append(" ) ");
                    if (ALYSDKConstant.sDebugLog) {
                        Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + list.size());
                        Logger.log("doQueryEventInDBGcd, 更新条件：" + wherestr);
                    }
                    // Mark the batch as being sent
                    String updateSql = "UPDATE EventTable2 set sendState='2' WHERE ID IN " + wherestr.toString();
                    // The sendable filter requires sendState '1', so rows set to '2' here are not
                    // picked again until onRequestComplete deletes or resets them.
                    database.execSQL(updateSql);
                    if (ALYSDKConstant.sDebugLog) {
                        Logger.log("doQueryEventInDBGcd, 更新 sendState = 2 成功");
                    }
                    // count now approximates the rows still sendable. For example, 350 sendable
                    // rows minus a 200-row batch leave 150, which sets needsQuery and may trigger
                    // another poll.
                    count -= list.size();

                    httpSession.addData(list);
                } else {
                    if (ALYSDKConstant.sDebugLog) {
                        Logger.log("doQueryEventInDBGcd, 当前表中没有符合条件的数据: ");
                    }
                }
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("doQueryEventInDBGcd, 第 " + queryCount + " 次执行查询完毕.");
                }

                if (count > 0) {
                    needsQuery = true;
                    // Another schedule() is posted 10 ms later only when the session has no
                    // pending batch and the listener allows network use. Otherwise polling resumes
                    // from onRequestComplete.
                    if (!(httpSession.hasPendingBatch())) {
                        if (dbSessionCallback.isNetworkAllowed()) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    schedule();
                                }
                            }, 10);
                        } else {
                            if (ALYSDKConstant.ENABLE_LOG) {
                                Logger.log("网络未连接，放弃本次数据库轮循");
                            }
                        }
                    }
                } else {
                    needsQuery = false;
                }
            }
        }
    }

    @Override
    public void resume() {
        if (waitingForUserId) {
            waitingForUserId = false;
            schedule();
        }
    }

    @Override
    public void setCallback(DbInsertListener callback) {
        this.dbSessionCallback = callback;
    }

    @Override
    public void onRequestComplete(final BatchRequest request, final boolean success) {
        if (ALYSDKConstant.sDebugLog) {
            Logger.log("requestComplete, [Request-" + request.requestId + "-P" + request.getBatchCount() + "] 等待异步执行, success: " + success);
        }
        if (dbSessionCallback != null) {
            dbSessionCallback.queueCallback(new DbOrderCallback() {
                @Override
                public void onQueryResult(DbOrder order, CursorReader set) {
                }
                @Override
                public void onExecute(DbOrder order, SQLiteDatabase db) {
                    // order.obj carries request.getIdList(), passed as queueCallback's second
                    // argument. On failure the ids come from buildIdList() instead. A trailing
                    // comma is stripped, so "4,5," becomes "4,5".
                    String idList = (String) order.obj;
                    if (request != null && idList != null) {
                        String idlist = success ? idList : request.buildIdList();
                        String idStr = null;
                        if (idlist.endsWith(",")) {
                            idStr = idlist.substring(0, idlist.length() - 1);
                        } else {
                            idStr = idlist;
                        }
                        String where = " WHERE ID IN (" + idStr + ")";
                        // Sent events are deleted, failed ones are put back for retry
                        if (!success) {
                            resetEvents(db, where);
                        } else {
                            deleteEvents(db, where);
                        }
                    }
                    if (ALYSDKConstant.sDebugLog) {
                        Logger.log("requestComplete, 是否需要轮询数据：" + (needsQuery ? "YES" : "NO"));
                    }
                    // Because && binds tighter than ||, this polls again either when sendable rows
                    // were left and no batch is pending, or when the session holds no requests at
                    // all.
                    if (needsQuery && !(httpSession.hasPendingBatch()) || httpSession.getRequestSize() == 0) {
                        if (ALYSDKConstant.sDebugLog) {
                            Logger.log("requestComplete, httpSession不是很繁忙，仍然偿试轮询");
                        }
                        schedule();
                    }
                }
                @Override
                public void onUpdateResult(DbOrder order, boolean result) {
                }
            }, request.getIdList());
        }
    }

    /**
     * Returns rows to the sendable state. Incrementing extra_int counts the failure toward the
     * purge limit in queryEvents, and setting failtime to now keeps the rows out of batches for
     * the next 20 seconds. A wherestr that is null or shorter than 3 characters is ignored.
     */
    private void resetEvents(SQLiteDatabase database, String wherestr) {
        if (ALYSDKConstant.sDebugLog) {
            Logger.log("doResetEventInDBGcd， 更新条件: " + wherestr);
        }

        if (wherestr != null && wherestr.length() >= 3) {
            long nowtime = System.currentTimeMillis();
            String updateSql = "UPDATE  EventTable2"
                    + " set extra_int = extra_int + 1, sendState='1',failtime= " + nowtime + wherestr;
            database.execSQL(updateSql);

            if (ALYSDKConstant.sDebugLog) {
                Logger.log("doResetEventInDBGcd, 更新 sendState = 1 完成");
            }
        }
    }

    /**
     * wherestr must start with a space, as the " WHERE ID IN (...)" built in onRequestComplete
     * does, because it is appended directly after the table name.
     */
    private void deleteEvents(SQLiteDatabase database, String wherestr) {
        if (ALYSDKConstant.sDebugLog) {
            Logger.log("doDeleteEventInDBGcd， 删除条件：" + wherestr);
        }
        String delSql = "DELETE FROM  EventTable2" + wherestr;
        database.execSQL(delSql);
        if (ALYSDKConstant.sDebugLog) {
            Logger.log("doDeleteEventInDBGcd, 删除 完成");
        }
    }

    @Override
    public boolean isNetworkConnected() {
        return dbSessionCallback.isNetworkAllowed();
    }
}
