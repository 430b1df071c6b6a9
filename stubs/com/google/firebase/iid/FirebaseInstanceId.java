// Stand-in for Firebase Instance ID (firebase-iid), which issues the push token: no token exists
// until one is set (a test can set it), so getToken returns null as before registration.
package com.google.firebase.iid;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private volatile String token = null;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
