package com.norvovik.powergrasp;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;

/**
 * Bind the object to a Context in order to access in-app billing for donations.
 */
class DonationTracker {
	/**
	 * One daemon worker runs billing requests one at a time in submission order, so a request
	 * never overlaps another and the thread does not keep the process alive.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(@NonNull Runnable r) {
			Thread t = new Thread(r, "Billing requests thread");
			t.setDaemon(true);
			t.setPriority(Thread.NORM_PRIORITY);
			return t;
		}
	});
	private static final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

	final Context context;
	final SharedPreferences preferences;
	final String packageName;
	final BillingEventListener listener;

	/**
	 * Bound to the looper of the thread that constructs the tracker; request results and listener
	 * callbacks are posted here.
	 */
	final Handler handler = new Handler();
	/**
	 * Opened exactly once by onServiceReady, whether or not the connection succeeded; every queued
	 * request blocks on it first.
	 */
	final CountDownLatch connectedLatch = new CountDownLatch(1);
	boolean bound = false;
	volatile IInAppBillingService service = null;

	/**
	 * Create a donation tracker and attach it to a context.
	 *
	 * @param context the context that this tracker is bound to
	 * @param listener the listener to listen for billing events
	 */
	DonationTracker(Context context, BillingEventListener listener) {
		// Limits the bind intent to the Play Store package.
		serviceIntent.setPackage("com.android.vending");

		this.context = context;

		packageName = context.getPackageName();

		this.listener = listener;

		preferences = context.getSharedPreferences("Donations", Context.MODE_PRIVATE);
	}

	public void bind() {
		bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		// A failed bind never gets a connection callback, so the latch is opened here with service
		// still null and queued requests report an error instead of waiting forever.
		if (!bound) onServiceReady();
	}

	public void unbind() {
		// Undoes the registration made in onServiceReady.
		preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);

		if (bound) {
			bound = false;
			// Requests that run after this see no service and report "Service is not connected".
			service = null;
			context.unbindService(serviceConnection);
		}
	}

	/** Query the price info for all possible donations from Google Play. */
	public void queryItemDetails() {
		submitRequest(new Request<List>() {
			@Nullable
			@Override
			public List execute(IInAppBillingService service) throws RemoteException {
				Bundle itemsBundle = new Bundle();
				ArrayList<String> idList = new ArrayList<>();
				for (DonationType donationType : DonationType.values()) {
					idList.add(donationType.getId());
				}
				itemsBundle.putStringArrayList("ITEM_ID_LIST", idList);

				// Billing API version 3 is passed to every call on the service.
				final Bundle response = service.getSkuDetails(3, packageName, "inapp", itemsBundle);

				final List donations;
				ResponseCode code = ResponseCode.fromBundle(response);
				if (handleResponseError(code, "Couldn't get the item details: ")) {
					donations = null;
				} else {
					final List<String> detailsList = response.getStringArrayList("DETAILS_LIST");
					donations = new ArrayList<>();
					// An entry with bad JSON or an unknown id is logged and dropped; the rest are
					// still delivered.
					for (String json : detailsList) {
						try {
							donations.add(new Donation(json));
						} catch (JSONException e) {
							ExceptionReporter.logException(context, "Couldn't read item JSON data: " + json, e);
						} catch (DonationType.InvalidDonationIdException e) {
							ExceptionReporter.logException(context, "Unknown donation id", e);
						}
					}
				}
				return donations;
			}

			@UiThread
			@Override
			public void handleResult(@Nullable List donations) {
				// A null result means the error was already sent to onError.
				if (donations != null) listener.onPurchasesLoaded(donations);
			}
		});
	}

	public void requestPurchase(final String productId) {
		submitRequest(new Request<PendingIntent>() {
			@Nullable
			@Override
			public PendingIntent execute(IInAppBillingService service) throws RemoteException {
				PendingIntent pendingIntent = null;

				List<DonationsSecurity.VerifiedPurchase> purchases = queryPurchases(service);
				// If purchases could not be read, no buy intent is requested and the result is
				// null.
				if (purchases != null) {
					String purchaseToken = null;
					for (DonationsSecurity.VerifiedPurchase purchase : purchases) {
						// If several purchases match, the last one in the list wins.
						purchaseToken = purchase.productId.equals(productId) ? purchase.purchaseToken : purchaseToken;
					}

					if (purchaseToken != null) {
						// An owned product must be consumed before it can be bought again; a
						// failed consume stops the request.
						ResponseCode code = ResponseCode.fromBundle(service.consumePurchase(3, packageName, purchaseToken));
						if (handleResponseError(code, "Couldn't consume purchase: ")) {
							return null;
						}

						// wait briefly after consuming the previous purchase
						SystemClock.sleep(500);
					}

					final Bundle response = service.getBuyIntent(3, packageName, productId, "inapp", null);

					ResponseCode code = ResponseCode.fromBundle(response);
					if (!handleResponseError(code, "Couldn't get purchase intent: ")) {
						pendingIntent = response.getParcelable("BUY_INTENT");
					}
				}

				return pendingIntent;
			}

			@UiThread
			@Override
			public void handleResult(@Nullable PendingIntent result) {
				if (result != null) listener.onPurchaseIntent(result);
			}
		});
	}

	/**
	 * With forceContains false, the amount is stored only when no total exists yet (initial
	 * computation). With true, it is added only to an existing total, since a missing total is
	 * later computed from all purchases. Example: stored 5, then a 3 donation gives 8.
	 */
	private void updateTotal(final int amount, final boolean forceContains) {
		// update the stored total on the handler thread
		handler.post(new Runnable() {
			@Override
			public void run() {
				// only apply the amount when the presence of the stored total matches what the caller expects
				if (forceContains == preferences.contains("Total")) {
					int total = preferences.getInt("Total", 0);
					preferences.edit().putInt("Total", total + amount).apply();
				}
			}
		});
	}

	private void submitRequest(Request request) {
		executor.submit(new RequestTask(this, request));
	}

	private List queryPurchases(IInAppBillingService service) throws RemoteException {
		List<DonationsSecurity.VerifiedPurchase> verifiedPurchases = null;

		Bundle response = service.getPurchases(3, packageName, "inapp", null);

		if (!handleResponseError(ResponseCode.fromBundle(response), "Couldn't read purchases: ")) {
			List<String> purchaseDataList = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatureList = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			verifiedPurchases = new ArrayList<>();
			// Data and signature lists are paired by index; a purchase that fails verification is
			// left out.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				DonationsSecurity.VerifiedPurchase verifiedPurchase = DonationsSecurity.verifyPurchase(purchaseDataList.get(i), signatureList.get(i));

				if (verifiedPurchase != null) {
					verifiedPurchases.add(verifiedPurchase);
				}
			}
		}

		return verifiedPurchases;
	}

	/**
	 * Inspect a response code, and report an error to the listener, if one occurred.
	 * @param code the response code
	 * @param message a description of the failed operation
	 * @return {@code true} if the {@code code} was not success (including null) and was reported,
	 * or {@code false} if the {@code code} was success
	 */
	private boolean handleResponseError(final @Nullable ResponseCode code, String message) {
		// A null code, from a missing or unknown response code, counts as an error and is passed
		// to onError as null.
		final boolean isError = code != ResponseCode.RESULT_OK;
		if (isError) {
			// run the listener callback on the main thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(code);
				}
			});
		}
		return isError;
	}

	final void onServiceReady() {
		// Opened before anything else so this method's own request, and earlier ones, can proceed.
		connectedLatch.countDown();

		// compute the total from existing purchases if it hasn't been stored yet
		if (!preferences.contains("Total") && service != null) {
			submitRequest(new Request<Integer>() {
				@Nullable
				public Integer execute(IInAppBillingService service) throws RemoteException {
					final Integer total;
					List<DonationsSecurity.VerifiedPurchase> purchases = queryPurchases(service);
					if (purchases == null) {
						total = null;
					} else {
						int total_ = 0;
						for (DonationsSecurity.VerifiedPurchase purchase : purchases) {
							// Only PURCHASED entries count, and unknown ids are skipped. Example:
							// bucks_2 and bucks_5 purchased give a total of 7.
							if (purchase.state == DonationState.PURCHASED) {
								try {
									total_ += DonationType.fromId(purchase.productId).getAmount();
								} catch (DonationType.InvalidDonationIdException e) {
									ExceptionReporter.logException(context, "Invalid donation type", e);
								}
							}
						}
						total = total_;
					}
					return total;
				}

				@UiThread
				@Override
				public void handleResult(@Nullable Integer total) {
					if (total != null) updateTotal(total, false);

					// Registered before the posted total write runs, so storing the initial total
					// also fires onDonationsChanged.
					preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

					listener.onConnectionChecked(service != null);
				}
			});
		} else {
			preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

			listener.onConnectionChecked(service != null);
		}
	}

	public void onPurchased(DonationsSecurity.VerifiedPurchase purchase) throws DonationType.InvalidDonationIdException {
		final int donationAmount = DonationType.fromId(purchase.productId).getAmount();
		updateTotal(donationAmount, true);
	}

	public boolean hasDonated() {
		// False until a positive total has been stored, including before the initial total is
		// computed.
		return preferences.getInt("Total", 0) > 0;
	}

	interface Request<T> {
		/**
		 * Perform the work of the request. This will be performed on a background thread
		 * @param service the billing service as a proxy
		 * @return the result, or null on error
		 * @throws RemoteException if a call to the billing service fails
		 */
		@WorkerThread
		@Nullable
		T execute(IInAppBillingService service) throws RemoteException;

		/**
		 * Synchronise the result of {@link Request#execute(IInAppBillingService)} with the UI.
		 * @param result the result
		 */
		@UiThread
		void handleResult(@Nullable T result);
	}

	private static class RequestTask implements Runnable {
		final DonationTracker tracker;
		final Request request;

		RequestTask(DonationTracker tracker, Request request) {
			this.tracker = tracker;
			this.request = request;
		}

		@Override
		@SuppressWarnings("unchecked")
		final public void run() {
			Object result = null;
			try {
				// Blocks until the connection attempt has finished, successfully or not.
				tracker.connectedLatch.await();

				final IInAppBillingService service = tracker.service;
				if (service != null) {
					result = request.execute(service);
				} else {
					tracker.handleResponseError(null, "Service is not connected");
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the null result is still posted below.
				Thread.currentThread().interrupt();
			} catch (RemoteException e) {
				ExceptionReporter.logException(tracker.context, "Couldn't run billing request", e);
				tracker.handleResponseError(null, "Couldn't run billing request");
			} finally {
				// always publish the result on the UI thread, even if it's null
				tracker.handler.post(new ResultTask(this, result));
			}
		}
	}

	private static class ResultTask implements Runnable {
		final RequestTask requestTask;
		final Object result;

		ResultTask(RequestTask requestTask, Object result) {
			this.requestTask = requestTask;
			this.result = result;
		}

		@SuppressWarnings("unchecked")
		@Override
		final public void run() {
			requestTask.request.handleResult(result);
		}
	}

	abstract static class BillingEventListener {
		public void onConnectionChecked(boolean connected) {}

		public void onPurchasesLoaded(List list) {}

		public void onDonationsChanged() {}

		public void onPurchaseIntent(PendingIntent pendingIntent) {}

		public void onError(DonationTracker.ResponseCode response) {}
	}

	/**
	 * Response codes defined by the specification.
	 */
	@SuppressWarnings("unused")
	public enum ResponseCode {
		/**
		 * Success.
		 */
		RESULT_OK(0, R.string.message_hint_blank),
		/**
		 * User pressed back or canceled a dialog.
		 */
		RESULT_USER_CANCELED(1, R.string.message_purchase_canceled),
		/**
		 * Billing API version is not supported for the type requested.
		 */
		RESULT_BILLING_UNAVAILABLE(3, R.string.message_billing_unavailable),
		/**
		 * Requested product is not available for purchase.
		 */
		RESULT_ITEM_UNAVAILABLE(4, R.string.message_product_unavailable),
		/**
		 * Invalid arguments provided to the API.
		 */
		RESULT_DEVELOPER_ERROR(5, R.string.message_developer_error),
		/**
		 * Fatal error during the API action.
		 */
		RESULT_ERROR(6, R.string.message_error),
		/**
		 * Failure to purchase since item is already owned.
		 */
		RESULT_ITEM_ALREADY_OWNED(7, R.string.message_product_already_owned),
		/**
		 * Failure to consume since item is not owned.
		 */
		RESULT_ITEM_NOT_OWNED(8, R.string.message_product_not_owned);

		public final int code;
		@StringRes
		public final int messageResId;

		ResponseCode(int code, @StringRes int messageResId) {
			this.code = code;
			this.messageResId = messageResId;
		}

		@Nullable
		public static ResponseCode fromBundle(@Nullable Bundle response) {
			// A missing bundle or key gives null, which handleResponseError treats as an error.
			return (response == null || !response.containsKey("RESPONSE_CODE")) ?
					null : ResponseCode.fromCode(response.getInt("RESPONSE_CODE"));
		}

		@Nullable
		public static ResponseCode fromCode(int code) {
			for (ResponseCode responseCode : values()) {
				if (responseCode.code == code) return responseCode;
			}
			// Codes not listed in this enum also give null.
			return null;
		}
	}

	final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only changes to the stored total reach the listener.
			if (key.equals("Total")) listener.onDonationsChanged();
		}
	};

	final private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			final IInAppBillingService _service = IInAppBillingService.Stub.asInterface(service);

			try {
				// only keep the service if in-app billing is supported
				if (ResponseCode.fromBundle(_service.isBillingSupported(3, context.getPackageName(), "inapp")) == ResponseCode.RESULT_OK) {
					DonationTracker.this.service = _service;
				}
			} catch (RemoteException e) {
				// the service stays null, so the connection is reported as failed
				ExceptionReporter.logException(context, "Couldn't connect to service", e);
			} finally {
				// Runs even after a RemoteException, so the latch is always opened.
				onServiceReady();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			DonationTracker.this.service = null;
			// With bound cleared, unbind skips unbindService.
			bound = false;
		}
	};
}
