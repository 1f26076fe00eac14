/*
 * Runs an analytics SDK core as a single per-process controller. start sets up a background
 * HandlerThread, opens the event database and subscribes to changes in its event table, then posts
 * refreshValues to that thread. refreshValues reloads stored settings (user id, customer id,
 * privacy flag, refresh time, cached remote config), requests basic data and replays events
 * buffered before startup. Changes to the event table and the arrival of a user id prompt the
 * SessionExecutor to query. The SessionExecutor calls back through execute, isNetworkAvailable and
 * isUserReady. Shared values live in one ControllerState that other code reads through getState.
 */
package com.zaltavik.analysis.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.basicdata.BasicDataManager;
import com.zaltavik.analysis.basicdata.conversion.AFConversionDataResultListener;
import com.zaltavik.analysis.basicdata.payuserlayer.PayUserLayerDataListener;
import com.zaltavik.analysis.basicdata.useradlayer.UserAdLayerDataListener;
import com.zaltavik.analysis.database.helper.TableChangeListener;
import com.zaltavik.analysis.database.order.OrderCallback;
import com.zaltavik.analysis.database.order.OrderType;
import com.zaltavik.analysis.database.order.SqlOrder;
import com.zaltavik.analysis.database.order.SqlOrders;
import com.zaltavik.analysis.database.service.DatabaseService;
import com.zaltavik.analysis.database.service.DatabaseServiceImpl;
import com.zaltavik.analysis.event.EventBuilder;
import com.zaltavik.analysis.event.EventRecord;
import com.zaltavik.analysis.session.SessionCallback;
import com.zaltavik.analysis.session.SessionExecutor;
import com.zaltavik.analysis.session.queue.db.DbSessionQueue;
import com.zaltavik.analysis.network.monitor.NetworkMonitor;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.AlySdk;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitDelegate;
import com.zaltavik.analysis.strings.ConfigKeys;
import com.zaltavik.analysis.utils.ALYSDCardUtil;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.CommonUtils;
import com.zaltavik.analysis.utils.DeviceInfoUtils;
import com.zaltavik.analysis.utils.JsonUtils;
import com.zaltavik.analysis.utils.prefs.PreferenceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisController implements SessionCallback, TableChangeListener {

    private static volatile AnalysisController instance = null;

    /**
     * Double-checked locking on a volatile field, so every caller in the process shares one
     * controller and all of its buffers and state.
     */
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
     * Its public fields are written here and by other code through getState; the same object is
     * kept for the controller's lifetime.
     */
    private ControllerState state = new ControllerState();

    // 事件数据库服务
    private DatabaseService dbWriter = new DatabaseServiceImpl();

    private BasicDataManager basicDataManager;

    // 会话监听
    private SessionExecutor sessionTracker = new DbSessionQueue();

    // 工作线程的Handler
    private Handler handler;


    private Context mContext;

    private String customerId;

    private boolean accessPrivacyDisabled;

    private InitDelegate initDelegate;

    private AFConversionDataResultListener conversionDataListener;

    // 启动工作线程
    private void setupWorker(Context context) {
        try {
            // Only the application context is kept, so the long-lived singleton does not hold on
            // to an Activity.
            mContext = context.getApplicationContext();
            HandlerThread thread = new HandlerThread("analysis_controller");
            thread.start();
            handler = new Handler(thread.getLooper());

            // The session executor calls back into this controller for orders, network checks and
            // user readiness, so the callback must be set before any scheduleQuery.
            sessionTracker.setCallback(this);

            // Preferences must be ready before start reads the stored user id and refresh time
            // right after this returns.
            if (!PreferenceUtils.isInitialized()) {
                PreferenceUtils.init(mContext);
            }
        } catch (Throwable e) {
            // donothing
        }
    }


    public ControllerState getState() {
        return state;
    }


    /**
     * Volatile so that recordEvent and isTimeToRefresh, called from other threads, see the flag
     * that start sets.
     */
    private volatile boolean started = false;

    /**
     * 初始化，初始化后启动子线程进行事件数据的缓存、上传等工作
     */
    public void start(Context context, String productId, String channelId, boolean isforeign, InitDelegate delegate) {
        // start is one-shot. started is set once every step that can throw has run, so a call that
        // threw earlier can be retried, and before the refresh is posted, so the refresh sees it.
        if (started) {
            return;
        }
        try {
            // 线程、协调器
            setupWorker(context);

            initDelegate = delegate;

            ALYSDKConstant.reportEnabled = isforeign;
            // 1. 事件数据库监听
            state.channelId = channelId;
            state.productId = productId;

            // The database file name carries the per-app name suffix, and the schema version
            // passed is 4.
            dbWriter.init(mContext, ConfigKeys.DB_NAME_PREFIX + CommonUtils.getNameSuffix(mContext) + ".db", 4);
            // Every change to the event table now reaches onTableChanged, which throttles it and
            // asks the session executor to query.
            dbWriter.registerObserver(ConfigKeys.EVENT_TABLE_NAME, this);

            state.userId = PreferenceUtils.getString(ConfigKeys.KEY_USER_ID);
            state.lastRefreshTime = PreferenceUtils.getLong(ConfigKeys.KEY_LAST_REFRESH_TIME);
            started = true;

            // 2. 先刷新配置
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshValues(initDelegate);
                    } catch (Throwable e) {
                        // donothing
                    }
                }
            }, 0);
        } catch (Throwable e) {
            // donothing
        }
    }


    //==============================================================================================
    // 刷新应用配置
    private final static int MAX_PENDING_EVENTS = 512;

    /**
     * Holds events recorded before start set started; Vector gives synchronized add and remove
     * across threads.
     */
    private Vector<EventRecord> pendingEvents = new Vector<EventRecord>(10);

    /**
     * Turns debug mode on when a flag file exists in the external data dir; once on it stays on,
     * because later calls return at once.
     */
    private void checkExternalDataDir() {
        if (ALYSDKConstant.debugMode) {
            return;
        }
        try {
            String dataDir = ALYSDCardUtil.getExternalSDPath(mContext);
            AlyLogger.debug("xxx ==> dataDir: " + dataDir);
            if (!TextUtils.isEmpty(dataDir)) {
                File file = new File(dataDir);
                if (file.exists()) {
                    file = new File(file, ConfigKeys.DEBUG_FLAG_FILE_NAME);
                    ALYSDKConstant.debugMode = file.exists();
                    AlyLogger.debug("xxx ==> dataDir exist: " + ALYSDKConstant.debugMode);
                } else {
                    AlyLogger.debug("xxx ==> dataDir path not exist ");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    private void refreshValues(final InitDelegate delegate) {
        // A failed refresh of the config values is only logged, and the rest of startup still
        // runs.
        if (!ConfigKeys.freshValues()) {
            AlyLogger.debug("freshValues failed, exist empty values.");
        }

        // Runs before the privacy and customer id steps so that their debug logging can take
        // effect on this start.
        checkExternalDataDir();

        // 重置发送状态
        resetSendState();

        //判断网络联通状态
        if (!NetworkMonitor.getInstance().isRegistered()) {
            // Registered only once per process, even if refreshValues runs again.
            NetworkMonitor.getInstance().register(mContext);
        }

        //重新赋值是否禁止上传隐私信息
        if (!accessPrivacyDisabled) {
            // Stored value 1 means disabled. If disableAccessPrivacyInformation already ran, the
            // in-memory true is written back instead, so the flag only ever goes from off to on
            // here.
            int disableAccessPrivacyInfo = PreferenceUtils.getInt(ConfigKeys.KEY_DISABLE_ACCESS_PRIVACY_INFO);
            accessPrivacyDisabled = disableAccessPrivacyInfo == 1 ? true : false;
        } else {
            PreferenceUtils.putInt(ConfigKeys.KEY_DISABLE_ACCESS_PRIVACY_INFO, 1);
        }
        state.accessPrivacyDisabled = accessPrivacyDisabled;

        // An id set through setCustomerId wins and overwrites the stored one. For example, with
        // stored "A" and set "B", "B" is saved. With stored "A" and none set, the field becomes
        // "A". With neither, state gets the empty stored value.
        String resolvedCustomerId = PreferenceUtils.getString(ConfigKeys.KEY_CUSTOMER_ID);
        if (!TextUtils.isEmpty(resolvedCustomerId)) {
            if (!TextUtils.isEmpty(customerId) && !resolvedCustomerId.equals(customerId)) {
                resolvedCustomerId = customerId;
                PreferenceUtils.putString(ConfigKeys.KEY_CUSTOMER_ID, resolvedCustomerId);
            } else {
                customerId = resolvedCustomerId;
            }
        } else {
            if (!TextUtils.isEmpty(customerId)) {
                resolvedCustomerId = customerId;
                PreferenceUtils.putString(ConfigKeys.KEY_CUSTOMER_ID, resolvedCustomerId);
            }
        }
        state.customerId = resolvedCustomerId;

        if (ALYSDKConstant.debugMode) {
            AlyLogger.debug("===> xxx customerid: " + resolvedCustomerId);
            AlyLogger.debug("===> xxx customerid: " + resolvedCustomerId);

            AlyLogger.debug("===> xxx disableAccessPrivacyInfo: " + accessPrivacyDisabled);
            AlyLogger.debug("===> xxx disableAccessPrivacyInfo: " + accessPrivacyDisabled);
        }

        state.appVersionCode = DeviceInfoUtils.getVersionCode(mContext);

        // The flag is overwritten only when it already holds something; an empty flag stays empty.
        if (!TextUtils.isEmpty(PreferenceUtils.getString(ConfigKeys.KEY_CI_FLAG))) {
            PreferenceUtils.putString(ConfigKeys.KEY_CI_FLAG, ConfigKeys.SESSION_START_EVENT);
        }

        // Lets the session executor look at events left over from earlier runs.
        sessionTracker.scheduleQuery();

        if (basicDataManager == null) {
            basicDataManager = new BasicDataManager();
        }

        if (TextUtils.isEmpty(state.userId)) {
            // With no stored user id, one is requested on every start.
            basicDataManager.requestUserId();
        } else {
            // 已有userId但gaid为空时，最多补偿请求3次
            int tryTimes = PreferenceUtils.getInt(ConfigKeys.KEY_GAID_TRY_TIMES);
            // A user id with no advertising id gets at most three extra requests across starts.
            // The counter goes 0→1→2→3 on empty results; a non-empty gaid jumps it straight to 3
            // and ends the checks.
            if (tryTimes < 3) {
                String gaid = CommonUtils.getGaid(mContext);
                if (TextUtils.isEmpty(gaid)) {
                    basicDataManager.requestUserId();
                    PreferenceUtils.putInt(ConfigKeys.KEY_GAID_TRY_TIMES, tryTimes + 1);
                } else {
                    PreferenceUtils.putInt(ConfigKeys.KEY_GAID_TRY_TIMES, 3);
                }
            }
        }

        // 更新配置
        File file = mContext.getFilesDir();
        // Reapplies the config cached by the last applyRemoteConfig; the file name matches the one
        // written there, and applying rewrites the same file.
        if (file.exists()) {
            file = new File(file, ConfigKeys.CONFIG_FILE_PREFIX + "_" + CommonUtils.getNameSuffix(mContext) + ".txt");
            String jsonConfig = CommonUtils.readFile(file);
            if (!TextUtils.isEmpty(jsonConfig)) {
                applyRemoteConfig(jsonConfig);
            }
        }

        // 在子线程中请求基础数据
        basicDataManager.requestBasicData();

        // 是否是主进程
        boolean ismainprocess = CommonUtils.isMainProcess(mContext);
        // Only the main process informs the delegate and records a session start. isTimeToRefresh
        // stamps the time, so a start inside the same window records none.
        if (ismainprocess) {
            if (delegate != null) {
                delegate.doBackgroundOnInting(PreferenceUtils.getString(ConfigKeys.KEY_REFERRER), state.userId);
            }
            if (isTimeToRefresh()) {
                AlySdk.recordSessionStart();
            }
        }

        // 处理缓存中的event
        if (pendingEvents.size() > 0) {
            try {
                // started is already true here, so each replayed event goes to the database
                // instead of back into the buffer. Taking from the front of the copy keeps the
                // recorded order.
                Vector<EventRecord> list = new Vector<EventRecord>(pendingEvents);
                pendingEvents.clear();
                for (int size = list.size(); size > 0; size--) {
                    recordEvent(list.remove(0));
                }
            } catch (Exception e) {
                // donothing
            }
        }
    }

    //==============================================================================================
    public void setCustomerId(String customerId) {
        // Before start the value is only kept in the field, and refreshValues persists it. Later,
        // a different id is saved at once and triggers a new user id request once the basic-data
        // manager exists.
        this.customerId = customerId;
        if (null != AnalysisController.getInstance().getState() && !TextUtils.isEmpty(this.customerId)) {
            String curCustomerId = AnalysisController.getInstance().getState().customerId;
            if (TextUtils.isEmpty(curCustomerId) || !curCustomerId.equals(this.customerId)) {
                curCustomerId = this.customerId;
                PreferenceUtils.putString(ConfigKeys.KEY_CUSTOMER_ID, curCustomerId);
                AnalysisController.getInstance().getState().customerId = curCustomerId;

                if (basicDataManager != null) {
                    basicDataManager.requestUserId();
                }
            }
        }
    }


    public String getCustomerId() {
        // The state value takes precedence; the field is the fallback while state has no customer
        // id.
        if (null == AnalysisController.getInstance().getState()) {
            return customerId;
        }
        String curCustomerId = AnalysisController.getInstance().getState().customerId;
        if (TextUtils.isEmpty(curCustomerId)) {
            return customerId;
        }
        return curCustomerId;
    }

    public void disableAccessPrivacyInformation() {
        // The field is kept as well, so the next refreshValues writes 1 again rather than reading
        // a stored 0.
        accessPrivacyDisabled = true;
        if (null != AnalysisController.getInstance().getState()) {
            PreferenceUtils.putInt(ConfigKeys.KEY_DISABLE_ACCESS_PRIVACY_INFO, 1);
            AnalysisController.getInstance().getState().accessPrivacyDisabled = true;
        }
    }


    /**
     * 是否到上传时间
     */
    public synchronized boolean isTimeToRefresh() {
        // Synchronized so that checking and stamping the time happen together. Before start it
        // never reports due, so no time is stamped.
        if (state == null || !started) {
            return false;
        }

        // No stored time (0) counts as due, and the time is stamped at once.
        if (state.lastRefreshTime == 0) {
            updateRefreshTime();
            return true;
        }

        // Refresh is due once more than 21,595,000 ms (5 h 59 min 55 s) have passed since the
        // stored refresh time. The time is stamped here too, so only one caller sees it due.
        if (System.currentTimeMillis() - state.lastRefreshTime > 21595000L) {
            updateRefreshTime();
            return true;
        }
        return false;
    }

    public void updateRefreshTime() {
        if (state == null) {
            return;
        }
        // The stored and in-memory times come from two separate clock reads and can differ by a
        // few milliseconds.
        PreferenceUtils.putLong(ConfigKeys.KEY_LAST_REFRESH_TIME, System.currentTimeMillis());
        state.lastRefreshTime = System.currentTimeMillis();
    }

    //==============================================================================================

    private List<GetUerIdListener> userIdListeners;

    /**
     * 注销监听器
     *
     * @param listener
     */
    public void unregistGetUserIdListener(GetUerIdListener listener) {
        // Does nothing when no listener was ever registered.
        if (listener == null) return;
        if (userIdListeners != null) {
            synchronized (userIdListeners) {
                if (userIdListeners.contains(listener)) {
                    userIdListeners.remove(listener);
                }
            }
            return;
        }
    }

    /**
     * 注册listener监听userId的返回
     *
     * @param listener
     */
    public void registGetUserIdListener(GetUerIdListener listener) {
        // The list is created lazily under the controller's lock, and a listener registered twice
        // is kept once. If a user id is already known, the listener is called right away on the
        // caller's thread.
        if (listener == null) return;
        if (userIdListeners == null) {
            synchronized (this) {
                if (userIdListeners == null) {
                    userIdListeners = new ArrayList<GetUerIdListener>();
                }
            }
        }

        synchronized (userIdListeners) {
            if (!userIdListeners.contains(listener)) {
                userIdListeners.add(listener);
            }
        }

        // 如果userId已经存在，直接返回
        if (!TextUtils.isEmpty(state.userId)) {
            listener.onSuccess(state.userId);
        }
    }

    public void setUserId(String userId) {
        // Empty ids are ignored. Only a new or changed id is saved, wakes the session executor and
        // notifies listeners.
        if (TextUtils.isEmpty(userId)) {
            return;
        }

        // 更新userId
        if (TextUtils.isEmpty(state.userId) || !state.userId.equals(userId)) {
            state.userId = userId;
            PreferenceUtils.putString(ConfigKeys.KEY_USER_ID, userId);

            // userId存在了，启动会话检查
            if (!TextUtils.isEmpty(userId)) {
                sessionTracker.onUserReady();
                // 通知listener
                notifyUserIdListeners();
            }
        }

        // This check runs whether or not the id changed. When the delegate reports a promotion or
        // a referrer is stored, doSomethingAfterInit runs on the worker 1000 ms later, and each
        // call schedules one run.
        if (initDelegate != null && (initDelegate.isApkPromotion() || !TextUtils.isEmpty(PreferenceUtils.getString(ConfigKeys.KEY_REFERRER)))) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (initDelegate != null)
                        initDelegate.doSomethingAfterInit();
                }
            }, 1000);
        }
    }

    private void notifyUserIdListeners() {
        if (userIdListeners == null || TextUtils.isEmpty(state.userId)) {
            return;
        }

        try {
            // Listeners are copied under the lock and called outside it, so a callback can
            // register or unregister without deadlocking on the list.
            ArrayList<GetUerIdListener> list = new ArrayList<GetUerIdListener>();
            synchronized (userIdListeners) {
                list.addAll(userIdListeners);
            }
            for (GetUerIdListener listener : list) {
                listener.onSuccess(state.userId);
            }
        } catch (Exception ig) {
            // donothing
        }
    }

    private boolean isValidKey(String key) {
        // A valid key is 1 to 128 chars of printable ASCII (32 to 126). "my_event" passes; a tab
        // (9) or 'é' (233) fails.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        int len = key.length();
        // key的长度最大为128个字符
        if (len > 128) {
            if (ALYSDKConstant.debugMode) {
                AlyLogger.debug("the key's length: " + len);
            }
            return false;
        }

        // 判断key是否有无效字符
        char[] chars = key.toCharArray();
        for (char ch : chars) {
            if (ch < 32 || ch >= 127) {
                if (ALYSDKConstant.debugMode) {
                    AlyLogger.debug("the key invalid char: " + ch);
                }
                return false;
            }
        }

        return true;
    }

    /**
     * key是否可用
     *
     * @param key
     */
    public boolean isKeyEnabled(String key) {
        // With no remote config or no key map, every valid key is enabled, and so is any key
        // missing from the map.
        if (!isValidKey(key)) {
            return false;
        }
        if (state == null || state.remoteConfig == null) {
            return true;
        }
        Object keys = state.remoteConfig.get(ConfigKeys.KEY_EVENT_KEYS);

        if (keys == null || !(keys instanceof Map)) {
            return true;
        }

        Map map = (Map) keys;
        if (map.containsKey(key)) {
            Object o = map.get(key);
            // optString gives "" when the field is absent, so an entry without it disables the
            // key. For example, {"open":"0"} disables it and {"open":1} reads as "1" and enables
            // it.
            if (o instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) o;
                String openstr = jsonObject.optString(ConfigKeys.JSON_OPEN);
                if (openstr != null) {
                    return openstr.equals("1");
                }
            }
        }
        return true;
    }

    /**
     * 应用远程配置
     */
    public void applyRemoteConfig(String json) {
        // The literal text "null", as well as empty input, is ignored and leaves the current
        // config and cache file untouched.
        if (TextUtils.isEmpty(json) || "null".equals(json)) {
            return;
        }

        try {
            File file = mContext.getFilesDir();
            if (!file.exists()) {
                file.mkdirs();
            }
            // The raw text is cached before it is parsed, so the file holds it even if parsing
            // then throws and the in-memory config stays unchanged.
            file = new File(file, ConfigKeys.CONFIG_FILE_PREFIX + "_" + CommonUtils.getNameSuffix(mContext) + ".txt");
            CommonUtils.writeFile(json, file);

            JSONObject jsonObject = new JSONObject(json);
            String ver = jsonObject.optString(ConfigKeys.JSON_VERSION);
            String keys = jsonObject.optString(ConfigKeys.JSON_KEYS);

            // Created on first use as a ConcurrentHashMap so that readers on other threads never
            // see a null map after this point.
            if (state.remoteConfig == null) {
                state.remoteConfig = new ConcurrentHashMap<String, Object>();
            }

            Map keyMaps = parseKeyMaps(keys);
            // Clearing and refilling under the map's lock replaces the whole config in one step
            // for code that holds the same lock.
            synchronized (state.remoteConfig) {
                state.remoteConfig.clear();
                state.remoteConfig.put(ConfigKeys.KEY_CONFIG_VERSION, ver);
                state.remoteConfig.put(ConfigKeys.KEY_EVENT_KEYS, keyMaps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Map<String, JSONObject> parseKeyMaps(String json) {
        // Each top-level value is re-parsed from its string form, and values that are not objects
        // are skipped. {"login":{"open":"1"},"x":5} yields only "login". Empty or unparsable input
        // gives an empty map.
        Map<String, JSONObject> map = new ConcurrentHashMap<String, JSONObject>();
        if (TextUtils.isEmpty(json)) {
            // donothing
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.get(key).toString();

                    try {
                        map.put(key, new JSONObject(value));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    public Context getContext() {
        return mContext;
    }


    public Handler getHandler() {
        return handler;
    }

    //==============================================================================================
    // 重置未发送标识
    private void resetSendState() {
        // Sets sendState '1' and failtime 0 on every row that differs in either column. It runs
        // through the order queue like any other statement.
        String sql = "UPDATE " + ConfigKeys.EVENT_TABLE_NAME + " set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0";
        SqlOrder order = SqlOrders.sqlOrder(sql, OrderType.ALYDBOrderTypeResetSendState);
        postOrder(order);
    }

    /**
     * 提交订单
     *
     * @param order
     */
    public void postOrder(SqlOrder order) {
        // A null order is ignored.
        if (order == null || dbWriter == null) {
            return;
        }

        dbWriter.postOrder(order);
    }


    /**
     * 添加事件，事件上传前先缓存在本地的db中
     *
     * @param event
     */
    public void recordEvent(EventRecord event) {
        // Until start sets started, events are kept in memory and replayed by refreshValues.
        if (event != null && dbWriter != null && started) {
            SqlOrder order = EventBuilder.buildInsertOrder(event);
            dbWriter.postOrder(order);
        } else if (event != null) {
            //超过512条记录时 剔除最早的7条数据
            if (pendingEvents.size() > MAX_PENDING_EVENTS) {
                int i = 0;
                while (++i < 8) {
                    pendingEvents.remove(0);
                }
            }
            pendingEvents.add(event);
        }
    }

    /**
     * 数据库发生了改变，要触发检查了
     *
     * @param tablename
     */
    private long lastTableChangeTime = 0;

    @Override
    public void onTableChanged(String tablename) {
        // Changes less than 12 ms after the last accepted one are dropped. The first change always
        // passes because the stored time starts at 0.
        if (lastTableChangeTime > 0) {
            long sinceLastChange = System.currentTimeMillis() - lastTableChangeTime;
            if (sinceLastChange < 12) {
                return;
            }
        }
        lastTableChangeTime = System.currentTimeMillis();
        if (sessionTracker != null) {
            sessionTracker.scheduleQuery();
        }
    }

    //==============================================================================================
    // SessionCallback
    @Override
    public void execute(OrderCallback callback, Object o) {
        if (dbWriter != null) {
            // The callback and its argument are wrapped as an order, so session work runs in turn
            // on the database service's queue.
            SqlOrder order = SqlOrders.voidCallOrder(callback, o);
            dbWriter.postOrder(order);
        }
    }

    @Override
    public boolean isNetworkAvailable() {
        // Before start sets the context, the network is reported available.
        if (mContext != null)
            return CommonUtils.isNetworkAvailable(mContext);
        return true;
    }

    @Override
    public boolean isUserReady() {
        // Ready means state holds a non-empty user id; setUserId and the stored value fill it in.
        return !TextUtils.isEmpty(getState().userId);
    }

    /**
     * 请求CV数据
     *
     * @param conversionData
     * @param listener
     */
    public void requestConversionData(Map<String, Object> conversionData, AFConversionDataResultListener listener) {
        // Rejects a null or empty map, then serializes it to JSON for the string overload.
        if (conversionData == null || conversionData.isEmpty()) {
            AlyLogger.logError("conversionData should not be null or empty");
            return;
        }
        String json = JsonUtils.toJson(conversionData);
        requestConversionData(json, listener);
    }

    public void requestConversionData(String conversionData, AFConversionDataResultListener listener) {
        if (listener == null) {
            return;
        }
        // Created lazily because these requests may arrive before refreshValues creates the
        // manager.
        if (basicDataManager == null) {
            basicDataManager = new BasicDataManager();
        }

        basicDataManager.requestConversionData(conversionData, listener);
    }

    /**
     * 请求PayUserLayer数据
     *
     * @param listener
     */
    public void requestPayUserLayer(PayUserLayerDataListener listener) {
        if (listener == null) {
            return;
        }

        if (basicDataManager == null) {
            basicDataManager = new BasicDataManager();
        }

        basicDataManager.requestPayUserLayer(listener);
    }

    /**
     * 请求UserAdLayer数据
     *
     * @param listener
     */
    public void requestUserAdLayer(UserAdLayerDataListener listener) {
        if (listener == null) {
            return;
        }

        if (basicDataManager == null) {
            basicDataManager = new BasicDataManager();
        }

        basicDataManager.requestUserAdLayer(listener);
    }

    /**
     * 上传AFID
     *
     * @param afid
     */
    public void uploadAfid(String afid) {
        // The manager is created on demand, as in the other request methods, so an upload can go
        // out before refreshValues has run.
        if (basicDataManager == null) {
            basicDataManager = new BasicDataManager();
        }

        basicDataManager.uploadAfid(afid);
    }
}
