/*
 * Keeps owned purchases only in this list for the life of the service object, so unlike Google
 * Play nothing persists or reaches a server.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Google Play's billing service, which is not rebuilt here. It answers unpaid: in-app
 * billing (API 3) is supported, nothing is owned, a buy intent opens a screen that nobody answers,
 * and consuming an item that is not owned is refused. Only a test's own call to addOwnedPurchase
 * gives it an owned purchase.
 */
public class BillingServiceStandIn extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Each owned purchase as {purchase data, signature, sku, token}. */
    private final List<String[]> mOwned = new ArrayList<>();

    public void addOwnedPurchase(String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        synchronized (mOwned) {
            mOwned.add(new String[] {purchaseData, signature, json.getString("productId"), json.getString("purchaseToken")});
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(BillingServiceStandIn.this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
            synchronized (mOwned) {
                for (String[] purchase : mOwned) {
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                    skus.add(purchase[2]);
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (mOwned) {
                for (Iterator<String[]> it = mOwned.iterator(); it.hasNext(); ) {
                    if (it.next()[3].equals(purchaseToken)) {
                        it.remove();
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };
}
