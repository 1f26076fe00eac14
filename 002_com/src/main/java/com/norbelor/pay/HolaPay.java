/*
 * Static entry points that pass in-app purchase records to the shared PaymentLogger, which builds
 * the upload parameters and sends them. Overloads that take a Context only log and return false
 * when it is null. Overloads without one get the Context from AnalysisController and throw
 * IllegalArgumentException when it is missing, so the analysis SDK must be initialized before they
 * are called. setPlayRL installs the listener that receives PaymentLogger's progress events.
 */
package com.norbelor.pay;

import android.content.Context;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;
import com.norbelor.payment.report.PaymentLogger;

public class HolaPay {

    /**
     * Replaces any listener already set on the shared PaymentLogger. Passing null turns reporting
     * off, because report and reportParams check for null before calling it.
     */
    protected static void setPlayRL(PlayReportListener listener) {
        PaymentLogger.getInstance().setReportListener(listener);
    }


    /**
     * Log a payment information to the analysis server, this version without gameId parameter
     *
     * @param gameAccountId             the game account id for the current transaction
     */
    @Deprecated
    public static boolean logPaymentWithServer(Context context, String gameAccountId, String gameAccountServer,
                                               String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        if (context == null) {
            if (ALYSDKConstant.ENABLE_LOG) {
                Logger.log("logPaymentWithServer can't run normally, because the context is null.");
            }
            return false;
        }
        // The result of this call is not used, and PaymentLogger.logPaymentWithServer returns true
        // in every case anyway. True here therefore means only that the context was present and a
        // send was started, not that the upload succeeded.
        PaymentLogger.getInstance().logPaymentWithServer(context, gameAccountId, gameAccountServer, iabPurchaseOriginalJson, iabPurchaseSignature);

        return true;
    }

    /**
     * Log a payment information to the analysis server, this version without gameId parameter
     *
     * @param gameAccountId             the game account id for the current transaction
     */
    public static boolean logPaymentWithServer(String gameAccountId, String gameAccountServer,
                                               String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        // This is null until the analysis SDK has been given a Context. Unlike the overload above,
        // this one throws instead of returning false.
        final Context context = AnalysisController.getInstance().getContext();

        if (context == null) {
            throw new IllegalArgumentException("The analysis sdk is not inited, the context can't be null.");
        }

        PaymentLogger.getInstance().logPaymentWithServer(context, gameAccountId, gameAccountServer, iabPurchaseOriginalJson, iabPurchaseSignature);

        return true;
    }

    /**
     * Log a payment information to the analysis server.
     *
     * @param gameId                    this parameter will not be used.
     */
    @Deprecated
    public static boolean logPayment(Context context, String gameAccountId, String gameId, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        if (context == null) {
            if (ALYSDKConstant.ENABLE_LOG) {
                Logger.log("logPayment can't run normally, because the context is null.");
            }
            return false;
        }

        if (ALYSDKConstant.sDebugLog) {
            Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
        }

        // gameId goes no further than PaymentLogger, which drops it and calls its four-argument
        // logPayment.
        return PaymentLogger.getInstance().logPayment(context, gameAccountId, gameId, iabPurchaseOriginalJson, iabPurchaseSignature);
    }

    /**
     * Log a payment information to the analysis server.
     */
    @Deprecated
    public static boolean logPayment(Context context, String gameAccountId, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        if (context == null) {
            if (ALYSDKConstant.ENABLE_LOG) {
                Logger.log("logPayment can't run normally, because the context is null.");
            }
            return false;
        }

        if (ALYSDKConstant.sDebugLog) {
            Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
        }

        // PaymentLogger.logPayment returns true in every case, so false from this method only ever
        // means the context was null.
        return PaymentLogger.getInstance().logPayment(context, gameAccountId, iabPurchaseOriginalJson, iabPurchaseSignature);
    }

    /**
     * Log a payment information to the analysis server.
     */
    public static boolean logPayment(String gameAccountId, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        // Same check as the server variant: an uninitialized SDK raises IllegalArgumentException
        // here rather than a false return.
        final Context context = AnalysisController.getInstance().getContext();

        if (context == null) {
            throw new IllegalArgumentException("The analysis sdk is not inited, the context can't be null.");
        }

        if (ALYSDKConstant.sDebugLog) {
            Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
        }

        return PaymentLogger.getInstance().logPayment(context, gameAccountId, iabPurchaseOriginalJson, iabPurchaseSignature);
    }
}
