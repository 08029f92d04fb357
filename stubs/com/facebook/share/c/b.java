// Stand-in for the Facebook SDK's share dialog: starts the share screen for a result, whose
// answer reaches the registered callback.
package com.facebook.share.c;

import android.app.Activity;
import android.content.Intent;

import com.facebook.e;
import com.facebook.g;
import com.facebook.share.b.v;

public class b {
	public static final String ACTION_SHARE = "com.facebook.SHARE";

	protected final Activity activity;

	public b(Activity activity) {
		this.activity = activity;
	}

	public static boolean a(Class<?> contentType) {
		return contentType == com.facebook.share.b.g.class || contentType == v.class;
	}

	public void a(e callbackManager, final g<com.facebook.share.a_2.a_3> callback) {
		callbackManager.a(e.SHARE_REQUEST_CODE, (resultCode, data) -> e.a(callback, resultCode, new com.facebook.share.a_2.a_3()));
	}

	/** content is link content (g) or photo content (v). */
	public void a(Object content) {
		Intent intent = new Intent(ACTION_SHARE);
		if (content instanceof com.facebook.share.b.g)
			intent.setData(((com.facebook.share.b.g) content).contentUrl);
		else
			intent.putExtra("photo", ((v) content).photo.bitmap);
		activity.startActivityForResult(intent, e.SHARE_REQUEST_CODE);
	}
}
