/*
 * Handles Google sign-in for the native side through apiClient, which onActivityCreate builds
 * after a check on c.a() that can show an error dialog with PLAY_SERVICES_RESOLUTION_REQUEST.
 * login starts the sign-in intent under REQUEST_SIGNIN only when apiClient.j() is true, and
 * otherwise sends EVENT_LOGIN_FAILED at once. The sign-in result returns through onActivityResult,
 * which sets the login properties and sends an OK, canceled or failed event. A connection failure
 * that offers a resolution launches it under REQUEST_RESOLVE_ERROR, and mResolvingError blocks a
 * second launch until that result comes back. onActivityStart and onActivityStop call
 * apiClient.e() and g().
 */
package com.tordetix.scryer.google;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.a_2;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.b;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.c;
import com.tordetix.scryer.Platform;
import com.tordetix.scryer.ScryerJNI;
import com.tordetix.scryer.partner.PartnerInterface;
import com.tordetix.scryer.partner.SDKManager;

public class GoogleSignInInterface extends PartnerInterface implements e.b, e.c {

    /**
     * Request code for the resolution launched from onConnectionFailed. onActivityResult uses it
     * to clear mResolvingError.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;

    /**
     * Request code for the sign-in intent. onActivityResult reads the account only from results
     * with this code.
     */
    private static final int REQUEST_SIGNIN = 1002;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    protected e apiClient;

    /**
     * True while a resolution started in onConnectionFailed is pending. It is cleared when that
     * result arrives or when launching the resolution throws.
     */
    protected boolean mResolvingError = false;

    protected String serverClientID;

    public GoogleSignInInterface(String serverClientID) {
        this.serverClientID = serverClientID;
        // Registered with SDKManager as a login SDK during construction, as FacebookInterface also
        // does.
        SDKManager.instance.registerLoginSDK(this);
    }

    @Override
    public String getCommandPrefix() {
        return "GOOGLE:";
    }

    public String login() {
        // apiClient is set only in onActivityCreate, so login depends on that having run first.
        if (!apiClient.j()) {
            ScryerJNI.sendEvent(EVENT_LOGIN_FAILED, null);
        } else {
            Platform.invoke(new Runnable() {
                @Override
                public void run() {
                    Intent signInIntent = a_2.h.a(apiClient);

                    Platform.mainActivity.startActivityForResult(signInIntent, REQUEST_SIGNIN);
                }
            });
        }
        return "true";
    }

    public String logout() {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                a_2.h.b(apiClient);
                ScryerJNI.sendEvent(EVENT_LOGOUT, null);
            }
        });
        return "true";
    }

    @Override
    public void onActivityCreate() {
        c api = c.a();
        int result = api.a(Platform.mainActivity);
        // A non-zero result shows a dialog only when api.a(result) is true. The client is built
        // afterwards either way.
        if (result != 0) {
            if (api.a(result)) {
                api.a(Platform.mainActivity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        }

        GoogleSignInOptions gso = new GoogleSignInOptions.a_2(GoogleSignInOptions.d_3)
                .b()
                .a(serverClientID)
                .d();

        apiClient = new e.a_2(Platform.mainActivity)
                .a(a_2.e_3, gso)
                .a((e.b) this)
                .a((e.c) this)
                .b();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            // A resolution that is not RESULT_OK leaves the flag cleared and calls nothing, so a
            // later onConnectionFailed can start a new resolution.
            if (resultCode == Activity.RESULT_OK) {
                if (!apiClient.k() && !apiClient.j()) {
                    apiClient.e();
                }
            }
        } else if (requestCode == REQUEST_SIGNIN) {
            b result = a_2.h.a(data);
            if (result.c()) {
                Log.i("scryer", "Google signin ok.");
                GoogleSignInAccount acct = result.a();
                // The UID is set to an empty string and the session property carries acct.b(),
                // whereas FacebookInterface sets both from the login result.
                ScryerJNI.setSystemProperty(PARAM_UID, "");
                ScryerJNI.setSystemProperty(PARAM_SESSIONID, acct.b());
                ScryerJNI.setSystemProperty(PARAM_EXTRAINFO, "");
                ScryerJNI.sendEvent(EVENT_LOGIN_OK, null);
            } else {
                Log.i("scryer", "Google signin failed: " + result.b().d() + "," + result.b().a());
                // Only code 12501 from result.b().d(), the first value logged above, is reported
                // as canceled. Every other failure code is reported as EVENT_LOGIN_FAILED.
                if (result.b().d() == 12501) {
                    ScryerJNI.sendEvent(EVENT_LOGIN_CANCELED, null);
                } else {
                    ScryerJNI.sendEvent(EVENT_LOGIN_FAILED, null);
                }
            }
        }
    }

    @Override
    public void onActivityStart() {
        apiClient.e();
    }

    @Override
    public void onActivityStop() {
        apiClient.g();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("scryer", "Google api client connect succ");
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.a_2 result) {
        Log.e("scryer", "Google api client connect error: " + result.c() + "," + result.e());
        // A resolution is started only when none is pending and result.a() is true. Otherwise the
        // failure is only logged.
        if (!mResolvingError && result.a()) {
            try {
                mResolvingError = true;
                result.a(Platform.mainActivity, REQUEST_RESOLVE_ERROR);
            } catch (IntentSender.SendIntentException ex) {
                // If the resolution cannot be launched, the flag is reset and apiClient.e() is
                // called again directly.
                mResolvingError = false;
                apiClient.e();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("scryer", "Google api client connect suspended");
    }

    public String required() {
        return "false";
    }
}
