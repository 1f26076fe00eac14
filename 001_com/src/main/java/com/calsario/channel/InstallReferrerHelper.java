/*
 * Connects to the Play install referrer service and, once setup succeeds, reads the referrer
 * details in the main process only. It then hands the referrer string and the click and
 * install-begin timestamps to ReferrerReporter. startInstallReferrer builds a client from the
 * AnalysisController context and starts an asynchronous connection. The listener callback then
 * drives handleReferrerDetails, which reads from that same connected client, so it has to run
 * before endConnection. Failures are logged or swallowed and never thrown to the caller.
 */
package com.calsario.channel;

import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.analysis.utils.CommonUtils;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public final class InstallReferrerHelper {

    /**
     * Returns at once, and the result arrives later through the listener callback. Any exception
     * while building the client or starting the connection is swallowed, so the caller gets no
     * sign of failure.
     */
    public static void startInstallReferrer() {
        try {
            AlyLogger.log("===> install referrer call InstallReferrerByApi ");

            // step1: init client
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(AnalysisController.getInstance().getContext()).build();

            // step2: start connection
            referrerClient.startConnection(new InstallReferrerStateListener() {
                // step3: implement InstallReferrerStateListener
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Only OK leads to reading and reporting the details; the two other listed
                    // codes are only logged, and any other code does nothing.
                    switch (responseCode) {
                        // The details are read before endConnection because getInstallReferrer
                        // needs the connection still open.
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established
                            // step4: callback getInstallReferrer()
                            handleReferrerDetails(referrerClient);

                            // step5: end connection whenever InstallReferrerClient no longer
                            // need, install referrer record
                            referrerClient.endConnection();
                            break;

                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app
                            AlyLogger.log("===> install referrer is not available in your google play");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established
                            AlyLogger.log("===> install referrer couldn't be established ");
                            break;

                    }
                }

                // Reconnects with this same listener, so a later OK callback runs the
                // read-and-report path again.
                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // try to restart the connection right away
                    referrerClient.startConnection(this);
                }
            });
        } catch (Exception e) {
        }
    }
    /**
     * Reads the referrer and forwards it for reporting, but returns early outside the main
     * process, so only the main process writes the stored values and sends the install.
     */
    private static void handleReferrerDetails(InstallReferrerClient referrerClient) {
        try {
            boolean ismainprocess = CommonUtils.isMainProcess(AnalysisController.getInstance().getContext());
            AlyLogger.log("===> install referrer, ismainprocess: " + ismainprocess);
            if (!ismainprocess) {
                return;
            }
            // step6: install referrer infromation

            ReferrerDetails response = referrerClient.getInstallReferrer();
            // A null response or an empty referrer ends the method without calling
            // ReferrerReporter, so nothing is stored or sent from here.
            if (response == null) {
                AlyLogger.log("===> install referrer, response is null");
                return;
            }
            String referrerUrl = response.getInstallReferrer();
            if (TextUtils.isEmpty(referrerUrl)) {
                AlyLogger.log("===> install referrer, referrerUrl is empty");
                return;
            }
            AlyLogger.log("===> install referrer ,referrerUrl: " + referrerUrl);
            // Both timestamps are in seconds, and a non-positive value is reported as 0; for
            // example, a click timestamp of -1 becomes 0.
            long clickts = 0;
            if (response.getReferrerClickTimestampSeconds() > 0) {
                clickts = response.getReferrerClickTimestampSeconds();
            }
            long installts = 0;
            if (response.getInstallBeginTimestampSeconds() > 0) {
                installts = response.getInstallBeginTimestampSeconds();
            }
            ReferrerReporter.reportReferrer(referrerUrl, clickts, installts);
        } catch (Exception e) {
            // Any failure, including a RemoteException from getInstallReferrer, is logged with its
            // message only.
            AlyLogger.log("===> install referrer , expection happened is " + e.getMessage());
        }
    }
}
