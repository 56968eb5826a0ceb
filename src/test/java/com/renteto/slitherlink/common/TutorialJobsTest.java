package com.renteto.slitherlink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.renteto.slitherlink.ads.GameMenu;
import com.renteto.slitherlink.ads.GameTutorial;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import core.Ids;
import core.Strings;

@RunWith(RobolectricTestRunner.class)
public class TutorialJobsTest {
  private BaseApplication app;

  @Before public void start() throws Exception {
    app = TestApp.start();
  }

  /** The menu as the launcher opens it (on a first start it shows the tutorial prompt). */
  private GameMenu menu() {
    return Robolectric.buildActivity(GameMenu.class).setup().get();
  }

  /** The tutorial as the menu's Tutorial item opens it. */
  private ActivityController<GameTutorial> fromMenuItem() {
    GameMenu menu = menu();
    shadowOf(menu).clickMenuItem(res.Ids.menu_tutorial);
    Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
    assertEquals(GameTutorial.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(GameTutorial.class, intent).setup();
  }

  private static void click(GameTutorial tutorial, int id, int times) {
    for (int i = 0; i < times; i++)
      tutorial.findViewById(id).performClick();
  }

  private static String text(GameTutorial tutorial) {
    return ((TextView) tutorial.findViewById(Ids.tutorialText)).getText().toString();
  }

  private static String board(GameTutorial tutorial) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < tutorial.board.edges.size(); i++)
      s.append(tutorial.game.getEdgeState(i).getCode());
    return s.toString();
  }

  @Test public void nextAppliesEachStepsEdgeAndShowsItsText() {
    GameTutorial tutorial = fromMenuItem().get();
    click(tutorial, Ids.nextButton, 6);
    assertEquals(app.getString(Strings.tutorialText05), text(tutorial));
    for (int edge : new int[] {15, 9, 24})
      assertEquals(GameState.EdgeState.EMPTY, tutorial.game.getEdgeState(edge));
    click(tutorial, Ids.nextButton, 5);
    assertEquals(app.getString(Strings.tutorialText07), text(tutorial));
    for (int edge : new int[] {11, 12, 13})
      assertEquals(GameState.EdgeState.LINE, tutorial.game.getEdgeState(edge));
  }

  @Test public void prevStepsBackAndRestoresTheEarlierBoardAndText() {
    GameTutorial tutorial = fromMenuItem().get();
    assertFalse(tutorial.findViewById(Ids.prevButton).isEnabled());
    List<String> seen = new ArrayList<>();
    while (tutorial.findViewById(Ids.nextButton).isEnabled()) {
      seen.add(board(tutorial) + text(tutorial));
      click(tutorial, Ids.nextButton, 1);
    }
    for (int i = seen.size() - 1; i >= 0; i--) {
      click(tutorial, Ids.prevButton, 1);
      assertEquals("step " + i, seen.get(i), board(tutorial) + text(tutorial));
    }
    assertEquals(app.getString(Strings.tutorialText01), text(tutorial));
    assertFalse(tutorial.findViewById(Ids.prevButton).isEnabled());
  }

  @Test public void theLastStepShowsFinishWhichEndsThePromptAndReturnsToTheMenu() {
    GameMenu menu = menu();
    Dialog prompt = ShadowDialog.getLatestDialog();
    assertTrue(prompt.isShowing());
    ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
    GameTutorial tutorial = Robolectric.buildActivity(GameTutorial.class, started.intent).setup().get();
    while (tutorial.findViewById(Ids.nextButton).isEnabled())
      click(tutorial, Ids.nextButton, 1);
    View finish = tutorial.findViewById(Ids.finishButton);
    assertEquals(View.VISIBLE, finish.getVisibility());
    assertEquals(app.getString(Strings.tutorialText21), text(tutorial));
    assertNotEquals(0, AppInfo.getAppPrefs().getLong("tutorial_finish_time", 0));
    finish.performClick();
    assertTrue(tutorial.isFinishing());
    shadowOf(menu).receiveResult(started.intent, shadowOf(tutorial).getResultCode(), null);
    assertFalse(menu.isFinishing());
    menu();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
  }

  /** The tutorial keeps the time it was left by System.currentTimeMillis: move it back. */
  private static void leftMinutesAgo(int minutes) {
    SharedPreferences prefs = AppInfo.getAppPrefs();
    prefs.edit().putLong("tutorial_step_time",
        prefs.getLong("tutorial_step_time", 0) - minutes * 60000L).commit();
  }

  @Test public void comingBackWithinFiveMinutesResumesTheStepLaterStartsOver() {
    ActivityController<GameTutorial> first = fromMenuItem();
    click(first.get(), Ids.nextButton, 6);
    String step6 = board(first.get()) + text(first.get());
    first.pause().stop().destroy();
    leftMinutesAgo(4);
    ActivityController<GameTutorial> again = fromMenuItem();
    assertEquals(step6, board(again.get()) + text(again.get()));
    again.pause().stop().destroy();
    leftMinutesAgo(6);
    GameTutorial later = fromMenuItem().get();
    assertEquals(app.getString(Strings.tutorialText01), text(later));
    assertFalse(later.findViewById(Ids.prevButton).isEnabled());
  }

  @Test public void upReturnsToTheMenu() {
    GameTutorial tutorial = fromMenuItem().get();
    ActionBar bar = tutorial.getSupportActionBar();
    assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    shadowOf(tutorial).clickMenuItem(android.R.id.home);
    assertTrue(tutorial.isFinishing());
  }

  @Test public void theTableSolvesTheTutorialBoard() {
    GameTutorial tutorial = fromMenuItem().get();
    while (tutorial.findViewById(Ids.nextButton).isEnabled()) {
      assertFalse(tutorial.game.isSolved());
      click(tutorial, Ids.nextButton, 1);
    }
    assertTrue(tutorial.game.isSolved());
  }
}
