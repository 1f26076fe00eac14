/*
 * Public static facade for reporting in-app purchases. Each method obtains a Context and forwards
 * to the LogReportManager singleton. The deprecated overloads take the Context as a parameter and
 * return false, logging only in debug mode, when it is null. The newer overloads read the Context
 * from AnalysisController and throw IllegalArgumentException when it is null, which means the SDK
 * has not been initialised. Methods that forward to logReport or logReportWithExtras always return
 * true, and the rest return the manager's result.
 */
package com.zaltavik.zflog;

import android.content.Context;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.AlyLogger;
import com.zaltavik.logreport.LogReportManager;

import java.util.HashMap;

/**
 * The report log api
 */
public class ZFLogReport {

	/**
	 * Forwards straight to the manager, so the listener applies to reports from every method here.
	 */
	protected static void setReportListener(ZFReportListener listener){
		LogReportManager.getInstance().setReportListener(listener);
	}
	
	/*
	 * Report an in-app purchase together with the game account's server
	 */
	@Deprecated
	public static boolean logReportWithServer(Context context, String gameAccountId, String gameAccountServer, String iabPurchaseOriginalJson, String iabPurchaseSignature){
		// A null context fails quietly with false instead of throwing.
		if(context == null){
			if(ALYSDKConstant.debugMode){
				AlyLogger.debug("logReportWithServerRequest can't run normally, because the context is null.");
			}
			return false;
		}
		
		// The manager's outcome is not used here. Any call with a non-null context returns true.
		LogReportManager.getInstance().logReport(context, gameAccountId, gameAccountServer, iabPurchaseOriginalJson, iabPurchaseSignature);
		
		return true;
	}
	
	/*
	 * Report an in-app purchase, the game id is no longer needed
	 */
	@Deprecated
	public static boolean logReport(Context context, String gameAccountId, String gameId, String iabPurchaseOriginalJson, String iabPurchaseSignature){
		if(context == null){
			if(ALYSDKConstant.debugMode){
				AlyLogger.debug("logReportRequest can't run normally, because the context is null.");
			}
			return false;
		}
		// Only logs the deprecation. The gameId is still passed on to logReportWithGameId.
		if(ALYSDKConstant.sDebugLog){
			AlyLogger.debug("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");			
		}
		
		return LogReportManager.getInstance().logReportWithGameId(context, gameAccountId, gameId, iabPurchaseOriginalJson, iabPurchaseSignature);		
	}
	
	/*
	 * Report an in-app purchase
	 */
	@Deprecated
	public static boolean logReport(Context context, String gameAccountId, String iabPurchaseOriginalJson, String iabPurchaseSignature){
		if(context == null){
			if(ALYSDKConstant.debugMode){
				AlyLogger.debug("logReportRequest can't run normally, because the context is null.");
			}
			return false;
		}
		if(ALYSDKConstant.sDebugLog){
			AlyLogger.debug("Method deprecated, gameId is not necessary any more, use logReportRequest method without gameId");			
		}
		
		// Returns the manager's own success value.
		return LogReportManager.getInstance().logReportSimple(context, gameAccountId, iabPurchaseOriginalJson, iabPurchaseSignature);
	}
	
	/*
	 * Report an in-app purchase together with the game account's server
	 */
	public static boolean logReportWithServer(String gameAccountId, String gameAccountServer, String iabPurchaseOriginalJson, String iabPurchaseSignature){
		// The context comes from the analysis controller, so the SDK must be initialised before
		// this call.
		Context context = AnalysisController.getInstance().getContext();
		if(context == null){
			throw new IllegalArgumentException("The analysis sdk is not inited, the context can't be null.");
		}
		// As in the deprecated variant, the result is always true once the context exists.
		LogReportManager.getInstance().logReport(context, gameAccountId, gameAccountServer, iabPurchaseOriginalJson, iabPurchaseSignature);		
		return true;
	}
	
	/*
	 * Report an in-app purchase
	 */
	public static boolean logReport(String gameAccountId, String iabPurchaseOriginalJson, String iabPurchaseSignature){
		Context context = AnalysisController.getInstance().getContext();
		if(context == null){
			throw new IllegalArgumentException("The analysis sdk is not inited, the context can't be null.");
		}
		// Unlike the server variant, this returns the manager's result.
		return LogReportManager.getInstance().logReportSimple(context, gameAccountId, iabPurchaseOriginalJson, iabPurchaseSignature);		
	}
	/**
	 * Report an in-app purchase together with the game account's server and some extras
	 */
	public static boolean logReportWithServerAndExtraMap(String gameAccountId, String gameAccountServer, String iabPurchaseOriginalJson, String iabPurchaseSignature, HashMap<String, String> extraMap){
		Context context = AnalysisController.getInstance().getContext();
		if(context == null){
			throw new IllegalArgumentException("The analysis sdk is not inited, the context can't be null.");
		}
		// The extras map is passed as given, and true is returned regardless of the manager's
		// outcome.
		LogReportManager.getInstance().logReportWithExtras(context, gameAccountId, gameAccountServer, iabPurchaseOriginalJson, iabPurchaseSignature, extraMap);	
		return true;
	}
	
	/**
	 * Report an in-app purchase with some extras
	 */
	public static boolean logReportWithExtraMap(String gameAccountId, String iabPurchaseOriginalJson, String iabPurchaseSignature, HashMap<String, String> extraMap){
		Context context = AnalysisController.getInstance().getContext();
		if(context == null){
			throw new IllegalArgumentException("The analysis sdk is not inited, the context can't be null.");
		}
		// Returns the manager's result for the simple report with extras.
		return LogReportManager.getInstance().logReportSimpleWithExtras(context, gameAccountId, iabPurchaseOriginalJson, iabPurchaseSignature, extraMap);	
	}

}
