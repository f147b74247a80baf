package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing Library 1.x purchase flow parameters (see BillingClient).
 */
public class BillingFlowParams {
    private String _sku;
    private String _type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams _params = new BillingFlowParams();

        public Builder setSku(String sku) {
            _params._sku = sku;
            return this;
        }

        public Builder setType(String type) {
            _params._type = type;
            return this;
        }

        public BillingFlowParams build() {
            return _params;
        }
    }
}
