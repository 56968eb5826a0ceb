// A plain stand-in for the Play Billing library, written for this project: only what BillingAdsManager calls.
package com.android.billingclient.api;

/** Title and description are the product id; every product costs the same. */
public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        public String getFormattedPrice() { return "0.99"; }
    }

    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() { return productId; }

    public String getTitle() { return productId; }

    public String getDescription() { return productId; }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return new OneTimePurchaseOfferDetails();
    }
}
