/*
 * Holds a dev key for the object returned by j.c() and exposes the command prefix "APPSFLYER:". On
 * activity creation it reads the device ID and the Android ID, hands each non-empty one to j.c(),
 * and then calls j.c().a with the application and dev key. Later calls pass a user ID or send
 * named events. trackEvent builds a typed map from two parallel comma-separated strings, and
 * callers pick each value's type through a prefix on its key.
 */
package com.tordetix.scryer.appsflyer;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.appsflyer.j;
import com.tordetix.scryer.Platform;
import com.tordetix.scryer.partner.PartnerInterface;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerInterface extends PartnerInterface
{
    protected String devKey;

    public AppsFlyerInterface(String devKey) {
        this.devKey = devKey;
    }

    @Override
    public String getCommandPrefix() {
        return "APPSFLYER:";
    }

    public void onActivityCreate() {
        super.onActivityCreate();

        // Each identifier is read in its own try block that catches Throwable. A missing
        // permission or a missing telephony service therefore skips only that value, and the
        // remaining calls still run.
        try {
            TelephonyManager manager = (TelephonyManager) Platform.mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager.getDeviceId();
            if (imei != null && imei.length() > 0) {
                j.c().a(imei);
            }
        } catch (Throwable t) {
        }

        try {
            String androidID = Settings.Secure.getString(Platform.mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID != null && androidID.length() > 0) {
                j.c().b(androidID);
            }
        } catch (Throwable t) {
        }

        // Runs after both identifier calls, so any identifier that was read is passed before this
        // call. devKey comes from the constructor.
        j.c().a(Platform.mainActivity.getApplication(), devKey);
    }

    public String setUserID(String userID) {
        j.c().c(userID);
        return "true";
    }

    public String support() {
        return "true";
    }

    /**
     * Pairs keys and values by index. A key prefixed "int@" or "float@" loses its prefix and its
     * value is parsed. Example: keys "int@level,name" with values "5,bob" give {level=5 as
     * Integer, name="bob"}. Keys beyond the last value are dropped. A value that fails to parse
     * throws NumberFormatException out of this method, because only the final call is inside a try
     * block.
     */
    public String trackEvent(String eventName, String keys, String values) {
        Map<String, Object> pairs = new HashMap<String, Object>();
        String[] keysToSplit = keys.split(",");
        String[] valuesToSplit = values.split(",");
        for (int i = 0; i < keysToSplit.length; i++) {
            if (i < valuesToSplit.length) {
                if (keysToSplit[i].startsWith("int@")) {
                    pairs.put(keysToSplit[i].substring("int@".length()), Integer.parseInt(valuesToSplit[i]));
                } else if (keysToSplit[i].startsWith("float@")) {
                    pairs.put(keysToSplit[i].substring("float@".length()), Float.parseFloat(valuesToSplit[i]));
                } else {
                    pairs.put(keysToSplit[i], valuesToSplit[i]);
                }
            }
        }
        try {
            j.c().a(Platform.mainActivity, eventName, pairs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "true";
    }
}
