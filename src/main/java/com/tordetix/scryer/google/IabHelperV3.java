/*
 * Wraps the Google Play in-app billing service: `init` binds to it, and once the connection
 * callback gets a zero response it sets the shared static `ready` flag that every static call
 * checks first. The service, connection, context and package name are static and are set by the
 * constructor and `init`, so an instance must be built and `init` run before `purchase`,
 * `getPurchases` or `consumePurchases` do anything. `purchase` starts a buy flow under
 * `REQUEST_CODE`, and the host activity must pass its result to `handleActivityResult`. That
 * method hands purchase data and signature to the listener, or reports cancel and failure as
 * native events through `ScryerJNI`. `getSkuDetails` fills a per-instance cache read by
 * `getSkuDetail`, and `dispose` clears `ready` and unbinds.
 */
package com.tordetix.scryer.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.tordetix.scryer.Platform;
import com.tordetix.scryer.ScryerJNI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONObject;

public class IabHelperV3 {

	public final static int REQUEST_CODE = 10301;
	public final static int BILLING_RESPONSE_RESULT_OK = 0;
	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public final static int IABHELPER_ERROR_BASE = -1000;
	public final static int IABHELPER_REMOTE_EXCEPTION = -1001;
	public final static String ITEM_TYPE_INAPP = "inapp";
	public final static String CMD_GOOGLEPLAY_GETPURCHASE = "getpurchase";
	public final static int BILLING_API_VERSION = 3;
	
	/**
	 * Keyed by productId. It is filled only by `getSkuDetails` and is per instance, unlike the
	 * static service state.
	 */
	private Map<String, SkuDetail> skuDetails = new HashMap<String, SkuDetail>();
	
	/**
	 * Set to true only inside `onServiceConnected` when the check returns 0, and set back to false
	 * by `dispose`.
	 */
	static boolean ready = false;
	static IInAppBillingService mService;
	static ServiceConnection mServiceConn;
	static Context mContext; 
	public static String packageName = null;

	private PurchaseListener listener;
	
	public static interface PurchaseListener
	{
		public void onPurchaseOK(String signedData, String signature);
	}

	public IabHelperV3(Context context, PurchaseListener listener)
	{
		// Keeping the application context rather than the caller's context means this static field
		// does not hold on to an activity.
		mContext = context.getApplicationContext();
		packageName = mContext.getPackageName();
		this.listener = listener;
	}
	
	public static boolean isReady()
	{
		return ready;
	}
	
	/**
	 * Returns 1 only when the service call with the token answers 0. Returns 0 when not ready, on
	 * a nonzero answer, or when the call throws.
	 */
	public static int consumePurchases(String token)
	{
		int result = 0;
		Log.i("scryer", "consumePurchase " + token);
		if (!ready) {
			Log.e("scryer", "GooglePlay service is not ready.");
			return 0;
		}
		try {
			int response = mService.b(3, packageName, token);
			if (response == 0)
			{
				Log.e("scryer", "consumePurchases result OK!");
				result = 1;
			}
			else
			{
				Log.e("scryer", "consumePurchases failure with error code " + response);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Gathers [purchaseData, signature] pairs page by page, passing each page's continuation token
	 * to the next call (null on the first). It stops on a nonzero RESPONSE_CODE, a missing list
	 * key, a missing token or any exception, and pairs gathered before the stop are still
	 * returned. When not ready the result is an empty vector.
	 */
	public static Vector<String[]> getPurchases() {
		Vector<String[]> result = new Vector<String[]>();
		Log.i("scryer", "call getPurchases.");

		if (ready) {
			String continuationToken = null;

			try {
				while (true) {
					// Query in-app purchase data
					Bundle purchases = mService.a(BILLING_API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
					if (purchases.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
						break;
					if (!purchases.containsKey("INAPP_PURCHASE_ITEM_LIST") ||
							!purchases.containsKey("INAPP_PURCHASE_DATA_LIST") ||
							!purchases.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
						Log.e("scryer", "Bundle returned from getPurchases() doesn't contain required fields.");
						break;
					}

					purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					
					// The data and signature lists are paired by index, so s[1] is the signature
					// for s[0].
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String[] s = new String[2];
						s[0] = purchaseDataList.get(i);
						s[1] = signatureList.get(i);
						result.addElement(s);
					}

					if (!purchases.containsKey("INAPP_CONTINUATION_TOKEN"))
						break;
					continuationToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
				}
			} catch (Exception e) {
			}
			Log.i("scryer", "getPurchases found " + result.size() + " orders");
		} else {
			Log.e("scryer", "GooglePlay service is not ready.");
		}
		return result;
	}

	static public void dispose() {
		ready = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
			mService = null;
		}
	}

	public SkuDetail getSkuDetail(String sku)
	{
		return this.skuDetails.get(sku);
	}

	/**
	 * Requests details in pages of 10 ids, skipping ids already cached. For example, 23 skus give
	 * pages starting at 0, 10 and 20, and the last page holds 3 ids. A page whose ids are all
	 * cached makes no service call.
	 */
	public void getSkuDetails(List<String> skus)
	{
		// Split the request into pages of 10 items
		int PAGE_SIZE = 10;
		for (int start = 0; start < skus.size(); start += PAGE_SIZE)
		{
			ArrayList<String> list = new ArrayList<String>();
			Log.i("scryer", "start = " + start + "/" + skus.size());
			for (int i = start; i < skus.size() && i < start + PAGE_SIZE; i++)
			{
				String product = skus.get(i);
				if (skuDetails.containsKey(product))
				{
					continue;
				}
				list.add(product);
			}
			if (list.size() > 0)
			{
				Bundle products = new Bundle();
				products.putStringArrayList("ITEM_ID_LIST", list);
				
				Log.i("scryer", "call getSkuDetails " + list.toString());
				try {
					// An exception here, or from a missing JSON field below, ends only this page.
					// Entries already put in the cache stay there, and the next page is still
					// requested.
					Bundle details = mService.getSkuDetails(3, packageName, "inapp", products);
					int response = details.getInt("RESPONSE_CODE");
					Log.i("scryer", "response = " + response);
					if (response == 0)
					{
						Log.i("scryer", "response is ok");
						ArrayList<String> responseList = details.getStringArrayList("DETAILS_LIST");

						for (String thisResponse : responseList) {
							JSONObject object = new JSONObject(thisResponse);
							SkuDetail thisDetail = new SkuDetail();
							thisDetail.productId = object.getString("productId");
							Log.i("scryer", "get product ok: " + thisDetail.productId);
							thisDetail.type = object.getString("type");
							thisDetail.price = object.getString("price");
							thisDetail.title = object
									.getString("title");
							thisDetail.description = object
									.getString("description");
							thisDetail.priceAmountMicros = object
									.getString("price_amount_micros");
							thisDetail.priceCurrencyCode = object
									.getString("price_currency_code");
							skuDetails.put(thisDetail.productId, thisDetail);
						} // for each entry in details list
					} // if response ok
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} // loop each page
	}
	
	public void init()
	{
		// Once ready, calling again does not rebind.
		if (ready) return;
		
		Intent iapIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		iapIntent.setPackage("com.android.vending");
		
		// Binding is attempted only if some service resolves the intent. Otherwise `ready` stays
		// false and every static call reports not ready.
		List<ResolveInfo> intentServices = mContext.getPackageManager().queryIntentServices(iapIntent, 0);
		
		if(intentServices == null || intentServices.isEmpty()) {
			Log.e("scryer", "Billing service unavailable on device.");
		}
		else {
			// Drops any earlier connection before replacing the stored one.
			if (mServiceConn != null) {
				mContext.unbindService(mServiceConn);
			}

			mServiceConn = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					mService = null;
				}

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					// This callback runs asynchronously after `bindService`, so calls made before
					// it, or before the check below returns 0, all see `ready` as false.
					mService = IInAppBillingService.a_2.a(service);
					try {
						
						int response = mService.a(3, packageName, "inapp");
						Log.e("scryer", "response + " + response);
						if (response == 0) {
							Log.d("scryer", "In-app billing version 3 supported for " + packageName);
							ready = true;
						} else {
							Log.e("scryer", "In-app billing version 3 is not supported for " + packageName);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};

			mContext.bindService(iapIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Reports problems through `sendChargeFail` rather than a return value. On success it only
	 * launches the buy flow; the outcome arrives later in `handleActivityResult` under
	 * `REQUEST_CODE`.
	 */
	public static void purchase(Activity activity, String productId, String chargeCode)
	{
		Log.e("scryer", "purchase start");
		try {
			if (!ready)
			{
				sendChargeFail("GooglePlay service is not ready.");
				return;
			}
			Bundle buyIntentBundle = mService.a(3, mContext.getPackageName(),
					productId, "inapp", chargeCode);
			// Parsing the string form accepts the value whether it is stored as an Integer or a
			// Long. A missing key gives "null", whose parse throws and is caught below as a
			// failure.
			int responseCode = Integer.parseInt(String.valueOf(buyIntentBundle.get("RESPONSE_CODE")));
			Log.e("scryer", "response = " + responseCode);
			if (responseCode != 0)
			{
				sendChargeFail("Can't initialize purchase. (response=" + responseCode + ")");
			}
			else
			{
				PendingIntent pendingIntent = buyIntentBundle
						.getParcelable("BUY_INTENT");
				// The activity given here receives the result, so it must forward it to
				// `handleActivityResult`.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
						REQUEST_CODE, new Intent(), 
						Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
			}

		} catch (Exception e) {
			e.printStackTrace();
			sendChargeFail("Can't send purchase request.");
		}
	}


	
	static protected void sendChargeCancel()
	{
		ScryerJNI.sendEvent(30013, null);
	}

	/**
	 * The reason is copied into a final local so the anonymous Runnable can capture it, and the
	 * toast is posted through `Platform.invoke`. The native event is sent whether or not a reason
	 * was given.
	 */
	static protected void sendChargeFail(String reason)
	{
		if (reason != null)
		{
			final String temp = reason;
			Platform.invoke(new Runnable()
			{
				@Override
				public void run()
				{
				Toast.makeText(mContext, temp, Toast.LENGTH_SHORT).show();
				}
			});
			Log.e("scryer", temp);
		}
		ScryerJNI.sendEvent(30012, null);
	}
	
	/**
	 * Returns false only for other request codes, so the caller can route those elsewhere. Every
	 * billing result returns true. Cancellation is checked before the null-data check, so a
	 * cancelled flow without data counts as a cancel.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		
		// is in-app billing ?
		if (requestCode != REQUEST_CODE) {
			return false;
		}

		// canceled ?
		if (resultCode == Activity.RESULT_CANCELED) {
			sendChargeCancel();
			return true;
		}

		if (data == null) {
			sendChargeFail("Null data in IAB result.");
			return true;
		}

		int responseCode = Integer.parseInt(String.valueOf(data.getExtras().get("RESPONSE_CODE")));
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Only `RESULT_OK` with response 0 and both strings present reaches the listener. A
		// missing listener silently drops the purchase.
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			if (purchaseData == null || dataSignature == null) {
				sendChargeFail("Null purchase data or signature data.");
				return true;
			}
			if (listener != null) {
				listener.onPurchaseOK(purchaseData, dataSignature);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			sendChargeFail("Problem purchashing item: " + responseCode);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			sendChargeFail(null);
		} else {
			sendChargeFail("Error: " + String.valueOf(resultCode));
		}
		return true;
	}

	/**
	 * Every field is copied as a string straight from the JSON details entry, including the micros
	 * amount.
	 */
	public static class SkuDetail {
		public String productId;
		public String type;
		public String price;
		public String title;
		public String description;
		public String priceAmountMicros;
		public String priceCurrencyCode;
	}

}
