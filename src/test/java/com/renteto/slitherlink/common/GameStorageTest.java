/*
 * Exercises `GameStorage` on the store that `TestApp.start` prepares before each test. Rows made
 * by `insertGame` count as unplayed and are kept out of the played list and the counts.
 * `updateGame` records play time, last-played time and the board. The tests also cover lookups,
 * suggestions, the exception for a missing game, and `DatabaseContext` creating a database that
 * does not exist yet.
 */
package com.renteto.slitherlink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import app.ui.DatabaseContext;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class GameStorageTest {
  private GameStorage store;

  @Before public void openFreshStore() throws Exception {
    store = GameStorage.getInstance(TestApp.start());
  }

  @Test public void insertedGameIsUnplayedUntilUpdated() throws Exception {
    GameParams params = new GameParams("hc:1:e:5");
    store.insertGame(TestApp.blank("hc:1:e:5", false));

    GameStorage.GameInfo info = store.find(params);
    // A freshly inserted row has zero last-played time and zero play time. It still loads as the
    // same puzzle.
    assertEquals(0, info.lastPlayed);
    assertEquals(0, info.playTime);
    assertEquals(params, store.loadGame(params).getPuzzle());
    // Inserted rows are left out of the played list.
    assertTrue(store.list(true, true).isEmpty());

    store.updateGame(TestApp.blank("hc:1:e:5", true));
    // The service storing the same puzzle again leaves the played row as it is.
    store.insertGame(TestApp.blank("hc:1:e:5", false));

    // `getGameInfo` must see the same row the update wrote.
    info = store.getGameInfo(params);
    assertTrue(info.lastPlayed > 0);
    // The blank made with `true` carries 5000 ms of play and a solved board, and the update keeps
    // both.
    assertEquals(5000, info.playTime);
    assertTrue(store.loadGame(params).isSolved());
    ArrayList<GameStorage.GameInfo> played = store.list(true, true);
    assertEquals(1, played.size());
    assertEquals(params, played.get(0).params);
  }

  @Test public void aDatabaseContextWithAVersionCreatesAMissingDatabase() throws Exception {
    // The database file does not exist beforehand, so creating a table and inserting a row shows
    // that it was made.
    SQLiteDatabase db = new DatabaseContext(TestApp.start(), 1).openOrCreateDatabase("new.db", 0, null);
    db.execSQL("CREATE TABLE t (v INTEGER)");
    db.execSQL("INSERT INTO t VALUES (?)", new Object[] {1});
    db.close();
  }

  @Test public void countsIgnoreRowsStoredAhead() throws Exception {
    store.insertGame(TestApp.blank("hc:1:e:5", false));
    store.insertGame(TestApp.blank("hc:1:e:6", false));
    store.insertGame(TestApp.blank("hc:1:e:7", false));
    store.insertGame(TestApp.blank("hc:1:e:8", false));
    store.updateGame(TestApp.blank("hc:1:e:5", true));
    store.updateGame(TestApp.blank("hc:1:e:6", false));

    // After four inserts and two updates the sequence is 6. Params with a different third field,
    // which stored nothing, give 0.
    assertEquals(6, store.getLatestSaveSequence(new GameParams("hc:1:e:1")));
    assertEquals(0, store.getLatestSaveSequence(new GameParams("hc:1:n:1")));
    // Only one row is counted, even though two were updated and four were stored.
    assertEquals(1, store.countSavedGames(GameState.Tiling.HONEYCOMB));
    // Only the two updated rows are listed; the rows that were only inserted are not.
    assertEquals(2, store.list(true, true).size());
  }

  @Test public void suggestionIsLowestUnsolvedLevel() throws Exception {
    store.insertGame(TestApp.blank("hc:1:e:3", false));
    store.insertGame(TestApp.blank("hc:1:e:4", false));
    store.updateGame(TestApp.blank("hc:1:e:3", true));

    // With one stored level solved, the suggestion is the other one, whatever level the query
    // names. A group with no stored rows gives null.
    assertEquals(new GameParams("hc:1:e:4"), store.findSuggestion(new GameParams("hc:1:e:99")));
    assertNull(store.findSuggestion(new GameParams("hc:1:h:1")));
  }

  @Test(expected = GameParamsException.class)
  public void unknownGameIsNotFound() throws Exception {
    store.insertGame(TestApp.blank("hc:1:e:5", false));
    // Looking up params that were never stored throws instead of returning null.
    store.find(new GameParams("hc:1:e:6"));
  }
}
