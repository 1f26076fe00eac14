/*
 * Turns system connectivity broadcasts into calls on a shared list of listeners, telling each
 * whether a network is connected and whether it is Wi-Fi. One eagerly built instance serves the
 * process; register hooks it to the application context once, and nothing here unregisters it.
 */
package com.zaltavik.analysis.network.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches connectivity once register(Context) has run. Listeners may be added before that and may
 * remove themselves from inside their callback.
 */
public class NetworkMonitor extends BroadcastReceiver {
    private static final NetworkMonitor instance = new NetworkMonitor();
    /**
     * Copy-on-write: onReceive walks a snapshot, so a listener that removes itself or adds another
     * does not disturb the current round, and addIfAbsent keeps one entry per listener.
     */
    private final CopyOnWriteArrayList<NetworkChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean registered;

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Synchronized with the flag so two threads cannot register twice; the flag is set only after
     * registerReceiver returns, so a throw leaves the monitor unregistered and a later call can
     * try again.
     */
    public synchronized void register(Context context) {
        if (registered) {
            return;
        }
        context.getApplicationContext().registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    public void addListener(NetworkChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(NetworkChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = false;
        boolean wifi = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            connected = info != null && info.isConnected();
            wifi = connected && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable e) {
            // Any failure reports not connected and not Wi-Fi, and the listeners are still called
            // with that.
            e.printStackTrace();
        }
        for (NetworkChangeListener listener : listeners) {
            listener.onNetworkChanged(connected, wifi);
        }
    }
}
