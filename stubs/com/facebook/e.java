// Stand-in for the Facebook SDK's callback manager: routes an activity result to the handler
// registered for its request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class e {
	public static final int LOGIN_REQUEST_CODE = 64206;
	public static final int SHARE_REQUEST_CODE = 64207;
	public static final int INVITE_REQUEST_CODE = 64208;

	protected final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<Integer, BiConsumer<Integer, Intent>>();

	public static class a_2 {
		public static e a() {
			return new e();
		}
	}

	public void a(int requestCode, BiConsumer<Integer, Intent> handler) {
		handlers.put(requestCode, handler);
	}

	/** Returns false when no handler is registered for requestCode. */
	public boolean a(int requestCode, int resultCode, Intent data) {
		BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
		if (handler == null)
			return false;
		handler.accept(resultCode, data);
		return true;
	}

	/** RESULT_OK with a result gives onSuccess, RESULT_CANCELED onCancel, anything else onError. */
	public static <T> void a(g<T> callback, int resultCode, T result) {
		if (resultCode == Activity.RESULT_OK && result != null)
			callback.onSuccess(result);
		else if (resultCode == Activity.RESULT_CANCELED)
			callback.onCancel();
		else
			callback.onError(new i("Result code " + resultCode));
	}
}
