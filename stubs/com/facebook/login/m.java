// Stand-in for the Facebook SDK's login manager: starts the sign-in screen for a result and reads
// the user id and token from its answer. No Facebook server is reached.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.a_2;
import com.facebook.e;
import com.facebook.g;

import java.util.ArrayList;
import java.util.Collection;

public class m {
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";

	protected static m instance;

	public static synchronized m a() {
		if (instance == null)
			instance = new m();
		return instance;
	}

	public void a(e callbackManager, final g<o> callback) {
		callbackManager.a(e.LOGIN_REQUEST_CODE, (resultCode, data) -> {
			o result = null;
			if (data != null && data.hasExtra(EXTRA_USER_ID) && data.hasExtra(EXTRA_ACCESS_TOKEN))
				result = new o(new a_2(data.getStringExtra(EXTRA_USER_ID), data.getStringExtra(EXTRA_ACCESS_TOKEN)));
			e.a(callback, resultCode, result);
		});
	}

	public void a(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, e.LOGIN_REQUEST_CODE);
	}

	public void b() {
		Log.i("FacebookLogin", "logOut");
	}
}
