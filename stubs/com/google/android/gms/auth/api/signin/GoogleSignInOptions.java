// Stand-in for Google Play services' sign-in options and their builder.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions d_3 = new GoogleSignInOptions(null);

	public final String serverClientId;

	protected GoogleSignInOptions(String serverClientId) {
		this.serverClientId = serverClientId;
	}

	public static class a_2 {
		protected String serverClientId;

		public a_2(GoogleSignInOptions options) {
			this.serverClientId = options.serverClientId;
		}

		/** Asks for the e-mail address too; the stand-in has none to give. */
		public a_2 b() {
			return this;
		}

		public a_2 a(String serverClientId) {
			this.serverClientId = serverClientId;
			return this;
		}

		public GoogleSignInOptions d() {
			return new GoogleSignInOptions(serverClientId);
		}
	}
}
