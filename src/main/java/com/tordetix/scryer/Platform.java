/*
 * Holds process-wide Android state and device queries as static members. init stores the main
 * activity, installs a crash handler that exits with status 1, and registers a battery receiver
 * that keeps batteryLevel current. ScryerApplication.postCreate later fills handler and
 * eventThread, which invoke needs. The service getters read mainActivity, so they must run after
 * init, and the device id and MAC address are cached after their first lookup.
 */
package com.tordetix.scryer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

public class Platform {
	/**
	 * Set by init; the service getters read system services through it.
	 */
	public static Activity mainActivity;
	public static Thread eventThread;
	public static Handler handler;
	public static boolean isActive;
	public static int sdkVersion;

	public static boolean showingPartnerLogo = false;
	/**
	 * Percent of full charge, rewritten by the receiver registered in init; it stays 100 until the
	 * first broadcast arrives.
	 */
	public static int batteryLevel = 100;

	/**
	 * Cache for getDeviceID; once set, even to an empty string, it is returned without querying
	 * again.
	 */
	protected static String deviceID;
	protected static String macAddr;

	public static String getAPN() {
		ConnectivityManager mConnMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo  info = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		if(info == null)
			return "";
		
		String apn = info.getExtraInfo();
		
		return apn != null ? apn : "";
	}
	public static String getClientVersion() {
		String s = "1.0.0";

		try {
			s = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
		} catch(Exception e) {
		}

		return s;
	}

	public static String getDeviceID() {
		// Tries the telephony id first, then the secure ANDROID_ID, then the empty string, and
		// caches whichever wins.
		if(deviceID == null) {
			try {
				deviceID = ((TelephonyManager)mainActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			} catch (Throwable e) {
			}

			if(deviceID != null) {
				// Telephony ids shorter than 10 characters or containing six zeros in a row are
				// dropped, so the ANDROID_ID path runs.
				if(deviceID.length() < 10 || deviceID.contains("000000"))
					deviceID = null;
			}
			
			if(deviceID == null) {
				deviceID = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
				
				if(deviceID != null) {
					if(deviceID.length() == 0 || deviceID.equals("9774d56d682e549c"))
						deviceID = null;
				}
			}

			// Caching the empty string means a failed lookup is never retried.
			if(deviceID == null)
				deviceID = "";
		}

		return deviceID;
	}

	public static String getGLVersion() {
		FeatureInfo[] featureInfos = mainActivity.getPackageManager().getSystemAvailableFeatures();
		if (featureInfos != null && featureInfos.length > 0) {
			String glVer = "1.0";
			for (FeatureInfo featureInfo : featureInfos) {
				// Plain string comparison keeps the greatest version seen; with features reporting
				// "1.0" and "3.2" the result is "OpenGL3.2".
				if (glVer.compareTo(featureInfo.getGlEsVersion()) < 0) {
					glVer = featureInfo.getGlEsVersion();
				}
			}
			return "OpenGL" + glVer;
		}
		return "OpenGL1.0";

	}

	public static String getMacAddress() {
		if(macAddr == null) {
			// From Android 6.0 onward a fixed value is returned and nothing is cached.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return "020000000000";
			}
			try {
				WifiManager mWifiManager = (WifiManager) mainActivity.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
				if (mWifiManager == null)
				return macAddr;
				WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
				if (wifiInfo == null)
				return macAddr;
				macAddr = wifiInfo.getMacAddress();
				if (macAddr != null)
				{
				// A reported "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
				macAddr = macAddr.toUpperCase();
				macAddr = macAddr.replaceAll(":", "");
				}
			} catch (Throwable e) {
				// Any failure caches an empty string, so the lookup is not tried again.
				macAddr = "";
			}
		}
		return macAddr;
	}

	public static String getPhoneModel() {
		return Build.MODEL + "-" + Build.VERSION.RELEASE + " " + Platform.getGLVersion();
	}

	public static String getPhoneNumber() {
		String s = "";

		try {
			TelephonyManager tm = (TelephonyManager)mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
			if(tm == null)
				return "";
			s = tm.getLine1Number();
			if(s == null)
				s = "";
		} catch (Throwable e) {
		}

		return s;
	}

	public static Point getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * num is the number of levels; calculateSignalLevel maps the RSSI onto 0 to num-1, and -1
	 * means no Wi-Fi manager or connection info.
	 */
	public static int getWifiSignalStrength(int num) {
		WifiManager mWifiManager = (WifiManager) mainActivity.getApplicationContext().
		getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager == null)
			return -1;
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		if (wifiInfo == null)
			return -1;
		return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), num);
	}
	
	public static void init(Activity activity) {
		Log.i("scryer", "Platform.init()");
		mainActivity = activity;

		// Any uncaught exception on any thread is logged and ends the process with status 1.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.e("scryer", "Uncaught exception in " + thread.getName(), ex);
				System.exit(1);
			}
		});

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Kept by the application, whose postDestroy unregisters it.
		mainActivity.registerReceiver(ScryerApplication.instance.broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if(Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					// level 45 with scale 50 gives 90; a missing scale extra defaults to 100, so
					// the raw level is used as the percent.
					batteryLevel = level * 100 / scale;
				}
			}
		}, ifilter);
	}
	
	public static void invoke(Runnable runnable) {
		// Runs inline on the event thread, otherwise posts to the handler that postCreate created
		// on that thread, so the runnable executes there either way.
		if(Thread.currentThread() == eventThread) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}
	
	public static String persistentDataPath() {
		String str = "";

		try {
			File f = mainActivity.getApplicationContext().getExternalFilesDir(null);
			// Falls back to internal storage when external app storage is missing; if both fail
			// the exception is printed and the empty string returned.
			if(f == null || !f.exists())
				f = mainActivity.getApplicationContext().getFilesDir();

			str = f.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}

	public static void restart() {
		// Only finishes the activity; for the primary instance, onDestroy then reaches
		// ScryerApplication.postDestroy, which ends the process.
		mainActivity.finish();
	}
}
