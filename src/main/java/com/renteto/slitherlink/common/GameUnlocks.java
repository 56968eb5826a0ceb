/*
 * Tracks the next level to play and how many levels ahead may be opened for each tiling, size and
 * difficulty, stored in SharedPreferences. Whether a tiling is allowed at all is left to
 * UnlockState objects made by subclasses, one per tiling, in the constructor. init must be called
 * with the preferences before any method that reads progress, and it seeds missing entries from
 * saved games. rebuildUnlocks walks the stored progress and the playable window to queue server
 * generation of the levels about to be played.
 */
package com.renteto.slitherlink.common;

import android.content.SharedPreferences;
import android.content.res.Resources;

import grid.GameGrid;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * How game grids become available (or not)
 */
public abstract class GameUnlocks {
  protected enum UnlockSource { FREE, NEW, BASE_GAME, EXTRA }

  protected interface UnlockState {
    boolean isEnabled();
    boolean isAvailable(GameParams params);
    String getLabel(Resources r);
    GameVariant.VariantType getProduct();
    boolean isExpired();
    UnlockSource getSource();
  }

  public static abstract class DateUnlockState implements UnlockState {
    /**
     * Epoch milliseconds; stays 0 until setDate is called.
     */
    long expiry = 0;

    @Override public boolean isExpired() {
      return System.currentTimeMillis() < expiry;
    }

    /**
     * Month is 1-based here and is converted to GregorianCalendar's 0-based month, at local
     * midnight. Returns this so it can be chained after a constructor.
     */
    public UnlockState setDate(int year, int month, int day) {
      expiry = (new GregorianCalendar(year, month - 1, day)).getTimeInMillis();
      return this;
    }
  }

  public static class LockedState implements UnlockState {
    @Override public boolean isEnabled() { return false; }
    @Override public boolean isAvailable(GameParams params) { return false; }
    @Override public String getLabel(Resources r) { return null; }

    @Override public GameVariant.VariantType getProduct() {
      return null;
    }
    @Override public boolean isExpired() {
      return false;
    }
    @Override
    public UnlockSource getSource() {
      return UnlockSource.BASE_GAME;
    }
  }

  private UnlockState lockedState = new LockedState();
  /**
   * Keyed by the tiling's toString and filled once in the constructor; getState falls back to
   * lockedState on a miss.
   */
  private final HashMap<String, UnlockState> states;
  /**
   * Null until init, so reading progress before init throws NullPointerException.
   */
  private SharedPreferences prefs;

  /**
   * Calls the abstract createState while constructing, so subclass overrides run before subclass
   * fields are assigned.
   */
  GameUnlocks() {
    super();

    states = new HashMap<>();
    for (GameState.Tiling type : GameState.Tiling.values())
      states.put(type.toString(), createState(type));
  }

  /**
   * Number of levels allowed past the stored level: 2 by default, capped at 10.
   */
  private int getCount(GameParams params) {
    int n = prefs.getInt(getCountKey(params), 2);
    return (n > 10 ? 10 : n);
  }

  private String getCountKey(GameParams params) {
    return buildKey(params, "s");
  }

  private String getLongKey(GameParams params) {
    return buildKey(params, "n");
  }

  /**
   * Keys ignore the level, which is cleared on a copy so the caller's params stay intact. Example:
   * head "n" and level 7 give "n:" plus the code ending in ":0".
   */
  private String buildKey(GameParams params, String head) {
    if (params.level != 0) {
      params = new GameParams(params);
      params.level = 0;
    }
    return head + ":" + params.toString();
  }

  protected abstract UnlockState createState(GameState.Tiling type);
  abstract long getFirstLevel(GameState.Tiling type);

  /**
   * For each combination with a positive stored level, adds that level and the following ones
   * while isPlayable holds, at most 100. With the default count of 2, that is the stored level and
   * the next. All are sent to the server in one batch.
   */
  synchronized void rebuildUnlocks() {
    // Queue creation of every currently playable level of each grid combination
    ArrayList<GameParams> needed = new ArrayList<>();
    for (GameGrid.Size size : GameGrid.Size.values()) {
      for (GameState.Difficulty d : GameState.Difficulty.values()) {
        for (GameState.Tiling type : GameState.Tiling.values()) {
          GameParams params = new GameParams(type, size, d);
          long flevel = getLastLevel(params);
          if (flevel > 0) {
            for (int i = 0; i < 100; i++) {
              params.level = flevel + i;
              if (!isPlayable(params, params.level, flevel))
                break;

              needed.add(new GameParams(params));
            }
          }
        }
      }
    }
    ServerApi.startBatchGameCreation(needed.toArray(new GameParams[0]), 0);
  }

  long getMaxLevel(GameState.Tiling tiles) {
    return 999999L;
  }

  UnlockState getState(GameState.Tiling type) {
    UnlockState result = states.get(type.toString());
    if (result == null)
      result = lockedState;
    return result;
  }

  /**
   * Keeps enum order and includes a tiling only if its state is enabled and from the given source.
   */
  List<GameState.Tiling> getEnabledTypes(UnlockSource source) {
    List<GameState.Tiling> result = new ArrayList<>();
    for (GameState.Tiling type : GameState.Tiling.values()) {
      if (getState(type).isEnabled() && (source == getState(type).getSource()))
        result.add(type);
    }
    return result;
  }

  /**
   * The passed level is ignored; the copy gets the stored next level, and null is returned if the
   * tiling's state refuses it.
   */
  GameParams getAvailableParams(GameParams params) {
    GameParams copy = new GameParams(params);
    copy.level = getLastLevel(params);

    UnlockState state = getState(params.type);
    if (!state.isAvailable(copy))
      return null;

    return copy;
  }

  long getLastLevel(GameParams params) {
    return prefs.getLong(getLongKey(params), 0);
  }

  void incrementLevel(GameParams params) {
    final long solved = getLastLevel(params);
    saveProgress(params, solved + 1);
  }

  /**
   * Example: flevel 5 and count 3 make levels 5, 6 and 7 playable and 8 not, provided they are
   * within the tiling's first and max levels.
   */
  boolean isPlayable(GameParams params, long level, long flevel) {
      return level >= getFirstLevel(params.type) &&
          level <= getMaxLevel(params.type) &&
          level - flevel < getCount(params);
  }

  /**
   * Only enabled tilings are visited, so disabled ones get no stored level. A missing or
   * non-positive entry becomes the latest saved sequence plus one, or else the tiling's first
   * level. All writes share one editor, applied once at the end.
   */
  void init(SharedPreferences prefs, GameStorage store) {
    this.prefs = prefs;

    SharedPreferences.Editor edit = null;
    for (GameGrid.Size size : GameGrid.Size.values()) {
      for (GameState.Difficulty d : GameState.Difficulty.values()) {
        for (GameState.Tiling type : GameState.Tiling.values()) {
          if (!getState(type).isEnabled())
            continue;

          GameParams params = new GameParams(type, size, d);
          long level = this.prefs.getLong(getLongKey(params), 0);
          if (level <= 0) {
            // Initialize from the store if we don't have an idea already
            long solved = store.getLatestSaveSequence(params);
            if (solved > 0)
              level = solved + 1;
            else
              level = getFirstLevel(type);
            if (edit == null)
              edit = this.prefs.edit();
            edit.putLong(getLongKey(params), level);
          }
        }
      }
    }
    if (edit != null)
      edit.apply();
  }

  void onLoad() {
  }

  /**
   * Stores the sequence as the next level and raises the ahead count by one from its default 2,
   * capped at 10, so the first call writes 3. Both values go in one apply.
   */
  void saveProgress(GameParams params, long sequence) {
    int n = prefs.getInt(getCountKey(params), 2) + 1;
    if (n > 10)
      n = 10;
    prefs.edit().putLong(getLongKey(params), sequence)
        .putInt(getCountKey(params), n).apply();
  }
}
