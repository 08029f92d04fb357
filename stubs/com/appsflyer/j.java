// Stand-in for the AppsFlyer tracking SDK: logs each call with what it is given, tag "AppsFlyer";
// nothing is sent anywhere.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class j {
	protected static final j instance = new j();

	public static j c() {
		return instance;
	}

	public void a(String imei) {
		Log.i("AppsFlyer", "setImeiData " + imei);
	}

	public void b(String androidId) {
		Log.i("AppsFlyer", "setAndroidIdData " + androidId);
	}

	public void c(String customerUserId) {
		Log.i("AppsFlyer", "setCustomerUserId " + customerUserId);
	}

	public void a(Application application, String devKey) {
		Log.i("AppsFlyer", "startTracking " + devKey);
	}

	public void a(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i("AppsFlyer", "trackEvent " + eventName + " " + eventValues);
	}
}
