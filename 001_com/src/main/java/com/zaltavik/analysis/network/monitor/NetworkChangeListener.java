package com.zaltavik.analysis.network.monitor;

/**
 * Hears every connectivity change that NetworkMonitor sees.
 */
public interface NetworkChangeListener {
    void onNetworkChanged(boolean connected, boolean isWifi);
}
