package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library 1.x listener of the same name (see BillingClient).
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
