/*
 * Robolectric tests of puzzle creation and delivery. ServerApi requests are run through
 * ServiceGameCreator, and the tests check the store and the GAME_CREATED broadcasts. Reflection
 * checks the ordering of the creator's queue. ApiGameSource and par scores run against a stub HTTP
 * server that serves puzzles LocalGameSource made. GameLoaderTask is checked for both its success
 * and failure callbacks. Each test starts a fresh app with TestApp.start().
 */
package com.renteto.slitherlink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import stubs.ApiServerStub;

@RunWith(RobolectricTestRunner.class)
public class GameCreationTest {
  private BaseApplication app;
  /**
   * Set only by the tests that start the stub server; it stays null otherwise, which is why stop()
   * checks it.
   */
  private HttpServer server;

  @Before public void start() throws Exception {
    app = TestApp.start();
  }

  @After public void stop() {
    if (server != null)
      server.stop(0);
  }

  /**
   * find throws GameParamsException when no row matches, so a missing puzzle turns into false
   * here.
   */
  private static boolean stored(GameParams params) {
    try {
      AppInfo.getStore().find(params);
      return true;
    } catch (GameParamsException e) {
      return false;
    }
  }

  /**
   * Gathers the params extra of every GAME_CREATED broadcast sent so far, in sending order; the
   * shadow's list is never cleared, so repeated calls see earlier broadcasts too.
   */
  private List<String> announced() {
    List<String> result = new ArrayList<>();
    for (Intent i : shadowOf(app).getBroadcastIntents())
      if ("com.renteto.slitherlink.broadcast.GAME_CREATED".equals(i.getAction()))
        result.add(i.getStringExtra("params"));
    return result;
  }

  /**
   * Runs the creator service on the intents ServerApi started, as the system would: one service,
   * created once, then at once a start command per intent.
   */
  private void runCreator() throws InterruptedException {
    ShadowApplication shadow = shadowOf(app);
    ServiceController<ServiceGameCreator> service = null;
    for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
      // Only the first intent builds and creates the service; every later intent reuses that
      // instance, so all start commands share one queue.
      if (service == null)
        service = Robolectric.buildService(ServiceGameCreator.class, intent).create();
      service.withIntent(intent).startCommand(0, 1);
    }
  }

  @Test public void anAskedGameIsMadeStoredAndAnnounced() throws Exception {
    GameParams params = new GameParams("cr:1:n:3");
    ServerApi.requestGames(params, 1);
    runCreator();
    // Creation finishes off the test thread, so the store and the broadcast are polled rather than
    // checked once.
    TestApp.await(() -> stored(params));
    TestApp.await(() -> announced().contains(params.toString()));
    assertEquals(params, AppInfo.getStore().loadGame(params).getPuzzle());
  }

  @Test public void aProcessWithNoMenuAsksTheServiceForTheGame() throws Exception {
    TestApp.process();
    GameParams params = new GameParams("sq:2:n:6");
    ServerApi.requestGames(params, 1);
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(ServiceGameCreator.class.getName(), intent.getComponent().getClassName());
    assertEquals(params.toString(), intent.getStringExtra("params"));
  }

  @Test public void aStoredGameIsNotMadeAgain() throws Exception {
    GameParams old = new GameParams("hc:1:e:7"), fresh = new GameParams("hc:1:e:8");
    // The old level is stored before the batch is queued, so the service must skip it.
    AppInfo.getStore().insertGame(new LocalGameSource().fetchPuzzle(old));
    ServerApi.startBatchGameCreation(new GameParams[] {old, fresh}, 0);
    runCreator();
    // A batch at one priority keeps its order, so once fresh is announced, old has already been
    // handled and its missing announcement is final.
    TestApp.await(() -> announced().contains(fresh.toString()));
    assertFalse(announced().contains(old.toString()));
  }

  @Test public void theQueueOrdersByPriorityWith20InFront() throws Exception {
    ServiceGameCreator service = Robolectric.buildService(ServiceGameCreator.class).get();
    Field field = ServiceGameCreator.class.getDeclaredField("gameQueue");
    field.setAccessible(true);
    Object queue = field.get(service);
    Method enqueue = queue.getClass().getDeclaredMethod("enqueue", GameParams.class, int.class);
    Method peek = queue.getClass().getDeclaredMethod("peek");
    Method remove = queue.getClass().getDeclaredMethod("remove", GameParams.class);
    int[] priorities = {5, 3, 4, 20, 3, 5};
    for (int i = 0; i < priorities.length; i++)
      enqueue.invoke(queue, new GameParams("hc:1:e:" + (i + 1)), priorities[i]);
    // Enqueuing level 2 again at priority 0 must move the existing entry rather than add a second
    // one, or level 2 would be peeked twice.
    enqueue.invoke(queue, new GameParams("hc:1:e:2"), 0);
    StringBuilder order = new StringBuilder();
    for (Object p; (p = peek.invoke(queue)) != null; remove.invoke(queue, p))
      order.append(((GameParams) p).level);
    // Levels 1 to 6 carry priorities 5,3,4,20,3,5 and level 2 drops to 0: level 4 (20) comes
    // first, then 1 and 6 (both 5, in insertion order), 3 (4), 5 (3) and 2 (0).
    assertEquals("416352", order.toString());
  }

  private File puzzles(GameParams... params) throws Exception {
    // The file starts with a comment line and holds a JSON array of saved states; each entry ends
    // with a comma, so the final {} closes the list.
    StringBuilder sb = new StringBuilder("# test puzzles\n[\n");
    for (GameParams p : params)
      sb.append(new LocalGameSource().fetchPuzzle(p).saveState()).append(",\n");
    File file = File.createTempFile("puzzles", ".json");
    Files.write(file.toPath(), sb.append("{}\n]\n").toString().getBytes());
    return file;
  }

  private void pointAtServer() {
    AppInfo.getAppPrefs().edit().putString(ServerApi.PREF_SERVER,
        "http://127.0.0.1:" + server.getAddress().getPort()).commit();
  }

  @Test public void theApiSourceGetsItsPuzzleFromTheServerAndFailsRetryablyWhenDown() throws Exception {
    GameParams params = new GameParams("lv:1:h:4");
    server = ApiServerStub.start(puzzles(params), 0);
    pointAtServer();
    // The server must hand back exactly the state the local generator makes for the same params.
    String expected = new LocalGameSource().fetchPuzzle(params).saveState();
    assertEquals(expected, new ApiGameSource().fetchPuzzle(params).saveState());

    // With the server gone, the call fails on the connection, and that failure must be retryable.
    server.stop(0);
    try {
      new ApiGameSource().fetchPuzzle(params);
      fail();
    } catch (GameParamsException e) {
      assertTrue(e.isRetryable());
    }
  }

  @Test public void theParBroadcastCarriesTheServersPar() throws Exception {
    GameParams params = new GameParams("hc:2:n:5");
    server = ApiServerStub.start(puzzles(), 0);
    pointAtServer();
    // submitScore posts each score from its own thread, so the test waits until the server counts
    // all three before asking for the par; the expected par of 4000 is the lowest of 9000, 4000
    // and 7000.
    for (long ms : new long[] {9000, 4000, 7000})
      ServerApi.submitScore(params, ms);
    TestApp.await(() -> {
      try {
        return ServerApi.callApi("/api/score.json?op=p&gp=" + params).getLong("count") == 3;
      } catch (Exception e) {
        return false;
      }
    });
    ServerApi.fetchParScore(params);
    TestApp.await(() -> {
      for (Intent i : shadowOf(app).getBroadcastIntents())
        if ("com.renteto.slitherlink.broadcast.PAR_RECEIVED".equals(i.getAction()))
          return params.toString().equals(i.getStringExtra("params"))
              && i.getLongExtra("parValue", 0) == 4000 && i.getLongExtra("parCount", 0) == 3;
      return false;
    });
  }

  @Test public void theLoaderHandsOnTheStoredGameOrFails() throws Exception {
    GameParams params = new GameParams("sq:1:e:2");
    AppInfo.getStore().insertGame(new LocalGameSource().fetchPuzzle(params));
    final GameState[] loaded = new GameState[1];
    // failed[0] means any callback ran, which the awaits poll; failed[1] means onFailed ran.
    final boolean[] failed = new boolean[2];
    GameLoaderTask.GameLoadListener listener = new GameLoaderTask.GameLoadListener() {
      @Override public void onLoaded(GameState state) { loaded[0] = state; failed[0] = true; }
      @Override public void onFailed() { failed[1] = true; failed[0] = true; }
    };
    GameLoaderTask.start(params, listener);
    TestApp.await(() -> failed[0]);
    assertEquals(params, loaded[0].getPuzzle());
    assertFalse(failed[1]);

    failed[0] = false;
    loaded[0] = null;
    // Level 3 was never stored, so the loader must call onFailed and never onLoaded.
    GameLoaderTask.start(new GameParams("sq:1:e:3"), listener);
    TestApp.await(() -> failed[0]);
    assertTrue(failed[1]);
    assertNull(loaded[0]);
  }
}
