// A plain stand-in for the Play Billing library, written for this project: only what BillingAdsManager calls.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {
    public static final class Builder {
        public Builder setPurchaseToken(String purchaseToken) { return this; }

        public AcknowledgePurchaseParams build() { return new AcknowledgePurchaseParams(); }
    }

    public static Builder newBuilder() { return new Builder(); }
}
