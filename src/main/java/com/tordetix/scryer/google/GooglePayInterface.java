/*
 * Runs in-app purchases through IabHelperV3 and verifies them against a server URL that the caller
 * passes to placeOrder. The URL is kept in verifyReceiptURL and also written to
 * verify_receipt_url.dat, so onActivityCreate can restore it after a restart. Two sources feed
 * verifyReceipt: each purchase reported through onPurchaseOK, and every record from
 * IabHelperV3.getPurchases, which a background loop polls every 60 seconds once the helper is
 * ready. verifyReceipt posts the purchase and passes each non-empty line of an HTTP 200 reply to
 * IabHelperV3.consumePurchases. Local prices and titles are read from SKU details that
 * requestItemPrices loads on a worker thread.
 */
package com.tordetix.scryer.google;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tordetix.scryer.Platform;
import com.tordetix.scryer.ScryerJNI;
import com.tordetix.scryer.partner.PartnerInterface;
import com.tordetix.scryer.partner.SDKManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GooglePayInterface extends PartnerInterface implements IabHelperV3.PurchaseListener, Runnable {
    protected IabHelperV3 iabHelp;
    /**
     * Written by placeOrder and onActivityCreate and read by verifyReceipt on other threads. While
     * it is null, verification is skipped.
     */
    protected String verifyReceiptURL;

    public GooglePayInterface() {
        SDKManager.instance.registerChargeSDK(this);
    }

    @Override
    public String getCommandPrefix() {
        return "GOOGLEPAY:";
    }

    public String getItemLocalPrice(String itemID) {
        // Both lookups return "???" whenever getSkuDetail gives null for itemID, so the caller
        // gets a placeholder instead of null.
        IabHelperV3.SkuDetail detail = iabHelp.getSkuDetail(itemID);
        if (detail == null) {
            return "???";
        } else {
            return detail.price;
        }
    }

    public String getItemLocalTitle(String itemID) {
        IabHelperV3.SkuDetail detail = iabHelp.getSkuDetail(itemID);
        if (detail == null) {
            return "???";
        } else {
            return detail.title;
        }
    }

    @Override
    public void onActivityCreate() {
        iabHelp = new IabHelperV3(Platform.mainActivity, this);
        iabHelp.init();

        Context context = Platform.mainActivity.getApplicationContext();
        File directory = context.getFilesDir();
        File verifyInfoFile = new File(directory, "verify_receipt_url.dat");
        Log.i("scryer", "[DEBUG] try load verify url");
        // Reads only the first line, which matches how placeOrder writes the URL with no line
        // break. If the file is missing, verifyReceiptURL keeps its current value and the
        // exception is ignored.
        try {
            InputStream fis = new FileInputStream(verifyInfoFile);
            InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
            BufferedReader breader = new BufferedReader(reader);
            verifyReceiptURL = breader.readLine();
            Log.i("scryer", "[DEBUG] verify url: " + verifyReceiptURL);
            breader.close();
        } catch (Exception ex) {
        }

        // Starts the polling loop in run() on its own thread, so the sleeps and network calls stay
        // off the thread running onActivityCreate.
        new Thread(this).start();
    }

    @Override
    public void onActivityDestroy() {
        IabHelperV3.dispose();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result the helper does not handle goes on to PartnerInterface's own handling.
        if (!iabHelp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPurchaseOK(final String purchaseData, final String signature) {
        Log.i("scryer", "[DEBUG] onPurchaseOK: " + purchaseData + ", " + signature);
        // 30011 is sent to the native side before verification starts. Verification then runs on a
        // new thread because it does network I/O, which Android does not allow on the main thread.
        ScryerJNI.sendEvent(30011, null);
        new Thread() {
            @Override
            public void run() {
                verifyReceipt(purchaseData, signature);
            }
        }.start();
    }

    public String placeOrder(String verifyReceiptURL, String roleID, String serverID, String itemID) {
        // The URL is stored before the purchase starts. Verification after onPurchaseOK uses it,
        // and so does the polling loop after a restart, by way of the saved file.
        this.verifyReceiptURL = verifyReceiptURL;

        Context context = Platform.mainActivity.getApplicationContext();
        File directory = context.getFilesDir();
        File verifyInfoFile = new File(directory, "verify_receipt_url.dat");
        try {
            OutputStream fos = new FileOutputStream(verifyInfoFile);
            // No trailing newline is written, which matches the single readLine in
            // onActivityCreate. A null URL throws here; the exception is caught, the save is
            // skipped, and the purchase still starts.
            fos.write(this.verifyReceiptURL.getBytes("UTF-8"));
            fos.close();
            Log.i("scryer", "[DEBUG] save verify url: " + this.verifyReceiptURL);
        } catch (Exception ex) {
        }

        IabHelperV3.purchase(Platform.mainActivity, itemID, "");
        return "true";
    }

    public String requestItemPrices(final String itemList) {
        new Thread() {
            @Override
            public void run() {
                // Empty entries are skipped, so "a,,b" yields the SKU list [a, b].
                String[] items = itemList.split(",");
                List<String> skus = new ArrayList<String>();
                for (String iid:items) {
                    if (!iid.isEmpty()) skus.add(iid);
                }
                Log.i("scryer", "Before getSkuDetails");
                iabHelp.getSkuDetails(skus);
                Log.i("scryer", "After getSkuDetails");
            }
        }.start();
        return "true";
    }

    public String requireOrderID() {
        return "true";
    }

    @Override
    public void run() {
        // Checks every 3 seconds until the helper reports ready, then loops forever.
        while (!IabHelperV3.isReady()) {
            try {
                Thread.sleep(1000 * 3);
            } catch (Exception ex) {
            }
        }
        while (true) {
            try {
                // Each record is [purchaseData, signature]. verifyReceipt catches its own errors,
                // so this catch covers getPurchases and the record indexing. After a failure the
                // next pass runs 60 seconds later.
                for (String[] record : IabHelperV3.getPurchases()) {
                    String purchaseData = record[0];
                    String signature = record[1];
                    verifyReceipt(purchaseData, signature);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                Thread.sleep(1000 * 60);
            } catch (Exception ex) {
            }
        }
    }

    public String supportLocalPrice() {
        return "true";
    }

    protected void verifyReceipt(String purchaseData, String signature) {
        if (verifyReceiptURL == null) {
            Log.i("scryer", "[DEBUG] verifyReceipt: verify url is null, ignore");
            return;
        }
        Log.i("scryer", "verifyReceipt: url=" + verifyReceiptURL + ", purchaseData=" + purchaseData + ", signature=" + signature);

        HttpURLConnection con = null;
        try {
            // The query part of the stored URL becomes the POST body
            int pos = verifyReceiptURL.indexOf("?");
            String url = verifyReceiptURL.substring(0, pos);
            String body = verifyReceiptURL.substring(pos + 1) + "&receipt=" + URLEncoder.encode(purchaseData, "UTF-8") + "&signature=" + URLEncoder.encode(signature, "UTF-8");

            URL httpURL = new URL(url);
            con = (HttpURLConnection)httpURL.openConnection();

            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            OutputStream bos = con.getOutputStream();
            bos.write(body.getBytes("UTF-8"));
            bos.close();
            int responseCode = con.getResponseCode();
            // Any status other than 200 becomes an IOException, so it takes the same
            // print-and-stop path as a network error and nothing is consumed.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = con.getInputStream();
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");
                BufferedReader breader = new BufferedReader(reader);
                String token;
                // Each trimmed, non-empty line of the reply is passed to consumePurchases on its
                // own, so one reply may carry several tokens.
                while ((token = breader.readLine()) != null) {
                    token = token.trim();
                    if (token.isEmpty()) continue;
                    Log.i("scryer", "verify order ok, token=" + token);
                    IabHelperV3.consumePurchases(token);
                }
            } else {
                throw new IOException();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // disconnect runs on every path, including failures after the connection has been
            // opened.
            if (con != null) {
                try { con.disconnect(); } catch (Exception ignore) { }
            }
        }
    }
}
