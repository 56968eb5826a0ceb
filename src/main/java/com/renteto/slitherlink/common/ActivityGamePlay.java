/*
 * Runs one Slitherlink puzzle on screen. onCreate checks the grid type, size, difficulty and
 * sequence passed in the launching Intent, loads the matching game from GameStore, and places a
 * BoardView, a GameController, a factory-built game view and an OverlayView into the v_game
 * container. onResume restores the board view state, reapplies the settings preferences and
 * registers this activity as the game's won, first-shading, shading-invert and menu-refresh
 * listener. onPause removes most of those listeners and saves the game and the board view state.
 * Menu actions and the back key go through the OverlayView for undo, restart and bookmarks. The
 * result code is 11 after a win, 12 when the game cannot load and 13 when the parameters are
 * invalid.
 */
package com.renteto.slitherlink.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.renteto.slitherlink.common.model.GridSize;
import com.renteto.slitherlink.common.model.ShadingState;
import com.renteto.slitherlink.common.view.BoardView;
import com.renteto.slitherlink.common.view.GameController;
import com.renteto.slitherlink.common.view.OverlayView;
import com.renteto.slitherlink.common.view.ViewContainer;
import com.renteto.slitherlink.common.view.ViewFactory;

public abstract class ActivityGamePlay extends ActivityGameBase
implements GameWonListener, ShadingInvertListener, ShadingFirstListener, MenuRefreshListener {
	
	protected Game game;
	protected GameController gameController;
	/**
	 * Uptime in milliseconds, recorded when the game is won.
	 */
	long startTime;
	protected BoardView boardView;
	protected View gameView;
	protected OverlayView overlayView;
	/**
	 * Read from settings in applyPreferences. When true, the shading-invert listener stays
	 * registered however many inverts have been counted.
	 */
	private boolean shadingHints = false;
	/**
	 * Overwritten by applyBackAsUndo on every resume, where the settings default is false.
	 */
	private boolean backAsUndo = true;
	
	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences prefs = Prefs.getPrefs();
	
		// A game with no moves yet keeps the board view's default state instead of a stored one.
		if (game.hasMoves()) {
			boardView.restoreState(prefs);
		}
		
		// Runs once. After it has run, the stored time is nonzero, so later resumes skip the
		// block.
		if (prefs.getLong("controls_xedge_time", 0L) == 0L) {
			// Installs from before this time get the cycle mode for X-edges.
			if (Prefs.firstRunTime < 1284945671518L) {
				Prefs.getSettings().edit().putString("st_control_xedge", "cycle").commit();
			}
			
			prefs.edit().putLong("controls_xedge_time", System.currentTimeMillis()).commit();
		}
		
		// Must run before the listener setup below, because it sets shadingHints, which the check
		// at the shading-invert listener reads.
		applyPreferences();
		
		game.setGameWonListener(this);
		
		// The first-shading dialog is offered only while no first-use time is stored.
		if (prefs.getLong("shading_first_use_time", 0L) == 0L) {
			game.setFirstShadingListener(this);
		}
		
		// Registered while fewer than 3 inverts are counted or hints are on. Within a session,
		// recordShadingInvert can remove the listener again.
		if (shadingHints || prefs.getInt("shading_invert_count", 0) < 3) {
			game.setShadingInvertListener(this);
		}
		
		// Brings the game state up to date before the won check below reads it.
		game.refreshState();
		
		// A finished game hides the undo/redo and control buttons. The null checks allow a
		// subclass layout that lacks these views.
		if (game.isWon(false)) {
			View buttonsUndoRedo = findViewById(R.id.v_buttons_undoredo);
			View buttonsControl = findViewById(R.id.v_buttons_control);
			if (buttonsUndoRedo != null) {
				buttonsUndoRedo.setVisibility(View.GONE);
			}
			if (buttonsControl != null) {
				buttonsControl.setVisibility(View.GONE);
			}
		}
		
		game.setMenuRefreshListener(this);
		updateWonScore();
		
		// Track the game on the web stats.
		String page = game.getParams().toString().replace(':', '/');
		setCustomVar(4, page);
		trackPageView("/play/" + page);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The game is null when onCreate finished early on bad parameters or a failed load.
		if (game != null) {
			game.pauseTimer();
		}
		
		clearKeepScreenOn();
		
		SharedPreferences prefs = Prefs.getPrefs();

		if (game != null) {
			game.removeMenuRefreshListener(this);
			game.setGameWonListener(null);
			game.setFirstShadingListener(null);
			
			try {
				// If saving throws, the error is logged and game_last_params is not updated. The
				// board view state below is still saved.
				GameStore.from(getApplication()).save(game);
			
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("game_last_params", game.getParams().toString());
				ed.commit();
			
			} catch (GameException ex) {
				Log.e("SlitherlinkGamePlay", "Error saving game state: " + ex.toString());
				ex.printStackTrace();
			}
		}
		
		boardView.saveState(prefs);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		clearKeepScreenOn();
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setResult(Activity.RESULT_OK);
        
        Prefs.init(this);
        ActivityGameSettings.applyDefaults(this);
    	
    	Bundle extras = getIntent().getExtras();
    	
    	// The defaults of -1 and 0 make any missing extra fail the range check below. The sequence
    	// must be positive.
    	int gtype = extras.getInt("GridType", -1);
    	int gsize = extras.getInt("GridSize", -1);
    	int gdiff = extras.getInt("GameDifficulty", -1);
    	long gseq = extras.getLong("GameSequence", 0);
    	
    	if (gtype < 0 || gtype >= GridType.values().length
    		|| gsize < 0 || gsize >= GridSize.values().length
    		|| gdiff < 0 || gdiff >= Difficulty.values().length
    		|| gseq <= 0) {
			Log.e("SlitherlinkGamePlay", "Wrong game parameters in Intent: "
				+ gtype + "/" + gsize + "/" + gdiff + "/" +gseq);
			Toast.makeText(getApplicationContext(), "Invalid game parameters", Toast.LENGTH_LONG).show();
			setResult(13);
			finish();
			return;
		}
    	
    	GameParams gp = new GameParams(GridType.values()[gtype], GridSize.values()[gsize],
    			Difficulty.values()[gdiff], gseq);
    	
    	try {
			game = GameStore.from(getApplication()).load(gp);
		
		} catch (GameException ex) {
			Log.e("SlitherlinkGamePlay", "Cannot load the game: " + gp.describe(getResources()));
			ex.printStackTrace();
			
			Toast.makeText(getApplicationContext(), "Cannot load the game", Toast.LENGTH_LONG).show();
			setResult(12);
			finish();
			return;
		}
		
	    DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
    	// Width in pixels divided by density twice. For example, 720 px at density 2 gives 180,
    	// which is above 150, so the full title is used.
    	boolean fullTitleFit = (metrics.widthPixels / metrics.density / metrics.density > 150f);
    	getSupportActionBar().setTitle(
    			game.getParams().toTitle(getResources(), fullTitleFit, true, true, true));
		
		boardView = new BoardView(this, game, metrics);
		gameController = new GameController(game, boardView);
		gameView = ViewFactory.create(this, game, gameController);
		
		// The overlay is given the game view as its container and the board view, so it can act on
		// both.
		overlayView = new OverlayView(this, game, (ViewContainer)gameView, boardView);
		
		boardView.setInteractive(true);
		
		ViewGroup gameContainer = (ViewGroup)findViewById(R.id.v_game);
		gameContainer.addView(gameView, 0);
		// Both views are inserted at index 0, so the overlay comes first in child order, then the
		// game view, then any children from the layout.
		gameContainer.addView(overlayView, 0);
		
		View btnWonMenu = findViewById(R.id.b_won_menu);
		btnWonMenu.setOnClickListener(new WonMenuClickListener(this));
		
		View btnWonNext = findViewById(R.id.b_won_next);
		btnWonNext.setOnClickListener(new WonNextClickListener(this));
		
		View btnWonShare = findViewById(R.id.b_won_share);
		btnWonShare.setOnClickListener(new WonShareClickListener(this));
    }
    
    @Override
    public void onBackPressed() {
		// Finishes only when back-as-undo is off or canUndo() returns false. Otherwise the press
		// undoes the last move.
		if (!backAsUndo || !overlayView.canUndo()) {
			finish();
		} else {
			overlayView.undo();
		}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSherlock().getMenuInflater();
	    inflater.inflate(R.menu.game_activity_actions, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Restart and the bookmark items are disabled once the game is won or when no game loaded.
		final boolean disabled = (game == null || game.isWon(false));
		
		MenuItem item = null;
		
		item = menu.findItem(R.id.menu_action_restart);
		item.setEnabled(!disabled);
		
		if (game != null) {
			// Each row holds the save/load item id, the clear item id, the save title and the load
			// title for one bookmark slot.
			int[][] bookmarkItems = {
					{R.id.menu_action_bookmark_1_do, R.id.menu_action_bookmark_1_clear,
						R.string.menu_title_bookmark_save_1, R.string.menu_title_bookmark_load_1},
					{R.id.menu_action_bookmark_2_do, R.id.menu_action_bookmark_2_clear,
						R.string.menu_title_bookmark_save_2, R.string.menu_title_bookmark_load_2},
					{R.id.menu_action_bookmark_3_do, R.id.menu_action_bookmark_3_clear,
						R.string.menu_title_bookmark_save_3, R.string.menu_title_bookmark_load_3},
			};
			
			for (int i = 0; i < bookmarkItems.length; i++) {
				// A value of -99 marks an empty slot. It shows the save title with clear disabled;
				// a filled slot shows the load title with clear enabled.
				if (game.getBookmark(i) == -99) {
					menu.findItem(bookmarkItems[i][0]).setTitle(bookmarkItems[i][2])
							.setEnabled(!disabled);
					menu.findItem(bookmarkItems[i][1]).setEnabled(false);
					
				} else {
					menu.findItem(bookmarkItems[i][0]).setTitle(bookmarkItems[i][3])
							.setEnabled(!disabled);
					menu.findItem(bookmarkItems[i][1]).setEnabled(!disabled);
				}
			}
		}
		
		// Returns true without calling super, so the menu is always shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Item ids not matched below return false, leaving them to other handlers.
	    boolean handled = true;
	    int itemId = item.getItemId();
		
	    if (itemId == android.R.id.home) {
	    	finish();
	    	
	    } else if (itemId == R.id.menu_action_help) {
	    	trackEvent("GamePlay", "options", "help", 0L);
	    	showHelp();
	    	
	    } else if (itemId == R.id.menu_action_restart) {
	    	trackEvent("GamePlay", "options", "restart", 0L);
	    	overlayView.restart();
	    	Toast.makeText(getApplicationContext(), R.string.toast_restart, Toast.LENGTH_LONG).show();
	    	
	    } else if (itemId == R.id.menu_action_settings) {
	    	trackEvent("GamePlay", "options", "settings_combined", 0L);
	    	showSettings();
	    	
	    } else if (itemId == R.id.menu_action_bookmark_1_do) {
	    	trackEvent("GamePlay", "bookmarks", "menu", 0L);
	    	// Event values are the slot index for saves (0 to 2) and the slot index plus 10 for
	    	// clears (10 to 12).
	    	overlayView.saveBookmark(0);
	    } else if (itemId == R.id.menu_action_bookmark_2_do) {
	    	trackEvent("GamePlay", "bookmarks", "menu", 1L);
	    	overlayView.saveBookmark(1);
	    } else if (itemId == R.id.menu_action_bookmark_3_do) {
	    	trackEvent("GamePlay", "bookmarks", "menu", 2L);
	    	overlayView.saveBookmark(2);

	    } else if (itemId == R.id.menu_action_bookmark_1_clear) {
	    	trackEvent("GamePlay", "bookmarks", "menu", 10L);
	    	overlayView.clearBookmark(0);
	    } else if (itemId == R.id.menu_action_bookmark_2_clear) {
	    	trackEvent("GamePlay", "bookmarks", "menu", 11L);
	    	overlayView.clearBookmark(1);
	    } else if (itemId == R.id.menu_action_bookmark_3_clear) {
	    	trackEvent("GamePlay", "bookmarks", "menu", 12L);
	    	overlayView.clearBookmark(2);
	        
	    } else {
	    	handled = false;
	    }
	    
	    return handled;
	}

	
	@Override
	public void onGameWon(Game g) {
		// Invalidating the menu makes onPrepareOptionsMenu run again, which now disables restart
		// and the bookmarks.
		startTime = SystemClock.uptimeMillis();
		supportInvalidateOptionsMenu();
		setResult(11);
		
		clearKeepScreenOn();
		
		updateWonScore();
		
		// Send the score
		long score = game.getScore();
		// The score is handed to ServiceSendScore together with the game's parameter string.
		Intent msg = new Intent(getApplicationContext(), ServiceSendScore.class);
		msg.putExtra("GameParams", game.getParams().toString());
		msg.putExtra("GameScore", score);
		
		startService(msg);
	}
	
	/**
	 * Subclasses may return another layout. It must contain v_game, the three won buttons and the
	 * control, zoom and undo/redo button groups, because those lookups are not null-checked.
	 */
	protected int getLayoutResource() {
		return R.layout.game_play;
	}
	
	@Override
	public void onMenuRefresh(int menuID) {
		supportInvalidateOptionsMenu();
	}

	
	/**
	 * applyDefaults runs first so that every settings key read below has a value.
	 */
	private void applyPreferences() {
		ActivityGameSettings.applyDefaults(this);
		applyTheme();
		applyBackAsUndo();
		applyAutoColoring();
		applyEdgeShowErrors();
		applyClueColoring();
		applyControlButtons();
		applyZoomButtons();
		applyUndoRedoButtons();
		applyBookmarkTicks();
		applyEmptyEdgeShow();
		
		overlayView.applyOverlayStyle();
		overlayView.applyTouchMode();
		overlayView.applyShadingStyle();
		overlayView.applyLineWidth();
		overlayView.applyRedraw();
		
		shadingHints = Prefs.getSettings().getBoolean("st_shading_hints", false);
		
		if (isWakeLockEnabled()) {
			applyWakeLock();
		} else {
			clearKeepScreenOn();
		}
	}
	
	private void applyBackAsUndo() {
		backAsUndo = Prefs.getSettings().getBoolean("st_ck_back_as_undo", false);
	}
	
	private void applyAutoColoring() {
		game.setAutoColoring(Prefs.getSettings().getBoolean("st_ck_auto_coloring", true));
	}
	
	private void applyEdgeShowErrors() {
		game.setEdgeShowErrors(Prefs.getSettings().getBoolean("st_ck_edge_show_errors", true));
	}
	
	private void applyBookmarkTicks() {
		game.setBookmarkTicks(Prefs.getSettings().getBoolean("st_bookmark_ticks", true));
	}
	
	private void applyEmptyEdgeShow() {
		game.setEmptyEdgeShow(Prefs.getSettings().getBoolean("st_empty_edge_show", true));
	}
	
	private void applyClueColoring() {
		game.setClueColoring(Prefs.getSettings().getBoolean("st_ck_clue_coloring", true));
	}
	
	private void applyTheme() {
		String theme = Prefs.getSettings().getString("st_theme", "light");
		
		boardView.setTheme(theme);
		// The dark and contrast themes share the dark action bar gradient. Any other value gets
		// the light one.
		if (theme.equals("dark")) {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_action_bar_dark));
		} else if (theme.equals("contrast")) {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_action_bar_dark));	
		} else {
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_action_bar));
		}
	}
	
	private boolean isWakeLockEnabled() {
		return Prefs.getSettings().getBoolean("st_ck_wake_lock", true);
	}
	
	private void applyWakeLock() {
		if (isWakeLockEnabled()) {
			gameView.setKeepScreenOn(true);
		}
	}
	
	/**
	 * The null checks let onPause and onDestroy call this even after onCreate finished early.
	 */
	private void clearKeepScreenOn() {
		if (game != null && gameView != null) {
			gameView.setKeepScreenOn(false);
		}
	}
	
	private void applyControlButtons() {
		View buttons = findViewById(R.id.v_buttons_control);
		
		buttons.setVisibility(
				Prefs.getSettings().getBoolean("st_ck_control_buttons", false)
				? View.VISIBLE : View.GONE);
	}
	
	private void applyZoomButtons() {
		View buttons = findViewById(R.id.v_buttons_zoom);
		buttons.setVisibility(
				Prefs.getSettings().getBoolean("st_ck_zoom_buttons", false)
				? View.VISIBLE : View.GONE);
	}
	
	private void applyUndoRedoButtons() {
		View buttons = findViewById(R.id.v_buttons_undoredo);
		
		buttons.setVisibility(
				Prefs.getSettings().getBoolean("st_ck_undoredo_buttons", true)
				? View.VISIBLE : View.GONE);
	}
	
	private void updateWonScore() {
		
		// Score and par are shown only for a won game, each formatted with Game.format.
		if (game != null && game.isWon(false)) {
			long score = game.getScore();
			long par = game.getPar();
			
			TextView wonScore = (TextView)findViewById(R.id.v_game_won_score);
			if (wonScore != null) {
				wonScore.setText(Game.format(score));
			}
			
			TextView wonPar = (TextView)findViewById(R.id.v_game_won_par);
			if (wonPar != null) {
				wonPar.setText(Game.format(par));
			}
		}
	}
	
	/**
	 * Static, so the one-second toast throttle holds across activity instances.
	 */
	static long lastShadingToastTime = 0;
    
    @Override
    public void onFirstShading(ShadingState ss, ShadingFlag sf) {
    	// The message is the congratulation text followed by the explanation.
    	SpannableStringBuilder ssb = new SpannableStringBuilder()
	    	.append(getResources().getText(R.string.dialog_shading_first_congrats))
	    	.append(getResources().getText(R.string.dialog_shading_first_text));
    	new AlertDialog.Builder(this)
    		.setPositiveButton(R.string.button_ok, 
    				new FirstShadingDialogListener(ActivityGamePlay.this))
    		.setIcon(R.drawable.ic_dialog_help).setCancelable(true)
    		.setTitle(R.string.dialog_shading_first_title).setMessage(ssb)
    	.show();
    }

    private void recordShadingInvert() {
    	SharedPreferences prefs = Prefs.getPrefs();
    	
		// Increments the stored count. At 2 or more, the listener is dropped unless hints are on;
		// for example, 1 becomes 2 and the listener is removed. The next resume registers it again
		// while the count is below 3.
		int oldCount = prefs.getInt("shading_invert_count", 0);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("shading_invert_count", oldCount + 1).commit();
		
		if (oldCount + 1 >= 2 && !shadingHints) {
			game.setShadingInvertListener(null);
		}
    }
    
    @Override
    public void onShadingBadFinal() {
    	long curr = SystemClock.uptimeMillis();
    	// A bad shading within 1000 ms of the last toast shows no toast and is not counted.
    	if (curr - lastShadingToastTime >= 1000) {
    		lastShadingToastTime = curr;
    		Toast.makeText(this, R.string.toast_shading_bad_final, Toast.LENGTH_LONG).show();
    		recordShadingInvert();
    	}
    }
    
    @Override
    public void onShadingBadTentative() {
    	long curr = SystemClock.uptimeMillis();
    	if (curr - lastShadingToastTime >= 1000) {
    		lastShadingToastTime = curr;
    		Toast.makeText(this, R.string.toast_shading_bad_tentative, Toast.LENGTH_LONG).show();
    		recordShadingInvert();
    	}
    }
    
}
