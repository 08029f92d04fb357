// Stand-in for Google Play services' sign-in API: the sign-in screen is started for a result and
// its answer is read from the result's data. No Google server is reached.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e;

public class a {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
	public static final String EXTRA_ID_TOKEN = "id_token";
	public static final String EXTRA_STATUS_CODE = "status_code";
	public static final int SIGN_IN_CANCELLED = 12501;

	public Intent a(e client) {
		Intent intent = new Intent(ACTION_SIGN_IN);
		intent.putExtra("server_client_id", ((GoogleSignInOptions) client.options).serverClientId);
		return intent;
	}

	public void b(e client) {
		Log.i("GoogleSignIn", "signOut");
	}

	/** A success when data carries an id token, else a failure with its status code. */
	public b a(Intent data) {
		String idToken = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
		if (idToken != null)
			return new b(new Status(0, "SUCCESS"), new GoogleSignInAccount(idToken));
		int statusCode = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS_CODE, SIGN_IN_CANCELLED);
		return new b(new Status(statusCode, "Sign-in failed"), null);
	}
}
