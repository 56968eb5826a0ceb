/*
 * Drives the game menu activity under Robolectric the way a user would, by tapping buttons,
 * picking dialog entries and choosing option items. It then checks the dialogs shown, the labels,
 * the previews and the GamePlay intents that are started. Puzzles are put in the store beforehand,
 * through store or TestApp.storeSolved, so that the menu finds them. Preference writes and AppInfo
 * fields are set before menu() builds the activity, because the activity reads them during setup.
 * The tap, press and pick helpers idle the main looper after each action, so posted work finishes
 * before the assertions run.
 */
package com.renteto.slitherlink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.android.billingclient.api.BillingClient;
import com.renteto.slitherlink.ads.GameMenu;
import com.renteto.slitherlink.ads.GamePlay;
import com.renteto.slitherlink.ads.GameTutorial;
import com.renteto.slitherlink.common.view.GameStatePreview;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import res.R;


@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {
  /**
   * Returned by TestApp.start before each test and used to read the services the menu starts and
   * the unlock records.
   */
  private BaseApplication app;
  /**
   * Set by menu(). Tests use it to pause and resume the menu, or to get the new instance after the
   * activity is recreated.
   */
  private ActivityController<GameMenu> controller;

  @Before public void start() throws Exception {
    app = TestApp.start();
  }

  private static void idle() {
    // Runs everything queued on the main looper, so posted callbacks and delivered broadcasts take
    // effect before the next assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The menu as the launcher starts it, for a user who has seen the tutorial prompt. */
  private GameMenu menu() {
    // A nonzero finish time keeps the tutorial prompt from appearing, as the tutorial test shows
    // when it skips the prompt. dialog() then returns the menu's own dialogs.
    AppInfo.getAppPrefs().edit().putLong("tutorial_finish_time", 1).commit();
    // setup() runs create, start and resume, so the returned menu is already on screen.
    controller = Robolectric.buildActivity(GameMenu.class).setup();
    return controller.get();
  }

  /** A tap: the clock moves past the 500 ms throttle first (the test clock starts near 0). */
  private static void tap(View view) {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    // Idling after the clock moves lets main-looper tasks that are now due run first. performClick
    // returns true only if a click listener was called.
    idle();
    assertTrue(view.performClick());
    idle();
  }

  private static AlertDialog dialog() {
    // Returns the most recently created dialog, even after it has been dismissed, which is why
    // tests call isShowing on it. The cast expects an androidx AlertDialog.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static void press(int button) {
    // Acts on the latest dialog; button is one of the DialogInterface BUTTON_ constants.
    dialog().getButton(button).performClick();
    idle();
  }

  private static void pick(AlertDialog dialog, int item) {
    ListView list = dialog.getListView();
    // performItemClick needs a row view, so the adapter builds one for that position; the position
    // also serves as the row id.
    list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    idle();
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  private static String saved(Activity menu) {
    return text(menu.findViewById(R.id.saved_game_description));
  }

  private static String name(Activity menu, String params) throws Exception {
    // Builds the label the menu shows for params with the activity's own resources, so
    // expectations match whatever text the menu renders.
    return new GameParams(params).getFullName(menu.getResources());
  }

  private static void store(String params) throws Exception {
    // Fetches the puzzle for params from LocalGameSource and inserts it, so the menu finds it
    // already stored without running the creator service.
    AppInfo.getStore().insertGame(new LocalGameSource().fetchPuzzle(new GameParams(params)));
  }

  private GameParams started(Activity activity) throws Exception {
    // getNextStartedActivity takes the intent off the shadow's queue, so each started activity can
    // be read only once.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(GamePlay.class.getName(), intent.getComponent().getClassName());
    return GameParams.fromIntent(intent);
  }

  /** Waits for a preview to show that puzzle (previews load when memory allows). */
  private static void awaitShown(GameStatePreview preview, String params) throws Exception {
    // Reads the private gameState field through reflection. The check passes once that field holds
    // a state whose puzzle equals params.
    Field field = GameStatePreview.class.getDeclaredField("gameState");
    field.setAccessible(true);
    GameParams expected = new GameParams(params);
    TestApp.await(() -> {
      try {
        GameState state = (GameState) field.get(preview);
        return state != null && expected.equals(state.getPuzzle());
      } catch (IllegalAccessException e) {
        // Turns a reflection failure into a test failure instead of a false result that would keep
        // the wait going.
        throw new AssertionError(e);
      }
    });
  }

  private static void allowPreviews() {
    // The nolimit value for st_memory lets previews load, which the catalog and picker tests wait
    // for.
    AppInfo.getSettingsPrefs().edit().putString("st_memory", "nolimit").commit();
  }

  /** Runs the creator service on the level asked for, as the system would (GameCreationTest). */
  private void runCreator(GameParams asked) throws Exception {
    ShadowApplication shadow = shadowOf(app);
    // Services are taken off the queue one at a time until one's params extra equals asked.
    // Requests skipped on the way are dropped, and if none match the test fails.
    for (Intent intent; (intent = shadow.getNextStartedService()) != null; )
      if (asked.toString().equals(intent.getStringExtra("params"))) {
        // Runs only the matching request, with flags 0 and start id 1.
        Robolectric.buildService(ServiceGameCreator.class, intent).create().startCommand(0, 1);
        return;
      }
    throw new AssertionError("no request for " + asked);
  }

  // ---- the jobs

  @Test public void theTutorialPromptStartsItOrIsSkippedForGood() throws Exception {
    // The menu is built without menu()'s preference, so the tutorial prompt is the latest dialog;
    // its positive button starts GameTutorial.
    GameMenu menu = Robolectric.buildActivity(GameMenu.class).setup().get();
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(GameTutorial.class.getName(),
        shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

    // The second menu's prompt is declined, which records a finish time. The third menu creates no
    // new dialog, so the latest one is still that dismissed prompt.
    Robolectric.buildActivity(GameMenu.class).setup();
    Dialog prompt = dialog();
    press(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(AppInfo.getAppPrefs().getLong("tutorial_finish_time", 0) != 0);
    Robolectric.buildActivity(GameMenu.class).setup();
    assertSame(prompt, dialog());
  }

  @Test public void theCatalogShowsEachSourceAndATapSelectsATiling() throws Exception {
    // The size-3 puzzles fill the catalog card previews, and the size-1 square puzzle is what the
    // menu preview should show once square is chosen.
    for (String p : new String[] {"hc:1:e:1", "sq:1:e:1", "hc:3:e:1", "sq:3:e:1", "cr:3:e:1",
        "lv:3:e:1", "ds:3:e:1", "sf:3:e:1"})
      store(p);
    allowPreviews();
    GameMenu menu = menu();
    tap(menu.findViewById(R.id.puzzle_type_button));
    AlertDialog catalog = dialog();
    ViewGroup free = catalog.findViewById(R.id.free_section_cards);
    ViewGroup paid = catalog.findViewById(R.id.base_game_section_cards);
    // Expected card counts: 1 in the free section, 4 in the base-game section and 1 in the extra
    // section, with the new-section header hidden.
    assertEquals(1, free.getChildCount());
    assertEquals(4, paid.getChildCount());
    assertEquals(1, ((ViewGroup) catalog.findViewById(R.id.extra_section_cards)).getChildCount());
    assertEquals(View.GONE, catalog.findViewById(R.id.new_section_header).getVisibility());
    CardView honeycomb = (CardView) free.getChildAt(0), square = (CardView) paid.getChildAt(0);
    // The free honeycomb card and the first paid square card differ in their price text, and the
    // free card sits at a higher elevation.
    assertEquals("\u221E", text(honeycomb.findViewById(R.id.card_price)));
    assertEquals("0/20", text(square.findViewById(R.id.card_price)));
    assertTrue(honeycomb.getCardElevation() > square.getCardElevation());
    awaitShown(honeycomb.findViewById(R.id.card_preview), "hc:3:e:1");
    awaitShown(square.findViewById(R.id.card_preview), "sq:3:e:1");

    // Tapping a card's title chooses that tiling: the catalog closes, the button label changes and
    // the menu preview loads sq:1:e:1.
    tap(square.findViewById(R.id.card_title));
    assertFalse(catalog.isShowing());
    assertEquals("Grid: Square", text(menu.findViewById(R.id.puzzle_type_button)));
    GameStatePreview preview = menu.findViewById(R.id.game_preview);
    awaitShown(preview, "sq:1:e:1");
  }

  @Test public void theSizeAndDifficultyPickersSetTheirLabelAndThePreview() throws Exception {
    // hc:1:e:1 is the preview at start. Picking size entry 1 and difficulty entry 2 must move the
    // preview to the second stored puzzle, with the labels reading Medium and Hard.
    store("hc:1:e:1");
    store("hc:2:h:1");
    allowPreviews();
    GameMenu menu = menu();
    GameStatePreview preview = menu.findViewById(R.id.game_preview);
    awaitShown(preview, "hc:1:e:1");
    tap(menu.findViewById(R.id.grid_size_button));
    pick(dialog(), 1);
    tap(menu.findViewById(R.id.difficulty_button));
    pick(dialog(), 2);
    assertEquals("Size: Medium", text(menu.findViewById(R.id.grid_size_button)));
    assertEquals("Difficulty: Hard", text(menu.findViewById(R.id.difficulty_button)));
    awaitShown(preview, "hc:2:h:1");
  }

  @Test public void playOpensAStoredLevel() throws Exception {
    store("hc:1:e:1");
    GameMenu menu = menu();
    // Because the level is already stored, Play starts GamePlay at once.
    tap(menu.findViewById(R.id.play_button));
    assertEquals(new GameParams("hc:1:e:1"), started(menu));
  }

  @Test public void playWaitsForALevelNotStoredAndOpensItWhenCreated() throws Exception {
    GameMenu menu = menu();
    // The empty loop drains the requests the menu made while starting, so runCreator can only
    // match the request made by the tap.
    while (shadowOf(app).getNextStartedService() != null) { } // the start's own requests
    tap(menu.findViewById(R.id.play_button));
    // A wait dialog stays up until the level exists. peekNextStartedActivity leaves the intent
    // queued so that started() can still read it.
    assertTrue(dialog().isShowing());
    runCreator(new GameParams("hc:1:e:1"));
    TestApp.await(() -> shadowOf(menu).peekNextStartedActivity() != null);
    assertEquals(new GameParams("hc:1:e:1"), started(menu));
    assertFalse(dialog().isShowing());
  }

  @Test public void closingTheWaitDropsIt() throws Exception {
    GameMenu menu = menu();
    tap(menu.findViewById(R.id.play_button));
    // Closing the wait and then storing the level and announcing it must start nothing, because
    // the menu is no longer waiting.
    press(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(dialog().isShowing());
    store("hc:1:e:1");
    // As the creator service announces it.
    menu.sendBroadcast(new Intent("com.renteto.slitherlink.broadcast.GAME_CREATED")
        .putExtra("params", "hc:1:e:1"));
    // Delivers the broadcast before checking that no activity was started.
    idle();
    assertNull(shadowOf(menu).getNextStartedActivity());
  }

  @Test public void continueAndSavedGameButtonsGoOverPlayedGamesNewestFirst() throws Exception {
    GameMenu menu = menu();
    // With nothing played, the description shows no_saved_game and continue, previous and next are
    // all disabled.
    assertEquals(menu.getString(R.string.no_saved_game), saved(menu));
    for (int id : new int[] {R.id.continue_button, R.id.previous_saved_button, R.id.next_saved_button})
      assertFalse(menu.findViewById(id).isEnabled());

    for (String p : new String[] {"hc:1:e:1", "sq:2:n:1"}) {
      // Moving the clock five minutes before each update gives the games different times, so
      // sq:2:n:1 is the newest.
      ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
      AppInfo.getStore().updateGame(new LocalGameSource().fetchPuzzle(new GameParams(p)));
    }
    // Pausing and resuming makes the menu reload its saved list. It opens on the newest game, next
    // moves to the older one, and continue plays the game shown.
    controller.pause().resume();
    assertEquals(name(menu, "sq:2:n:1"), saved(menu));
    assertFalse(text(menu.findViewById(R.id.saved_game_time)).isEmpty());
    tap(menu.findViewById(R.id.next_saved_button));
    assertEquals(name(menu, "hc:1:e:1"), saved(menu));
    tap(menu.findViewById(R.id.continue_button));
    assertEquals(new GameParams("hc:1:e:1"), started(menu));
  }

  @Test public void helpShowsTheChangeLogWithClickableLinks() throws Exception {
    AppInfo.installVersion = 2040; // installed at 2.04: help lists the changes since then
    GameMenu menu = menu();
    // onOptionsItemSelected returns true when the menu handles the item. The change log must
    // contain the snowflake entry and use a link movement method.
    assertTrue(menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help)));
    TextView message = dialog().findViewById(android.R.id.message);
    assertTrue(message.getText().toString().contains("New grid: Snowflake"));
    assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
  }

  @Test public void settingsAndTutorialOptionsOpenTheirScreens() throws Exception {
    GameMenu menu = menu();
    menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
    assertEquals(ActivityGameSettings.class.getName(),
        shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tutorial));
    assertEquals(GameTutorial.class.getName(),
        shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void skipToPlaysTheLevelEntered() throws Exception {
    store("hc:1:e:7");
    GameMenu menu = menu();
    // After "7" is typed and confirmed, GamePlay opens hc:1:e:7 and the unlock record for the
    // hc:1:e family reads 7.
    menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_skip_to));
    ((EditText) dialog().findViewById(R.id.skip_to_input)).setText("7");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(new GameParams("hc:1:e:7"), started(menu));
    assertEquals(7, app.getUnlocks().getLastLevel(new GameParams("hc:1:e:0")));
  }

  @Test public void theThemeOptionSwitchesToContrastAndBack() throws Exception {
    GameMenu menu = menu();
    // The theme option recreates the activity: after idling, controller.get() returns a new
    // instance whose logo comes from the contrast drawable. A second toggle restores the normal
    // logo.
    menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_theme));
    idle();
    GameMenu contrast = controller.get();
    assertNotSame(menu, contrast);
    assertTrue(ActivityGameSettings.isContrastTheme());
    ImageView logo = contrast.findViewById(R.id.logo);
    assertEquals(res.R.drawable.logo_contrast, shadowOf(logo.getDrawable()).getCreatedFromResId());

    contrast.onOptionsItemSelected(new RoboMenuItem(R.id.menu_theme));
    idle();
    assertFalse(ActivityGameSettings.isContrastTheme());
    logo = controller.get().findViewById(R.id.logo);
    assertEquals(res.R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
  }

  @Test public void whatsNewAfterAnUpgradeOffersSnowflakeAndPlaysIt() throws Exception {
    store("sf:1:e:1");
    // These fields make the menu act as it does after an upgrade from 2040, so the what's-new
    // dialog opens; its neutral button plays the stored snowflake puzzle.
    AppInfo.firstInstall = false;
    AppInfo.versionChanged = true;
    AppInfo.lastVersionCode = 2040;
    GameMenu menu = menu();
    AlertDialog whatsNew = dialog();
    assertTrue(whatsNew.isShowing());
    TextView message = whatsNew.findViewById(android.R.id.message);
    assertTrue(message.getText().toString().contains("New grid: Snowflake"));
    press(DialogInterface.BUTTON_NEUTRAL);
    assertEquals(new GameParams("sf:1:e:1"), started(menu));
  }

  /** Square at 1:e with its 20 free games solved (at size 2) and a honeycomb puzzle stored. */
  private GameMenu squareWithNoMoreGames() throws Exception {
    // Saving game_menu_params selects sq:1:e:0 before the menu is built. Play then opens the
    // no-more-games dialog, whose message names Square.
    for (int level = 1; level <= 20; level++)
      TestApp.storeSolved("sq:2:e:" + level);
    store("hc:1:e:3");
    AppInfo.getAppPrefs().edit().putString("game_menu_params", "sq:1:e:0").commit();
    GameMenu menu = menu();
    tap(menu.findViewById(R.id.play_button));
    assertTrue(text(dialog().findViewById(R.id.no_more_games_message)).contains("Square"));
    return menu;
  }

  @Test public void noMoreGamesSuggestsAnotherTilingWithAStoredPuzzle() throws Exception {
    GameMenu menu = squareWithNoMoreGames();
    // The suggestion points to the honeycomb puzzle stored by the helper, and tapping it starts
    // that puzzle.
    tap(dialog().findViewById(R.id.suggestion_text));
    assertEquals(new GameParams("hc:1:e:3"), started(menu));
  }

  @Test public void theUpsellIsRefusedByTheStoreUntilAPurchaseIsGiven() throws Exception {
    GameMenu menu = squareWithNoMoreGames();
    assertEquals(View.VISIBLE, dialog().findViewById(R.id.upsell_section).getVisibility());
    // Before any purchase the upsell tap ends in the purchase_failed toast.
    tap(dialog().findViewById(R.id.upsell_button));
    assertEquals(menu.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());

    store("sq:1:e:1");
    // Once base_game is granted and the looper idles, the purchase_complete toast appears and Play
    // can start the square level stored just before.
    BillingClient.grantPurchaseForTest("base_game");
    idle();
    assertEquals(menu.getString(R.string.purchase_complete), ShadowToast.getTextOfLatestToast());
    tap(menu.findViewById(R.id.play_button));
    assertEquals(new GameParams("sq:1:e:1"), started(menu));
  }

  @Test public void backFromTheGameRefreshesTheListOrOpensTheNextLevel() throws Exception {
    store("hc:1:e:1");
    store("hc:1:e:2");
    GameMenu menu = menu();
    tap(menu.findViewById(R.id.play_button));
    // The game is started for a result. Its intent is reused to hand back result codes while the
    // menu is paused.
    Intent game = shadowOf(menu).getNextStartedActivityForResult().intent;
    controller.pause();
    TestApp.storeSolved("hc:1:e:1");
    // Result 11 makes the menu refresh on resume, so the solved hc:1:e:1 becomes the saved game
    // shown.
    shadowOf(menu).receiveResult(game, 11, game);
    controller.resume();
    assertEquals(name(menu, "hc:1:e:1"), saved(menu));

    controller.pause();
    // Result 15 makes the menu open the next level after idling, here hc:1:e:2.
    shadowOf(menu).receiveResult(game, 15, game);
    controller.resume();
    idle();
    assertEquals(new GameParams("hc:1:e:2"), started(menu));
  }

  // ---- the rules they rest on

  @Test public void skipToOkIsEnabledOnlyForALevelTheUnlockRulesAllow() throws Exception {
    // With hc:1:e:3 solved, the OK button starts enabled. In the table only "5" is accepted; empty
    // text, "x", "0", "3" and "1000000" all disable it.
    TestApp.storeSolved("hc:1:e:3");
    GameMenu menu = menu();
    menu.onOptionsItemSelected(new RoboMenuItem(R.id.menu_skip_to));
    EditText input = dialog().findViewById(R.id.skip_to_input);
    View ok = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
    assertTrue(ok.isEnabled());
    String[] entries = {"", "x", "0", "3", "5", "1000000"};
    boolean[] allowed = {false, false, false, false, true, false};
    for (int i = 0; i < entries.length; i++) {
      input.setText(entries[i]);
      // The entry is the assertion message, so a failure names the input.
      assertEquals(entries[i], allowed[i], ok.isEnabled());
    }
  }

  @Test public void theSavedGameButtonsStopAtBothEnds() throws Exception {
    // Saving three games five minutes apart orders them oldest to newest, from level 1 to level 3.
    for (String p : new String[] {"hc:1:e:1", "hc:1:e:2", "hc:1:e:3"}) {
      ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
      AppInfo.getStore().updateGame(new LocalGameSource().fetchPuzzle(new GameParams(p)));
    }
    GameMenu menu = menu();
    View previous = menu.findViewById(R.id.previous_saved_button);
    View next = menu.findViewById(R.id.next_saved_button);
    String newest = saved(menu);
    // At the newest game, previous leaves the shown game unchanged and is disabled. Two presses of
    // next reach hc:1:e:1, where next is disabled.
    previous.performClick();
    assertEquals(newest, saved(menu));
    assertFalse(previous.isEnabled());
    next.performClick();
    next.performClick();
    String oldest = saved(menu);
    assertEquals(name(menu, "hc:1:e:1"), oldest);
    assertFalse(next.isEnabled());
  }

  @Test public void aSecondTapWithin500MsIsIgnored() throws Exception {
    GameMenu menu = menu();
    View size = menu.findViewById(R.id.grid_size_button);
    // The tap opens the first size dialog. A click 300 ms later is ignored, so the latest dialog
    // is unchanged. At 600 ms the click passes the 500 ms throttle and opens a new dialog.
    tap(size);
    Dialog first = dialog();
    ShadowSystemClock.advanceBy(Duration.ofMillis(300));
    size.performClick();
    assertSame(first, dialog());
    ShadowSystemClock.advanceBy(Duration.ofMillis(300));
    size.performClick();
    assertNotSame(first, dialog());
  }
}
