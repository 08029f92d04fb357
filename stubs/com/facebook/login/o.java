// Stand-in for the Facebook SDK's login result.
package com.facebook.login;

import com.facebook.a_2;

public class o {
	protected final a_2 accessToken;

	public o(a_2 accessToken) {
		this.accessToken = accessToken;
	}

	public a_2 a() {
		return accessToken;
	}
}
