/*
 * Checks GameUnlocks on a freshly started application. Honeycomb is open at any level. A paid
 * tiling stays open while fewer than 20 games are stored solved, then stays closed until its
 * product is owned. The playable window of levels follows the last level reached. Solved games are
 * stored through TestApp.storeSolved, and ownership comes from the billing stub's
 * grantPurchaseForTest.
 */
package com.renteto.slitherlink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class UnlockRulesTest {
  private BaseApplication app;
  private GameUnlocks unlocks;

  @Before public void start() throws Exception {
    app = TestApp.start();
    unlocks = app.getUnlocks();
  }

  @Test public void honeycombIsFree() throws Exception {
    // Even with 25 solved honeycomb games, level 500 stays open and the label is the infinity
    // sign.
    for (int level = 1; level <= 25; level++)
      TestApp.storeSolved("hc:1:e:" + level);
    GameParams params = new GameParams("hc:1:e:500");
    assertTrue(unlocks.getState(GameState.Tiling.HONEYCOMB).isAvailable(params));
    assertEquals("\u221E", unlocks.getState(GameState.Tiling.HONEYCOMB).getLabel(app.getResources()));
  }

  @Test public void aPaidTilingIsOpenFor20SolvedGamesThenUntilBought() throws Exception {
    GameUnlocks.UnlockState square = unlocks.getState(GameState.Tiling.SQUARE);
    GameParams params = new GameParams("sq:2:n:30");
    // With 19 solved square games, level 30 is open and labelled 19/20; the 20th closes it.
    // purchase then returns false, and square stays closed.
    for (int level = 1; level < 20; level++)
      TestApp.storeSolved("sq:1:e:" + level);
    assertTrue(square.isAvailable(params));
    assertEquals("19/20", square.getLabel(app.getResources()));
    TestApp.storeSolved("sq:1:e:20");
    assertFalse(square.isAvailable(params));
    assertFalse(app.getVariant().purchase(app.getVariant().getState(GameVariant.VariantType.BASE_GAME), null));
    assertFalse(square.isAvailable(params));

    // Granting base_game to the billing client built last notifies the app at once. Square opens
    // again, labelled with the infinity sign.
    BillingClient.grantPurchaseForTest("base_game");
    assertTrue(square.isAvailable(params));
    assertEquals("\u221E", square.getLabel(app.getResources()));
  }

  @Test public void thePlayableWindowFollowsTheLastLevel() throws Exception {
    GameParams params = new GameParams("hc:2:h:0");
    // With last level 1, isPlayable accepts 2 but not 3 or 0. After incrementLevel the last level
    // is 2, and 4 is accepted but 5 is not.
    assertEquals(1, unlocks.getLastLevel(params));
    assertTrue(unlocks.isPlayable(params, 2, 1));
    assertFalse(unlocks.isPlayable(params, 3, 1));
    assertFalse(unlocks.isPlayable(params, 0, 1));

    unlocks.incrementLevel(params);
    assertEquals(2, unlocks.getAvailableParams(params).level);
    assertTrue(unlocks.isPlayable(params, 4, 2));
    assertFalse(unlocks.isPlayable(params, 5, 2));
  }
}
