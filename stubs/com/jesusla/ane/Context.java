/*
 * Stand-in for the helper library com.jesusla.ane, which is served nowhere: the extension context
 * that ActionScript calls by function name. What it delivers to ActionScript is logged.
 */
package com.jesusla.ane;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses map function names to their own public methods by name, and call invokes the mapped
 * method reflectively, throwing on unknown names. setActivity stores the activity before
 * initContext runs; getProperty returns trimmed app meta-data, and both dispatch methods only log.
 */
public abstract class Context {
	private final Map<String, Method> functions = new HashMap<String, Method>();
	private Activity activity;

	protected void registerFunction(String name) {
		registerFunction(name, name);
	}

	protected void registerFunction(String name, String methodName) {
		for (Method method : getClass().getMethods()) {
			if (method.getName().equals(methodName)) {
				functions.put(name, method);
				return;
			}
		}
		throw new IllegalArgumentException("No public method " + methodName);
	}

	/**
	 * What the AIR runtime does when ActionScript calls the context by function name.
	 */
	public Object call(String name, Object... args) {
		Method method = functions.get(name);
		if (method == null) {
			throw new IllegalArgumentException("Unregistered function " + name);
		}
		try {
			return method.invoke(this, args);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
		initContext();
	}

	protected void initContext() {
	}

	public String getProperty(String name) {
		try {
			Bundle metaData = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			Object value = metaData == null ? null : metaData.get(name);
			return value == null ? null : String.valueOf(value).trim();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public void dispatchStatusEventAsync(String code, String level) {
		Log.i(Extension.TAG, "dispatchStatusEventAsync " + code + " " + level);
	}

	public void asyncFlashCall(Closure callback, Object target, String function, Object... args) {
		Log.i(Extension.TAG, "asyncFlashCall " + function + " " + Arrays.deepToString(args));
	}
}
