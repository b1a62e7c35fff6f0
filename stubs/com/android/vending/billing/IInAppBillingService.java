// Stand-in for Google Play's in-app billing service, version 3 (the AIDL interface of the Play
// store app), which no registry serves. It answers as for a user who has paid nothing: billing is
// supported, nothing is owned, item details name the ids asked for (with no price: there is no
// store), and every purchase request is refused with BILLING_UNAVAILABLE. Only a test's own call
// (Stub.addOwnedPurchase) makes it report a purchase.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public interface IInAppBillingService extends IInterface {

	Bundle isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
			throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	Bundle consumePurchase(int apiVersion, String packageName, String purchaseToken)
			throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		static final int RESULT_OK = 0;
		static final int RESULT_BILLING_UNAVAILABLE = 3;
		static final int RESULT_ITEM_NOT_OWNED = 8;

		/** Purchases a test recorded: {purchase data JSON, signature}. */
		private static final List<String[]> ownedPurchases = new ArrayList<String[]>();

		/** Whatever binder the bind brought, the app talks to the unpaid service. */
		public static IInAppBillingService asInterface(IBinder binder) {
			// A null or remote binder also gives the unpaid service here, whereas the asInterface
			// that AIDL generates gives null for null and otherwise a proxy that forwards each
			// call to the binder.
			return binder instanceof IInAppBillingService ? (IInAppBillingService) binder
					: new Unpaid();
		}

		/** For tests only: the service reports this purchase as owned until it is consumed. */
		public static void addOwnedPurchase(String purchaseData, String signature) {
			synchronized (ownedPurchases) {
				ownedPurchases.add(new String[] { purchaseData, signature });
			}
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		static Bundle response(int code) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", code);
			return bundle;
		}

		static String tokenOf(String purchaseData) {
			try {
				return new JSONObject(purchaseData).optString("purchaseToken");
			} catch (JSONException e) {
				return null;
			}
		}

		private static final class Unpaid extends Stub {

			@Override
			public Bundle isBillingSupported(int apiVersion, String packageName, String type) {
				return response(RESULT_OK);
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type,
					Bundle skusBundle) throws RemoteException {
				ArrayList<String> details = new ArrayList<String>();
				try {
					for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
						details.add(new JSONObject().put("productId", id).put("type", type)
								.put("price", "no store").put("title", id).put("description", "")
								.toString());
					}
				} catch (JSONException e) {
					throw new RemoteException(e.getMessage());
				}
				Bundle bundle = response(RESULT_OK);
				bundle.putStringArrayList("DETAILS_LIST", details);
				return bundle;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
					String developerPayload) {
				return response(RESULT_BILLING_UNAVAILABLE);
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type,
					String continuationToken) {
				// The type and the continuation token are ignored here, and every recorded
				// purchase comes in one reply with no INAPP_PURCHASE_ITEM_LIST or
				// INAPP_CONTINUATION_TOKEN; the Play service lists only the given type and may
				// page its reply.
				ArrayList<String> data = new ArrayList<String>();
				ArrayList<String> signatures = new ArrayList<String>();
				synchronized (ownedPurchases) {
					for (String[] purchase : ownedPurchases) {
						data.add(purchase[0]);
						signatures.add(purchase[1]);
					}
				}
				Bundle bundle = response(RESULT_OK);
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return bundle;
			}

			@Override
			public Bundle consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				synchronized (ownedPurchases) {
					for (Iterator<String[]> i = ownedPurchases.iterator(); i.hasNext();) {
						if (purchaseToken.equals(tokenOf(i.next()[0]))) {
							i.remove();
							return response(RESULT_OK);
						}
					}
				}
				return response(RESULT_ITEM_NOT_OWNED);
			}
		}
	}
}
