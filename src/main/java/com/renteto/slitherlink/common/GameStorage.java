package com.renteto.slitherlink.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.ui.DatabaseContext;

/**
 * The stored puzzles: one row per puzzle (tiling, size, difficulty, level) with its saved state.
 * A row the creator service stored ahead has last_played 0 until the game screen saves it.
 * Used from the UI thread, the preview loader and the service thread, so the methods are
 * synchronized on the one instance.
 */
public class GameStorage {
  private static final String DB_NAME = "games.db";
  private static final String TABLE = "games";
  private static final String KEY = "tiling = ? AND size = ? AND difficulty = ?";

  private static GameStorage instance;

  private final SQLiteDatabase db;

  public static class GameInfo {
    public final GameParams params;
    /** Wall-clock ms of the last save from the game screen, 0 = never played. */
    public final long lastPlayed;
    public final long playTime;

    GameInfo(GameParams params, long lastPlayed, long playTime) {
      this.params = params;
      this.lastPlayed = lastPlayed;
      this.playTime = playTime;
    }
  }

  public static synchronized GameStorage getInstance(Context context) {
    if (instance == null)
      instance = new GameStorage(context.getApplicationContext());
    return instance;
  }

  private GameStorage(Context context) {
    db = new DatabaseContext(context, 1)
        .openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
        "tiling TEXT NOT NULL, size TEXT NOT NULL, difficulty TEXT NOT NULL, level INTEGER NOT NULL, " +
        "state TEXT NOT NULL, last_played INTEGER NOT NULL DEFAULT 0, " +
        "play_time INTEGER NOT NULL DEFAULT 0, solved INTEGER NOT NULL DEFAULT 0, " +
        "PRIMARY KEY (tiling, size, difficulty, level))");
  }

  private static String[] keyArgs(GameParams p, String... more) {
    String[] args = new String[3 + more.length];
    args[0] = p.type.toString();
    args[1] = p.size.toString();
    args[2] = p.difficulty.toString();
    System.arraycopy(more, 0, args, 3, more.length);
    return args;
  }

  private static ContentValues row(GameState game) throws GameParamsException {
    GameParams p = game.getPuzzle();
    ContentValues values = new ContentValues();
    values.put("tiling", p.type.toString());
    values.put("size", p.size.toString());
    values.put("difficulty", p.difficulty.toString());
    values.put("level", p.level);
    values.put("state", game.saveState());
    return values;
  }

  public synchronized GameState loadGame(GameParams params) throws GameParamsException {
    Cursor c = db.query(TABLE, new String[] {"state"}, KEY + " AND level = ?",
        keyArgs(params, Long.toString(params.level)), null, null, null);
    try {
      if (!c.moveToFirst())
        throw new GameParamsException("No stored game: " + params);
      return GameState.fromSavedState(c.getString(0));
    } finally {
      c.close();
    }
  }

  public synchronized GameInfo getGameInfo(GameParams params) throws GameParamsException {
    Cursor c = db.query(TABLE, new String[] {"last_played", "play_time"}, KEY + " AND level = ?",
        keyArgs(params, Long.toString(params.level)), null, null, null);
    try {
      if (!c.moveToFirst())
        throw new GameParamsException("No stored game: " + params);
      return new GameInfo(new GameParams(params), c.getLong(0), c.getLong(1));
    } finally {
      c.close();
    }
  }

  public GameInfo find(GameParams params) throws GameParamsException {
    return getGameInfo(params);
  }

  /**
   * Stores a new, unplayed puzzle. One already stored is left as it is.
   */
  public synchronized void insertGame(GameState game) throws GameParamsException {
    db.insertWithOnConflict(TABLE, null, row(game), SQLiteDatabase.CONFLICT_IGNORE);
  }

  /**
   * Saves a played game: its state, now as the last played time, its play time and whether it is
   * solved (isSolved() is true only for a solved board).
   */
  public synchronized void updateGame(GameState game) throws GameParamsException {
    ContentValues values = row(game);
    values.put("last_played", System.currentTimeMillis());
    values.put("play_time", game.getElapsedTime());
    values.put("solved", game.isSolved() ? 1 : 0);
    db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * The played games (last played above 0), solved ones when includeSolved and unsolved ones when
   * includeUnsolved. Unordered: the menu sorts them.
   */
  public synchronized ArrayList<GameInfo> list(boolean includeSolved, boolean includeUnsolved)
      throws GameParamsException {
    ArrayList<GameInfo> result = new ArrayList<>();
    Cursor c = db.query(TABLE,
        new String[] {"tiling", "size", "difficulty", "level", "last_played", "play_time"},
        "last_played > 0 AND (solved = ? OR solved = ?)",
        new String[] {includeSolved ? "1" : "-1", includeUnsolved ? "0" : "-1"},
        null, null, null);
    try {
      while (c.moveToNext()) {
        GameParams params = new GameParams(c.getString(0), c.getString(1), c.getString(2), c.getLong(3));
        result.add(new GameInfo(params, c.getLong(4), c.getLong(5)));
      }
    } finally {
      c.close();
    }
    return result;
  }

  /**
   * The lowest unsolved stored level of the params' tiling, size and difficulty (its level is
   * ignored), or null when there is none.
   */
  public synchronized GameParams findSuggestion(GameParams params) {
    Cursor c = db.query(TABLE, new String[] {"level"}, KEY + " AND solved = 0",
        keyArgs(params), null, null, "level", "1");
    try {
      return c.moveToFirst() ? new GameParams(params, c.getLong(0)) : null;
    } finally {
      c.close();
    }
  }

  /**
   * The highest played level of the params' tiling, size and difficulty, 0 when none was played.
   */
  public synchronized long getLatestSaveSequence(GameParams params) {
    return DatabaseUtils.longForQuery(db,
        "SELECT IFNULL(MAX(level), 0) FROM " + TABLE + " WHERE " + KEY + " AND last_played > 0",
        keyArgs(params));
  }

  /**
   * The number of solved games of a tiling, all sizes and difficulties.
   */
  public synchronized long countSavedGames(GameState.Tiling tiling) {
    return DatabaseUtils.queryNumEntries(db, TABLE, "tiling = ? AND solved = 1 AND last_played > 0",
        new String[] {tiling.toString()});
  }
}
