/*
 * Keeps the Activity shared by the proxies as a weak reference, so holding it does not keep a
 * destroyed Activity alive. Also offers a reflection fallback that picks an unpaused Activity from
 * the process's activity records.
 */
package com.zaltavik.unity;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class UnityProxyBase {


	protected static final String TAG = "UPProxy ===>";


	
	/**
	 * Returns null both before any Activity is set and after the referenced one is collected.
	 */
	protected static Activity getActivity() {
		return activityReference == null ? null : activityReference.get();
	}
	
	/**
	 * A null argument is ignored, so an existing Activity is never replaced by nothing.
	 */
	protected static void setActivity(Activity activity) {
		if (activity == null) {
			return;
		}
		
		if (activityReference != null) {
			activityReference.clear();
		}
		
		activityReference = new WeakReference<Activity>(activity);
	}
	
	/**
	 * The caller's tag is prepended to the message; every line is logged under TAG.
	 */
	protected static void logInfo(String tag, String info) {
		Log.i(TAG, tag + info);
	}
	
	/**
	 * 通过反射从 ActivityThread 的记录中取得第一个未暂停的 Activity
	 */
	public static Activity getCurrentActivity() {
		// Reads the activity-record map from the object returned by the named static method.
		// Returns the activity of the first record whose paused flag is false; map iteration order
		// decides among several unpaused ones. Any reflection failure, or no unpaused record,
		// yields null.
		Class activityThreadClass = null;
		try {
			activityThreadClass = Class.forName(com.zaltavik.analysis.strings.ConfigKeys.ACTIVITY_THREAD_CLASS_NAME);
			Object activityThread = activityThreadClass.getMethod(com.zaltavik.analysis.strings.ConfigKeys.CURRENT_ACTIVITY_THREAD_METHOD).invoke(null);
			Field activitiesField = activityThreadClass.getDeclaredField(com.zaltavik.analysis.strings.ConfigKeys.ACTIVITIES_FIELD);
			activitiesField.setAccessible(true);
			Map activities = (Map) activitiesField.get(activityThread);
			for (Object activityRecord:activities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field pausedField = activityRecordClass.getDeclaredField("paused");
				pausedField.setAccessible(true);
				if (!pausedField.getBoolean(activityRecord)) {
					Field activityField = activityRecordClass.getDeclaredField("activity");
					activityField.setAccessible(true);
					return (Activity) activityField.get(activityRecord);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	
	private static WeakReference<Activity> activityReference;
}
