// Stand-in for the Facebook SDK's app events logger: logs what it is given, tag "AppEventsLogger".
package com.facebook.a;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class g {
	public static void a(Application application) {
		Log.i("AppEventsLogger", "activateApp " + application.getPackageName());
	}

	public static g a(Context context) {
		return new g();
	}

	public void a(String eventName, Bundle parameters) {
		Log.i("AppEventsLogger", "logEvent " + eventName + " " + parameters);
	}

	public void a(BigDecimal amount, Currency currency) {
		Log.i("AppEventsLogger", "logPurchase " + amount + " " + currency.getCurrencyCode());
	}
}
