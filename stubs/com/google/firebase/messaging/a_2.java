// Stand-in for Firebase's remote message: it has a notification only when the extras hold its
// title or body.
package com.google.firebase.messaging;

import android.os.Bundle;

public class a_2 {
	public static final String EXTRA_TITLE = "gcm.notification.title";
	public static final String EXTRA_BODY = "gcm.notification.body";

	protected final Bundle data;

	public a_2(Bundle data) {
		this.data = data;
	}

	public a_3 a() {
		if (!data.containsKey(EXTRA_TITLE) && !data.containsKey(EXTRA_BODY))
			return null;
		return new a_3(data.getString(EXTRA_TITLE), data.getString(EXTRA_BODY));
	}

	public static class a_3 {
		protected final String title;
		protected final String body;

		public a_3(String title, String body) {
			this.title = title;
			this.body = body;
		}

		public String a() {
			return title;
		}

		public String b() {
			return body;
		}
	}
}
