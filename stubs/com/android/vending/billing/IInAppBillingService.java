// Stand-in for the Play Store's in-app billing AIDL interface and its stub class. No Play Store is
// here, so no billing service is found; a_2 lets a binder in this process answer the calls.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	/** isBillingSupported: 0 when the API version and type are supported. */
	int a(int apiVersion, String packageName, String type) throws RemoteException;

	/** getPurchases: the owned items of type, page by page. */
	Bundle a(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/** getBuyIntent: the screen that buys sku. */
	Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** consumePurchase: 0 when the purchase with this token is consumed. */
	int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	public static abstract class a_2 extends Binder implements IInAppBillingService {
		public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public a_2() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind binder, or null when it is not a billing service of this process. */
		public static IInAppBillingService a(IBinder binder) {
			IInterface service = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
			return service instanceof IInAppBillingService ? (IInAppBillingService) service : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
