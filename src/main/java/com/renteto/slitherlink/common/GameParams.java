/*
 * Holds the tiling, size, difficulty and level of one puzzle as public, mutable fields. Instances
 * are built from enums, copied with an optional new level, or parsed from a code string, as
 * carried in an Intent extra. toString writes the colon-separated code that the unlock
 * preferences, the static source and the server query use to identify the puzzle. Level 0 stands
 * for no level chosen, and every setter resets it, so changing any other field drops a stale
 * level.
 */
package com.renteto.slitherlink.common;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import grid.GameGrid;

import java.util.Objects;

/**
 * Description of specific parameters for a specific puzzle. We actually keep
 * the enumerated types here, not the codes.
 */
public class GameParams {
  public static final GameState.Tiling DEFAULT_TYPE = GameState.Tiling.HONEYCOMB;
  public static final GameGrid.Size DEFAULT_SIZE = GameGrid.Size.SMALL;
  public static final GameState.Difficulty DEFAULT_DIFFICULTY = GameState.Difficulty.EASY;

  public GameState.Tiling type;
  public GameGrid.Size size;
  public GameState.Difficulty difficulty;
  /**
   * 0 when unset; getFullName then shows no number and ApiGameSource refuses to generate.
   */
  public long level;

  /**
   * A missing bundle or missing "GameParams" extra raises GameParamsException rather than
   * returning null.
   */
  static GameParams fromIntent(Intent intent) throws GameParamsException {
    Bundle extras = intent.getExtras();
    String paramString = (extras != null ? extras.getString("GameParams") : null);
    if (extras == null || paramString == null)
      throw new GameParamsException("Invalid intent");

    return new GameParams(paramString);
  }

  public void setDifficulty(GameState.Difficulty difficulty) {
    this.difficulty = difficulty;
    this.level = 0;
  }

  public void setSize(GameGrid.Size size) {
    this.size = size;
    this.level = 0;
  }

  public void setType(GameState.Tiling type) {
    this.type = type;
    this.level = 0;
  }

  public GameParams(GameState.Tiling type, GameGrid.Size size, GameState.Difficulty difficulty) {
    this.type = type;
    this.size = size;
    this.difficulty = difficulty;
    this.level = 0;
  }

  public GameParams(GameState.Tiling type, GameGrid.Size size, GameState.Difficulty difficulty, long level) {
    this.type = type;
    this.size = size;
    this.difficulty = difficulty;
    this.level = level;
  }

  /**
   * Copies let callers such as GameUnlocks change the level without touching the caller's object.
   */
  public GameParams(GameParams parent) {
    this.type = parent.type;
    this.size = parent.size;
    this.difficulty = parent.difficulty;
    this.level = parent.level;
  }

  public GameParams(GameParams parent, long level) {
    this.type = parent.type;
    this.size = parent.size;
    this.difficulty = parent.difficulty;
    this.level = level;
  }

  /**
   * Splits on runs of non-word characters, so any punctuation or spaces separate the parts.
   * Example: "a:b:c:42" gives four parts and level 42, while "a:b:c" leaves level 0. Fewer than
   * three parts throw, and a non-numeric fourth part makes Long.parseLong throw an unchecked
   * NumberFormatException.
   */
  public GameParams(String codes) throws GameParamsException {
    String[] split = codes.split("\\W+");
    if (split.length < 3)
      throw new GameParamsException("Wrong game params: " + codes);

    this.type = GameState.Tiling.fromShortName(split[0]);
    this.size = GameGrid.Size.fromCode(split[1]);
    this.difficulty = GameState.Difficulty.fromShortName(split[2]);

    String levelString = null;
    if (split.length > 3 && (levelString = split[3]) != null)
      this.level = Long.parseLong(levelString);
    else
      this.level = 0;
  }

  public GameParams(String typecode, String sizecode, String diffcode, long level)
      throws GameParamsException {
    this.type = GameState.Tiling.fromShortName(typecode);
    this.size = GameGrid.Size.fromCode(sizecode);
    this.difficulty = GameState.Difficulty.fromShortName(diffcode);
    this.level = level;
  }

  /**
   * Build a localized string for this set of parameters (no level number presented)
   */
  public String getName(Resources r) {
    return format(r, true, true, true, false);
  }

  /**
   * Build a localized string for this set of parameters, including the level number
   */
  public String getFullName(Resources r) {
    return format(r, true, true, true, true);
  }

  /**
   * Level takes part in equality, so the same tiling, size and difficulty at levels 0 and 5 are
   * not equal.
   */
  @Override public boolean equals(Object target) {
    if (target == null)
      return false;
    if (! (target instanceof GameParams))
      return false;
    GameParams params = (GameParams) target;
    return (this.type == params.type && this.size == params.size && this.difficulty == params.difficulty) &&
      (level == params.level);
  }

  /**
   * Built from the same fields as equals, so equal parameters hash alike.
   */
  @Override public int hashCode() {
    return Objects.hash(type, size, difficulty, level);
  }

  /**
   * Adds "/" between the chosen labels and a space before "#level", and puts a separator only when
   * text precedes it. Example: all four flags on and level 12 give "Tiling/Size/Difficulty #12"
   * with localized labels. At level 0 the "#" part is left out even when showLevel is true.
   */
  String format(Resources r, boolean showTiling, boolean showSize, boolean showDifficulty, boolean showLevel) {
    String result = "";
    if (showTiling)
      result += r.getString(type.getLabelRes());
    if (showSize) {
      if (result.length() > 0)
        result += "/";
      result += r.getString(size.getLabelRes());
    }
    if (showDifficulty) {
      if (result.length() > 0) {
        result += "/";
      }
      result += r.getString(difficulty.getLabelRes());
    }
    if (showLevel && level > 0) {
      if (result.length() > 0) {
        result += " ";
      }
      result += "#";
      result += level;
    }
    return result;
  }

  /**
   * Short code form: type:size:difficulty:level
   */
  @Override public String toString() {
    // The level is always appended, so unset params end in ":0"; GameUnlocks relies on this for
    // its level-free keys.
    return
        type.toString() + ":" +
        size.toString() + ":" +
        difficulty.toString() + ":" + level;
  }
}
