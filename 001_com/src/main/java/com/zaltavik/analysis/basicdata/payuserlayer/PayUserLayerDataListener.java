/*
 * Two-method callback: onSuccess takes a data string, and onFail takes a message string.
 */
package com.zaltavik.analysis.basicdata.payuserlayer;

public interface PayUserLayerDataListener {
    void onSuccess(String data);
    void onFail(String msg);
}
