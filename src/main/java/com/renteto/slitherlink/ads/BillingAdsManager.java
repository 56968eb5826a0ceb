/*
 * Connects to Google Play Billing when it is built. Once setup succeeds, it asks for details of
 * two one-time products and for the purchases already owned. Product details are copied onto the
 * matching VariantState: price, title, description, and the details object itself as its tag.
 * Owned and newly made purchases save their token, JSON and signature and notify listeners.
 * tryOpenState starts a purchase using the tag stored earlier, so the details response must have
 * arrived first. openState consumes a saved purchase. The billingReady flag gates both, and it is
 * set and cleared by the connection callbacks.
 */
package com.renteto.slitherlink.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.renteto.slitherlink.common.GameVariant;

import java.util.ArrayList;
import java.util.List;

public class BillingAdsManager
        extends GameVariant
        implements PurchasesUpdatedListener, PurchasesResponseListener, BillingClientStateListener,
        ProductDetailsResponseListener, AcknowledgePurchaseResponseListener {
    private final static String TAG = "b";

    // Set once the billing setup has finished and cleared when the billing
    // service disconnects; `isAvailable' reports this flag.
    private boolean billingReady = false;
    /**
     * Built with this object as the purchase listener, so this same object receives every billing
     * callback it implements.
     */
    private final BillingClient billingClient;

    BillingAdsManager(Context context) {
        super(context);
        final BillingClient.Builder builder = BillingClient.newBuilder(context);
        // startConnection returns at once; the outcome arrives later in onBillingSetupFinished or
        // onBillingServiceDisconnected.
        billingClient = builder.setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    /**
     * Response code 0 is the billing library's OK code, so the saved purchase is cleared only on
     * success. The toast is shown for failures too.
     */
    private static void notifyConsumed(final VariantState state, final Activity activity, final BillingResult result, final String token) {
        if (0 == result.getResponseCode()) {
            state.clearSaved();
        }
        Toast.makeText(activity, "Item " + state + " consumed:  result=" + result + " token=" + token, Toast.LENGTH_LONG).show();
    }

    /**
     * Each product ID in each purchase is matched to a state by name, and IDs with no state are
     * skipped. A purchase listing several products saves the same token to each of their states.
     */
    private void processPurchases(List<Purchase> list) {
        if (list == null) return;
        for (Purchase purchase : list) {
            for (String sku : purchase.getProducts()) {
                final VariantState state = findStateByName(sku);
                if (state == null) continue;
                state.save(purchase.getPurchaseToken(), purchase.getOriginalJson(), purchase.getSignature());
                notifyListeners(state);
            }
        }
    }

    /**
     * On a non-OK code the method returns quietly, and states keep whatever they held before. The
     * price is null when a product has no one-time offer. The stored tag is what tryOpenState
     * later casts back to ProductDetails.
     */
    @Override public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (0 != billingResult.getResponseCode()) return;
        for (ProductDetails productDetails : productDetailsList) {
            final VariantState state = findStateByName(productDetails.getProductId());
            if (state == null) continue;
            ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
            state.setCachedData(offer != null ? offer.getFormattedPrice() : null);
            state.setRestoreData(productDetails.getTitle());
            state.setTempData(productDetails.getDescription());
            state.setTag(productDetails);
        }
    }

    /**
     * The checks run in order: failed result, billing not ready, then no list. In each of these
     * cases nothing is acknowledged or saved.
     */
    @Override public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (0 != billingResult.getResponseCode()) {
            Log.w(TAG, "Purchase failed: " + billingResult);
            return;
        }
        if (!billingReady || null == billingClient) {
            Log.w(TAG, "Billing client is not ready");
            return;
        }

        if (null == list) {
            Log.w(TAG, "No purchases to acknowledge");
            return;
        }

        for (Purchase purchase : list) {
            AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.newBuilder();
            params.setPurchaseToken(purchase.getPurchaseToken());
            // Acknowledgement is asynchronous. processPurchases below saves the states without
            // waiting for these results, which are only logged in onAcknowledgePurchaseResponse.
            billingClient.acknowledgePurchase(params.build(), this);
        }
        processPurchases(list);
    }

    @Override public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (0 != billingResult.getResponseCode()) {
            Log.w(TAG, "Invalid purchase acknowledgement result: " + billingResult);
        }
    }

    /**
     * billingReady is set before the two queries are sent. Both queries answer asynchronously,
     * through onProductDetailsResponse and onQueryPurchasesResponse on this object.
     */
    @Override public void onBillingSetupFinished(BillingResult billingResult) {
        Log.w(TAG, "onBillingSetupFinished(" + billingResult + ")");
        if (0 != billingResult.getResponseCode()) {
            Log.w(TAG, "Billing error: " + billingResult.getResponseCode() + " / " + billingResult.getDebugMessage());
            return;
        }
        billingReady = true;

        List<QueryProductDetailsParams.Product> productList = new ArrayList<QueryProductDetailsParams.Product>();
        // These product IDs are the same strings that getStateName returns, so the responses can
        // be matched back to states by name.
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("base_game")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("grid_snowflake")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);

        // Also query the in-app purchases already owned.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), this);
    }

    /**
     * Restores purchases that are already owned. Unlike onPurchasesUpdated, it saves them without
     * sending an acknowledgement.
     */
    @Override public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        if (0 != billingResult.getResponseCode()) {
            Log.w(TAG, "Purchase failed: " + billingResult);
            return;
        }
        processPurchases(list);
    }

    @Override public void onBillingServiceDisconnected() {
        Log.w(TAG, "Billing service disconnected");
        // Nothing in this class calls startConnection again, so isAvailable keeps reporting false
        // after this.
        billingReady = false;
    }

    /**
     * Does nothing when billing is not ready. The token sent for consumption is the saved data
     * that processPurchases stored.
     */
    @Override public void openState(final VariantState state, Activity activity) {
        if (!isAvailable()) {
            return;
        }

        if (!state.hasSavedData()) {
            Toast.makeText(activity, "Item " + state + " is not purchased", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(activity, "Consuming item " + state + " token " + state.getSavedData(),
                Toast.LENGTH_SHORT).show();
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(state.getSavedData())
                        .build();
        // The callback captures the state and the activity, and notifyConsumed clears the state
        // only if the consume succeeded.
        billingClient.consumeAsync(consumeParams,
                (billingResult, outToken) -> notifyConsumed(state, activity, billingResult, outToken));
    }

    /**
     * Maps the two variant types to their product IDs. Every other type gets null.
     */
    @Override protected String getStateName(VariantType type) {
        switch (type) {
            case BASE_GAME:
                return "base_game";
            case GRID_SNOWFLAKE:
                return "grid_snowflake";
            default:
                return null;
        }
    }

    @Override protected boolean isAvailable() {
        return billingReady;
    }

    /**
     * The tag is null if product details never arrived for this state. A true result means only
     * that the flow launched; the purchase itself is reported later through onPurchasesUpdated.
     */
    @Override public boolean tryOpenState(VariantState state, Activity activity) {
        if (!isAvailable()) {
            return false;
        }

        final ProductDetails productDetails = (ProductDetails) state.getTag();
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<BillingFlowParams.ProductDetailsParams>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);
        if (0 != responseCode.getResponseCode()) {
            Log.w(TAG, "Unable to launch item purchase: " + responseCode);
            return false;
        }
        return true;
    }
}
