/*
 * Sets per-tiling unlock rules on top of GameUnlocks. DefaultGameUnlocks gives each tiling a
 * state: honeycomb is free, the base tilings need 20 saved games or the base purchase, and
 * snowflake needs its own product and carries a date. CountedUnlockState decides whether a level
 * may be played. It checks the level range, a free-level limit, a cached unlock flag, the purchase
 * state in the shared GameVariant, and last the count of saved games for its tiling.
 */
package com.renteto.slitherlink.common;

import android.content.res.Resources;
import android.util.Log;

/**
 * Ways a game can be unlocked above and beyond basic progress.
 */
public abstract class ConfiguredGameUnlocks extends GameUnlocks {
  protected static final String logTag = "com.renteto.slitherlink.common.j";

  /**
   * Purchase state read lazily by every CountedUnlockState through the enclosing instance.
   */
  protected final GameVariant purchases;

  public static class DefaultGameUnlocks extends ConfiguredGameUnlocks {
    protected DefaultGameUnlocks(GameVariant purchases) {
      super(purchases);
    }

    @Override public long getFirstLevel(GameState.Tiling type) {
      return 1;
    }

    /**
     * Runs from the GameUnlocks constructor before purchases is assigned, which is why the
     * returned states only read purchases later, when queried.
     */
    @Override protected UnlockState createState(GameState.Tiling type) {
      final long level99Limit;
      // Installs up to version 1249 keep the first 99 levels open
      if (AppInfo.installVersion <= 1249)
        level99Limit = 99;
      else
        level99Limit = 0;

      final int level20 = 20;

      switch (type) {
        case HONEYCOMB:
          // Threshold 0 makes isAvailable accept every level in range, and with levelLimit 0 the
          // state counts as fully unlocked.
          return new CountedUnlockState(type, 0, 0, UnlockSource.FREE, null);
        case SQUARE:
        case CAIRO:
        case LAVES:
          // With a limit of 99, levels 1 to 99 pass without a purchase; with 0, the limit check
          // accepts nothing, because the first level is 1.
          return new CountedUnlockState(type, level20,
              level99Limit, UnlockSource.BASE_GAME, GameVariant.VariantType.BASE_GAME);
        case DSQUARE:
          return new CountedUnlockState(type, level20,
              0, UnlockSource.BASE_GAME, GameVariant.VariantType.BASE_GAME);
        case SNOWFLAKE:
          return new CountedUnlockState(type, level20,
              0, UnlockSource.EXTRA, GameVariant.VariantType.GRID_SNOWFLAKE)
              .setDate(2019, 2, 24);
        default:
          Log.e(logTag, "Unconfigured grid type: " + type);
          // A tiling missing from this switch gets a disabled state that rejects every level.
          return new LockedState();
      }
    }
  }

  protected ConfiguredGameUnlocks(GameVariant purchases) {
    this.purchases = purchases;
  }

  protected class CountedUnlockState extends DateUnlockState {
    private final GameState.Tiling type;
    private long levelLimit;
    private int threshold;
    private boolean unlocked;
    private GameVariant.VariantType product;
    private UnlockSource source;

    public CountedUnlockState(GameState.Tiling type, int threshold,
        long levelLimit, UnlockSource source, GameVariant.VariantType product) {
      this.unlocked = false;
      this.type = type;
      this.threshold = threshold;
      this.levelLimit = levelLimit;
      this.product = product;
      this.source = source;
    }

    @Override public boolean isEnabled() {
      return true;
    }

    /**
     * Checks run in order and the first match decides. Example: threshold 20, levelLimit 0, no
     * purchase and 12 saved games gives true, since 12 < 20; at 20 saved games it gives false
     * until the product is active.
     */
    @Override public boolean isAvailable(GameParams params) {
      if (params.level < getFirstLevel(params.type))
        return false;
      if (params.level > getMaxLevel(params.type))
        return false;
      if (threshold == 0)
        return true;
      if (levelLimit >= 0 && params.level <= levelLimit)
        return true;
      if (unlocked)
        return true;
      if (product == null)
        return false;
      // Caches the purchase so later calls skip the query; nothing here resets the flag.
      if (purchases.isStateActive(product)) {
        unlocked = true;
        return true;
      }
      return (getSolvedCount() < threshold);
    }

    @Override public String getLabel(Resources r) {
      // Shows the infinity sign when unlocked or purchased, an ellipsis with the free-level limit
      // when one exists, progress as solved/threshold otherwise, and null when none applies.
      if (isFullyUnlocked())
        return "\u221E";
      if (product != null && purchases.isStateActive(product))
        return "\u221E";
      else if (levelLimit > 0)
        return "\u2026#" + levelLimit;
      else if (threshold > 0)
        return getSolvedCount() + "/" + threshold;
      else
        return null;
    }

    @Override public GameVariant.VariantType getProduct() {
      return product;
    }

    @Override public UnlockSource getSource() {
      return source;
    }

    /**
     * Counted from the shared store on each call, so the label and availability follow newly saved
     * games.
     */
    long getSolvedCount() {
      return AppInfo.getStore().countSavedGames(type);
    }

    boolean isFullyUnlocked() {
      return (unlocked || (threshold == 0 && levelLimit == 0));
    }
  }
}
