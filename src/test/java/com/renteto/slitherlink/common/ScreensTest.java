/*
 * Checks that each main screen builds under Robolectric and shows its starting content. The
 * launcher intent leads to a game menu with its controls and preview, and GamePlay shows the
 * stored puzzle named in its extra. The tutorial opens at its first text, and the settings screen
 * shows its header list.
 */
package com.renteto.slitherlink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renteto.slitherlink.ads.GamePlay;
import com.renteto.slitherlink.ads.GameTutorial;
import com.renteto.slitherlink.common.view.GameStatePreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  /**
   * Returned by TestApp.start before each test. It supplies the package manager, the strings and
   * the context for intents.
   */
  private BaseApplication app;

  @Before public void start() throws Exception {
    app = TestApp.start();
  }

  /**
   * The class loaded by name comes back as Class<?>, so the cast to an Activity class is
   * unchecked.
   */
  @SuppressWarnings("unchecked")
  @Test public void theAppStartsFromTheLauncherToTheMenu() throws Exception {
    // The launcher intent comes from the package manager. Its component is loaded by name, so the
    // test follows whatever activity the manifest declares.
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    Activity menu = Robolectric.buildActivity(launcher, launch).setup().get();
    assertTrue(menu instanceof BaseGameMenuActivity);
    for (int id : new int[] {res.R.id.play_button, res.R.id.puzzle_type_button, res.R.id.grid_size_button,
        res.R.id.difficulty_button, res.R.id.continue_button})
      assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
    assertTrue(menu.findViewById(res.R.id.game_preview) instanceof GameStatePreview);
  }

  @Test public void gamePlayShowsTheStoredPuzzleOfItsExtra() throws Exception {
    GameParams params = new GameParams("hc:1:n:2");
    AppInfo.getStore().insertGame(new LocalGameSource().fetchPuzzle(params));
    // The activity reads the GameParams extra as a params string and looks up the puzzle inserted
    // just above.
    Intent intent = new Intent(app, GamePlay.class).putExtra("GameParams", params.toString());
    GamePlay game = Robolectric.buildActivity(GamePlay.class, intent).setup().get();
    // A filled board container and a title ending in #2 show that the puzzle for hc:1:n:2 was
    // loaded.
    assertTrue(((ViewGroup) game.findViewById(res.R.id.board_container)).getChildCount() > 0);
    assertTrue(game.getSupportActionBar().getTitle().toString().endsWith("#2"));
  }

  @Test public void theTutorialOpensAtItsFirstStep() {
    GameTutorial tutorial = Robolectric.buildActivity(GameTutorial.class).setup().get();
    assertEquals(app.getString(res.R.string.tutorialText01),
        ((TextView) tutorial.findViewById(res.R.id.tutorialText)).getText().toString());
  }

  @Test public void settingsOpenWithTheirHeaderList() {
    ActivityGameSettings settings = Robolectric.buildActivity(ActivityGameSettings.class).setup().get();
    assertTrue(settings.hasHeaders());
    // The header list has three entries; SettingsJobsTest opens them as sections 0 to 2.
    assertEquals(3, settings.getListAdapter().getCount());
  }
}
