package com.renteto.slitherlink.ads;

import com.renteto.slitherlink.common.BaseApplication;
import com.renteto.slitherlink.common.GameUnlocks;
import com.renteto.slitherlink.common.GameVariant;

/**
 * Custom Application class.
 *
 */
public class ApplicationSlitherlinkAds extends BaseApplication {

    @Override
    protected final GameUnlocks createUnlocks() {
        // Uses the default unlock rules, bound to the variant that this application reports.
        return new AdsBillingStub(getVariant());
    }

    @Override
    protected GameVariant createVariant() {
        // The billing variant starts its Play Billing connection in its constructor.
        return new BillingAdsManager(this);
    }
}
