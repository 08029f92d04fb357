// Stand-in for Google Play services' status: a status code and its message.
package com.google.android.gms.common.api;

public class Status {
	protected final int statusCode;
	protected final String statusMessage;

	public Status(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public String a() {
		return statusMessage;
	}

	public int d() {
		return statusCode;
	}
}
