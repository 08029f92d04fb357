// Stand-in for Google Play services' signed-in account: its id token.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	protected final String idToken;

	public GoogleSignInAccount(String idToken) {
		this.idToken = idToken;
	}

	public String b() {
		return idToken;
	}
}
