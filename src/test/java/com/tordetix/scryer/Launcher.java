package com.tordetix.scryer;

import com.tordetix.scryer.firebase.ScryerFirebaseMessagingService;
import com.tordetix.scryer.google.IabHelperV3;
import com.tordetix.scryer.notification.LocalNotificationService;
import com.tordetix.scryer.partner.SDKManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Starts the launcher activity as the host does, after clearing the static state of earlier tests. */
public class Launcher {
	public static ActivityController<MainActivity> controller;

	public static MainActivity start() {
		reset();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Platform.init's handler ends the process on any uncaught exception, the test runner's too.
		Thread.setDefaultUncaughtExceptionHandler(null);
		return controller.get();
	}

	public static void reset() {
		ScryerApplication.instance = null;
		ScryerApplication.listeners.clear();
		ScryerJNI.commandListeners.clear();
		ScryerJNI.registry_map.clear();
		ScryerCommandHandler.commandListeners.clear();
		SDKManager.instance = null;
		Platform.mainActivity = null;
		Platform.isActive = false;
		Platform.batteryLevel = 100;
		Platform.deviceID = null;
		setStatic(IabHelperV3.class, "ready", false);
		setStatic(IabHelperV3.class, "mService", null);
		setStatic(IabHelperV3.class, "mServiceConn", null);
		setStatic(LocalNotificationService.class, "activeRequests", null);
		setStatic(ScryerFirebaseMessagingService.class, "messageID", 0);
		ShadowLog.clear();
	}

	public static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The messages the engine received through UnitySendMessage, "object method message" each. */
	public static List<String> sent() {
		return logs("UnitySendMessage");
	}

	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** Waits up to ten seconds for condition, running the main looper's due tasks meanwhile. */
	public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Runs action and answers the status it passed to System.exit, or null when it did not exit. */
	@SuppressWarnings("removal")
	public static Integer exitStatus(Runnable action) {
		SecurityManager previous = System.getSecurityManager();
		final Integer[] status = { null };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(previous);
		}
		return status[0];
	}
}
