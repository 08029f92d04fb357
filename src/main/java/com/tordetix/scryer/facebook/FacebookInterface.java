/*
 * Connects Facebook login, link and photo sharing, invites and app event logging to the native
 * side. Results come back as ScryerJNI events and system properties, and the methods themselves
 * return "true" or "false" strings. onActivityCreate has to run before the other calls, because it
 * creates callbackManager and shareDialog and registers the login and share callbacks on them.
 * Login, logout and the share and invite actions are posted through Platform.invoke and return at
 * once, so their outcome arrives later as an event rather than as a return value. Event logging
 * turns comma-separated key and value strings into a Bundle.
 */
package com.tordetix.scryer.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.e;
import com.facebook.g;
import com.facebook.i;
import com.facebook.login.m;
import com.facebook.login.o;
import com.facebook.share.b.u;
import com.facebook.share.b.v;
import com.facebook.share.c.a_2;
import com.facebook.share.c.b;
import com.tordetix.scryer.Platform;
import com.tordetix.scryer.ScryerJNI;
import com.tordetix.scryer.partner.PartnerInterface;
import com.tordetix.scryer.partner.SDKManager;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;

public class FacebookInterface extends PartnerInterface {
    /**
     * Set in onActivityCreate and shared by the login and share registrations. onActivityResult
     * passes every result to it, so it is null until onActivityCreate has run.
     */
    protected e callbackManager;
    /**
     * Created in onActivityCreate on Platform.mainActivity. shareLink and sharePhoto show their
     * content through it.
     */
    protected b shareDialog;

    /**
     * Event code sent to the native side only after a successful share. It sits alongside the
     * EVENT_ codes used from PartnerInterface.
     */
    protected static final int EVENT_FACEBOOK_SHARE_OK = 30022;

    public FacebookInterface() {
        // Registering in the constructor makes this instance known to SDKManager as a login SDK
        // before any activity callback runs.
        SDKManager.instance.registerLoginSDK(this);
    }

    @Override
    public String getCommandPrefix() {
        return "FACEBOOK:";
    }

    public String invite(final String appLinkUrl, final String previewImageUrl) {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                // The invite is built and shown only when a_2.e() returns true. Otherwise nothing
                // happens and no event is sent, yet the method still returns "true".
                if (a_2.e()) {
                    com.facebook.share.b.a_2 content = new com.facebook.share.b.a_2.a_3()
                            .a(appLinkUrl)
                            .b(previewImageUrl)
                            .a();
                    a_2.a(Platform.mainActivity, content);
                }
            }
        });
        return "true";
    }

    public String login() {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                // Asks only for "public_profile". The outcome reaches the callback registered in
                // onActivityCreate.
                m.a().a(Platform.mainActivity, Arrays.asList("public_profile"));
            }
        });
        return "true";
    }

    public String logout() {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                m.a().b();
                // The logout event is sent right after m.a().b() on the same runnable, without
                // waiting for any callback.
                ScryerJNI.sendEvent(EVENT_LOGOUT, null);
            }
        });
        return "true";
    }

    @Override
    public void onActivityCreate() {
        callbackManager = e.a_2.a();

        // Cancel, error and success map to EVENT_LOGIN_CANCELED, EVENT_LOGIN_FAILED and
        // EVENT_LOGIN_OK. On success the three properties are set before the OK event, so they are
        // already in place when that event is sent.
        m.a().a(callbackManager, new g<o>() {

            @Override
            public void onCancel() {
                ScryerJNI.sendEvent(EVENT_LOGIN_CANCELED, null);
            }

            @Override
            public void onError(i error) {
                Log.i("scryer", "Facebook login failed: " + error.getMessage());
                ScryerJNI.sendEvent(EVENT_LOGIN_FAILED, null);
            }

            @Override
            public void onSuccess(o loginResult) {
                String uid = loginResult.a().k();
                String token = loginResult.a().d();

                Log.i("scryer", "Facebook login ok: uid = " + uid);
                ScryerJNI.setSystemProperty(PARAM_UID, uid);
                ScryerJNI.setSystemProperty(PARAM_SESSIONID, token);
                // Set to an empty string, which overwrites any value from an earlier login.
                ScryerJNI.setSystemProperty(PARAM_EXTRAINFO, "");
                ScryerJNI.sendEvent(EVENT_LOGIN_OK, null);
            }
        });

        shareDialog = new b(Platform.mainActivity);
        // Only a successful share reaches the native side, as EVENT_FACEBOOK_SHARE_OK. Cancel and
        // error are only logged.
        shareDialog.a(callbackManager, new g<com.facebook.share.a_2.a_3>() {
            @Override
            public void onCancel() {
                Log.i("scryer", "Facebook share cancel");
            }

            @Override
            public void onError(i error) {
                Log.i("scryer", "Facebook share failed: " + error.getMessage());
            }

            @Override
            public void onSuccess(com.facebook.share.a_2.a_3 result) {
                Log.i("scryer", "Facebook share ok");
                ScryerJNI.sendEvent(EVENT_FACEBOOK_SHARE_OK, null);
            }
        });

        com.facebook.a.g.a(Platform.mainActivity.getApplication());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.a(requestCode, resultCode, data);
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityStop() {
    }

    public String required() {
        return "false";
    }

    public String shareLink(final String url) {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                // The link is built and shown only when b.a accepts the link content class.
                // Otherwise nothing is shown, and the method still returns "true".
                if (b.a(com.facebook.share.b.g.class)) {
                    com.facebook.share.b.g content = new com.facebook.share.b.g.a_2()
                            .a(Uri.parse(url))
                            .a();
                    shareDialog.a(content);
                }
            }
        });
        return "true";
    }

    public String sharePhoto(final String imagePath) {
        Platform.invoke(new Runnable() {
            @Override
            public void run() {
                if (b.a(v.class)) {
                    // BitmapFactory.decodeFile returns null for a path it cannot read or decode,
                    // and that result is passed on as is.
                    Bitmap image = BitmapFactory.decodeFile(imagePath);
                    u photo = new u.a_2()
                            .a(image)
                            .c();
                    v content = new v.a_2()
                            .a(photo)
                            .a();
                    shareDialog.a(content);
                }
            }
        });
        return "true";
    }

    /**
     * Unlike AppsFlyerInterface.trackEvent, the "int@" and "float@" prefixes are stripped but
     * every value stays a String. Example: keys "int@score,mode" with values "10,hard" give
     * score="10" and mode="hard". Keys beyond the last value are dropped.
     */
    public String trackEvent(String eventName, String keys, String values) {
        com.facebook.a.g logger = com.facebook.a.g.a(Platform.mainActivity.getApplicationContext());
        Bundle pairs = new Bundle();
        String[] keysToSplit = keys.split(",");
        String[] valuesToSplit = values.split(",");
        for (int i = 0; i < keysToSplit.length; i++) {
            if (i < valuesToSplit.length) {
                if (keysToSplit[i].startsWith("int@")) {
                    pairs.putString(keysToSplit[i].substring("int@".length()), valuesToSplit[i]);
                } else if (keysToSplit[i].startsWith("float@")) {
                    pairs.putString(keysToSplit[i].substring("float@".length()), valuesToSplit[i]);
                } else {
                    pairs.putString(keysToSplit[i], valuesToSplit[i]);
                }
            }
        }
        logger.a(eventName, pairs);
        return "true";
    }

    public String trackPurchaseEvent(String amount, String currency) {
        com.facebook.a.g logger = com.facebook.a.g.a(Platform.mainActivity.getApplicationContext());
        // The amount goes through Double.valueOf into a BigDecimal, so "4.99" becomes 4.99. An
        // amount that cannot be parsed throws NumberFormatException, and an unknown currency code
        // makes Currency.getInstance throw IllegalArgumentException; both propagate out of this
        // method.
        logger.a(BigDecimal.valueOf(Double.valueOf(amount)), Currency.getInstance(currency));
        return "true";
    }
}
