// Stand-in for Firebase's instance id: a token made once and kept for the rest of the process; no
// Firebase server is reached.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	protected static FirebaseInstanceId instance;

	protected final String token = UUID.randomUUID().toString();

	public static synchronized FirebaseInstanceId a() {
		if (instance == null)
			instance = new FirebaseInstanceId();
		return instance;
	}

	public String c() {
		return token;
	}
}
