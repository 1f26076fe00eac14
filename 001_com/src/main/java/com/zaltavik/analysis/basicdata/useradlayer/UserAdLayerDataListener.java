/*
 * Receives the ad layer query's result string or error text.
 */
package com.zaltavik.analysis.basicdata.useradlayer;

public interface UserAdLayerDataListener {
    void onSuccess(String result);

    void onFail(String error);
}
