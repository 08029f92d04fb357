// Stand-in for Google Play services' API client: connecting succeeds at once and calls
// onConnected; no Google server is reached.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

public class e {
	public interface b {
		void onConnected(Bundle bundle);

		void onConnectionSuspended(int cause);
	}

	public interface c {
		void onConnectionFailed(com.google.android.gms.common.a_2 result);
	}

	public static class a_2 {
		protected final Context context;
		protected Object options;
		protected b connectionCallbacks;

		public a_2(Context context) {
			this.context = context;
		}

		public a_2 a(Object api, Object options) {
			this.options = options;
			return this;
		}

		public a_2 a(b callbacks) {
			this.connectionCallbacks = callbacks;
			return this;
		}

		public a_2 a(c listener) {
			return this;
		}

		public e b() {
			return new e(context, options, connectionCallbacks);
		}
	}

	public final Context context;
	public final Object options;
	protected final b connectionCallbacks;
	protected boolean connected;

	protected e(Context context, Object options, b connectionCallbacks) {
		this.context = context;
		this.options = options;
		this.connectionCallbacks = connectionCallbacks;
	}

	public void e() {
		connected = true;
		if (connectionCallbacks != null)
			connectionCallbacks.onConnected(null);
	}

	public void g() {
		connected = false;
	}

	public boolean j() {
		return connected;
	}

	/** Connecting completes at once, so the client is never left connecting. */
	public boolean k() {
		return false;
	}
}
