/*
 * Drives the game screen the way a user would. `open` stores a puzzle and starts `GamePlay` from
 * the intent the menu records. Tests then send synthetic touches placed with the viewport's
 * board-to-screen mapping, click buttons and pick menu items. After each step, `settle` drains the
 * state thread's looper and then the main looper, so assertions see finished moves. Reflection
 * reaches private viewport methods and fields. The last group of tests works on a bare `GameState`
 * to check undo, bookmarks, timing, wins and reloading.
 */
package com.renteto.slitherlink.common;

import static com.renteto.slitherlink.common.GameState.EdgeState.EMPTY;
import static com.renteto.slitherlink.common.GameState.EdgeState.LINE;
import static com.renteto.slitherlink.common.GameState.EdgeState.UNKNOWN;
import static com.renteto.slitherlink.common.GameState.MoveType.CYCLE;
import static com.renteto.slitherlink.common.GameState.MoveType.NORMAL;
import static com.renteto.slitherlink.common.GameState.MoveType.PREVIEW;
import static com.renteto.slitherlink.common.GameState.MoveType.SETTLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static res.R.id.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renteto.slitherlink.ads.GameMenu;
import com.renteto.slitherlink.ads.GamePlay;
import com.renteto.slitherlink.common.GameState.EdgeState;
import com.renteto.slitherlink.common.view.BoardView;
import com.renteto.slitherlink.common.view.GameSurfaceView;
import com.renteto.slitherlink.common.view.TouchControlView;
import com.sun.net.httpserver.HttpServer;

import grid.Dot;
import grid.Edge;
import grid.Face;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import res.R;
import stubs.ApiServerStub;

/** The game screen's jobs, played through GamePlay as the menu opens it; then the rules of the moves. */
@RunWith(RobolectricTestRunner.class)
public class GamePlayJobsTest {
  private static final String PUZZLE = "hc:1:e:1";
  private BaseApplication app;
  /**
   * `controller` and `game` are set only by `open`, so every screen helper below needs `open` to
   * have run first.
   */
  private ActivityController<GamePlay> controller;
  private GamePlay game;

  @Before public void start() throws Exception {
    app = TestApp.start();
  }

  private static void setting(String key, Object value) {
    // Booleans are written as booleans and anything else is cast to `String`. `commit` writes
    // synchronously, so the value is in place before the following `open` or `resume`.
    if (value instanceof Boolean)
      AppInfo.getSettingsPrefs().edit().putBoolean(key, (Boolean) value).commit();
    else
      AppInfo.getSettingsPrefs().edit().putString(key, (String) value).commit();
  }

  /** Stores the puzzle and opens it with the intent the menu starts. */
  private GameState open() throws Exception {
    GameParams params = new GameParams(PUZZLE);
    // The puzzle is stored first so that `startSavedGame` can find it. The screen is then built
    // from the exact intent the menu started, extras included.
    AppInfo.getStore().insertGame(new LocalGameSource().fetchPuzzle(params));
    BaseGameMenuActivity menu = Robolectric.buildActivity(GameMenu.class).setup().get();
    menu.startSavedGame(params);
    controller = Robolectric.buildActivity(GamePlay.class,
        shadowOf(menu).getNextStartedActivityForResult().intent).setup();
    game = controller.get();
    settle();
    return game.game;
  }

  /** Runs the moves queued on the game's state thread, then the UI posts. */
  private void settle() throws Exception {
    Field f = GameActivity.class.getDeclaredField("stateHandler");
    f.setAccessible(true);
    // The state handler may not be set yet after setup, so this polls for it up to 100 times at 10
    // ms, about one second. If it is still null, `getLooper` below throws.
    for (int i = 0; i < 100 && f.get(game) == null; i++)
      Thread.sleep(10);
    // The state looper is drained before the main looper so that UI work posted by the moves is
    // already queued when the main looper runs.
    shadowOf(((Handler) f.get(game)).getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void resume() throws Exception {
    // The tests rely on this pause and resume to pick up settings changed through `setting`.
    controller.pause().resume();
    settle();
  }

  private static Object call(Object o, String name, Object... args) throws Exception {
    // Matches the first method with this name and argument count that is declared on the object's
    // own class; inherited methods are not searched. `invoke` unboxes the arguments.
    for (Method m : o.getClass().getDeclaredMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(o, args);
      }
    throw new NoSuchMethodException(name);
  }

  private static long field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    // The cast unboxes a `Long`, so the field must hold a long or this throws
    // `ClassCastException`.
    return (long) f.get(o);
  }

  /** The touch overlay's position of a board point (grid units), from the viewport's mapping. */
  private float[] screen(long x, long y) throws Exception {
    // Subtracting the pan turns the viewport's zoomed coordinate into an overlay coordinate. For
    // example, a zoomed x of 500 with a pan of 200 becomes a touch at 300.
    return new float[] {
        (float) call(game.boardViewport, "toScreenXAtZoom", x) - (int) call(game.boardViewport, "getPanX"),
        (float) call(game.boardViewport, "toScreenYAtZoom", y) - (int) call(game.boardViewport, "getPanY")};
  }

  private float[] at(Edge e) throws Exception {
    // Takes the midpoint of the edge's two dots by integer halving, so dots at x 3 and 8 give 5.
    return screen((e.dot1.xPos + e.dot2.xPos) / 2, (e.dot1.yPos + e.dot2.yPos) / 2);
  }

  private float[] at(Face f) throws Exception {
    return screen(f.centerX, f.centerY);
  }

  private void send(int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    // A single-pointer event whose down time and event time are both the current uptime.
    game.controls.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
  }

  /** n quick taps at p, then past the double-tap wait. */
  private void taps(float[] p, int n) throws Exception {
    for (int i = 0; i < n; i++) {
      send(MotionEvent.ACTION_DOWN, p[0], p[1]);
      send(MotionEvent.ACTION_UP, p[0], p[1]);
    }
    // 400 ms of main-looper time is longer than Android's default double-tap timeout of 300 ms, so
    // the taps resolve before the next step.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    settle();
  }

  private void longPress(float[] p) throws Exception {
    send(MotionEvent.ACTION_DOWN, p[0], p[1]);
    // Holds the finger down for one second of looper time, well past the platform's long-press
    // timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    send(MotionEvent.ACTION_UP, p[0], p[1]);
    settle();
  }

  /** Two fingers around (160, 200) moving from one span to another. */
  private void pinch(float from, float to) {
    MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
    for (int i = 0; i < 2; i++) {
      pp[i] = new MotionEvent.PointerProperties();
      pp[i].id = i;
      pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
    }
    // Puts pointer index 1 into the action bits, so that `POINTER_DOWN` and `POINTER_UP` refer to
    // the second finger.
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    send(pp, MotionEvent.ACTION_DOWN, 1, from);
    send(pp, MotionEvent.ACTION_POINTER_DOWN | second, 2, from);
    // The four moves step the span evenly. With `pinch(180, 300)` the spans are 210, 240, 270 and
    // 300.
    for (int i = 1; i <= 4; i++)
      send(pp, MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 4);
    send(pp, MotionEvent.ACTION_POINTER_UP | second, 2, to);
    send(pp, MotionEvent.ACTION_UP, 1, to);
  }

  private void send(MotionEvent.PointerProperties[] pp, int action, int n, float span) {
    MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
    for (int i = 0; i < 2; i++) {
      pc[i] = new MotionEvent.PointerCoords();
      // Places the fingers symmetrically around x 160. A span of 180 puts them at 70 and 250.
      pc[i].x = 160 + (i == 0 ? -span : span) / 2;
      pc[i].y = 200;
      pc[i].pressure = pc[i].size = 1;
    }
    long t = SystemClock.uptimeMillis();
    // With `n` set to 1, only the first finger's entries are used, so the same two arrays serve
    // every event in the gesture.
    game.controls.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0,
        InputDevice.SOURCE_TOUCHSCREEN, 0));
  }

  /** Clicks a button the user can see and press. */
  private void click(int id) throws Exception {
    View v = game.findViewById(id);
    // Checking visibility and enabled state first makes a hidden or disabled button fail the test,
    // instead of `performClick` firing it anyway.
    assertTrue(v.isShown() && v.isEnabled());
    v.performClick();
    settle();
  }

  private void menu(int id) throws Exception {
    shadowOf(game).clickMenuItem(id);
    settle();
  }

  private void toast(int id) {
    assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
  }

  private EdgeState state(Edge e) {
    return game.game.getEdgeState(e.index);
  }

  private Edge edge(int i) {
    return game.game.getGrid().edges.get(i);
  }

  private float zoom() throws Exception {
    return (float) call(game.boardViewport, "getZoom");
  }

  @Test public void theBoardShowsThePuzzleItsCluesAndItsName() throws Exception {
    GameState state = open();
    // The action bar title must be the puzzle's full name.
    assertEquals(state.getPuzzle().getFullName(game.getResources()),
        game.getSupportActionBar().getTitle().toString());
    StringBuilder drawn = new StringBuilder(), clues = new StringBuilder();
    ((View) game.surface).draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)) {
      @Override public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        drawn.append(text, index, count);
      }
    });
    for (Face f : state.getGrid().faces)
      if (state.getClue(f.index) >= 0)
        clues.append(state.getClue(f.index));
    // Shown clues, concatenated in face order, must equal all the recorded text. So the board
    // draws exactly the clues, in that order.
    assertEquals(clues.toString(), drawn.toString());
  }

  @Test public void cycleModeTapsDrawALineThenAnXThenClear() throws Exception {
    open();
    Edge e = edge(10);
    // With no control setting written, three single taps on one edge go from line to X to clear.
    for (EdgeState expected : new EdgeState[] {LINE, EMPTY, UNKNOWN}) {
      taps(at(e), 1);
      assertEquals(expected, state(e));
    }
  }

  private void mode(String xedge) throws Exception {
    // Writes the control mode, then resumes the screen so the new mode takes effect.
    setting("st_control_xedge", xedge);
    resume();
  }

  @Test public void doubleTapModeDrawsOnATapAndMarksAnXOnTwo() throws Exception {
    open();
    mode("doubletap");
    Edge e = edge(10), x = edge(20);
    taps(at(e), 1);
    assertEquals(LINE, state(e));
    taps(at(x), 2);
    assertEquals(EMPTY, state(x));
    taps(at(e), 1);
    // A single tap on an edge that already has a line clears it.
    assertEquals(UNKNOWN, state(e));
  }

  @Test public void dtAndLpModeDrawsMarksAndColoursOnAPress() throws Exception {
    GameState state = open();
    mode("dtandlp");
    Edge e = edge(10), x = edge(20);
    taps(at(e), 1);
    assertEquals(LINE, state(e));
    taps(at(x), 2);
    assertEquals(EMPTY, state(x));
    int tag = state.getEdgeTag(e.index);
    longPress(at(e));
    // A long press on a line changes its tag, whatever the tag was before.
    assertNotEquals(tag, state.getEdgeTag(e.index));
  }

  @Test public void longPressModeMarksAnXOnAPressAndTheXButtonSwapsThem() throws Exception {
    // Turned on before `open` so that the X button exists when it is clicked.
    setting("st_ck_control_buttons", true);
    open();
    mode("longpress");
    Edge e = edge(10), x = edge(20);
    taps(at(e), 1);
    assertEquals(LINE, state(e));
    longPress(at(x));
    assertEquals(EMPTY, state(x));
    // After this button is pressed, a tap acts on the X and a long press draws a line, the reverse
    // of before.
    click(emptyModeButton);
    taps(at(x), 1);
    assertEquals(UNKNOWN, state(x));
    longPress(at(x));
    assertEquals(LINE, state(x));
  }

  @Test public void wrongLinesAndUnmetCluesShowWhileThoseSettingsAreOn() throws Exception {
    GameState state = open();
    Face face = null;
    for (Face f : state.getGrid().faces)
      if (face == null && state.getClue(f.index) > 0 && state.getClue(f.index) < f.edges.size())
        face = f;
    int clue = state.getClue(face.index);
    // The face counts as marked while its clue is unmet, including before any move.
    assertTrue(state.isFaceMarked(face.index));
    for (int i = 0; i < clue; i++)
      taps(at(face.edges.get(i)), 1);
    assertFalse(state.isFaceMarked(face.index));
    taps(at(face.edges.get(clue)), 1);
    assertTrue(state.isFaceMarked(face.index));
    // A third line at a dot is wrong.
    Dot dot = face.edges.get(clue).dot1.edges.size() == 3 ? face.edges.get(clue).dot1 : face.edges.get(clue).dot2;
    Edge third = null;
    for (Edge e : dot.edges)
      if (state(e) != LINE)
        taps(at(third = e), 1);
    assertTrue(state.isErrorEdge(third.index));
    setting("st_ck_edge_show_errors", false);
    setting("st_ck_clue_coloring", false);
    // Both checks must disappear once the two settings are off and the screen resumes.
    resume();
    assertFalse(state.isErrorEdge(third.index));
    assertFalse(state.isFaceMarked(face.index));
  }

  @Test public void facesShadeWhenShadingIsOnAndConflictsToast() throws Exception {
    setting("st_shading_algorithm", "2color");
    GameState state = open();
    // a and c both touch b and not each other; a line from a and an X from c disagree on b.
    Face b = state.getGrid().faces.get(state.getGrid().faces.size() / 2), a = null, c = null;
    Edge ab = null, bc = null;
    for (Edge e : b.edges) {
      Face o = e.otherFace(b);
      if (a == null) {
        a = o;
        ab = e;
      } else if (c == null && o != null && !a.dots.contains(e.dot1) && !a.dots.contains(e.dot2)) {
        c = o;
        bc = e;
      }
    }
    taps(at(a), 1);
    assertEquals(GameState.FaceShade.FINAL_BLUE, state.getFaceShade(a.index));
    taps(at(c), 1);
    taps(at(ab), 1);
    // Two taps mark an X on `bc`, while `ab` has a line, so the two neighbours imply different
    // shades for `b`.
    taps(at(bc), 2);
    // Two seconds of looper time pass before `b` is tapped, so that the tap lands after the
    // shading for these moves.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    taps(at(b), 1);
    toast(R.string.TOAST_SHADE_CONFLICT);
  }

  @Test public void undoAndRedoButtonsAndBackAsUndo() throws Exception {
    setting("st_ck_back_as_undo", true);
    open();
    Edge e = edge(10), f = edge(30);
    taps(at(e), 1);
    taps(at(f), 1);
    click(undoButton);
    assertEquals(UNKNOWN, state(f));
    click(redoButton);
    assertEquals(LINE, state(f));
    // With back-as-undo on, each back press undoes one move. The first press removes the redone
    // `f` and the second removes `e`.
    game.onBackPressed();
    game.onBackPressed();
    assertEquals(UNKNOWN, state(e));
    assertFalse(game.isFinishing());
    // With nothing left to undo, back closes the screen.
    game.onBackPressed();
    assertTrue(game.isFinishing());
  }

  @Test public void zoomButtonsAndAPinchZoomAndADragPans() throws Exception {
    setting("st_ck_zoom_buttons", true);
    open();
    float z0 = zoom();
    click(zoomInButton);
    assertTrue(zoom() > z0);
    click(zoomOutButton);
    // Zooming in and then out returns to the starting zoom, within 0.01.
    assertEquals(z0, zoom(), 0.01);
    pinch(180, 300);
    assertTrue(zoom() > z0 * 1.2);
    int pan = (int) call(game.boardViewport, "getPanX");
    send(MotionEvent.ACTION_DOWN, 160, 200);
    for (int i = 1; i <= 3; i++)
      send(MotionEvent.ACTION_MOVE, 160 - 20 * i, 200);
    send(MotionEvent.ACTION_UP, 100, 200);
    settle();
    assertEquals(pan + 60, (int) call(game.boardViewport, "getPanX"));
  }

  /**
   * A point of the hit region the board records for flag n as it draws. (Robolectric's legacy Path
   * gives all flags one region, so the tests tap flag 0.)
   */
  private float[] flag(int n) throws Exception {
    ((View) game.surface).draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
    Field f = BoardView.class.getDeclaredField("regions");
    f.setAccessible(true);
    for (Object r : (List<?>) f.get(game.surface.getRender()))
      if (((BoardView.HitRegion) r).index == n)
        return screen((field(r, "left") + field(r, "right")) / 2, (field(r, "top") + field(r, "bottom")) / 2);
    return null;
  }

  @Test public void bookmarksSaveLoadAndClearFromTheMenuAndTheFlags() throws Exception {
    GameState state = open();
    Edge e = edge(10), f = edge(30);
    taps(at(e), 1);
    menu(menu_bookmark1);
    // The first choice of a bookmark item saves the board at that point.
    toast(R.string.BODY_RESTORE_CREATE_SUCCEEDED);
    taps(at(f), 1);
    menu(menu_bookmark2);
    // Tapping flag 0 goes back to the first bookmark, which was taken before `f`.
    taps(flag(0), 1);
    assertEquals(UNKNOWN, state(f));
    toast(R.string.BODY_RESTORE_RESTORED_MESSAGE);
    // Choosing the second bookmark again, now that it is set, restores the board with `f` lined.
    menu(menu_bookmark2);
    assertEquals(LINE, state(f));
    longPress(flag(0));
    menu(menu_bookmark2_clear);
    // After the clear, the test expects both bookmarks to report -99.
    assertEquals(-99, state.getBookmarkIndex(0));
    assertEquals(-99, state.getBookmarkIndex(1));
  }

  @Test public void aLongPressOnALineColoursItsSegment() throws Exception {
    // Auto colouring is off, so the tags stay 0 until the long press.
    setting("st_ck_auto_coloring", false);
    GameState state = open();
    // `f` is another edge at `e`'s `dot1`, so the two lines join into one segment.
    Edge e = edge(10), f = e.dot1.edges.get(0) != e ? e.dot1.edges.get(0) : e.dot1.edges.get(1);
    taps(at(e), 1);
    taps(at(f), 1);
    assertEquals(0, state.getEdgeTag(e.index));
    longPress(at(f));
    assertTrue(state.getEdgeTag(e.index) > 0);
    // Pressing `f` colours `e` too, with one shared tag for the whole segment.
    assertEquals(state.getEdgeTag(e.index), state.getEdgeTag(f.index));
  }

  private static long serverPar(GameParams p) {
    try {
      return ServerApi.callApi("/api/score.json?op=p&gp=" + p).getLong("par");
    } catch (Exception e) {
      return -1;
    }
  }

  @Test public void theWinShowsTimeAndParSendsTheTimeAndOffersShareNextDone() throws Exception {
    GameParams params = new GameParams(PUZZLE);
    File none = File.createTempFile("puzzles", ".json");
    // The stub is started with an empty JSON array file. The test depends only on its score
    // endpoint.
    Files.write(none.toPath(), "[]".getBytes());
    HttpServer server = ApiServerStub.start(none, 0);
    try {
      AppInfo.getAppPrefs().edit().putString(ServerApi.PREF_SERVER,
          "http://127.0.0.1:" + server.getAddress().getPort()).commit();
      // Submitting 600000 ms first sets the par that later shows as "10:00".
      ServerApi.submitScore(params, 600000);
      TestApp.await(() -> serverPar(params) == 600000);
      GameState state = open();
      TestApp.await(() -> state.getScorePar() == 600000);
      // Advances the main looper's clock by 65 s before solving, so the winning time is at least
      // 65000 ms.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
      String z = TestApp.solution(state);
      for (Edge e : state.getGrid().edges)
        if (z.charAt(e.index) == '1')
          taps(at(e), 1);
      long time = state.getElapsedTime();
      assertTrue(state.isSolved() && time >= 65000);
      View panel = game.findViewById(resultPanel);
      assertTrue(panel.isShown());
      assertEquals(GameState.formatElapsed(time), ((TextView) panel.findViewById(totalTimeText)).getText());
      assertEquals("10:00", ((TextView) panel.findViewById(minTimeText)).getText());
      // The faster winning time must be sent and become the server's new par.
      TestApp.await(() -> serverPar(params) == time);

      click(won_share);
      // The share button starts a chooser, and the `ACTION_SEND` intent is carried inside its
      // `EXTRA_INTENT`.
      Intent share = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, share.getAction());
      assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(game.getString(
          R.string.SHARE_MESSAGE_SOLVED_PAR, params.getFullName(game.getResources()),
          GameState.formatElapsed(time), "10:00")));
      click(won_next);
      // Next and Done each leave a distinct result code, 15 and 11, and Done also finishes the
      // screen.
      assertEquals(15, shadowOf(game).getResultCode());
      click(won_done);
      assertEquals(11, shadowOf(game).getResultCode());
      assertTrue(game.isFinishing());
    } finally {
      server.stop(0);
    }
  }

  @Test public void restartHelpSettingsAndThemeFromTheOptionsMenu() throws Exception {
    open();
    Edge e = edge(10);
    taps(at(e), 1);
    menu(menu_restart);
    assertEquals(UNKNOWN, state(e));
    toast(R.string.BODY_RESTART_MESSAGE);
    menu(menu_help);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    menu(menu_settings);
    assertEquals(ActivityGameSettings.class.getName(),
        shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
    menu(menu_theme);
    // Picking the theme turns the contrast theme on, and the board's palette becomes
    // `BrightBoardPalette`.
    assertTrue(ActivityGameSettings.isContrastTheme());
    assertEquals("BrightBoardPalette", call(controller.get().boardViewport, "getPalette").getClass().getSimpleName());
  }

  @Test public void leavingSavesAndContinueBringsTheGameBackAsItWas() throws Exception {
    setting("st_ck_zoom_buttons", true);
    GameState state = open();
    taps(at(edge(10)), 1);
    taps(at(edge(30)), 2);
    click(zoomInButton);
    float zoom = zoom();
    controller.pause().stop().destroy();
    // The state is saved after the screen is destroyed, which gives the baseline to compare
    // against.
    JSONObject left = new JSONObject(state.saveState());
    BaseGameMenuActivity menu = Robolectric.buildActivity(GameMenu.class).setup().get();
    // Continue in a new menu starts the game through the menu, the same route a user takes.
    menu.findViewById(res.R.id.continue_button).performClick();
    game = Robolectric.buildActivity(GamePlay.class,
        shadowOf(menu).getNextStartedActivityForResult().intent).setup().get();
    JSONObject back = new JSONObject(game.game.saveState());
    // Unset bookmarks come back with an empty view instead of null.
    left.getJSONObject("h").remove("bv");
    back.getJSONObject("h").remove("bv");
    // Compares only the `p`, `s` and `h` parts of the two saves.
    for (String key : new String[] {"p", "s", "h"})
      assertEquals(left.get(key).toString(), back.get(key).toString());
    assertEquals(zoom, zoom(), 0.01);
  }

  @Test public void aViewSavedWithTheResultPanelUpComesBackInPlace() throws Exception {
    open();
    call(game.boardViewport, "createResizeAnimation", 120);
    int panY = (int) call(game.boardViewport, "getPanY");
    game.boardViewport.applyPosition(game.boardViewport.snapshot(), false);
    // Taking a snapshot and applying it again must leave the pan Y within 1 px of where it was
    // after the resize animation.
    assertEquals(panY, (int) call(game.boardViewport, "getPanY"), 1);
  }

  @Test public void aWinOnALayoutWithNoResultPanelShowsNone() throws Exception {
    open();
    // The bare `FrameLayout` lacks the panel's views. The test passes as long as `showResultPanel`
    // returns without throwing.
    new TouchControlView(game, new FrameLayout(game), game.game, game.surface, game.boardViewport).showResultPanel();
  }

  private static Handler renderHandler(GameSurfaceView view) {
    try {
      Field f = GameSurfaceView.class.getDeclaredField("handler");
      f.setAccessible(true);
      return (Handler) f.get(view);
    } catch (ReflectiveOperationException e) {
      // Wrapping the error unchecked lets this be called inside `await` lambdas.
      throw new AssertionError(e);
    }
  }

  @Test public void aSurfaceMadeAgainAtOnceKeepsItsRenderThread() throws Exception {
    setting("st_render", "surface");
    open();
    GameSurfaceView view = (GameSurfaceView) game.surface;
    view.surfaceCreated(view.getHolder());
    TestApp.await(() -> renderHandler(view) != null);
    Handler old = renderHandler(view);
    CountDownLatch hold = new CountDownLatch(1);
    // Blocks the old render thread on a latch so that it cannot finish until the new surface has
    // its handler.
    old.post(() -> {
      try {
        hold.await();
      } catch (InterruptedException e) {
      }
    });
    view.surfaceDestroyed(view.getHolder());
    view.surfaceCreated(view.getHolder());
    TestApp.await(() -> renderHandler(view) != old);
    Handler current = renderHandler(view);
    hold.countDown();
    old.getLooper().getThread().join();
    // The old thread is allowed to end only after the new handler exists. Its ending must not
    // replace that handler.
    assertSame(current, renderHandler(view));
  }

  // The rules the moves rest on.

  private static GameState puzzle() throws Exception {
    // A fresh state from the local source, with no storage or screen involved.
    return new LocalGameSource().fetchPuzzle(new GameParams(PUZZLE));
  }

  /** Clears the lines off the solution, then draws the solution. */
  private static void solve(GameState s) throws Exception {
    String z = TestApp.solution(s);
    // Pass 0 only clears wrong lines, so every wrong line is gone before pass 1 draws the solution
    // lines.
    for (int pass = 0; pass < 2; pass++)
      for (Edge e : s.getGrid().edges)
        if (z.charAt(e.index) == '0' && s.getEdgeState(e.index) == LINE)
          s.setEdge(e, UNKNOWN, NORMAL);
        else if (pass == 1 && z.charAt(e.index) == '1')
          s.setEdge(e, LINE, NORMAL);
  }

  @Test public void eachEdgeMoveTypeMakesItsMove() throws Exception {
    GameState s = puzzle();
    Edge a = s.getGrid().edges.get(10), b = s.getGrid().edges.get(20);
    // CYCLE: the taps on one edge are one move, and a full round is none.
    s.setEdge(a, LINE, CYCLE);
    // Two `CYCLE` calls on one edge move it from clear to line to X.
    s.setEdge(a, LINE, CYCLE);
    assertEquals(EMPTY, s.getEdgeState(a.index));
    for (int i = 0; i < 3; i++)
      s.setEdge(b, LINE, CYCLE);
    // A single undo clears `a` and leaves nothing to undo. So `a`'s taps were one move and `b`'s
    // round was none.
    s.undo();
    assertEquals(UNKNOWN, s.getEdgeState(a.index));
    assertFalse(s.hasUndo());
    // PREVIEW waits: another edge asked for puts it back; SETTLE keeps it; NORMAL is at once.
    s.setEdge(a, LINE, PREVIEW);
    // A `NORMAL` move on another edge while `a` is previewed leaves neither edge changed.
    s.setEdge(b, LINE, NORMAL);
    assertEquals(UNKNOWN, s.getEdgeState(a.index));
    assertEquals(UNKNOWN, s.getEdgeState(b.index));
    s.setEdge(a, LINE, PREVIEW);
    // `SETTLE` with a null state keeps the pending preview.
    s.setEdge(a, null, SETTLE);
    s.setEdge(b, EMPTY, NORMAL);
    assertEquals(LINE, s.getEdgeState(a.index));
    assertEquals(EMPTY, s.getEdgeState(b.index));
    // After the settled line and the X, the history index is 1.
    assertEquals(1, s.getHistoryIndex());
  }

  @Test public void solvedIsTheLoopAloneAndEachWinIsAnnounced() throws Exception {
    GameState s = puzzle();
    int[] wins = {0};
    s.addSolveListener(() -> wins[0]++);
    solve(s);
    assertTrue(s.isSolved());
    // The first edge the solution leaves empty is used as an extra line.
    Edge extra = s.getGrid().edges.get(TestApp.solution(s).indexOf('0'));
    s.setEdge(extra, LINE, NORMAL);
    assertFalse(s.isSolved());
    s.setEdge(extra, UNKNOWN, NORMAL);
    assertTrue(s.isSolved());
    // Each return to the solution counts as a new win, so the listener runs twice.
    assertEquals(2, wins[0]);
  }

  @Test public void theTimerCountsUpToTheWinningMove() throws Exception {
    GameState s = puzzle();
    solve(s);
    Edge last = s.getGrid().edges.get(TestApp.solution(s).indexOf('1'));
    // Takes one solution line away so that a winning move is still to come.
    s.setEdge(last, UNKNOWN, NORMAL);
    long before = s.getElapsedTime();
    s.startUserTimer();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    s.setEdge(last, LINE, NORMAL);
    assertTrue(s.isSolved());
    // The timer runs on the main looper's clock, so the 5 s advance must be included in the time
    // at the win.
    assertTrue(s.getElapsedTime() >= before + 5000);
  }

  @Test public void undoLeavesTheWinAndRedoWinsAgain() throws Exception {
    GameState s = puzzle();
    int[] wins = {0};
    s.addSolveListener(() -> wins[0]++);
    solve(s);
    s.undo();
    assertFalse(s.isSolved());
    assertTrue(s.hasRedo());
    s.redo();
    assertTrue(s.isSolved());
    // Redo reaches the solution again, and it counts as a second win.
    assertEquals(2, wins[0]);
  }

  @Test public void aBookmarkTakesTheBoardBackAndAMoveDropsTheOnesAhead() throws Exception {
    GameState s = puzzle();
    Edge a = s.getGrid().edges.get(10), b = s.getGrid().edges.get(20), c = s.getGrid().edges.get(30);
    s.setEdge(a, LINE, NORMAL);
    s.setBookmark(0, null);
    s.setEdge(b, LINE, NORMAL);
    s.setBookmark(1, null);
    assertTrue(s.seekHistory(0));
    assertEquals(UNKNOWN, s.getEdgeState(b.index));
    assertTrue(s.seekHistory(1));
    assertEquals(LINE, s.getEdgeState(b.index));
    s.seekHistory(0);
    s.setEdge(c, LINE, NORMAL);
    // A new move from bookmark 0 drops bookmark 1, which lay ahead in history, while bookmark 0
    // keeps its index 0.
    assertFalse(s.seekHistory(1));
    assertEquals(0, s.getBookmarkIndex(0));
  }

  @Test public void aReloadKeepsLinesHistoryAndBookmarksAndASolvedGameStaysSolved() throws Exception {
    GameState s = puzzle();
    Edge a = s.getGrid().edges.get(10), b = s.getGrid().edges.get(20);
    s.setEdge(a, LINE, NORMAL);
    s.setBookmark(0, null);
    s.setEdge(b, EMPTY, NORMAL);
    // Undoing the X before saving checks that the redo history survives the reload.
    s.undo();
    GameState r = GameState.fromSavedState(s.saveState());
    assertEquals(LINE, r.getEdgeState(a.index));
    assertEquals(0, r.getBookmarkIndex(0));
    r.redo();
    assertEquals(EMPTY, r.getEdgeState(b.index));
    solve(r);
    GameState won = GameState.fromSavedState(r.saveState());
    assertTrue(won.isSolved());
    // A reloaded solved game keeps its win but has no undo.
    assertFalse(won.hasUndo());
  }
}
