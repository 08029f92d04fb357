// Stand-in for Google Play services' sign-in result.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class b {
	protected final Status status;
	protected final GoogleSignInAccount account;

	public b(Status status, GoogleSignInAccount account) {
		this.status = status;
		this.account = account;
	}

	public GoogleSignInAccount a() {
		return account;
	}

	public Status b() {
		return status;
	}

	/**
	 * Success here means an account, not Play services' status.
	 */
	public boolean c() {
		return account != null;
	}
}
