package com.renteto.slitherlink.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import grid.GameGrid;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric starts a new application for each test but keeps the static fields of the last
 * one: start() drops those that belong to a process, so each test starts like a new process.
 * The other helpers are shared by the test classes.
 */
final class TestApp {
  static BaseApplication start() throws Exception {
    BaseApplication app = process();
    // As the menu does on start; Robolectric's onTerminate after each test needs the unlocks.
    app.initialize();
    return app;
  }

  /** The application as a new process has it before any screen runs. */
  static BaseApplication process() throws Exception {
    clear(AppInfo.class, "initialized", false);
    clear(GameStorage.class, "instance", null);
    clear(ServerApi.class, "context", null);
    BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
    app.onCreate();
    return app;
  }

  /** Waits up to 20 s for done, running the main looper's work in between. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** The state's solution: one 0/1 per edge. */
  static String solution(GameState state) throws Exception {
    return GameState.decodeRuns(new JSONObject(state.saveState()).getString("z"));
  }

  /** A puzzle with no clues and an empty solution; a solved one has a solve time and 5 s of play. */
  static GameState blank(String params, boolean solved) throws Exception {
    GameGrid grid = GameGrid.create(new GameParams(params), null);
    JSONObject json = new JSONObject().put("v", 1).put("p", params)
        .put("c", "0".repeat(grid.faces.size())).put("z", "0".repeat(grid.edges.size()));
    if (solved)
      json.put("zt", 1000).put("t", 5000);
    return GameState.fromSavedState(json.toString());
  }

  /** Stores a played and solved puzzle, as the game screen does on pause. */
  static void storeSolved(String params) throws Exception {
    AppInfo.getStore().updateGame(blank(params, true));
  }

  private static void clear(Class<?> owner, String name, Object value) throws Exception {
    Field field = owner.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }
}
