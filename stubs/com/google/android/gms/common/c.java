// Stand-in for Google Play services' availability check: services are always available here.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class c {
	protected static final c instance = new c();

	public static c a() {
		return instance;
	}

	/** 0 means available. */
	public int a(Context context) {
		return 0;
	}

	public boolean a(int errorCode) {
		return errorCode != 0;
	}

	public Dialog a(Activity activity, int errorCode, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}
