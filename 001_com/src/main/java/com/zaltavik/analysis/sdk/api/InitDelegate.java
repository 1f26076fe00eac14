/*
 * Callbacks given to the AlySdk init methods; two init variants pass null instead.
 */
package com.zaltavik.analysis.sdk.api;

public interface InitDelegate {
    void doSomethingAfterInit();
    public boolean isApkPromotion();
    public void doBackgroundOnInting(String receiveReferrer, String userId);
}
