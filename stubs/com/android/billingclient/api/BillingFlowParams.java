package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library 1.x purchase flow parameters (see BillingClient, whose
 * purchase flow buys nothing whatever they say).
 */
public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
