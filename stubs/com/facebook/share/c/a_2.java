// Stand-in for the Facebook SDK's app invite dialog: starts the invite screen for a result.
package com.facebook.share.c;

import android.app.Activity;
import android.content.Intent;

import com.facebook.e;

public class a_2 {
	public static final String ACTION_INVITE = "com.facebook.INVITE";

	public static boolean e() {
		return true;
	}

	public static void a(Activity activity, com.facebook.share.b.a_2 content) {
		Intent intent = new Intent(ACTION_INVITE);
		intent.putExtra("app_link_url", content.appLinkUrl);
		intent.putExtra("preview_image_url", content.previewImageUrl);
		activity.startActivityForResult(intent, e.INVITE_REQUEST_CODE);
	}
}
