// A plain stand-in for the Play Billing library, written for this project: only what BillingAdsManager calls.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once, answers details for every product asked, holds no purchase and refuses the
 * purchase flow. Callbacks run at once on the calling thread. Only grantPurchaseForTest gives it a
 * purchase.
 */
public final class BillingClient {
    public interface ProductType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() { return this; }

        public BillingClient build() {
            lastBuilt = new BillingClient(listener);
            return lastBuilt;
        }
    }

    private static BillingClient lastBuilt;

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> owned = new ArrayList<Purchase>();

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    /**
     * For tests only: the client built last now owns productId; the purchase goes to its
     * PurchasesUpdatedListener and later queryPurchasesAsync calls return it.
     */
    public static void grantPurchaseForTest(String productId) {
        final Purchase purchase = new Purchase(productId);
        lastBuilt.owned.add(purchase);
        final List<Purchase> list = new ArrayList<Purchase>();
        list.add(purchase);
        lastBuilt.listener.onPurchasesUpdated(ok(), list);
    }

    private static BillingResult ok() { return new BillingResult(0, ""); }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(ok());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> result = new ArrayList<ProductDetails>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            result.add(new ProductDetails(product.productId));
        }
        responseListener.onProductDetailsResponse(ok(), result);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(ok(), new ArrayList<Purchase>(owned));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(ok());
    }

    /** Drops the owned purchase of that token; 8 (item not owned) when there is none. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                owned.remove(purchase);
                responseListener.onConsumeResponse(ok(), params.purchaseToken);
                return;
            }
        }
        responseListener.onConsumeResponse(new BillingResult(8, "not owned"), params.purchaseToken);
    }

    /** Always refused: 3 (billing unavailable). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(3, "the stand-in has no purchase flow");
    }
}
