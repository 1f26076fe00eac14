/*
 * Holds numeric and flag settings for the database layer. POST_DELAY_MS sets how long
 * DatabaseServiceImpl.postOrder waits before its worker run starts draining the pending order
 * queue.
 */
package com.zaltavik.analysis.database;

public class DbConstants {
	// is DEBUG
	public static final boolean 		DEBUG							= false;
	public static final int 			THREAD_COUNT					= 4;
	public static final int 			BATCH_SIZE						= 16;
	public static final int 			RETRY_LIMIT						= 10;
	public static final int 			TIMEOUT_MS						= 6000;
	public static final int 			DELAY_MS						= 200;
	public static final int 			INTERVAL_MS						= 100;
	/** POST DELAY TIME */
	public static final int 			POST_DELAY_MS					= 50;
	public static final int 			CACHE_SIZE_MIN					= 16384;
	public static final int 			CACHE_SIZE_MAX					= 49152;
	public static final int 			MAX_LEVEL						= 3;
	public static final int 			KEY_LENGTH						= 16;
}
