// Stand-in for Google Play services' connection result: an error code and, where the user can
// fix it, a resolution screen started for a result.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class a_2 {
	protected final int errorCode;
	protected final Intent resolution;

	public a_2(int errorCode, Intent resolution) {
		this.errorCode = errorCode;
		this.resolution = resolution;
	}

	public boolean a() {
		return resolution != null;
	}

	public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (resolution == null)
			throw new IntentSender.SendIntentException("No resolution");
		activity.startActivityForResult(resolution, requestCode);
	}

	public int c() {
		return errorCode;
	}

	public String e() {
		return "Connection error " + errorCode;
	}
}
