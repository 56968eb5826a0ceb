/*
 * Runs one puzzle: onCreate reads puzzle parameters from the intent, loads the saved GameState,
 * and builds the viewport, board view, render surface and touch controls. It also starts a
 * background thread whose handler runs handleTouch. Moves from the controls reach onMove and are
 * queued to that thread, or handled on the caller's thread until its handler exists. handleTouch
 * turns them into edge, face-shading or bookmark actions on the game. GameState reports back
 * through the listener methods, which post UI work to the main-thread handler. onResume applies
 * settings and attaches listeners and the par receiver, and onPause detaches them and saves the
 * game.
 */
package com.renteto.slitherlink.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import app.ui.LayoutRes;

import com.renteto.slitherlink.common.view.BoardView;
import com.renteto.slitherlink.common.view.BoardViewport;
import com.renteto.slitherlink.common.view.ObservableRelativeLayout;
import com.renteto.slitherlink.common.view.RenderView;
import com.renteto.slitherlink.common.view.BoardHostView;
import com.renteto.slitherlink.common.view.TouchControlView;

import grid.Edge;
import grid.Face;

import render.RendererFactory;

import java.lang.ref.WeakReference;
import res.R;

public abstract class GameActivity extends BaseActivity
        implements GameState.BookmarkListener, GameState.SolveListener,
        GameState.ShadeConflictListener, TouchControlView.OnGameMoveListener, GameState.StatusListener {

    protected BoardViewport boardViewport; // Board view position
    protected BoardView renderer;        // Board rendered
    protected BoardHostView surface;       // View surface
    protected GameState game;            // Game maintained
    protected TouchControlView controls; // NAV/puzzle controls

    /**
     * Null until the background looper is prepared; onMove checks it to choose between queuing and
     * direct handling.
     */
    private GameStateHandler stateHandler; // Event queue handler
    /**
     * Created in onCreate on the main thread, so the Runnables posted to it from listener
     * callbacks run on the UI thread.
     */
    private Handler uiHandler;             // Main window interaction

    /**
     * Overwritten by applyBackAsUndo on each resume; read by onBackPressed.
     */
    private boolean backAsUndo = true;

    /**
     * This is static, so the one-second toast throttle is shared by onGuessConflict and onShadeConflict
     * across all instances.
     */
    private static long lastToastTime;

    /**
     * This and the next two methods read one boolean setting each. GONE, unlike INVISIBLE, also
     * removes the buttons from layout.
     */
    private void updateControlButtonsVisibility() {
        View controlButtons = findViewById(R.id.control_buttons);
        controlButtons.setVisibility(ActivityGameSettings.Setting.ST_CK_CONTROL_BUTTONS.getBoolean() ? View.VISIBLE : View.GONE);
    }

    private void updateUndoRedoButtonsVisibility() {
        View undoRedoButtons = findViewById(R.id.undo_redo_buttons);
        undoRedoButtons.setVisibility(ActivityGameSettings.Setting.ST_CK_UNDOREDO_BUTTONS.getBoolean() ? View.VISIBLE : View.GONE);
    }

    private void updateZoomButtonsVisibility() {
        View zoomButtons = findViewById(R.id.zoom_buttons);
        zoomButtons.setVisibility(ActivityGameSettings.Setting.ST_CK_ZOOM_BUTTONS.getBoolean() ? View.VISIBLE : View.GONE);
    }

    private boolean isWakeLockEnabled() {
        return ActivityGameSettings.Setting.ST_CK_WAKE_LOCK.getBoolean();
    }

    /**
     * Clears the flag unconditionally, so it works even after the setting was turned off.
     */
    private void releaseWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void acquireWakeLock() {
        // Only adds the keep-screen-on flag while the setting is enabled.
        if (!isWakeLockEnabled()) return;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Acts only while isSolved() is false. An edge hit always wins and returns, even when the
     * button or edgeMode matches no branch. Faces are checked next, only when shading mode is
     * on. The number row is checked last.
     */
    private void handleTouch(TouchControlView.MoveEvent event) {
        final int eventKind = event.getEventKind();
        final int button = event.getButtonCode();
        final int edgeMode = event.getEdgeMode();
        GameState state = game;
        GameState.EdgeState edgeState;

        if (!state.isSolved()) {
            // Check for edge click
            Edge edge = state.getGrid().getEdgeAt(event.getX(), event.getY());
            if (edge != null) {
                // Button 1 targets LINE and button 2 targets EMPTY. Any button other than 1, 2 or
                // 3 still reaches the return below, so a hit edge blocks face and number handling.
                if (button == 1 || button == 2) {
                    if (button == 1) edgeState = GameState.EdgeState.LINE;
                    else edgeState = GameState.EdgeState.EMPTY;
                    // Determine extended function that ended being
                    // invoked, if any
                    switch (edgeMode) {
                        case 0:
                            // Tapping an edge that already has the target state clears it. For
                            // example, button 1 on a LINE edge sets UNKNOWN.
                            if (state.getEdgeState(edge.index) == edgeState) edgeState = GameState.EdgeState.UNKNOWN;
                            state.setEdge(edge, edgeState, GameState.MoveType.NORMAL);
                            break;
                        case 256:
                            if (state.getEdgeState(edge.index) == edgeState) edgeState = GameState.EdgeState.UNKNOWN;
                            state.setEdge(edge, edgeState, GameState.MoveType.PREVIEW);
                            break;
                        case 512:
                            // Mode 512 passes a null state and settles with whatever state
                            // GameState holds pending.
                            state.setEdge(edge, null, GameState.MoveType.SETTLE);
                            break;
                        case 768:
                            // Unlike modes 0 and 256, this compares against the pending state
                            // rather than the edge's stored state.
                            if (state.getPendingEdgeState() == edgeState) edgeState = GameState.EdgeState.UNKNOWN;
                            state.setEdge(edge, edgeState, GameState.MoveType.SETTLE);
                            break;
                        case 1024:
                            state.setEdge(edge, edgeState, GameState.MoveType.CYCLE);
                            break;
                    }
                } else if (button == 3) {
                    // Toggles the tag between 0 and -1, and any nonzero tag becomes 0. A redraw is
                    // requested explicitly after the tag change.
                    state.setLineTag(edge.index, state.getEdgeTag(edge.index) == 0 ? -1 : 0);
                    surface.requestRedraw();
                }
                return;
            }
            if (!AppInfo.shadingMode.isDisabled()) {
                Face face = state.getGrid().getFaceAt(event.getX(), event.getY());
                if (face != null) {
                    switch (eventKind) {
                        case 16:
                        case 32:
                        case 48:
                            // Kinds 16 and 48 always apply FACE_AUTO. Kind 32 applies it unless
                            // empty edges use DOUBLE_TAP.
                            if ((controls.getControlEmptyEdges() != TouchControlView.EmptyEdgesMode.DOUBLE_TAP) || (eventKind != 32)) {
                                state.applyFaceMove(face, GameState.MoveType.FACE_AUTO);
                            }
                            break;
                        case 64:
                            state.applyFaceMove(face, GameState.MoveType.FACE_INVERT);
                            break;
                    }
                    // A face hit returns even for an event kind with no case, so the number row is
                    // never reached through a face.
                    return;
                }
            }
            // Check for number block
            BoardView.HitRegion hit = surface.getRender().findRegion(event.getX(), event.getY());
            // Only type 1 of the hit region counts, and its index is used as the bookmark number.
            if (hit != null && hit.type == 1) {
                int col = hit.index;
                // numbers
                switch (eventKind) {
                    case 32:
                    case 48:
                        toggleBookmark(col);
                        break;
                    case 64:
                        clearBookmark(col);
                        break;
                }
            }
        }
    }

    /**
     * Runs on every onResume, so changes made in the settings screen take effect on return.
     * Settings are pushed to the viewport, GameState and controls, then the wake lock is set to
     * match.
     */
    private void applySettings() {
        ActivityGameSettings.applyOrientation(this);
        applyTheme();
        applyBackAsUndo();
        applyAutoColoring();
        applyEdgeShowErrors();
        applyClueColoring();
        updateControlButtonsVisibility();
        updateZoomButtonsVisibility();
        updateUndoRedoButtonsVisibility();
        applyBookmarkTicks();
        applyEmptyEdgeShow();
        controls.loadSoundSetting();
        controls.loadControlSettings();
        controls.loadSensitivity();
        controls.loadAutoEmptySetting();
        controls.loadRippleSetting();
        controls.loadShadingSettings();
        // Shade conflict toasts are enabled only when AppInfo.shadingHints is set. Otherwise the
        // listener is cleared.
        game.setShadeConflictListener(AppInfo.shadingHints ? this : null);
        if (isWakeLockEnabled()) {
            acquireWakeLock();
        } else {
            releaseWakeLock();
        }
    }

    private void applyAutoColoring() {
        game.setAutoColoring(ActivityGameSettings.Setting.ST_CK_AUTO_COLORING.getBoolean());
    }

    private void applyBackAsUndo() {
        backAsUndo = ActivityGameSettings.Setting.ST_CK_BACK_AS_UNDO.getBoolean();
    }

    private void applyBookmarkTicks() {
        game.setBookmarkFlags(ActivityGameSettings.Setting.ST_BOOKMARK_TICKS.getBoolean());
    }

    private void applyClueColoring() {
        game.setClueColoring(ActivityGameSettings.Setting.ST_CK_CLUE_COLORING.getBoolean());
    }

    private void applyEdgeShowErrors() {
        game.setHighlightErrors(ActivityGameSettings.Setting.ST_CK_EDGE_SHOW_ERRORS.getBoolean());
    }

    private void applyEmptyEdgeShow() {
        game.setShowEmptyEdges(ActivityGameSettings.Setting.ST_EMPTY_EDGE_SHOW.getBoolean());
    }

    private void applyTheme() {
        boardViewport.setTheme(ActivityGameSettings.Setting.ST_THEME.getString());
    }

    @Override
    public void onGuessConflict() {
        long now = SystemClock.uptimeMillis();
        // Drops a toast if the last one was under 1000 ms ago. Example: a toast at 5000 ms, a
        // conflict at 5600 is skipped and one at 6100 is shown. uptimeMillis is monotonic, so
        // clock changes do not affect the throttle.
        if (now - lastToastTime < 1000L) return;
        lastToastTime = now;
        Toast.makeText(this, R.string.TOAST_GUESS_CONFLICT, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onShadeConflict() {
        long now = SystemClock.uptimeMillis();
        if (now - lastToastTime < 1000L) return;
        lastToastTime = now;
        Toast.makeText(this, R.string.TOAST_SHADE_CONFLICT, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStatusChanged(final boolean navEnabled, final boolean navVisible) {
        // Posted because GameState may call this from the background state thread, and views must
        // be touched on the UI thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                controls.setNavEnabled(navEnabled, navVisible);
            }
        });
    }

    @Override
    public void onSolved() {
        // The whole result sequence runs on the UI thread. Invalidating the menu makes
        // onPrepareOptionsMenu disable restart and bookmarks, and the result code becomes 11
        // before the result panel appears and the score is submitted.
        uiHandler.post(new Runnable() {
            public void run() {
                supportInvalidateOptionsMenu();
                setResult(11, getIntent());
                releaseWakeLock();
                controls.showResultPanel();

                ServerApi.submitScore(game.getPuzzle(), game.getElapsedTime());
            }
        });
    }

    @Override
    public void onMove(TouchControlView.MoveEvent event) {
        if (stateHandler == null) {
            handleTouch(event);
        } else {
            // Message.obtain takes a message from the pool. handleMessage ignores what and casts
            // obj back to the MoveEvent.
            Message m = Message.obtain();
            m.what = 0;
            m.obj = event;
            stateHandler.sendMessage(m);
        }
    }

    public void clearBookmark(int number) {
        game.clearBookmark(number);
    }

    public void loadBookmark(int number) {
        // When seeking history fails, nothing changes and no toast appears.
        if (!game.seekHistory(number)) return;
        final BoardViewport.ViewportState viewport = game.getBookmarkView(number);
        // Posted because this can run on the state thread through handleTouch and toggleBookmark.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                boardViewport.applyPosition(viewport, true);
            }
        });
        Toast.makeText(this, R.string.BODY_RESTORE_RESTORED_MESSAGE, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBookmarkChanged(@SuppressWarnings({"UNUSED_PARAM"}) final int i) {
        uiHandler.post(new Runnable() {
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    public void saveBookmark(int number) {
        // The bookmark stores the current viewport position with the game history point, which
        // loadBookmark restores.
        game.setBookmark(number, boardViewport.snapshot());
        Toast.makeText(this, R.string.BODY_RESTORE_CREATE_SUCCEEDED, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back undoes one move only with the setting on, an unsolved game and undo history;
        // otherwise the activity closes.
        if (backAsUndo && !game.isSolved() && game.hasUndo()) {
            controls.undoMove();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate but before setContentView, because views inflate with the theme
        // active at that moment.
        setTheme(ActivityGameSettings.isContrastTheme() ? R.style.themeContrast : R.style.themeLight);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(getContentLayoutId());
        // Default result; solving, the won buttons and the failure paths below replace it.
        setResult(RESULT_OK, getIntent());

        ActivityGameSettings.applyOrientation(this);

        GameParams puzzle;
        try {
            puzzle = GameParams.fromIntent(getIntent());
        } catch (Exception e) {
            Log.e("SlitherlinkGamePlay", "Invalid activity invocation");
            Toast.makeText(getApplicationContext(), "Invalid game parameters", Toast.LENGTH_LONG).show();
            // Finishes with result 13 when the intent holds unusable parameters. A failed load
            // below uses 12. Both return before any view is built.
            setResult(13, getIntent());
            finish();
            return;
        }

        try {
            // Load saved board for the puzzle
            game = GameStorage.getInstance(getApplication())
                    .loadGame(puzzle);
        } catch (GameParamsException e) {
            Log.e("SlitherlinkGamePlay", "Cannot load the game: " + puzzle.getFullName(getResources()));
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Cannot load the game", Toast.LENGTH_LONG).show();
            setResult(12, getIntent());
            finish();
            return;
        }

        // Used by the viewport and for the action-bar width check below.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Order matters: the viewport needs the game, the board view needs both, the factory wraps
        // the board view in a surface, and the controls need all of them.
        boardViewport = new BoardViewport(this, game, metrics);
        renderer = new BoardView(game, boardViewport);
        surface = (BoardHostView) RendererFactory.create(this, game, renderer);
        controls = new TouchControlView(this, findViewById(R.id.game_layout), game,
                surface, boardViewport);
        boardViewport.setFocused(true);

        ViewGroup container = findViewById(R.id.board_container);
        container.addView((View) surface);
        // Added after the surface, so the controls draw on top of it and get touches first.
        container.addView(controls);
        controls.setVisibility(View.VISIBLE);

        String rendererId = ActivityGameSettings.Setting.ST_RENDER.getString();
        // Example: renderer setting "gl" in software with a non-RenderView surface and no
        // buffering gives "gl:sw:sview:-".
        String behaviorId = rendererId + ":" + (RendererFactory.isHardwareAccelerated() ? "hw" : "sw");
        String viewId = behaviorId + ":" + ((surface instanceof RenderView) ? "dview" : "sview");
        viewId += ":" + (renderer.isBuffered() ? "cached" : "-");
        setUserProperty("sl_view", viewId);

        HandlerThread thread = new HandlerThread("GameStateThread") {
            protected void onLooperPrepared() {
                // Runs on the new thread once its looper exists, so the handler binds to that
                // thread; stateHandler stays null until then.
                stateHandler = new GameStateHandler(GameActivity.this);
            }
        };
        thread.start();
        // The no-argument constructor binds to the current looper, which here is the main thread.
        uiHandler = new Handler();

        // Show puzzle parameters in the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Divides width by density twice. Example: 1080 px at density 3 gives 120, so tiling
            // is hidden; 720 px at density 2 gives 180, so it is shown.
            boolean showTiling = metrics.widthPixels / metrics.density / metrics.density > 150.0F;
            CharSequence params = game.getPuzzle().format(getResources(), showTiling, true, true, true);
            actionBar.setTitle(params);
        }

        ObservableRelativeLayout wrapper = findViewById(R.id.game_layout);
        wrapper.setOnLayoutChangeListener(new ObservableRelativeLayout.OnLayoutChangeListener() {
            @Override
            public void onLayoutChanged(View layout, boolean sizeChanged, int left, int top, int right, int bottom) {
                int topPad = layout.getPaddingTop();
                int bottomPad = layout.getPaddingBottom();
                int leftPad = layout.getPaddingLeft();
                int rightPad = layout.getPaddingRight();

                // Keeps the viewport's usable area in step with the layout's padding on every
                // layout pass.
                boardViewport.setMargins(leftPad, topPad, rightPad, bottomPad);
            }
        });

        findViewById(R.id.won_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logViewItem("/play/won/done");
                // "Done" finishes with result 11 and "next" with 15, which lets the caller tell
                // them apart.
                setResult(11, getIntent());
                finish();
            }
        });

        findViewById(R.id.won_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logViewItem("/play/won/next");
                setResult(15, getIntent());
                finish();
            }
        });

        findViewById(R.id.won_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logViewItem("/play/won/share");
                long elapsed = game.getElapsedTime();
                long par = game.getScorePar();
                Resources resources = getResources();
                // par above 0 picks the par message. The par argument is passed either way, and
                // String.format ignores extra arguments when the base message has no slot for it.
                String summary = String.format(resources.getString(par > 0L ? R.string.SHARE_MESSAGE_SOLVED_PAR : R.string.SHARE_MESSAGE_SOLVED_BASE),
                        game.getPuzzle().getFullName(resources),
                        GameState.formatElapsed(elapsed),
                        GameState.formatElapsed(par));

                StringBuilder text = new StringBuilder(summary)
                        .append("\n\n")
                        .append("-- \n")
                        .append(resources.getString(R.string.APP_NAME))
                        .append(" (Android)\n")
                        .append(resources.getString(R.string.APP_SIGNATURE))
                        .append("\n");

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.SHARE_TITLE_SOLVED));
                intent.putExtra(Intent.EXTRA_TEXT, text.toString());
                intent.setType("text/plain");
                // Wraps the send intent in a chooser titled from resources.
                intent = Intent.createChooser(intent,
                        getBaseContext().getResources().getString(R.string.SHARE_LOG_TITLE));
                GameActivity.this.startActivity(intent);
            }
        });

        // With no undo history, the board fades in with the controls hidden. When the fade ends,
        // the elapsed time is reset to its value before the fade, so time spent animating is not
        // counted.
        if (!game.hasUndo()) {
            Animation animation = boardViewport.createFadeAnimation();
            final long elapsedAtStart = game.getElapsedTime();
            controls.setVisibility(View.INVISIBLE);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(@SuppressWarnings({"UNUSED_PARAM"}) Animation animation) {
                }

                @Override
                public void onAnimationEnd(@SuppressWarnings({"UNUSED_PARAM"}) Animation animation) {
                    controls.setVisibility(View.VISIBLE);
                    game.setElapsedTime(elapsedAtStart);
                }

                @Override
                public void onAnimationRepeat(@SuppressWarnings({"UNUSED_PARAM"}) Animation animation) {
                }
            });
            surface.startAnimation(animation);
        }
    }

    protected int getContentLayoutId() {
        // Subclasses may return another layout, but it must contain every id this class looks up,
        // such as board_container, game_layout, control_buttons and the won_ buttons.
        return R.layout.layout_game_base;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(LayoutRes.layoutMain, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (stateHandler != null) {
            // Drops pending touch messages and then stops the state thread's looper; this is
            // skipped if the handler was never created.
            stateHandler.removeCallbacksAndMessages(null);
            stateHandler.getLooper().quit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_theme) {
            ActivityGameSettings.toggleTheme();
            // Recreating reruns onCreate, which applies the toggled theme through setTheme.
            recreate();
            return true;
        } else if (id == R.id.menu_help) {
            logViewItem("/play/options/help");
            showHelpDialog();
            return true;
        } else if (id == R.id.menu_restart) {
            logViewItem("/play/options/restart");
            controls.resetGame();
            Toast.makeText(getApplicationContext(), R.string.BODY_RESTART_MESSAGE, Toast.LENGTH_LONG).show();
            return true;
        } else if (id == R.id.menu_settings) {
            logViewItem("/play/options/settings");
            openSettings();
            return true;
        } else if (id == R.id.menu_bookmark1) {
            logViewItem("/play/options/bookmark-do");
            // Menu bookmarks 1 to 3 map to bookmark numbers 0 to 2.
            toggleBookmark(0);
            return true;
        } else if (id == R.id.menu_bookmark2) {
            logViewItem("/play/options/bookmark-do");
            toggleBookmark(1);
            return true;
        } else if (id == R.id.menu_bookmark3) {
            logViewItem("/play/options/bookmark-do");
            toggleBookmark(2);
            return true;
        } else if (id == R.id.menu_bookmark1_clear) {
            logViewItem("/play/options/bookmark-clear");
            clearBookmark(0);
            return true;
        } else if (id == R.id.menu_bookmark2_clear) {
            logViewItem("/play/options/bookmark-clear");
            clearBookmark(1);
            return true;
        } else if (id == R.id.menu_bookmark3_clear) {
            logViewItem("/play/options/bookmark-clear");
            clearBookmark(2);
            return true;
        }

        return false;
    }

    /**
     * Handles only the PAR_RECEIVED action and only for parameters equal to the current puzzle.
     * Missing long extras default to 0, and unparsable parameters are ignored.
     */
    private BroadcastReceiver parReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@SuppressWarnings({"UNUSED_PARAM"}) Context context, Intent intent) {
            if ("com.renteto.slitherlink.broadcast.PAR_RECEIVED".equals(intent.getAction())) {
                try {
                    GameParams params = new GameParams(intent.getStringExtra("params"));
                    if (params.equals(game.getPuzzle())) {
                        game.setScoreRecord(intent.getLongExtra("parValue", 0L),
                                intent.getLongExtra("parCount", 0L),
                                intent.getLongExtra("parTime", 0L),
                                intent.getStringExtra("parSource"));
                    }
                } catch (GameParamsException e) {
                    // Ignore
                }
            }
        }
    };

    @Override
    public void onPause() {
        // Pauses the timer, clears the keep-screen-on flag and unregisters the receiver that
        // onResume registered.
        super.onPause();

        if (game != null) {
            game.pauseTimer();
        }
        releaseWakeLock();
        unregisterReceiver(parReceiver);

        SharedPreferences prefs = AppInfo.getAppPrefs();

        // Detaches listeners so no callbacks arrive while paused. The viewport snapshot is stored
        // into the game before saving, so the save includes it. A failed save is only logged.
        if (game != null) {
            controls.setOnGameMoveListener(null);
            game.removeSolveListener(this);
            game.setBookmarkListener(null);
            game.setCompletionListener(null);
            game.setStatusListener(null);
            game.setViewport(boardViewport.snapshot());
            // save game
            try {
                GameStorage.getInstance(getApplication()).updateGame(game);
                SharedPreferences.Editor editor = prefs.edit();
                // Records which puzzle was played last, as the puzzle's string form.
                editor.putString("game_last_params", game.getPuzzle().toString());
                editor.apply();
            } catch (GameParamsException e) {
                Log.e("SlitherlinkGamePlay", "Error saving game state: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean disableBookmarking = false;
        // Restart and bookmark items are disabled when there is no game or isSolved() is true.
        if ((game == null) || (game.isSolved())) disableBookmarking = true;
        menu.findItem(R.id.menu_restart).setEnabled(!disableBookmarking);
        MenuItem themeSwitch = menu.findItem(R.id.menu_theme);
        if (themeSwitch != null) {
            themeSwitch.setTitle(ActivityGameSettings.isContrastTheme() ? R.string.BODY_UI_THEME_DARK : R.string.BODY_UI_THEME_LIGHT);
        }

        if (this.game != null) {
            // Each row holds the toggle item, the clear item, the add title and the pop title for
            // one bookmark.
            int[][] resIds = {{R.id.menu_bookmark1, R.id.menu_bookmark1_clear, R.string.BOOKMARK1_ADD, R.string.BOOKMARK1_POP},
                    {R.id.menu_bookmark2, R.id.menu_bookmark2_clear, R.string.BOOKMARK2_ADD, R.string.BOOKMARK2_POP},
                    {R.id.menu_bookmark3, R.id.menu_bookmark3_clear, R.string.BOOKMARK3_ADD, R.string.BOOKMARK3_POP}};
            for (int i = 0; i < 3; i++) {
                // An index of -99 shows the add title with clear disabled; otherwise the pop title
                // shows and clear follows disableBookmarking.
                if (this.game.getBookmarkIndex(i) == -99) {
                    menu.findItem(resIds[i][0]).setTitle(resIds[i][2]).setEnabled(!disableBookmarking);
                    menu.findItem(resIds[i][1]).setEnabled(false);
                } else {
                    menu.findItem(resIds[i][0]).setTitle(resIds[i][3]).setEnabled(!disableBookmarking);
                    menu.findItem(resIds[i][1]).setEnabled(!disableBookmarking);
                }
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = AppInfo.getAppPrefs();
        // The marker is written whether or not the install-time branch runs, so this check acts
        // once per preferences store.
        if (prefs.getLong("controls_xedge_time", 0L) == 0L) {
            if (AppInfo.installTime < 1284945671518L) {
                // Older installs get crossing edges set to cycle mode
                SharedPreferences.Editor settings = AppInfo.getSettingsPrefs().edit();
                settings.putString(ActivityGameSettings.Setting.ST_CONTROL_XEDGE.toString(),
                        "cycle");
                settings.apply();
            }
            prefs.edit().putLong("controls_xedge_time", System.currentTimeMillis()).apply();
        }

        // Settings are applied before the timer starts and listeners attach, so the game runs with
        // current flags from its first move.
        applySettings();
        game.startUserTimer();

        // When isSolved() is true, hides the undo/redo and control buttons that applySettings may
        // have just shown.
        if (game.isSolved()) {
            View undo = findViewById(R.id.undo_redo_buttons);
            View controlButtons = findViewById(R.id.control_buttons);
            if (undo != null) undo.setVisibility(View.GONE);
            if (controlButtons != null) controlButtons.setVisibility(View.GONE);
        }

        game.setBookmarkListener(this);
        game.setStatusListener(this);
        game.addSolveListener(this);

        // Already solved: show the result state
        if (game.isSolved()) onSolved();

        // The move listener is attached last, after the state listeners, so moves arrive only once
        // callbacks can be handled.
        controls.setOnGameMoveListener(this);

        ServerApi.fetchParScore(game.getPuzzle());
        IntentFilter parFilter = new IntentFilter("com.renteto.slitherlink.broadcast.PAR_RECEIVED");
        // Registered here and unregistered in onPause, so the pair stays balanced across resumes.
        registerReceiver(parReceiver, parFilter);

        String locator = "/play/" + game.getPuzzle().toString();
        // Turns colons into path separators, so a puzzle string "a:b" is logged as "/play/a/b".
        locator = locator.replace(':', '/');
        logViewItem(locator);
    }

    public void toggleBookmark(int number) {
        // An index of -99 takes the save path, and any other index restores the bookmark. This may
        // run on the state thread or from the menu.
        if (game.getBookmarkIndex(number) != -99) {
            loadBookmark(number);
        } else {
            saveBookmark(number);
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive. Messages that arrive after the activity is collected are dropped.
     */
    private static class GameStateHandler extends Handler {

        private WeakReference<GameActivity> activityRef;

        GameStateHandler(GameActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GameActivity activity = activityRef.get();
            if (activity == null) return;
            activity.handleTouch((TouchControlView.MoveEvent) msg.obj);
        }

    }
}
