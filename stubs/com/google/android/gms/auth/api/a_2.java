// Stand-in for Google Play services' Auth entry point: the sign-in API and its key.
package com.google.android.gms.auth.api;

public final class a_2 {
	public static final Object e_3 = "GOOGLE_SIGN_IN_API";

	public static final com.google.android.gms.auth.api.signin.a h = new com.google.android.gms.auth.api.signin.a();
}
