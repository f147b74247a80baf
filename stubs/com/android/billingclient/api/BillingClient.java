package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Billing Library 1.x client, which no registry here serves. There is no
 * store behind it: it connects at once, its purchase history holds only what a test recorded with
 * recordPurchase on the device (the app's data), and a purchase flow buys nothing.
 */
public class BillingClient {
    private static final String STORE = "billing-stand-in";

    private final Context _context;
    private final PurchasesUpdatedListener _listener;
    private boolean _ready;

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponse {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    public static class Builder {
        private final Context _context;
        private PurchasesUpdatedListener _listener;

        private Builder(Context context) {
            _context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            _listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(_context, _listener);
        }
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        _context = context;
        _listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * For tests only: the store has no other way to hold a purchase.
     */
    public static void recordPurchase(Context context, String sku) {
        store(context).edit().putBoolean(sku, true).apply();
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public void startConnection(BillingClientStateListener listener) {
        _ready = true;
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public boolean isReady() {
        return _ready;
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        for (String sku : store(_context).getAll().keySet()) {
            purchases.add(new Purchase(sku));
        }

        listener.onPurchaseHistoryResponse(BillingResponse.OK, purchases);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        _listener.onPurchasesUpdated(BillingResponse.BILLING_UNAVAILABLE, null);
        return BillingResponse.BILLING_UNAVAILABLE;
    }
}
