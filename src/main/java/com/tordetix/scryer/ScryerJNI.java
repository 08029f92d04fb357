/*
 * Static bridge for the game: a key-value property store, a command dispatcher with built-in
 * system queries, and an event sender that forwards ids to a Unity object. Built-in commands match
 * exactly; any other command goes to the first registered listener whose prefix matches. Any
 * handleCommand failure yields an empty string.
 */
package com.tordetix.scryer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class ScryerJNI {
	/**
	 * Process-wide store behind getSystemProperty and setSystemProperty; ScryerApplication writes
	 * PAUSE_TIME_IN_MILLIS here on each resume.
	 */
	protected static Map<String, String> registry_map = new HashMap<String, String>();
	protected static Vector<ScryerCommandListener> commandListeners = new Vector<ScryerCommandListener>();

	public static void exitGame() {
		Platform.invoke(new Runnable() {
			public void run() {
				try {
					Platform.mainActivity.finish();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		});
	}

	public static String getSystemProperty(String key, String default_value) {
		if(registry_map.containsKey(key))
			return registry_map.get(key);

		return default_value;
	}

	@SuppressLint("NewApi")
	public static long getTotalMemory() {
		if (Build.VERSION.SDK_INT >= 16) {
			try {
				ActivityManager am = (ActivityManager) Platform.mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
				ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(memInfo);
				return memInfo.totalMem;
			} catch(Exception e) {
			}
		}
		
		// 512 MiB, 536870912 bytes, when the API level is below 16 or the query throws.
		return 512L * 1024 * 1024;
	}

	public static String handleCommand(String cmd, String paramJSON) {
		try {
			if("system:wifi_signal_level".equals(cmd)) {
				// The parameter is a plain integer count of levels; a non-numeric value throws and
				// the catch returns "".
				int num = Integer.parseInt(paramJSON);
				return String.valueOf(Platform.getWifiSignalStrength(num));
			} else if("system:battery_level".equals(cmd)) {
				return String.valueOf(Platform.batteryLevel);
			} else if("system:total_memory".equals(cmd)) {
				return String.valueOf(getTotalMemory());
			} else if("system:locale".equals(cmd)) {
				// Language and country joined by an underscore, for example "en_US".
				return Locale.getDefault().getLanguage() + '_' + Locale.getDefault().getCountry();
			} else if("system:openApp".equals(cmd)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);   
				// The parameter is parsed as a URI and opened with a view intent; "true" means the
				// start request was made.
				Uri content_url = Uri.parse(paramJSON);
				intent.setData(content_url);
				Platform.mainActivity.startActivity(intent);
				return "true";
			} else {
				for(int i = 0; i < commandListeners.size(); i++) {
					String prefix = commandListeners.get(i).getCommandPrefix();

					if(cmd.startsWith(prefix))
						return commandListeners.get(i).handleCommand(cmd, paramJSON);
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}

		return "";
	}

	public static void sendEvent(int eventID, Object data) {
		Log.i("partnerEvent",String.valueOf(eventID));
		UnityPlayer.UnitySendMessage("ScryerEventReceiver", "partnerEvent", String.valueOf(eventID));
		Log.i("send partnerEvent ok",String.valueOf(eventID));
	}

	public static void setSystemProperty(String key, String value) {
		if(registry_map != null){
			Log.i("setSystemProperty",key);
			registry_map.put(key, value);
		}
	}

	public static void addCommandListener(ScryerCommandListener listener) {
		commandListeners.remove(listener);
		commandListeners.add(listener);
	}

	public static void removeCommandListener(ScryerCommandListener listener) {
		commandListeners.remove(listener);
	}	
}
