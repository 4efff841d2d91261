package com.ixvitra.utils;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * The stack of open activities. BaseActivity adds each one in onCreate and takes it off in
 * onDestroy; screens close the latest ones, all of them, or the whole app through it.
 */
public class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * Finishes the latest activity and takes it off at once, so that calls in a row close one
	 * screen each.
	 */
	public synchronized void finishActivity() {
		if (!activityStack.isEmpty()) {
			finishActivity(activityStack.lastElement());
		}
	}

	/**
	 * Takes the activity off and finishes it; one that is gone already or finishing is only
	 * taken off.
	 */
	public synchronized void finishActivity(Activity activity) {
		if (activityStack.remove(activity) && !activity.isFinishing()) {
			activity.finish();
		}
	}

	public synchronized void finishAllActivity() {
		while (!activityStack.isEmpty()) {
			finishActivity();
		}
	}

	public void AppExit(Context context) {
		finishAllActivity();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
