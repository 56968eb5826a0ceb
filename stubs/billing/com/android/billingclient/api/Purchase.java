// A plain stand-in for the Play Billing library, written for this project: only what BillingAdsManager calls.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String productId;

    Purchase(String productId) {
        this.productId = productId;
    }

    public List<String> getProducts() { return Collections.singletonList(productId); }

    public String getPurchaseToken() { return "test-token-" + productId; }

    public String getOriginalJson() {
        return "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + getPurchaseToken() + "\"}";
    }

    public String getSignature() { return ""; }
}
