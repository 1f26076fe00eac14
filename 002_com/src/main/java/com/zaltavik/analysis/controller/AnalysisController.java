/*
 * Central controller that brings up the analytics runtime and routes events into a local database
 * queue. start runs once: it builds a background HandlerThread, the shared SessionConfig, the
 * event sender and the database worker, then posts doInit onto that thread. doInit merges
 * persisted preferences (customer id, privacy flag, check-in time, saved key config) into the
 * config, starts the id-fetching task and replays events buffered before the database existed. The
 * controller also acts as the database's insert listener and as the sender's host, so inserts
 * re-trigger sending. It keeps user-id listeners and decides which event keys are open from the
 * last saved remote config.
 */
package com.zaltavik.analysis.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.database.DatabaseWorker;
import com.zaltavik.analysis.database.DbHelper;
import com.zaltavik.analysis.session.DbInsertListener;
import com.zaltavik.analysis.order.DbOrder;
import com.zaltavik.analysis.order.DbOrderCallback;
import com.zaltavik.analysis.order.DbOrderFactory;
import com.zaltavik.analysis.order.DbOrderType;
import com.zaltavik.analysis.event.AnalysisEvent;
import com.zaltavik.analysis.referrer.ReferrerTask;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitCallback;
import com.zaltavik.analysis.storage.db.HostCallback;
import com.zaltavik.analysis.session.SessionCallback;
import com.zaltavik.analysis.session.base.event.EventDbQueue;
import com.zaltavik.analysis.utils.ALYSDCardUtil;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.AppUtils;
import com.zaltavik.analysis.utils.prefs.ConfigHelper;
import com.zaltavik.analysis.utils.prefs.PrefKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 总控制类
 * 
 */
public class AnalysisController implements DbInsertListener, HostCallback {

	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile AnalysisController instance = null;

	public static AnalysisController getInstance() {
		if (instance == null) {
			synchronized (AnalysisController.class) {
				if (instance == null) {
					instance = new AnalysisController();
				}
			}
		}
		return instance;
	}

	/**
	 * Created in initialize and scheduled by doInit and after each debounced database insert;
	 * resumed by setUserId when a new id arrives.
	 */
	private SessionCallback dataSender;
	private DbHelper dbHelper;
	private SessionConfig config;

	private List<GetUerIdListener> userIdListeners;

	private Handler mHandler;

	private Context mContext;

	private String customerId;

	private InitCallback initDelegate;

	/**
	 * Not reset anywhere, so a second start call returns early and keeps the first context, ids
	 * and callback.
	 */
	private boolean started; // init只能被调用一次
	/**
	 * May be set true before start; doInit then persists it instead of reading the stored flag.
	 */
	private boolean privacyInfoDisabled;

	private long lastInsertTime;
	/**
	 * Holds events that arrive before dbHelper exists; doInit drains it into insertEvent once the
	 * worker is set up.
	 */
	private Vector<AnalysisEvent> pendingEvents = new Vector<AnalysisEvent>(10);
	private static final int MAX_PENDING_EVENTS = 256;

	private ReferrerTask referrerTask;

	/**
	 * Uses the application context so the singleton never holds an Activity, and gives every later
	 * handler task one dedicated background looper.
	 */
	private void initialize(Context ctx) {
		mContext = ctx.getApplicationContext();

		HandlerThread ht = new HandlerThread("avidlyanalysis_controller");
		ht.start();

		this.mHandler = new Handler(ht
				.getLooper());
		this.config = new SessionConfig();
		this.dataSender = new EventDbQueue();
		this.dataSender.setCallback(this);

		if (!ConfigHelper.isInitialized()) {
			ConfigHelper.init(mContext);
		}
	}

	public SessionConfig getConfig() {
		return config;
	}

	public void start(Context ctx, String productId, String channelId,
			boolean isforeign, InitCallback delegate) {
		if (started) {
			return;
		}
		// Must run before the fields below, because config and mHandler are created there.
		initialize(ctx);

		this.initDelegate = delegate;
		//如果是国外的
		ALYSDKConstant.ENABLE_UPLOAD = isforeign;

		this.config.channelId = channelId;
		this.config.productId = productId;
		this.config.productVersion = AppUtils.getGameVersion(mContext);
		// Loaded here, so a listener registered right after start hears a returning user's id.
		this.config.userId = ConfigHelper.getString(PrefKeys.USER_ID);

		// The database is created here on the caller's thread, before doInit is posted, so the
		// posted init and any replayed events already see a non-null dbHelper.
		this.dbHelper = new DatabaseWorker();
		this.dbHelper.initialize(mContext, "channelTable"
				+ AppUtils.getAppKey(mContext) + ".db", 4);
		this.dbHelper.addObserver("EventTable2", this);

		// A zero delay still moves the whole init onto the background thread instead of running it
		// inside start.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doInit(initDelegate);
			}
		}, 0L);

		started = true;
	}

	/**
	 * Turns logging on only when logging is off and a file named log.txt exists in the external
	 * data directory; any failure leaves the flag unchanged.
	 */
	private void checkDebugLogFile() {
		if (ALYSDKConstant.ENABLE_LOG == false) {
			try {
				String dataDir = ALYSDCardUtil.getExternalSDPath(mContext);
				Logger.log("xxx ==> dataDir: " + dataDir);
				if (!TextUtils.isEmpty(dataDir)) {
					File file = new File(dataDir);
					if (file.exists()) {
						file = new File(file, "log.txt");
						ALYSDKConstant.ENABLE_LOG = file.exists();
						Logger.log("xxx ==> dataDir exist: " + ALYSDKConstant.ENABLE_LOG);
					} else {
						Logger.log("xxx ==> dataDir path not exist ");
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	private void doInit(InitCallback delegate) {
		checkDebugLogFile();
		// 重置发送状态
		resetSendState();
		if (!NetworkMonitor.getInstance().isRegistered()) {
			NetworkMonitor.getInstance().register(mContext);
		}

		if (!this.privacyInfoDisabled) {
			int flag = ConfigHelper.getInt(PrefKeys.DISABLE_ACCESS_PRIVACY_INFO);

			this.privacyInfoDisabled = (flag == 1);
		} else {
			ConfigHelper.putInt(PrefKeys.DISABLE_ACCESS_PRIVACY_INFO, 1);

		}

		this.config.disableAccessPrivacyInfo = this.privacyInfoDisabled;

		// Merge rule: the in-memory id set through setCustomerId wins and overwrites the stored
		// one when they differ; a stored id is adopted only when no in-memory id was given.
		// Example: stored "A", set "B" gives "B" persisted; stored "A", none set gives "A".
		String resolvedCustomerId = ConfigHelper.getString(PrefKeys.CUSTOMER_ID);
		if (!TextUtils.isEmpty(resolvedCustomerId)) {
			if (TextUtils.isEmpty(this.customerId)
					|| resolvedCustomerId.equals(this.customerId)) {
				this.customerId = resolvedCustomerId;
			} else {
				resolvedCustomerId = this.customerId;
				ConfigHelper.putString(PrefKeys.CUSTOMER_ID, resolvedCustomerId);
			}
		} else {
			if (!TextUtils.isEmpty(this.customerId)) {
				resolvedCustomerId = this.customerId;
				ConfigHelper.putString(PrefKeys.CUSTOMER_ID, resolvedCustomerId);
			}
		}

		this.config.customerId = resolvedCustomerId;

		if (ALYSDKConstant.ENABLE_LOG) {
			Logger.log("===> xxx customerid: " + resolvedCustomerId);
			Logger.log("===> xxx customerid: " + resolvedCustomerId);
			Logger.log("===> xxx disableAccessPrivacyInfo: "
					+ this.privacyInfoDisabled);
			Logger.log("===> xxx disableAccessPrivacyInfo: "
					+ this.privacyInfoDisabled);
		}

		this.config.deviceId = AppUtils.getDeviceId(mContext);
		this.config.lastCheckInTime = ConfigHelper
				.getLong(PrefKeys.LAST_CHECKIN_TIME_KEY);// 上次checkin的时间

		// A non-empty stored check-in value is rewritten to "_CI"; an empty one is left as it is.
		if (!TextUtils.isEmpty(ConfigHelper
				.getString(PrefKeys.CHECKIN_KEY))) {
			ConfigHelper.putString(PrefKeys.CHECKIN_KEY,
					"_CI");
		}

		this.dataSender.schedule();// 任务的启动
		if (this.referrerTask == null) {
			this.referrerTask = new ReferrerTask();
		}
		// With no user id the fetch always runs. With an id, a missing advertising id triggers a
		// fetch and bumps the counter, so at most 3 such retries happen across launches; finding
		// one sets the counter to 3 and stops further retries.
		if (TextUtils.isEmpty(config.userId)) {// 没有userId时直接获取
			this.referrerTask.fetch();
		} else {// gaid为空时最多重试3次
			int tryTimes = ConfigHelper
					.getInt(PrefKeys.GAID_RETRY_TIMES);
			if (tryTimes < 3) {
				String gaid = AppUtils.getGaid(mContext);
				if (TextUtils.isEmpty(gaid)) {
					this.referrerTask.fetch();
					ConfigHelper.putInt(PrefKeys.GAID_RETRY_TIMES,
							tryTimes + 1);
				} else {
					ConfigHelper.putInt(PrefKeys.GAID_RETRY_TIMES, 3);
				}
			}
		}

		// Reloads the key config saved by the last saveConfig call, so isKeyOpen works before any
		// new config arrives.
		File filesDir = mContext.getFilesDir();
		if (filesDir.exists()) {
			filesDir = new File(filesDir, "config_json_"
					+ AppUtils.getAppKey(mContext) + ".txt");
			if (ALYSDKConstant.sDebugLog) {
				Logger.log("read Config file: " + filesDir.getName()
						+ ",exist: " + filesDir.exists());
			}

			String jsonstr = AppUtils.readFile(filesDir);
			if (!TextUtils.isEmpty(jsonstr)) {
				this.saveConfig(jsonstr);
			}
		}

		this.referrerTask.start();// 开始获取userId任务

		boolean ismainprocess = AppUtils.isMainProcess(mContext);
		
		// The init callback and the check-in event are limited to the main process, so other
		// processes of the app don't repeat them.
		if (ismainprocess) {
			if (delegate != null) {
				String reffer = ConfigHelper.getString(PrefKeys.RECEIVE_REFERRER);
				String userid = config.userId;
				if (ALYSDKConstant.ENABLE_LOG) {
					Logger.log("===> SQL_KEY_RECEIVE_REFFER: "
							+ reffer);
					Logger.log("===> userId: " + userid);
				}

				delegate.doBackgroundOnInting(reffer, userid);
			}

			if (this.shouldCheckIn()) {
				ALYAnalysisApi.checkInEvent();
			}
		}

		// The snapshot is taken and the shared buffer cleared first, so events added during the
		// replay go through insertEvent directly instead of being lost or replayed twice.
		if (this.pendingEvents.size() > 0) {
			try {
				Vector<AnalysisEvent> events = new Vector<AnalysisEvent>(
						pendingEvents);
				this.pendingEvents.clear();
				for (int s = events.size(); s > 0; s--) {
					AnalysisEvent ev = events.remove(0);
					this.insertEvent(ev);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Before start there is no config, so only the field is kept and doInit merges it later. After
	 * start a different id is persisted and the referrer fetch is rerun for it.
	 */
	public void setCustomerId(String customerId) {
		this.customerId = customerId;
		if (null == getInstance().getConfig()) {
			return;
		}
		if (TextUtils.isEmpty(this.customerId)) {
			return;
		}
		String curCustomerId = getInstance().getConfig().customerId;
		if (TextUtils.isEmpty(curCustomerId)
				|| !curCustomerId.equals(customerId)) {
			curCustomerId = this.customerId;
			ConfigHelper.putString(PrefKeys.CUSTOMER_ID, curCustomerId);

			getInstance().getConfig().customerId = customerId;

			if (this.referrerTask != null) {
				this.referrerTask.fetch();
			}
		}
	}

	/**
	 * Prefers the id resolved into the config; falls back to the raw field before start or while
	 * the config id is empty.
	 */
	public String getCustomerId() {
		if (null == getInstance().getConfig()) {
			return this.customerId;
		}
		String curCustomerId = getInstance().getConfig().customerId;
		if (TextUtils.isEmpty(curCustomerId)) {
			return this.customerId;
		}

		return curCustomerId;
	}

	/**
	 * Before start only the field is set; doInit then persists it and copies it into the config.
	 */
	public void disableAccessPrivacyInformation() {
		this.privacyInfoDisabled = true;
		if (null == getInstance().getConfig()) {
			return;
		}
		ConfigHelper.putInt(PrefKeys.DISABLE_ACCESS_PRIVACY_INFO, 1);
		getInstance().getConfig().disableAccessPrivacyInfo = true;

	}

	/**
	 * The first call ever records the current time itself and returns true, so a first-run caller
	 * need not call recordCheckIn. Later calls return true once more than 21,595,000 ms (six hours
	 * less five seconds) have passed, and leave recording to the caller.
	 */
	public boolean shouldCheckIn() {
		if (this.config == null) {
			return false;
		}

		if (this.config.lastCheckInTime == 0L) {// 还未checkin过
			this.recordCheckIn();// 记录最后一次checkin的时间
			return true;
		}
		long duration = System.currentTimeMillis() - this.config.lastCheckInTime;
		if (duration > 21595000L) {// 如果当前时间与最后一次checkin的时间超出约6小时，那么再checkin一次
			return true;
		}
		return false;
	}

	public void recordCheckIn() {// 记录最后一次checkin的时间
		if (this.config != null) {
			ConfigHelper.putLong(
					PrefKeys.LAST_CHECKIN_TIME_KEY,
					System.currentTimeMillis());

			this.config.lastCheckInTime = System
					.currentTimeMillis();

		}
	}

	/**
	 * setPackage limits delivery to receivers inside this app.
	 */
	public void broadcastKey(String key) {
		Intent intent = new Intent(ALYSDKConstant.BROADCAST_ACTION);
		intent.putExtra(ALYSDKConstant.EXTRA_KEY, key);
		intent.setPackage(getContext().getPackageName());
		getContext().sendBroadcast(intent);
	}

	public void unregistGetUserIdListener(GetUerIdListener listener) {
		if ((listener == null) || (this.userIdListeners == null)) {
			return;
		}
		synchronized (this.userIdListeners) {
			if (this.userIdListeners.contains(listener)) {
				this.userIdListeners.remove(listener);
			}
		}
	}

	public void registGetUserIdListener(GetUerIdListener listener) {
		if (listener == null) {
			return;
		}

		// The list is created lazily under a lock on the controller; later adds and removes lock
		// on the list itself.
		if (null == this.userIdListeners) {
			synchronized (this) {
				if (null == this.userIdListeners) {
					this.userIdListeners = new ArrayList<GetUerIdListener>();
				}
			}
		}

		synchronized (this.userIdListeners) {
			if (!this.userIdListeners.contains(listener)) {
				this.userIdListeners.add(listener);
			}
		}

		// A listener that registers after the userId is known is called at once, on the caller's
		// thread. Before start there is no config, so the listener waits for setUserId.
		if (config != null && !TextUtils.isEmpty(config.userId)) {
			// 如果userId不为空，直接回调
			listener.onSuccess(this.config.userId);
		}
	}

	/**
	 * Requires start to have run, since config is read directly. Empty ids are ignored.
	 */
	public void setUserId(String userId) {

		if (TextUtils.isEmpty(userId)) {
			return;
		}

		// 新userId与旧userId不同，替换旧id
		boolean changed = TextUtils.isEmpty(config.userId)
				|| !config.userId.equals(userId);

		// Only a real change persists the id, resumes the sender and notifies listeners; repeating
		// the same id skips all three.
		if (changed) {
			getConfig().userId = userId;
			ConfigHelper.putString(PrefKeys.USER_ID, userId);
			if (!TextUtils.isEmpty(userId)) {
				this.dataSender.resume();
				notifyUserIdListeners();// 当获取userId成功后，通知监听者
			}

		}

		// userId就绪后1秒通知初始化回调
		if (initDelegate != null
				&& (initDelegate.isApkPromotion() || !TextUtils
						.isEmpty(ConfigHelper
								.getString(PrefKeys.RECEIVE_REFERRER)))) {
			// Runs on the controller thread one second later, and is posted even when the id did
			// not change, as long as the delegate reports a promotion or a referrer is stored.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (ALYSDKConstant.sDebugLog) {
						Logger.log("===> Reffer GetterTask will restart after userid ok.");
					}

					if (initDelegate != null) {
						initDelegate.doSomethingAfterInit();
					}
				}
			}, 1000L);
		}
	}

	private void notifyUserIdListeners() {
		if ((this.userIdListeners == null)
				|| TextUtils.isEmpty(this.config.userId)) {
			return;
		}

		try {
			// Listeners are copied under the lock and called outside it, so a callback can
			// unregister without a lock conflict. One that throws does not stop the others.
			ArrayList<GetUerIdListener> listeners = new ArrayList<GetUerIdListener>();
			synchronized (this.userIdListeners) {
				listeners.addAll(this.userIdListeners);
			}
			for (GetUerIdListener lis : listeners) {
				try {
					lis.onSuccess(this.config.userId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Accepts 1 to 128 characters, each printable ASCII from 32 to 126. Example: "level_up"
	 * passes; a key with a tab (9) or any non-ASCII letter fails.
	 */
	private boolean isValidKey(String key) {
		if (TextUtils.isEmpty(key)) {
			return false;
		}

		final int len = key.length();

		if (len > 128) {
			if (ALYSDKConstant.ENABLE_LOG) {
				Logger.log("the key's length: " + len);
			}
			return false;
		}

		char[] arr = key.toCharArray();
		for (char ch : arr) {
			if ((ch < 32) || (ch >= 127)) {
				if (ALYSDKConstant.ENABLE_LOG) {
					Logger.log("the key invalid char: " + ch);
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Keys default to open: only a valid key with an entry in the saved keys map is checked, and
	 * then it is open only when that entry's open value equals "1".
	 */
	public boolean isKeyOpen(String key) {

		if (!isValidKey(key)) {
			return false;
		}

		if ((config == null) || (config.configMap == null)) {
			return true;
		}

		boolean result = true;

		Object keys = config.configMap.get(PrefKeys.SQL_KEYS);
		if (keys == null || !(keys instanceof Map)) {
			return true;
		}

		Map map = (Map) keys;
		if (!map.containsKey(key)) {
			return true;
		}

		Object obj = map.get(key);
		if (obj instanceof JSONObject) {
			JSONObject jsonObject = (JSONObject) obj;
			String openstr = jsonObject.optString(ALYSDKConstant.OPEN_KEY);
			if (openstr != null) {
				result = openstr.equals("1");
			}
		}

		return result;

	}

	/**
	 * The raw text is written to disk before parsing, so the file is replaced even if parsing then
	 * throws; the in-memory map is cleared and refilled under its lock so readers see the version
	 * and keys together.
	 */
	public void saveConfig(String json) {// 配置信息的设置
		if ((!TextUtils.isEmpty(json)) && (!"null".equals(json))) {
			try {
				File dir = mContext.getFilesDir();
				if (!dir.exists()) {
					dir.mkdirs();
				}

				File file = new File(dir, "config_json_"
						+ AppUtils.getAppKey(mContext) + ".txt");
				if (ALYSDKConstant.sDebugLog) {
					Logger.log("setConfig saved file: " + file.getName()
							+ ",exist: " + file.exists());
				}

				AppUtils.writeFile(json, file);

				JSONObject jsonObject = new JSONObject(json);
				String ver = jsonObject.optString(ALYSDKConstant.CONFIG_VER_KEY);
				String keys = jsonObject.optString(ALYSDKConstant.KEYS_KEY);

				if (ALYSDKConstant.sDebugLog) {
					Logger.log("ver:" + ver);
					Logger.log("keys:" + keys);
				}

				if (this.config.configMap == null) {
					this.config.configMap = new ConcurrentHashMap();
				}

				Map map = parseKeyMap(keys);
				synchronized (this.config.configMap) {
					this.config.configMap.clear();
					this.config.configMap.put(PrefKeys.SQL_CONFIG_VER, ver);
					this.config.configMap.put(PrefKeys.SQL_KEYS, map);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Entries whose value is not itself a JSON object are skipped one by one; a top-level parse
	 * error returns whatever was collected.
	 */
	private Map<String, JSONObject> parseKeyMap(String keys) {
		Map<String, JSONObject> result = new ConcurrentHashMap();
		if (TextUtils.isEmpty(keys)) {
			return result;
		}

		try {
			JSONObject jsonObject = new JSONObject(keys);
			Iterator it = jsonObject.keys();
			while (it.hasNext()) {
				String k = (String) it.next();
				Object o = jsonObject.get(k);
				String json = o.toString();
				try {
					JSONObject obj = new JSONObject(json);
					result.put(k, obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public Context getContext() {
		return this.mContext;
	}

	public Handler getHandler() {
		return this.mHandler;
	}

	/**
	 * Resets every row that is not already in state '1' or has a non-zero fail count.
	 */
	private void resetSendState() {
		String sql = "UPDATE EventTable2 set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0";
		DbOrder order = DbOrderFactory.createSqlOrder(sql,
				DbOrderType.ALYDBOrderTypeResetSendState);
		executeOrder(order);

	}

	/**
	 * Orders are dropped silently until start has created dbHelper.
	 */
	public void executeOrder(DbOrder order) {
		if ((order != null) && (this.dbHelper != null)) {
			this.dbHelper.enqueue(order);
		}
	}

	/**
	 * Without a database the event is buffered. Once the buffer holds more than 256, the loop
	 * removes 7 of the oldest (i counts 1 to 7) before adding, which keeps it near that cap.
	 */
	public void insertEvent(AnalysisEvent ev) {
		if ((ev == null) || (this.dbHelper == null)) {
			if (ev != null) {
				if (pendingEvents.size() > MAX_PENDING_EVENTS) {
					int i = 0;
					while (++i < 8) {
						pendingEvents.remove(0);
					}
				}
				pendingEvents.add(ev);
			}
			return;
		}

		DbOrder order = new DbOrder();

		order.type = DbOrderType.ALYDBOrderTypeInsertData;

		if (ev.msgKey == null) {
			ev.msgKey = "";
		}

		// Every inserted row starts in state 1 with a non-null msgKey and a non-zero date,
		// matching the state resetSendState restores.
		if (ev.sendState != 1) {
			ev.sendState = 1;
		}

		if (ev.date == 0L) {
			ev.date = System.currentTimeMillis();
		}

		// Text columns are quoted and escaped; sendState, level and date are written as bare
		// numbers.
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ");
		sql.append("EventTable2");
		sql.append("(key, sendState, value, msgKey, level, date) VALUES ('");
		sql.append(escapeSql(ev.key)).append('\'').append(',');
		sql.append(ev.sendState).append(',').append('\'');
		sql.append(escapeSql(ev.value)).append('\'').append(',').append('\'');
		sql.append(escapeSql(ev.msgKey)).append('\'').append(',');
		sql.append(ev.level).append(',');
		sql.append(ev.date).append(')');

		order.sql = sql.toString();
		order.tableName = "EventTable2";
		dbHelper.enqueue(order);

	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(Object value) {
		// Doubles single quotes, so it's becomes it''s inside the SQL literal; a null value
		// becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}

	@Override
	public void onDatabaseInserted(String tableName) {
		if (ALYSDKConstant.sDebugLog) {
			Logger.log("onDBInserted call for tableName:" + tableName);
		}

		// Inserts within 12 ms of the last accepted one are ignored, so a burst schedules the
		// sender once.
		if (lastInsertTime > 0L) {
			long sinceLastChange = System.currentTimeMillis() - lastInsertTime;
			if (sinceLastChange < 12L) {
				// 避免短时间内被频繁调用
				if (ALYSDKConstant.sDebugLog) {
					Logger.log("onDatabaseDidInsertData, 两次通知的时间太短，dxtime:"
							+ sinceLastChange);
				}
				return;
			}
		}

		lastInsertTime = System.currentTimeMillis();
		if (ALYSDKConstant.sDebugLog) {
			Logger.log("onDatabaseDidInsertData, will call notifyDatabaseDidInsertEvent");
		}

		this.dataSender.schedule();
	}

	@Override
	public void queueCallback(DbOrderCallback cb, Object value) {
		DbOrder order = DbOrderFactory.createCallbackOrder(cb, value);
		this.dbHelper.enqueue(order);
	}

	@Override
	public boolean isNetworkAllowed() {
		if (mContext != null) {
			return AppUtils.isNetworkAvailable(mContext);
		} else {
			return true;
		}

	}


	@Override
	public boolean hasUserId() {
		return !TextUtils.isEmpty(getConfig().userId);
	}

}
