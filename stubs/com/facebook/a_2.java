// Stand-in for the Facebook SDK's access token: the signed-in user's id and token.
package com.facebook;

public class a_2 {
	protected final String userId;
	protected final String token;

	public a_2(String userId, String token) {
		this.userId = userId;
		this.token = token;
	}

	public String d() {
		return token;
	}

	public String k() {
		return userId;
	}
}
