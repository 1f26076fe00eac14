/*
 * Interface a caller passes to initSdk, handed on to AnalysisController.start.
 */
package com.zaltavik.analysis.sdk.api;

public interface InitCallback {
    boolean isApkPromotion();
    void doBackgroundOnInting(String receiveReferrer, String userId);
    void doSomethingAfterInit();
}
