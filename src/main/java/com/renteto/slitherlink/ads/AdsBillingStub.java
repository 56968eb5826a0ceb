/*
 * Supplies the default unlock rules, bound to the game variant that is passed in when it is built.
 */
package com.renteto.slitherlink.ads;

import com.renteto.slitherlink.common.ConfiguredGameUnlocks;
import com.renteto.slitherlink.common.GameVariant;

public final class AdsBillingStub extends ConfiguredGameUnlocks.DefaultGameUnlocks {
    AdsBillingStub(final GameVariant host) {
        super(host);
    }
}
