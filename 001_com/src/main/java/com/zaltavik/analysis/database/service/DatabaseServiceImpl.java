/*
 * Runs SQL orders one after another on a single HandlerThread. postOrder queues an order under the
 * write lock and, unless a run is already scheduled or draining, posts orderRunner after a short
 * delay. orderRunner opens the database on first use. It then repeatedly takes either the leading
 * run of insert orders, executed in one transaction followed by observer notices, or a single
 * other order, which it dispatches by type to that order's callback. init must be called before
 * postOrder.
 */
package com.zaltavik.analysis.database.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.database.DbConstants;
import com.zaltavik.analysis.database.helper.DatabaseHelper;
import com.zaltavik.analysis.database.helper.TableChangeListener;
import com.zaltavik.analysis.database.order.OrderType;
import com.zaltavik.analysis.database.order.SqlOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DatabaseServiceImpl implements DatabaseService {
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Becomes true once getWritableDatabase returns an open database; while it is false, each run
	 * retries the open.
	 */
	private boolean dbOpened;
	/**
	 * True from the moment postOrder posts orderRunner until that run starts; together with
	 * running, it stops a second runner from being posted.
	 */
	private boolean scheduled;
	/**
	 * True while orderRunner drains the queue; it is cleared under the lock when the runner finds
	 * the queue empty.
	 */
	private boolean running;
	
	private ReadWriteLock rwLock;
	private Lock readLock;
	private	Lock writeLock;
	
	/** 
	 * The operation set for the database, the element type is SqlOrder 
	 */
	private List<SqlOrder> pendingOrders;
	
	/** 
	 * Table change recorder, for send message on database change, Map<table_name, table_listener>
	 */
	private Map<String, TableChangeListener> observers;

	/**
	 * Bound to the Looper of the thread created in init, so every orderRunner run executes on that
	 * one thread, one at a time.
	 */
	private Handler handler;
	
	@Override
	public void init(Context context, String dbname, int dbversion) {
		dbHelper = new DatabaseHelper(context, dbname, null, dbversion);              
		
        // Fair mode hands the lock out roughly in arrival order.
        rwLock = new ReentrantReadWriteLock(true);
		
		readLock = rwLock.readLock();
		writeLock = rwLock.writeLock();
		
		pendingOrders = new ArrayList<SqlOrder>();
		

		// Create a Thread for the database usage
		HandlerThread thread = new HandlerThread("channelSDK");
		thread.start();
		handler = new Handler(thread.getLooper());
	}
	
	@Override
	public void postOrder(SqlOrder order) {
		boolean busy = false;
		boolean exist = false;
		
		writeLock.lock();			
		// SqlOrder does not override equals, so only the same instance posted twice is dropped.
		if( ! pendingOrders.contains(order) ) {
			pendingOrders.add(order);			
		}
		// Reading running under the write lock pairs with orderRunner clearing it under the lock.
		// Either the draining run still sees this order, or running is already false and a new run
		// is posted.
		busy = running;
		exist = scheduled;
		writeLock.unlock();
		
		// A run is already pending or draining, and it will pick this order up from the queue.
		if (busy || exist) return;
		
		// Update scheduled flag
		scheduled = true;
		// Schedule to execute the order which post to the database accessing Thread
		handler.postDelayed(orderRunner, DbConstants.POST_DELAY_MS);
	}
	
	@Override
	public synchronized void registerObserver(String tablename, TableChangeListener observer) {
		// A null table name or listener is ignored; registering a second listener for the same
		// table replaces the first.
		if (tablename == null || observer == null) return;
		
		// The map is created lazily; orderRunner treats a null map as having no observers and
		// skips collecting table names.
		if (observers == null) {
			observers = new ConcurrentHashMap<String, TableChangeListener>();
		}
		
		observers.put(tablename, observer);
	}
	
	private Runnable orderRunner = new Runnable() {
		@Override
		public void run() {			
			scheduled = false;
			// database initialization status check
			if (! dbOpened) {
				try {
					// The database is opened here on the worker thread, not in init. If the open
					// fails, the run returns with scheduled and running both false, the orders
					// stay queued, and the next postOrder schedules a retry.
					database = dbHelper.getWritableDatabase();
					dbOpened = (database != null && database.isOpen());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Give up if the database could not be opened
			if (! dbOpened) return;
			
			ArrayList<SqlOrder> insertLists = new ArrayList<SqlOrder>();
			SqlOrder order = null;
			
			running = true;
			boolean work = true;
			while (work) {
				order = null;
				insertLists.clear();
				// read locked
				readLock.lock();					
				{					
					// Takes the leading run of insert orders. For example, a queue of insert A,
					// insert B, query C yields a batch of A and B while C stays queued; a queue of
					// query C, insert D takes only C.
					if (pendingOrders.size() > 0) {
						//label for exit loop
						readAll:
						{
							order = pendingOrders.get(0);
							while (order.type == OrderType.ALYDBOrderTypeInsertData) {
								insertLists.add(order);
								pendingOrders.remove(order);
								order = null;
								
								// Leave the loop once the queue is empty
								if (pendingOrders.size() > 0) {
									order = pendingOrders.get(0);
								} else {
									// Inserts emptied the queue, so the pass leaves with order
									// null and the batch filled.
									break readAll;
								}
							}
							
							// When a batch was taken, order points at the next non-insert order;
							// it stays queued because the insert branch below takes precedence in
							// this pass.
							if (insertLists.size() == 0) {
								pendingOrders.remove(order);
							}							
						}
					} else {
						work = false;
						// Cleared only once the queue is empty, under the lock, so an order posted
						// after this schedules a new run.
						running = false;
					}
				}
				// reader unlocked
				readLock.unlock();
				
				if (! work) break;
				
				// names of the changed tables to notify
				List<String> tableNames = null;	
				
				try {
					// insert operation
					if (insertLists.size() > 0) {									
						// Table names are collected only when some observer is registered.
						if (observers != null) {	
							tableNames = new ArrayList<String>();
						}
						
						boolean transactionEnded = false;
						// All inserts in the batch commit together. If a statement throws, the
						// transaction ends without being marked successful, so the batch rolls
						// back; those orders have already left the queue and are not retried, and
						// no observer is notified.
						database.beginTransaction();
						try {							
							for (SqlOrder o : insertLists) {
								if (! TextUtils.isEmpty(o.sql)) {
									database.execSQL(o.sql);									
								}
								
								if (observers != null) {									
									if (! TextUtils.isEmpty(o.table) && tableNames != null) {										
										// Each table is notified once per batch; for example,
										// three inserts into one table give one onTableChanged
										// call.
										if (! tableNames.contains(o.table)) {
											tableNames.add(o.table);										
										}
									}
								}
							}
															
							database.setTransactionSuccessful();
							database.endTransaction();
							transactionEnded = true;
							
							// Send message on table change observed
							if (tableNames != null && tableNames.size() > 0) {
								for (String name : tableNames) {									
									TableChangeListener observer = observers.get(name);
									if (observer != null) {										
										observer.onTableChanged(name);
									}
								}
							}
						} catch (Throwable e) {
							// endTransaction is called again only if the failure came before it
							// ran, as from execSQL; a listener that throws after the commit skips
							// this step.
							if (! transactionEnded) {
								try {
									database.endTransaction();
								} catch (Throwable e1) {									
								}
							}							
							
							e.printStackTrace();							
						} finally {
							insertLists.clear();
						}						
					}					
					else if (order != null) {						
						// A query with empty sql matches no branch and is dropped without any
						// callback.
						if (! TextUtils.isEmpty(order.sql) && order.type == OrderType.ALYDBOrderTypeQueryData) {			
							// Query data
							Cursor cursor = null;
							try{
								// Through QueryResult, the callback takes ownership of the cursor
								// and must close it; when there is no callback, the cursor is
								// closed here instead.
								cursor = database.rawQuery(order.sql, null);
								
								QueryResult rset = new QueryResult();
								rset.setCursor(cursor);
								
								if (order.callback != null) {									
									order.callback.onQueryResult(order, rset);																	
								} else {
									if(cursor != null){
										cursor.close();
									}
								}
							}catch( Exception e ){
								e.printStackTrace();
								if(cursor != null){
									cursor.close();
								}
								continue;
							}
						}
						else if (order.type == OrderType.ALYDBOrderTypeExeVoidCall) {													
							// If there is void-call, call it
							if (order.callback != null) {
								// The callback gets the open database and runs on the worker
								// thread, so its work is serialised with every other order.
								order.callback.onExecuteVoidCall(order, database);
							} 							
						}
						else if (! TextUtils.isEmpty(order.sql) && (order.type == OrderType.ALYDBOrderTypeExeSql || order.type == OrderType.ALYDBOrderTypeResetSendState || order.type == OrderType.ALYDBOrderTypeDeleteData )) {			
							// Execute  sql action, like deleting or update message send status
							Boolean ok = false;
							try {								
								// A failure is swallowed and reported only as ok being false.
								database.execSQL(order.sql);
								ok = true;
							} catch (Exception e) {								
							}							
							
							// Report the execution result
							if (order.callback != null) {
								order.callback.onSqlResult(order, ok);
							}
						}
					}
				} catch (Throwable e) {
					// Catches anything thrown by callbacks, so one failing order does not end the
					// run; the loop moves on to its next pass.
					e.printStackTrace();					
				}
			}
		}
	};
}
