/*
 * Main menu that picks grid type, size and difficulty, keeps that choice in preferences across
 * pause and resume, lists saved games newest-played first with previous/next browsing, and starts
 * or continues puzzles. When the creation service connects, the controller is attached to it and
 * creation starts if the service is not ready. onActivityResult acts on some result codes at once
 * and stores others in pendingResult; onResume then drops a stale reusable saved game, restarts
 * creation and, for one code, calls waitForGame, which launches a reserved puzzle or shows a
 * progress dialog until one is created. Subclasses supply the controller, tutorial, creation and
 * game launch.
 */
package com.renteto.slitherlink.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renteto.slitherlink.common.grid.GridSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public abstract class ActivityGameMenu
extends ActivityGameBase {

	protected static final String TAG = ActivityGameMenu.class.getName();
	
	/**
	 * The current menu selection; onResume overwrites it from the saved spec and onPause writes it
	 * back.
	 */
	protected GameParams params = new GameParams(
			GameParams.DEFAULT_GRID_TYPE,
			GameParams.DEFAULT_GRID_SIZE,
			GameParams.DEFAULT_DIFFICULTY
		);

	/**
	 * Filled by loadSavedGames and sorted by LastPlayedComparator; savedGameIndex points into it
	 * and refreshContinueButtons pulls it back into range.
	 */
	ArrayList savedGames = null;
	int savedGameIndex = 0;
	/**
	 * Shown while waiting for a puzzle to be created; null, or no longer showing, when no wait is
	 * running.
	 */
	ProgressDialog waitDialog = null;
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The super call sets gameCreator first, so the attach below sees the service for a
		// matching binder.
		super.onServiceConnected(className, service);
		String name = service.toString();
		if (name.startsWith("ServiceGameCreator")) {
			gameCreator.attachController(controller);
			if(!gameCreator.isReady()) {
				startCreating();
			}
		}
	}

	/**
	 * A nonzero result code held for onResume; zero means nothing is pending, and RESULT_CANCELED
	 * (zero) is ignored anyway.
	 */
	private int pendingResult = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes listed before the first break are ignored, 14 is handled at once, and every other
		// code waits for onResume, which Android calls after onActivityResult.
		switch(resultCode) {
		case RESULT_CANCELED:
		case 12:
		case 13:
		case 16:
			break;
		case 14:
			// Re-apply settings and restart puzzle creation
			ActivityGameSettings.applySettings(this);
			if(gameCreator != null) {
				gameCreator.startCreating();
			}
			break;
		default:
			pendingResult = resultCode;
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences prefs = Prefs.getPreferences();
		// The controller is set up again on each resume with its own "gcontrol" preferences,
		// before any findSavedGame call below.
		controller.init(
			getSharedPreferences("gcontrol", Context.MODE_PRIVATE),
			Prefs.getControlSettings(),
			GameStore.getInstance(getApplication())
		);
		GameParams savedParams = null;
		String savedParamsSpec = prefs.getString("game_menu_params", null);
		// A missing or unparsable spec falls back to the defaults; a parse error is only logged.
		if(savedParamsSpec != null) {
			try {
				savedParams = new GameParams(savedParamsSpec);
			} catch (GameException e) {
				Log.e(TAG, "Error restoring game menu params: " + e.toString());
				e.printStackTrace();
			}			
		}
		if(savedParams == null) {
			savedParams = new GameParams(
					GameParams.DEFAULT_GRID_TYPE,
					GameParams.DEFAULT_GRID_SIZE,
					GameParams.DEFAULT_DIFFICULTY
			);
		}
		// Each setter updates params and also relabels the matching button.
		setGridType(savedParams.gridType);
		setGridSize(savedParams.gridSize);
		setDifficulty(savedParams.difficulty);
		Prefs.markChangelogShown();
		if(pendingResult != 0) {
			int result = pendingResult;
			// Cleared before handling, so a later resume does not repeat the action.
			pendingResult = 0;
			switch(result) {
			case RESULT_OK:
			case 11:
			case 15:
				savedGameIndex = 0;
				GameParams reusableParams = controller.findSavedGame(params);
				// A saved game matching params is removed from the controller when its sequence
				// cannot be reserved, is above 99999 or was already played, so creation can start
				// again.
				if(reusableParams != null
						&& !isSequenceAvailable(
								reusableParams,
								reusableParams.sequence
							)
					) {
					controller.removeSavedGame(reusableParams);
				}
				if(gameCreator != null) {
					gameCreator.startCreating();
				}
				// Only code 15 goes on to launch or wait for a puzzle right away.
				if(result == 15) {
					waitForGame();
				}
				break;
			default:
				break;
			}
		}
		// Reloaded after the pending result is handled, so the continue area shows games just
		// played or finished.
		savedGames = loadSavedGames();
		refreshContinueButtons();
		// The changelog appears after an upgrade that is not the first run, or whenever it is
		// flagged as pending.
		if((!Prefs.firstRun && Prefs.versionChanged)
				|| Prefs.changelogPending) {
			showChangelog();
		}
		// Dimension 1 reports how many saved games there are.
		setCustomVar(1, Integer.toString(savedGames.size()));
		trackView("/menu/" + Prefs.getUserId());
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences prefs = Prefs.getPreferences();
		// commit writes synchronously, so the selection is stored before the activity may be
		// killed.
		prefs.edit().putString(
						"game_menu_params",
						params.toString()
					).commit();
		controller.persist();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.game_menu);
		// Prefs is set up before applySettings and before any other Prefs read in this activity.
		Prefs.init(this);

		ActivityGameSettings.applySettings(this);

		// The controller has to exist before onResume and onServiceConnected use it.
		controller = createController();
		
		OnClickListener gridTypeListener = new GridTypeListener(this);
		findViewById(IdRes.menu_game_btn_grid_type).setOnClickListener(gridTypeListener);

		OnClickListener gridSizeListener = new GridSizeListener(this);
		findViewById(IdRes.menu_game_btn_grid_size).setOnClickListener(gridSizeListener);

		OnClickListener difficultyListener = new DifficultyListener(this);
		findViewById(IdRes.menu_game_btn_difficulty).setOnClickListener(difficultyListener);
		
		findViewById(IdRes.menu_game_btn_start).setOnClickListener(new StartListener(this));
		findViewById(IdRes.menu_game_btn_continue).setOnClickListener(new ContinueListener(this));
		findViewById(IdRes.menu_game_btn_saved_prev).setOnClickListener(new SavedPrevListener(this));
		findViewById(IdRes.menu_game_btn_saved_next).setOnClickListener(new SavedNextListener(this));

		SharedPreferences prefs = Prefs.getPreferences();
		// A finish time of zero means the tutorial was never finished, so the offer appears on
		// every create until it is set.
		if(prefs.getLong("tutorial_finish_time", 0) == 0) {
			startTutorial();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSherlock().getMenuInflater().inflate(MenuRes.menu_activity_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == IdRes.menu_action_help) {
			trackEvent("GameMenu", "options", "help", 0);
			showHelpDialog();
			return true;
		}
		else if (itemId == IdRes.menu_action_settings) {
			trackEvent("GameMenu", "options", "settings", 0);
			openSettings();
			return true;
		}
		else if (itemId == IdRes.menu_action_tutorial) {
			trackEvent("GameMenu", "options", "tutorial", 0);
			launchTutorial();
			overridePendingTransition(AnimRes.activity_slide_in, android.R.anim.fade_out);
			return true;
		}
		else if (itemId == IdRes.menu_action_skip_to) {
			trackEvent("GameMenu", "options", "skip-to", 0);
			showSkipToDialog();
			return true;
		}
		else {
			return false;
		}
	}

	public void setGridType(GridType gridType) {
		params.setGridType(gridType);
		Button btGridType = (Button)findViewById(IdRes.menu_game_btn_grid_type);
		// If the layout has no such button, only params is updated.
		if(btGridType != null) {
			btGridType.setText(String.format(
					getResources().getString(StringRes.menu_game_str_grid_type), 
					getResources().getString(gridType.getNameRes())
				));
		}
	}

	private void setGridSize(GridSize gridSize) {
		params.setGridSize(gridSize);
		Button btGridSize = (Button)findViewById(IdRes.menu_game_btn_grid_size);
		if(btGridSize != null) {
			btGridSize.setText(String.format(
					getResources().getString(StringRes.menu_game_str_grid_size), 
					getResources().getString(gridSize.getNameRes())
				));
		}
	}

	private void setDifficulty(Difficulty difficulty) {
		params.setDifficulty(difficulty);
		Button btDifficulty = (Button)findViewById(IdRes.menu_game_btn_difficulty);
		if(btDifficulty != null) {
			btDifficulty.setText(String.format(
					getResources().getString(StringRes.menu_game_str_difficulty),
					getResources().getString(difficulty.getNameRes())
			));
		}
	}

	protected GameMenuController controller;

	protected abstract void launchTutorial();
	protected abstract GameMenuController createController();
	protected abstract void startCreating();
	protected abstract void launchGame(GameParams gameParams);
	
	private void refreshContinueButtons() {
		// With no saved games, all three buttons are disabled and the "no saved games" text
		// replaces the details.
		if(savedGames == null || savedGames.size() == 0) {
			findViewById(IdRes.menu_game_btn_continue).setEnabled(false);
			findViewById(IdRes.menu_game_btn_saved_prev).setEnabled(false);
			findViewById(IdRes.menu_game_btn_saved_next).setEnabled(false);
			((TextView)findViewById(IdRes.menu_game_t_lastgame_params)).setText(StringRes.no_saved_games);
			((TextView)findViewById(IdRes.menu_game_t_lastgame_time)).setText("");
		} else {
			// An index left out of range is reset to 0, for example index 2 after the list shrinks
			// to one game.
			if(savedGameIndex >= savedGames.size() || savedGameIndex < 0) {
				savedGameIndex = 0;
			}
			findViewById(IdRes.menu_game_btn_continue).setEnabled(true);
			// Previous is enabled only past the first entry and next only before the last; with 3
			// games at index 1, both are on.
			findViewById(IdRes.menu_game_btn_saved_prev).setEnabled(savedGameIndex > 0);
			findViewById(IdRes.menu_game_btn_saved_next).setEnabled(savedGameIndex < savedGames.size() - 1);
			TextView lastGameParamsView = (TextView)findViewById(IdRes.menu_game_t_lastgame_params);
			TextView lastGameTimeView = (TextView)findViewById(IdRes.menu_game_t_lastgame_time);
			SavedGame storedGame = (SavedGame)savedGames.get(savedGameIndex);
			lastGameParamsView.setText(storedGame.params.describe(getResources()));
			// lastPlayedTime is read as epoch milliseconds.
			Date savedTime = new Date(storedGame.lastPlayedTime);
			String dateLabel = android.text.format.DateFormat.getLongDateFormat(this).format(savedTime);
			String timeLabel = android.text.format.DateFormat.getTimeFormat(this).format(savedTime);
			lastGameTimeView.setText(timeLabel + ", " + dateLabel);
		}
	}
	
	public ArrayList loadSavedGames() {
		ArrayList result;
		try {
			result = GameStore.getInstance(getApplication()).loadAll(true, true);
		} catch (GameException e) {
			e.printStackTrace();
			// On a load error the list is empty, so the menu shows "no saved games" instead of
			// failing.
			result = new ArrayList();
		}
		Collections.sort(result, new LastPlayedComparator(this));
		return result;
	}

	Handler handler = new MenuHandler(this);

	/**
	 * Returns a copy of params with the store's sequence for them, or null when that sequence is
	 * not positive or the lookup throws.
	 */
	public GameParams findMatchingGame() {
		long sequence;
		GameParams result = null;
		try {
			sequence = GameStore.getInstance(getApplication()).sequenceFor(params);
			if(sequence > 0) {
				result = new GameParams(params);
				result.sequence = sequence;
			}
		} catch (GameException e) {}
		return result;
	}
	
	public GameParams findUnfinishedGame() {
		GameParams result = null;
		try {
			// A store error is treated the same as finding nothing.
			result = GameStore.getInstance(getApplication()).newestUnfinished();
		} catch (GameException e) {}
		return result;
	}

	public GameParams findNewGame() {
		GameParams result = null;
		try {
			result = GameStore.getInstance(getApplication()).newest();
		} catch (GameException e) {}
		return result;
	}
	
	public void waitForGame() {
		GameParams savedGameParams;
		// Saved games for params are taken one by one, and each one isSequenceAvailable rejects is
		// removed; if none are left, similar games are offered instead.
		for(;;) {
			savedGameParams = controller.findSavedGame(params);
			if(savedGameParams == null) {
				showSimilarGamesDialog();
				return;
			}
			if(isSequenceAvailable(savedGameParams, savedGameParams.sequence))
				break;
			controller.removeSavedGame(savedGameParams);
		}
		// A sequence of 0 here means no stored puzzle exists yet for the reserved sequence, so it
		// must still be created.
		if(savedGameParams.sequence == 0) {
			if(waitDialog == null
					|| !waitDialog.isShowing()) {
				waitDialog = ProgressDialog.show(
						this, null,
						getResources().getText(StringRes.dialog_wait_message),
						true, true,
						new WaitCancelListener(this)
					);
				// The listener is added only when a new dialog is shown, so repeated calls during
				// one wait do not register it again.
				if(gameCreator != null) {
					gameCreator.addListener(new WaitGameListener(this));
				}
			}
			if(gameCreator != null) {
				gameCreator.startCreating();
			}
		} else {
			synchronized(this) {
				// The dialog is reset to null so the next wait builds a new one.
				if(waitDialog != null) {
					if(waitDialog.isShowing())
						waitDialog.dismiss();
					waitDialog = null;
				}
			}
			launchGame(savedGameParams);
		}
	}


	private boolean isSequenceAvailable(GameParams candidate, long sequence) {
		boolean result = false;
		// Sequences above 99999 are rejected. The candidate's sequence is set to 0 before the
		// reserve attempt and stays 0 if the reserve fails or no stored game exists. If a stored
		// game exists, the sequence is put back and the result is true only if that game was never
		// played or completed. Example: 42 is reserved and a stored game has lastPlayedTime 0 and
		// completedTime 0, so the result is true and candidate.sequence is 42.
		if(sequence <= 99999) {
			candidate.sequence = 0;
			if(controller.tryReserve(candidate, sequence)) {
				SavedGame reservedGame = null;
				try {
					GameParams lookupParams = new GameParams(candidate);
					lookupParams.sequence = sequence;
					reservedGame = GameStore.getInstance(getApplication()).findGame(lookupParams);
				}
				catch(GameException e) { }
				if(reservedGame == null) {
					result = true;
				} else {
					candidate.sequence = sequence;
					result =
							reservedGame.lastPlayedTime == 0
							&& reservedGame.completedTime == 0;
				}
			}
		}
		return result;
	}

	@Override
	protected ChangelogSource getChangelogSource() {
		return new DefaultChangelogSource();
	}

	protected void showChangelog() {
		final ChangelogSource changelogSource = getChangelogSource();
		// The changelog covers the versions from the last one seen up to the current one.
		CharSequence changelog = changelogSource.buildText(
			getResources(), Prefs.lastSeenVersion, 
			Prefs.currentVersion, 5
		);
		final ChangelogHandler handler = changelogSource.createHandler(
			Prefs.lastSeenVersion,
			Prefs.currentVersion, 5
		);
		if(changelog != null) {
			AlertDialog.Builder changelogDialog = new AlertDialog.Builder(this);
			changelogDialog
			.setPositiveButton(android.R.string.ok, new ChangelogOkListener(this))
			.setCancelable(true)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(StringRes.dialog_changelog_title)
			.setMessage(changelog);
			// When there is a handler, it gets the builder instead of the builder being shown
			// here.
			if (handler != null) {
				handler.attach(changelogDialog, this);
			} else {
				changelogDialog.show();
			}
			// Marked as seen only when there was text; otherwise changelogPending stays set and
			// the check runs again on the next resume.
			Prefs.lastSeenVersion = Prefs.currentVersion;
			Prefs.changelogPending = false;
		}
	}

	protected void showSkipToDialog() {
		LayoutInflater factory = getLayoutInflater();
		ViewGroup layout = ( ViewGroup)factory.inflate(
				LayoutRes.game_menu_skipto,
				(ViewGroup) getWindow().getDecorView().getRootView(),
				false
			);
		// The editor starts at the controller's current sequence for the selected params.
		final long currentSequence = controller.getCurrentSequence(params);
		
		String headerText = getResources().getString(
				StringRes.dialog_skipto_header,
				params.describeShort(getResources())
			);
		((TextView)layout.findViewById(IdRes.v_skipto_header)).setText(headerText);
		
		final EditText editor = (EditText)layout.findViewById(IdRes.v_skipto_editor);
		editor.setText(String.valueOf(currentSequence));
		
		AlertDialog.Builder dialogBuilder =
				new AlertDialog.Builder(this)
					.setPositiveButton(
						android.R.string.ok,
						new SkipToOkListener(this, editor, currentSequence)
					)
					.setNegativeButton(
						android.R.string.cancel,
						new SkipToCancelListener(this)
					)
					.setCancelable(true)
					.setIcon(android.R.drawable.ic_media_ff)
					.setTitle(StringRes.dialog_skipto_title)
					.setView(layout);
		
		final AlertDialog dialog = dialogBuilder.create();
		// The watcher gets the created dialog so it can react to the dialog as the text changes.
		editor.addTextChangedListener(new SkipToTextWatcher(this, dialog));
		
		dialog.show();
		// getButton returns the button only after show, so enabling comes last;
		// isSequenceAvailable also resets params.sequence, or sets it to currentSequence when a
		// stored game exists.
		Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		if(okButton != null) {
			okButton.setEnabled(isSequenceAvailable(
				params,
				currentSequence
			));
		}
	}
	
	protected void startTutorial() {
		new AlertDialog.Builder(this)
		.setPositiveButton(
				StringRes.button_tutorial_run,
				new TutorialRunListener(this)
			)
		.setNegativeButton(
				StringRes.button_tutorial_skip,
				new TutorialSkipListener(this)
			)
		.setIcon(DrawableRes.ic_dialog_help)
		.setCancelable(true)
		.setTitle(StringRes.dialog_title_tutorial)
		.setMessage(StringRes.dialog_text_tutorial)
		.show();
	}

	protected void showSimilarGamesDialog() {
		GameParams offeredGame = null;
		// Candidates are checked in order: a game matching the current params, then the newest
		// game, then the newest unfinished game; each later lookup runs only if the earlier ones
		// found nothing.
		GameParams matchingGame = findMatchingGame();
		GameParams matchingUnfinished = null;
		GameParams matchingNew = null;
		// Look further only while nothing better has been found
		if(matchingGame == null) {
			matchingNew = findNewGame();
			if(matchingNew == null) {
				matchingUnfinished = findUnfinishedGame();
			}
		}
		Resources r = getResources();
		SpannableStringBuilder dialogText = new SpannableStringBuilder(r.getText(StringRes.similar_intro));
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		if(matchingGame != null) {
			dialogText.append(r.getText(StringRes.similar_unfinished_matching));
			offeredGame = matchingGame;
		} else if(matchingNew != null) {
			dialogText.append(r.getText(StringRes.similar_new_any));
			offeredGame = matchingNew;
		} else if(matchingUnfinished != null) {
			dialogText.append(r.getText(StringRes.similar_unfinished_any));
			offeredGame = matchingUnfinished;
		} else {
			dialogText.append(r.getText(StringRes.similar_none));
		}
		// A game on offer gets Start and Cancel buttons; otherwise the dialog only has OK.
		if(offeredGame != null) {
			dialogText.append("\n\n").append(offeredGame.describe(getResources())).append(".");
			dialogText.append(r.getText(StringRes.similar_offer));
			dialogBuilder
				.setNegativeButton(r.getText(StringRes.button_cancel), new SimilarCancelListener(this))
				.setPositiveButton(r.getText(StringRes.button_start), new SimilarStartListener(this, offeredGame));
		} else {
			dialogBuilder.setPositiveButton(r.getText(StringRes.button_ok), new SimilarOkListener(this));
		}
		// The hook runs before the title and message are set, so those always come from this
		// method.
		customizeSimilarDialog(dialogBuilder);
		dialogBuilder
			.setCancelable(true)
			.setTitle(r.getText(StringRes.similar_title))
			.setMessage(dialogText).show();
	}

	protected void customizeSimilarDialog(AlertDialog.Builder builder) {}

	protected void startGame(GameParams params, Intent intent) {
				
		// The enums are passed as ordinals, so the receiving activity must decode them with the
		// same enum order.
		intent.putExtra("GridType", params.gridType.ordinal());
		intent.putExtra("GridSize", params.gridSize.ordinal());
		intent.putExtra("GameDifficulty", params.difficulty.ordinal());
		intent.putExtra("GameSequence", params.sequence);
				
		// Request code 0 brings the outcome back through onActivityResult.
		startActivityForResult(intent, 0);
		overridePendingTransition(AnimRes.activity_slide_in, android.R.anim.fade_out);
	}
	
	protected void showUndergroundAbout(final Runnable followAction) {
		// The view name tells apart an opening from the menu (no follow action) and one before a
		// game starts.
		trackView(followAction == null
				? "/underground-about-menu"
				: "/underground-about-start"
				);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setPositiveButton(
				StringRes.button_got_it,
				new UndergroundGotItListener(this, followAction)
			)
			.setNeutralButton(
				StringRes.button_try_underground,
				new UndergroundTryListener(this)
			)
			.setCancelable(true)
			.setOnCancelListener(
				new UndergroundCancelListener(this, followAction)
			);
		WebView view;
		// AlertDialog.Builder.getContext exists from Honeycomb on; older releases use the activity
		// context.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			view = new WebView(builder.getContext());
		} else {
			view = new WebView(this);
		}
		// The page comes from the app's bundled assets.
		view.loadUrl("file:///android_asset/about-underground.html");
		view.setWebViewClient(new UndergroundWebViewClient(this));
		builder.setView(view);
		builder.show();
	}
}
