/*
 * Tests the settings screen as the menu and the game reach it: sections are opened, preferences
 * are tapped or chosen, and the test checks what the calling activity reapplies on return. A
 * section opens by clicking its header row and is then read as the first fragment in the fragment
 * manager. tap finds a preference's row by identity in the list adapter, and choose then picks an
 * entry in the dialog that the tap opened. The later tests check the Setting defaults, the set of
 * keys the sections show, the contrast theme toggle and how orientation values are mapped.
 */
package com.renteto.slitherlink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;

import com.renteto.slitherlink.ads.GameMenu;
import com.renteto.slitherlink.ads.GamePlay;
import com.renteto.slitherlink.common.ActivityGameSettings.Setting;
import com.renteto.slitherlink.common.view.TouchControlView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
  /**
   * Returned by TestApp.start before each test; used for strings, colours and the queue of started
   * services.
   */
  private BaseApplication app;

  @Before public void start() throws Exception {
    app = TestApp.start();
  }

  private static void idle() {
    // Runs queued main-looper work, so fragment changes and dialog clicks take effect before the
    // next step.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static ActivityGameSettings settings() {
    return Robolectric.buildActivity(ActivityGameSettings.class).setup().get();
  }

  /** Opens the settings and taps the header at position: its section shows in their place. */
  private static PreferenceFragment openSection(int position) {
    ActivityGameSettings settings = settings();
    shadowOf(settings.getListView()).performItemClick(position);
    idle();
    return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
  }

  /** Taps the row of the preference key. */
  private static void tap(PreferenceFragment section, String key) {
    ListView list = section.getListView();
    Preference pref = section.findPreference(key);
    // Rows are matched by identity with the Preference object. For a key that is not listed,
    // nothing is clicked and the method only idles.
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (list.getAdapter().getItem(i) == pref) shadowOf(list).performItemClick(i);
    idle();
  }

  /** Taps a list preference and picks one of its entries in its dialog. */
  private static void choose(PreferenceFragment section, String key, int entry) {
    tap(section, key);
    // entry is a position in the dialog the tap opened, that is, in the list preference's entries.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    idle();
  }

  private static String className(Intent intent) {
    return intent.getComponent().getClassName();
  }

  @Test public void theMenuOpensSettingsAndReappliesOrientationAndUnlocksOnReturn() {
    GameMenu menu = Robolectric.buildActivity(GameMenu.class).setup().get();
    // Lets the menu's posted start-up work finish before the settings item is clicked.
    idle();
    shadowOf(menu).clickMenuItem(res.R.id.menu_settings);
    ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
    assertEquals(ActivityGameSettings.class.getName(), className(started.intent));

    // Section 2 holds st_orientation, and entry 2 must lead to SENSOR_LANDSCAPE. The empty loop
    // drains earlier service requests, so the next one comes from handling the result.
    choose(openSection(2), "st_orientation", 2);
    while (shadowOf(app).getNextStartedService() != null) { }
    // Code 14 is the result the settings screen returns on Up. On receiving it the menu reapplies
    // orientation and starts ServiceGameCreator.
    shadowOf(menu).receiveResult(started.intent, 14, null);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, menu.getRequestedOrientation());
    assertEquals(ServiceGameCreator.class.getName(), className(shadowOf(app).getNextStartedService()));
  }

  @Test public void theGameOpensSettingsAndReappliesThemOnResume() throws Exception {
    GameParams params = new GameParams("hc:1:n:2");
    AppInfo.getStore().insertGame(new LocalGameSource().fetchPuzzle(params));
    ActivityController<GamePlay> controller = Robolectric.buildActivity(GamePlay.class,
        new Intent(app, GamePlay.class).putExtra("GameParams", params.toString())).setup();
    GamePlay game = controller.get();
    // The zoom buttons start hidden, so becoming visible later shows that the change was applied.
    assertEquals(View.GONE, game.findViewById(res.R.id.zoom_buttons).getVisibility());
    shadowOf(game).clickMenuItem(res.R.id.menu_settings);
    assertEquals(ActivityGameSettings.class.getName(),
        className(shadowOf(game).getNextStartedActivityForResult().intent));

    PreferenceFragment controls = openSection(0);
    // Section 0 is the controls section: entry 1 of st_control_xedge is chosen and the three
    // button checkboxes are flipped.
    choose(controls, "st_control_xedge", 1);
    for (String key : new String[] {"st_ck_control_buttons", "st_ck_zoom_buttons", "st_ck_undoredo_buttons"})
      tap(controls, key);
    // Pausing and resuming makes the game reapply the settings. Control buttons, off by default,
    // now show; undo/redo, on by default, are now hidden; and empty edges use DOUBLE_TAP.
    controller.pause().resume();
    assertEquals(View.VISIBLE, game.findViewById(res.R.id.control_buttons).getVisibility());
    assertEquals(View.VISIBLE, game.findViewById(res.R.id.zoom_buttons).getVisibility());
    assertEquals(View.GONE, game.findViewById(res.R.id.undo_redo_buttons).getVisibility());
    assertEquals(TouchControlView.EmptyEdgesMode.DOUBLE_TAP, game.controls.getControlEmptyEdges());
  }

  @Test public void eachSectionListsEveryKeyItsSettingReadsWithItsDefault() {
    // Maps every Setting key to its string default, or to its boolean default when it has no
    // string.
    Map<String, Object> defaults = new HashMap<>();
    for (Setting st : Setting.values())
      defaults.put(st.toString(), st.getString() != null ? st.getString() : st.getBoolean());
    // No section shows ST_AUTO_EMPTY_OLD, and st_shading_help is listed with a null value, so the
    // key comparison below can match.
    defaults.remove(Setting.ST_AUTO_EMPTY_OLD.toString());
    defaults.put("st_shading_help", null);

    Set<String> shown = new HashSet<>();
    Map<String, ListPreference> lists = new HashMap<>();
    for (int section = 0; section < 3; section++) {
      PreferenceScreen screen = openSection(section).getPreferenceScreen();
      for (int i = 0; i < screen.getPreferenceCount(); i++) {
        Preference pref = screen.getPreference(i);
        // add returns false for a key already seen, so a key shown twice fails with that key as
        // the message.
        assertTrue(pref.getKey(), shown.add(pref.getKey()));
        if (pref instanceof TwoStatePreference)
          assertEquals(pref.getKey(), defaults.get(pref.getKey()), ((TwoStatePreference) pref).isChecked());
        if (pref instanceof ListPreference) {
          lists.put(pref.getKey(), (ListPreference) pref);
          // A list must start at its string default and already have a summary.
          assertEquals(defaults.get(pref.getKey()), ((ListPreference) pref).getValue());
          assertNotNull(pref.getKey(), pref.getSummary());
        }
      }
    }
    // Set equality means every shown key is a known setting and every expected key appears in some
    // section.
    assertEquals(defaults.keySet(), shown);
    // Every shading entry value must parse to a ShadingMode. Every memory value must survive
    // fromKey followed by toString unchanged.
    for (CharSequence value : lists.get("st_shading_algorithm").getEntryValues())
      assertNotNull(ActivityGameSettings.ShadingMode.fromKey(value.toString()));
    for (CharSequence value : lists.get("st_memory").getEntryValues())
      assertEquals(value, ActivityGameSettings.MemoryLimit.fromKey(value.toString()).toString());
  }

  @Test public void changingAListShowsItsNewSummary() {
    PreferenceFragment visual = openSection(1);
    // The theme summary starts at Light; choosing entry 2 must change it to High contrast and turn
    // the contrast theme on.
    assertEquals("Light", visual.findPreference("st_theme").getSummary().toString());
    choose(visual, "st_theme", 2);
    assertEquals("High contrast", visual.findPreference("st_theme").getSummary().toString());
    assertTrue(ActivityGameSettings.isContrastTheme());
  }

  @Test public void theShadingHelpOpensAndCloses() {
    // Section 1 holds st_shading_help. The help dialog shows messageShadingHelp and closes on its
    // positive button.
    tap(openSection(1), "st_shading_help");
    AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(help.isShowing());
    assertEquals(app.getString(res.R.string.messageShadingHelp), shadowOf(help).getMessage().toString());
    help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(help.isShowing());
  }

  @Test public void aSectionWithNoArgumentsOpensEmpty() {
    ActivityGameSettings settings = settings();
    // The fragment is added without arguments. commitNow adds it synchronously, so
    // findFragmentByTag finds it straight away, and no shading-help preference is loaded.
    settings.getFragmentManager().beginTransaction()
        .add(new ActivityGameSettings.SettingsFragment(), "none").commitNow();
    assertNull(((PreferenceFragment) settings.getFragmentManager().findFragmentByTag("none"))
        .findPreference("st_shading_help"));
  }

  @Test public void upReturnsWithResult14() {
    ActivityGameSettings settings = settings();
    // Up must be shown in the action bar; clicking home finishes the screen with result 14.
    assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    shadowOf(settings).clickMenuItem(android.R.id.home);
    assertTrue(settings.isFinishing());
    assertEquals(14, shadowOf(settings).getResultCode());
  }

  // The rules the settings rest on.

  @Test public void unsetSettingsReadTheirDefaults() {
    // Read with nothing stored, so every value here is a default: undo/redo on, control buttons
    // off, cycle for the x-edge, AUTO memory, no string for ST_AUTO_EMPTY_OLD, and the light
    // theme.
    assertTrue(Setting.ST_CK_UNDOREDO_BUTTONS.getBoolean());
    assertFalse(Setting.ST_CK_CONTROL_BUTTONS.getBoolean());
    assertEquals("cycle", Setting.ST_CONTROL_XEDGE.getString());
    assertEquals(ActivityGameSettings.MemoryLimit.AUTO,
        ActivityGameSettings.MemoryLimit.fromKey(Setting.ST_MEMORY.getString()));
    assertNull(Setting.ST_AUTO_EMPTY_OLD.getString());
    assertFalse(ActivityGameSettings.isContrastTheme());
  }

  @Test public void theContrastToggleReachesTheSettingsScreenAndBack() {
    // The toggle takes effect before the screen is built, so the screen's theme resolves
    // boardBackground to the board_contrast colour.
    ActivityGameSettings.toggleTheme();
    assertTrue(ActivityGameSettings.isContrastTheme());
    ActivityGameSettings settings = settings();
    TypedValue board = new TypedValue(), window = new TypedValue();
    settings.getTheme().resolveAttribute(res.R.attr.boardBackground, board, true);
    assertEquals(app.getColor(res.R.color.board_contrast), board.data);
    // The screen was built with it: its window has the contrast theme's background.
    settings.getTheme().resolveAttribute(android.R.attr.windowBackground, window, true);
    // The window background must be a ColorDrawable whose colour equals the theme's
    // windowBackground. A second toggle brings ST_THEME back to light.
    assertEquals(window.data, ((ColorDrawable) settings.getWindow().getDecorView().getBackground()).getColor());
    ActivityGameSettings.toggleTheme();
    assertEquals("light", Setting.ST_THEME.getString());
  }

  @Test public void orientationsMapToRequestedOrientationsAndOthersChangeNothing() {
    // A plain Activity is used, so only applyOrientation changes its requested orientation.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    String[] values = {"port", "auto", "land", "sideways"};
    int[] expected = {ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_USER,
        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE};
    for (int i = 0; i < values.length; i++) {
      AppInfo.getSettingsPrefs().edit().putString("st_orientation", values[i]).commit();
      ActivityGameSettings.applyOrientation(activity);
      assertEquals(values[i], expected[i], activity.getRequestedOrientation());
    }
  }

  @Test public void anUnknownKeyIsIgnored() {
    PreferenceFragment visual = openSection(1);
    // The unknown key is written while a section is open, and idling runs anything that reacts to
    // it. fromKey returns null for it, no preference appears, and the theme summary stays Light.
    AppInfo.getSettingsPrefs().edit().putString("st_unknown", "dark").commit();
    idle();
    assertNull(Setting.fromKey("st_unknown"));
    assertNull(visual.findPreference("st_unknown"));
    assertEquals("Light", visual.findPreference("st_theme").getSummary().toString());
  }
}
