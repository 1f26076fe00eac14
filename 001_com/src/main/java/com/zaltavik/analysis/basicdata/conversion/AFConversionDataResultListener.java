/*
 * Two-method callback: onSuccess gets a data string, onFail a message string.
 */
package com.zaltavik.analysis.basicdata.conversion;

public interface AFConversionDataResultListener {
    void onSuccess(String data);
    void onFail(String msg);
}
