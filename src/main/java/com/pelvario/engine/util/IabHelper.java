/*
 * Gives the app a single client of the billing service, with startSetup as the call that must come
 * first: it binds the service and stores the interface in m_service, which every later call uses.
 * queryInventoryAsync and consumeAsync each run their service calls on a new thread through
 * inBackground, and m_mainHandler hands their result to the listener. launchPurchaseFlow asks for
 * a buy intent on the calling thread, then stores the request code and listener.
 * handleActivityResult takes and clears those when the purchase screen answers. dispose unbinds
 * the service and drops the pending purchase.
 */
package com.pelvario.engine.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Talks to Google Play's in-app billing service (API 3): setup, the owned purchases, the purchase
 * flow and consumption. A purchase counts only if its signature verifies (SHA1withRSA) against the
 * app's base64 X.509 public key; an empty key or signature verifies nothing. Results of the
 * asynchronous calls arrive on the UI thread.
 */
public class IabHelper {
    /**
     * Codes 0, 1 and 3 are values the billing service returns. The -100x codes are set here when a
     * call throws, purchase data is malformed, a signature fails, or the buy intent cannot be
     * sent.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    private static final String TAG = "IabHelper";
    /**
     * API_VERSION is passed on every service call, and only the "inapp" item type is checked,
     * queried, bought or consumed.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The same key holds the response code in the service's bundles and in the purchase screen's
     * result intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Lets inBackground run a service call that may throw. It turns RemoteException into -1001 and
     * JSONException into -1002 instead of letting either escape the thread.
     */
    private interface BillingCall {
        IabResult run() throws RemoteException, JSONException;
    }

    private final Context m_context;
    private final String m_publicKey;
    /**
     * Bound to the main looper, so posted results run there whichever thread made the call.
     */
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private boolean m_debugLog = false;
    private IInAppBillingService m_service;
    private ServiceConnection m_connection;
    /**
     * m_requestCode and m_purchaseListener form the one pending purchase. A second
     * launchPurchaseFlow before the first result overwrites both.
     */
    private int m_requestCode;
    private OnIabPurchaseFinishedListener m_purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        m_context = context;
        m_publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        m_debugLog = enable;
    }

    private void logDebug(String msg) {
        if (m_debugLog) Log.d(TAG, msg);
    }

    /**
     * Calls the listener at once, on the calling thread, when no service resolves the bind intent.
     * Otherwise it calls the listener each time onServiceConnected runs, including after a
     * reconnect.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Taking this branch leaves m_connection null, so dispose makes no unbind call.
        if (m_context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing unavailable"));
            return;
        }
        m_connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // m_service is set before the listener hears of success, so calls made from the
                // listener find the service in place.
                m_service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = m_service.isBillingSupported(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("billing supported: " + response);
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "setup successful" : "in-app billing v3 not supported"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared when the service's process goes away. The system may later call
                // onServiceConnected again, which sets it back and repeats the setup callback.
                m_service = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not running. Setup finishes only when
        // onServiceConnected arrives.
        m_context.bindService(intent, m_connection, Context.BIND_AUTO_CREATE);
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The inventory is created outside the thread and always handed to the listener, even with
        // a failure result. In that case it holds the purchases from the pages read before the
        // failing one.
        final Inventory inventory = new Inventory();
        inBackground(() -> {
            String continuationToken = null;
            do {
                // The first request passes a null token. Each later request passes the token the
                // previous page returned.
                Bundle owned = m_service.getPurchases(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                int response = owned.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "error querying owned items");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are parallel, so signature i belongs to data i.
                for (int i = 0; i < data.size(); ++i) {
                    // A verified entry whose JSON lacks productId throws JSONException out of the
                    // loop. inBackground turns it into a -1002 result.
                    if (verifyPurchase(data.get(i), signatures.get(i))) inventory.addPurchase(new Purchase(data.get(i)));
                    else logDebug("purchase not verified, skipped: " + data.get(i));
                }
                // A null or empty token ends paging, so one page with no token means one service
                // call.
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "inventory refreshed");
        }, result -> listener.onQueryInventoryFinished(result, inventory));
    }

    /**
     * On success the result arrives later through handleActivityResult. On any failure the
     * listener is called at once with a null purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult failure;
        try {
            Bundle buy = m_service.getBuyIntent(API_VERSION, m_context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buy.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
                // The request code and listener are stored before the intent starts, so they are
                // in place when the activity result comes back.
                m_requestCode = requestCode;
                m_purchaseListener = listener;
                logDebug("launching buy intent for " + sku + ", request code " + requestCode);
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "unable to buy " + sku);
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "remote exception while starting the purchase flow");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "failed to send the buy intent");
        }
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's result if it answers the purchase flow's request code, and returns
     * whether it did.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, or when no purchase is pending, so the caller can
        // handle those results itself.
        if (requestCode != m_requestCode || m_purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = m_purchaseListener;
        // The listener is cleared before it is called, so a repeated result with the same code
        // returns false instead of delivering twice.
        m_purchaseListener = null;

        // A missing RESPONSE_CODE extra counts as 0, but a missing intent counts as -1002. For
        // example, RESULT_OK with null data gives -1002, which the second branch reports as
        // "purchase failed".
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        IabResult result;
        Purchase purchase = null;
        // The cancel branch is checked first, so a cancelled screen reports code 1 even if its
        // intent carried an error code.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "purchase cancelled");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // With RESPONSE_CODE 6 the result keeps 6. With a non-OK resultCode but response 0 it
            // becomes -1002, so a failure never carries 0.
            result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "purchase failed");
        } else if (!verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "purchase signature verification failed");
        } else {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "purchase successful");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "bad purchase data");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        inBackground(() -> {
            // Only the purchase token is sent. The service's response code is reported unchanged.
            int response = m_service.consumePurchase(API_VERSION, m_context.getPackageName(), purchase.getToken());
            return new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "consumed " : "error consuming ") + purchase.getSku());
        }, result -> listener.onConsumeFinished(purchase, result));
    }

    /**
     * Clearing m_purchaseListener makes any later activity result return false.
     */
    public void dispose() {
        if (m_connection != null) m_context.unbindService(m_connection);
        m_connection = null;
        m_service = null;
        m_purchaseListener = null;
    }

    /**
     * Starts a new thread named after TAG for each call. Only a result built from the call, or
     * from a caught exception, is posted to the main thread.
     */
    private void inBackground(final BillingCall call, final Consumer<IabResult> onUiThread) {
        new Thread(() -> {
            IabResult result;
            try {
                result = call.run();
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "remote exception: " + e);
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "bad purchase data: " + e);
            }
            // Copied into a final local so the posted lambda can capture it.
            final IabResult delivered = result;
            logDebug(delivered.toString());
            m_mainHandler.post(() -> onUiThread.accept(delivered));
        }, TAG).start();
    }

    private boolean verifyPurchase(String purchaseData, String signature) {
        // An empty purchaseData string fails here too, before any key is decoded.
        if (TextUtils.isEmpty(m_publicKey) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) return false;
        try {
            // The key is decoded and the verifier built on every call. The signature covers the
            // UTF-8 bytes of the exact purchase string.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(m_publicKey, Base64.DEFAULT))));
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("signature verification error: " + e);
            return false;
        }
    }
}
