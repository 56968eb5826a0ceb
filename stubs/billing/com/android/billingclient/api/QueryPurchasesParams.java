// A plain stand-in for the Play Billing library, written for this project: only what BillingAdsManager calls.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public static final class Builder {
        public Builder setProductType(String productType) { return this; }

        public QueryPurchasesParams build() { return new QueryPurchasesParams(); }
    }

    public static Builder newBuilder() { return new Builder(); }
}
