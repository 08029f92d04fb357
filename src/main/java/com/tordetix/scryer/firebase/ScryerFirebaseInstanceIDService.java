/*
 * Reads the current push token when the token refreshes, or whenever checkToken is called
 * directly. It publishes the token to the native side as the PushProvider and PushToken system
 * properties.
 */
package com.tordetix.scryer.firebase;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.tordetix.scryer.ScryerJNI;

public class ScryerFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        checkToken();
    }

    public static void checkToken() {
        try {
            // When this returns null, nothing is published. Any exception is printed and
            // swallowed, so callers never see a failure.
            final String token = FirebaseInstanceId.a().c();
            if (token != null) {
                Log.i("scryer", "Push Token: " + token);
                ScryerJNI.setSystemProperty("PushProvider", "firebase");
                ScryerJNI.setSystemProperty("PushToken", token);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
