package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library 1.x purchase (see BillingClient).
 */
public class Purchase {
    private final String _sku;

    Purchase(String sku) {
        _sku = sku;
    }

    public String getSku() {
        return _sku;
    }
}
