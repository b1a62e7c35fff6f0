/*
 * Runs the in-app billing exchange for donations. It binds to the market billing service, sends
 * request bundles built by BillingRequest subclasses, and reacts to broadcasts delivered through
 * onStartCommand. Requests pass through execute, which holds some in pendingRequests until a
 * client binds, and then into requestQueue, which processQueue drains once billingService is
 * connected. A request whose reply carries a request id becomes currentRequest and holds back
 * blocking requests until the matching RESPONSE_CODE intent arrives. Purchase state changes update
 * a stored donation total, refresh the notification, inform the observer and confirm the
 * notification ids.
 */
package com.norvovik.powergrasp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class DonationsService extends Service
{
  static long NO_REQUEST_ID = -1L;
  IMarketBillingService billingService;
  NotificationManager notificationManager;
  DonationsObserver observer;
  /**
   * Requests of queued types that arrived while no client was bound; flushPending moves them on.
   */
  Queue pendingRequests;
  /**
   * Requests ready to send, drained in order by processQueue.
   */
  Queue requestQueue;
  /**
   * Keeps processQueue from being entered again while it is already draining the queue.
   */
  private boolean processing;
  long currentRequestId;
  /**
   * The request that got a request id back and awaits its RESPONSE_CODE intent. When none is
   * waiting, this is null and currentRequestId is -1.
   */
  BillingRequest currentRequest;
  boolean clientBound;
  /**
   * Nonzero while a donation is in progress. It holds the id of the notification shown when the
   * purchase request was accepted.
   */
  int activeNotificationId;
  /**
   * Starts at 1 so that an assigned id is never 0, which is the value meaning no donation.
   */
  int nextNotificationId;
  /**
   * The last start id seen by onStartCommand. It is passed to stopSelf so the service stops only
   * if no newer start has arrived.
   */
  private int startId;
  private boolean bound;
  private final ServiceConnection connection;
  private final Binder binder;

  public DonationsService()
  {
    this.bound = false;
    this.connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        DonationsService.this.billingService = IMarketBillingService.Stub.asInterface(service);
        // Requests queued before the connection existed are sent now.
        DonationsService.this.processQueue();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        // Only the interface is dropped; bound keeps its value. Until a new connection arrives,
        // send returns false.
        DonationsService.this.billingService = null;
      }
    };
    this.binder = new DonationsBinder(this);
    this.pendingRequests = new LinkedList();
    this.requestQueue = new LinkedList();
    this.processing = false;

    this.currentRequestId = -1L;
    this.currentRequest = null;

    this.clientBound = false;

    this.activeNotificationId = 0;
    this.nextNotificationId = 1;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.notificationManager = ((NotificationManager)getSystemService("notification"));
  }

  @Override
  public IBinder onBind(Intent intent) {
    flushPending();
    return this.binder;
  }

  @Override
  public void onRebind(Intent intent)
  {
    flushPending();
  }

  // Sends the requests that were held back while no client was bound
  private void flushPending() {
    // Set before executing, so each flushed request goes straight to requestQueue instead of back
    // into pendingRequests.
    this.clientBound = true;

    while (!this.pendingRequests.isEmpty()) {
      BillingRequest request = (BillingRequest)this.pendingRequests.remove();
      request.execute();
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    this.clientBound = false;

    // Callbacks stop once the client unbinds, so a client that binds later must call setObserver
    // again.
    this.observer = null;

    stopIfIdle();

    // Returning true makes the system call onRebind for later binds, and onRebind also flushes
    // pending requests.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    this.startId = startId;
    // Binds on every start command, so a connection is being made before any request triggered by
    // this intent is sent.
    bindMarketService();

    String action = intent.getAction();
    if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
      requestPurchaseInformation(new String[] { intent.getStringExtra("notification_id") });
    } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
      String signedData = intent.getStringExtra("inapp_signed_data");
      String signature = intent.getStringExtra("inapp_signature");
      handlePurchaseData(startId, signedData, signature);
    } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
      long requestId = intent.getLongExtra("request_id", -1L);

      // A missing code defaults to the code of RESULT_ERROR.
      int responseCodeCode = intent.getIntExtra("response_code", BillingResponseCode.RESULT_ERROR.getCode());

      BillingResponseCode responseCode = BillingResponseCode.fromCode(responseCodeCode);

      onRequestResponse(requestId, responseCode);
    }

    return 2;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (this.bound) {
      unbindService(this.connection);
      this.billingService = null;
      this.bound = false;
    }
  }

  private boolean bindMarketService() {
    boolean result;
    try {
      Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
      this.bound = bindService(intent, this.connection, 1);
      result = this.bound;
    } catch (SecurityException e) {
      result = false;
    }
    return result;
  }

  final void processQueue()
  {
    if (this.processing) {
      return;
    }
    this.processing = true;

    while (!this.requestQueue.isEmpty()) {
      BillingRequest request = (BillingRequest)this.requestQueue.peek();
      // A blocking request waits while another request awaits its response. It stays at the head
      // of the queue and is retried when onRequestResponse calls processQueue.
      if ((request.type.isBlocking()) && (this.currentRequest != null)) {
        break;
      }
      if (request.send()) {
        this.requestQueue.remove();
      }
      else {
        // If the send failed while unbound, the request stays at the head, a rebind starts, and
        // onServiceConnected drains the queue again. If the send failed while bound, the request
        // is removed and the loop moves on.
        if (!this.bound) {
          bindMarketService();

          break;
        }

        this.requestQueue.remove();
      }
    }

    this.processing = false;

    stopIfIdle();
  }

  private void stopIfIdle()
  {
    // Stops only when no client is bound, no response is awaited and requestQueue is empty.
    if ((!this.clientBound) && (this.currentRequest == null) && (this.requestQueue.isEmpty()))
      stopSelf(this.startId);
  }

  private void requestPurchaseInformation(String[] notifyIds)
  {
    GetPurchaseInformation request = new GetPurchaseInformation(this, notifyIds);
    request.execute();
  }

  private void handlePurchaseData(int startId, String signedData, String signature)
  {
    List verifiedPurchases = DonationsSecurity.verifyPurchases(signedData, signature);

    List notifyIds = new ArrayList();
    for (Iterator it = verifiedPurchases.iterator(); it.hasNext(); ) { DonationsSecurity.VerifiedPurchase purchase = (DonationsSecurity.VerifiedPurchase)it.next();
      SharedPreferences prefs = getSharedPreferences("Donations", 0);

      // Each verified purchase adjusts the stored total by its donation amount. The amount is
      // added when purchased and subtracted when refunded; other states and unknown product ids
      // leave the total unchanged.
      int total = prefs.getInt("Total", 0);
      DonationType purchaseType = DonationType.fromItemId(purchase.productId);
      switch (purchase.state) { case PURCHASED:
        if (purchaseType != null)
          total += purchaseType.getAmount();
        break;
      case REFUNDED:
        if (purchaseType != null) {
          total -= purchaseType.getAmount();
        }
        break;
      default:
        break;
      }

      int maxVal = 2147483647;
      // Clamps the total at 0 from below. For example, a total of 5 with a refund of 10 gives -5,
      // which is stored as 0.
      total = Math.min(maxVal, Math.max(0, total));

      prefs.edit().putInt("Total", total).commit();

      if (purchase.notifyId != null) {
        notifyIds.add(purchase.notifyId);
      }
    }

    // A completion notification replaces the in-progress one only for a single successful purchase
    // made while a donation was in progress. Otherwise all previously shown notifications are
    // cancelled.
    if ((this.activeNotificationId != 0) && (verifiedPurchases.size() == 1) && (((DonationsSecurity.VerifiedPurchase)verifiedPurchases.get(0)).state == PurchaseState.PURCHASED))
    {
      DonationsSecurity.VerifiedPurchase successfulPurchase = (DonationsSecurity.VerifiedPurchase)verifiedPurchases.get(0);
      String text = getString(successfulPurchase.state.getLabelResource());
      Notification finishedNotification = new Notification(2130837618, text, System.currentTimeMillis());
      String bodyText = getString(2131231004, DonationType.fromItemId(successfulPurchase.productId).getTitle(this));

      Intent resultIntent = new Intent(this, DonationsActivity.class);
      PendingIntent activity = PendingIntent.getActivity(this, 0, resultIntent, 0);
      finishedNotification.setLatestEventInfo(this, bodyText, text, activity);

      this.notificationManager.notify(this.activeNotificationId, finishedNotification); } else {
      this.notificationManager.cancelAll();
    }
    // The donation counts as finished in every case, so isDonationInProgress turns false and a new
    // donation may be requested.
    this.activeNotificationId = 0;

    if (this.observer != null) {
      for (DonationsSecurity.VerifiedPurchase purchase : (List<DonationsSecurity.VerifiedPurchase>)verifiedPurchases) {
        this.observer.onPurchaseStateChanged(DonationType.fromItemId(purchase.productType), purchase.state);
      }
    }

    // Only purchases that carried a notification id are confirmed back to the billing service.
    if (!notifyIds.isEmpty()) {
      String[] ids = (String[])notifyIds.toArray(new String[notifyIds.size()]);
      ConfirmNotifications request = new ConfirmNotifications(this, startId, ids);
      request.execute();
    }
  }

  private void onRequestResponse(long requestId, BillingResponseCode responseCode) {
    // A response whose id does not match the current request is ignored. A match completes the
    // request, clears it and resumes the queue, letting blocked requests go.
    if ((this.currentRequest != null) && (this.currentRequestId == requestId)) {
      this.currentRequest.onResult(responseCode);
      this.currentRequest = null;
      this.currentRequestId = -1L;
      processQueue();
    }
  }

  public void checkBillingSupported() {
    CheckBillingSupported request = new CheckBillingSupported(this);
    request.execute();
  }

  public void requestDonation(DonationType donationType) {
    // Only one donation may run at a time. The flag is set in DonationRequest.onResult and cleared
    // in handlePurchaseData.
    if (isDonationInProgress()) {
      throw new IllegalStateException("A donation is currently in progress");
    }

    DonationRequest request = new DonationRequest(this, donationType);
    request.execute();
  }

  public void restoreTransactions() {
    RestoreTransactions request = new RestoreTransactions(this);
    request.execute();
  }

  public void setObserver(DonationsObserver observer)
  {
    this.observer = observer;
  }

  public boolean isDonationInProgress()
  {
    return this.activeNotificationId != 0;
  }

  public static class DonationsBinder extends Binder
  {
    final DonationsService service;

    public DonationsBinder(DonationsService service)
    {
      this.service = service;
    }

    public DonationsService getService()
    {
      return this.service;
    }
  }

  private static class RestoreTransactions extends DonationsService.BillingRequest
  {
    private long nonce;
    final DonationsService service;

    RestoreTransactions(DonationsService service)
    {
      super(service, BillingRequestType.RESTORE_TRANSACTIONS);
      this.service = service;
    }

    @Override
    protected void addParams(Bundle request)
    {
      // The nonce is generated when the bundle is built, which is at send time, not at
      // construction.
      this.nonce = DonationsSecurity.generateNonce();
      request.putLong("NONCE", this.nonce);
    }

    @Override
    protected void handleResponse(Bundle response)
    {
      BillingResponseCode responseCode = BillingResponseCode.fromBundle(response);
      // A rejected request brings no purchase data, so its nonce is removed again through
      // DonationsSecurity.
      if (responseCode != BillingResponseCode.RESULT_OK)
        DonationsSecurity.removeNonce(this.nonce);
    }

    @Override
    protected void onError(Exception e)
    {
      // Clears billingService as the base class does, then removes the nonce just as for a
      // rejected response.
      super.onError(e);

      DonationsSecurity.removeNonce(this.nonce);
    }

    @Override
    protected void onResult(BillingResponseCode responseCode)
    {
      if (this.service.observer != null)
        this.service.observer.onRestoreResult(responseCode);
    }
  }

  private static class GetPurchaseInformation extends DonationsService.BillingRequest
  {
    private long nonce;
    private final String[] notifyIds;
    final DonationsService service;

    GetPurchaseInformation(DonationsService service, String[] notifyIds)
    {
      super(service, BillingRequestType.GET_PURCHASE_INFORMATION);
      this.service = service;
      this.notifyIds = notifyIds;
    }

    @Override
    protected void addParams(Bundle request)
    {
      this.nonce = DonationsSecurity.generateNonce();

      request.putLong("NONCE", this.nonce);
      request.putStringArray("NOTIFY_IDS", this.notifyIds);
    }

    @Override
    protected void handleResponse(Bundle response)
    {
      BillingResponseCode responseCode = BillingResponseCode.fromBundle(response);
      if (responseCode != BillingResponseCode.RESULT_OK)
        DonationsSecurity.removeNonce(this.nonce);
    }

    @Override
    protected void onError(Exception e)
    {
      super.onError(e);

      DonationsSecurity.removeNonce(this.nonce);
    }
  }

  private static class ConfirmNotifications extends DonationsService.BillingRequest
  {
    private final String[] notifyIds;
    final DonationsService service;

    ConfirmNotifications(DonationsService service, int startId, String[] notifyIds)
    {
      super(service, BillingRequestType.CONFIRM_NOTIFICATIONS);
      this.service = service;
      this.notifyIds = notifyIds;
    }

    @Override
    protected void addParams(Bundle request)
    {
      request.putStringArray("NOTIFY_IDS", this.notifyIds);
    }

    @Override
    protected void handleResponse(Bundle response)
    {
    }
  }

  private static class DonationRequest extends DonationsService.BillingRequest
  {
    public final DonationType donationType;
    final DonationsService service;

    DonationRequest(DonationsService service, DonationType donationType)
    {
      super(service, BillingRequestType.REQUEST_PURCHASE);
      this.service = service;
      this.donationType = donationType;
    }

    @Override
    protected void addParams(Bundle request)
    {
      request.putString("ITEM_ID", this.donationType.getItemId());
    }

    @Override
    protected void handleResponse(Bundle response)
    {
      BillingResponseCode responseCode = BillingResponseCode.fromBundle(response);
      if (responseCode == BillingResponseCode.RESULT_OK) {
        // Only an accepted reply carries the purchase pending intent, which is handed to the
        // observer.
        PendingIntent purchaseIntent = (PendingIntent)response.getParcelable("PURCHASE_INTENT");
        if (this.service.observer != null)
          this.service.observer.onPurchaseIntent(purchaseIntent);
      }
    }

    @Override
    protected void onResult(BillingResponseCode responseCode)
    {
      if (responseCode == BillingResponseCode.RESULT_OK)
      {
        String text = this.service.getString(responseCode.getMessageResId());
        Notification started = new Notification(2130837618, text, System.currentTimeMillis());
        String bodyText = this.service.getString(2131231004, this.donationType.getTitle(this.service));

        Intent paymentIntent = new Intent(this.service, DonationsActivity.class);
        PendingIntent activity = PendingIntent.getActivity(this.service, 0, paymentIntent, 0);
        started.setLatestEventInfo(this.service, bodyText, text, activity);

        // Taking the next id and then incrementing it keeps ids unique within the service. The
        // nonzero value marks the donation as in progress until handlePurchaseData resets it.
        this.service.activeNotificationId = this.service.nextNotificationId;
        this.service.nextNotificationId++;
        this.service.notificationManager.notify(this.service.activeNotificationId, started);
      }

      if (responseCode != BillingResponseCode.RESULT_OK) {
        this.service.activeNotificationId = 0;
      }
      if (this.service.observer != null)
        this.service.observer.onDonationResult(responseCode);
    }
  }

  private static class CheckBillingSupported extends DonationsService.BillingRequest
  {
    final DonationsService service;

    CheckBillingSupported(DonationsService service)
    {
      super(service, BillingRequestType.CHECK_BILLING_SUPPORTED);
      this.service = service;
    }

    @Override
    protected void addParams(Bundle request)
    {
    }

    @Override
    protected void handleResponse(Bundle response)
    {
      if (this.service.observer != null) {
        BillingResponseCode responseCode = BillingResponseCode.fromBundle(response);
        this.service.observer.onBillingSupported(responseCode == BillingResponseCode.RESULT_OK);
      }
    }
  }

  abstract static class BillingRequest
  {
    final DonationsService service;
    public final BillingRequestType type;

    BillingRequest(DonationsService service, BillingRequestType type)
    {
      this.service = service;
      this.type = type;
    }

    // Requests that need a bound client wait until one binds
    public void execute()
    {
      // CHECK_BILLING_SUPPORTED, REQUEST_PURCHASE and RESTORE_TRANSACTIONS are queued types, so
      // without a bound client they wait in pendingRequests. The other types go straight to
      // requestQueue.
      if ((this.type.isQueued()) && (!this.service.clientBound))
        this.service.pendingRequests.add(this);
      else {
        this.service.requestQueue.add(this);
        this.service.processQueue();
      }
    }

    public boolean send()
    {
      boolean sent = false;
      // Returns false without side effects while not connected; processQueue then rebinds or drops
      // the request.
      if (this.service.billingService != null) {
        try {
          Bundle request = buildBundle();
          addParams(request);

          Bundle response = this.service.billingService.sendBillingRequest(request);

          BillingResponseCode responseCode = BillingResponseCode.fromBundle(response);
          if (this.service.observer != null) {
            this.service.observer.onRequestResult(this.type, responseCode);
          }
          // handleResponse runs for every reply, accepted or not, so subclasses check the response
          // code themselves.
          handleResponse(response);

          if (responseCode == BillingResponseCode.RESULT_OK) {
            sent = true;

            long requestId = response.getLong("REQUEST_ID", DonationsService.NO_REQUEST_ID);

            // Only replies carrying a request id become currentRequest, and onResult is invoked
            // later from onRequestResponse. A request without an id is finished once it is sent.
            if (requestId != DonationsService.NO_REQUEST_ID) {
              this.service.currentRequest = this;
              this.service.currentRequestId = requestId;
            }
          }
        } catch (Exception e) {
          // Any exception here, including one from handleResponse or the observer, drops the
          // billing interface and leaves sent false.
          onError(e);
        }
      }
      return sent;
    }

    protected void onError(Exception e)
    {
      // Overrides call super so the connection is still dropped.
      this.service.billingService = null;
    }

    protected void onResult(BillingResponseCode responseCode)
    {
    }

    protected Bundle buildBundle()
    {
      Bundle request = new Bundle();
      // Every request bundle carries the type name, API version 1 and this package's name before
      // addParams adds the keys specific to its type.
      request.putString("BILLING_REQUEST", this.type.getRequestName());
      request.putInt("API_VERSION", 1);
      request.putString("PACKAGE_NAME", this.service.getPackageName());
      return request;
    }

    protected abstract void addParams(Bundle paramBundle);

    protected abstract void handleResponse(Bundle paramBundle);
  }
}
