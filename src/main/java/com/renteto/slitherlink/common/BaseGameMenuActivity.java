/*
 * Runs the game menu screen, where the user picks a tiling, grid size and difficulty, held in
 * currentParams, pages through saved games sorted newest first, and starts or resumes a puzzle.
 * Play goes through openGame, which walks the unlock store's next available params until one is
 * startable. A stored game goes to the subclass's startSavedGame; an unstored one shows a waiting
 * dialog, asks the server for games and is kept in pendingGame until a GAME_CREATED broadcast runs
 * openGame again. onResume restores the menu params from preferences, registers the receiver and
 * handles any result code saved by onActivityResult; onPause unregisters the receiver and saves
 * the params.
 */
package com.renteto.slitherlink.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.renteto.slitherlink.common.view.GameStatePreview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import grid.GameGrid;
import res.R;

/**
 * Subclasses supply startSavedGame and startTutorial. While resumed, the activity also listens for
 * purchase state changes as a GameVariant.StateListener: onResume adds the listener only when no
 * new unlock is pending, and onPause removes it.
 */
public abstract class BaseGameMenuActivity extends BaseActivity
        implements GameVariant.StateListener {

    protected static final String LOG_TAG = BaseGameMenuActivity.class.getName();

    /**
     * The one dialog this activity tracks. The catalog, waiting and no-more-games dialogs each
     * overwrite it, so dismissDialog closes only the latest of them. It is null when none is
     * tracked.
     */
    private AlertDialog dialog = null;
    /**
     * The theme setting as read in onCreate; onResume compares it with the current setting and
     * recreates the activity when they differ.
     */
    private boolean contrastTheme = false;

    /**
     * The menu selection. onResume overwrites its type, size and difficulty from preferences, and
     * the skip-to dialog replaces the whole object with one at a new level.
     */
    protected GameParams currentParams = new GameParams(GameParams.DEFAULT_TYPE,
            GameParams.DEFAULT_SIZE,
            GameParams.DEFAULT_DIFFICULTY);

    /**
     * Filled by loadSavedGames in onResume; it stays null until then, which is why the navigation
     * listeners return early on null.
     */
    private ArrayList<GameStorage.GameInfo> savedGames = null;
    /**
     * Index into savedGames shown by the saved-game navigation; updateSavedGameNav resets any
     * out-of-range value to 0.
     */
    private int savedIndex = 0;

    /**
     * The game openGame is waiting on. It is set only when the waiting dialog is built, and
     * cleared when that dialog is cancelled or closed or when a stored game starts. While it is
     * non-null, a GAME_CREATED broadcast runs openGame again.
     */
    private GameParams pendingGame = null;
    /**
     * Result code that onActivityResult deferred. onResume consumes it and resets it to 0, so 0
     * means nothing is pending.
     */
    private int pendingResultCode = 0;
    /**
     * Intent that came with pendingResultCode; onResume reads game params from it when the result
     * asks for them.
     */
    private Intent pendingResultData = null;

    /**
     * Registered in every onResume and unregistered in every onPause, so broadcasts arrive only
     * while the menu is in front.
     */
    protected final GameCreatedReceiver gameCreatedReceiver = new GameCreatedReceiver();

    /**
     * Taken from the app in onCreate. Almost every menu action reads it, so those actions depend
     * on onCreate having run.
     */
    protected GameUnlocks unlocks;

    /**
     * The decoded params are not used. Any created game makes openGame retry with pendingGame,
     * which checks storage again and then either starts the game or sends another request.
     */
    private void onGameCreated(GameParams params) {
        if (pendingGame != null) {
            openGame(pendingGame);
        }
    }

    private class GameCreatedReceiver extends BroadcastReceiver
    {
        /**
         * Only the GAME_CREATED action is acted on. A null action is ignored silently, and any
         * other action is logged as a warning.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (!action.equals("com.renteto.slitherlink.broadcast.GAME_CREATED")) {
                Log.w(LOG_TAG, "Received a broadcast we did not ask for");
            } else {
                try {
                    // The "params" string extra is parsed back into GameParams; a decoding failure
                    // is logged and no game is opened.
                    GameParams params = new GameParams(intent.getStringExtra("params"));
                    onGameCreated(params);
                } catch (GameParamsException e) {
                    Log.e(LOG_TAG, "Error decoding game created broadcast: " + e);
                }
            }
        }
    };

    /**
     * Builds the catalog dialog, with one section per unlock source and one card per enabled
     * tiling in it. Choosing a card sets the puzzle type and closes the dialog.
     */
    private void showNewGameDialog() {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        final LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        // The decor view is passed as parent only so the inflated layout gets layout params;
        // attachToRoot is false because the dialog takes ownership of the view.
        final ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.new_game_dialog,
                (ViewGroup) getWindow().getDecorView().getRootView(), false);

        // The catalog view
        final View freeSection = inflater.inflate(R.layout.catalog_section, root, false);
        final View baseGameSection = inflater.inflate(R.layout.catalog_section, root, false);
        final View extraSection = inflater.inflate(R.layout.catalog_section, root, false);
        final View newSection = inflater.inflate(R.layout.catalog_section, root, false);
        final int sectionTitle = R.id.section_title;
        ((TextView)freeSection.findViewById(sectionTitle))
                .setText(R.string.section_free);
        ((TextView)baseGameSection.findViewById(sectionTitle))
                .setText(R.string.section_base_game);
        ((TextView)extraSection.findViewById(sectionTitle))
                .setText(R.string.section_extra);
        ((TextView)newSection.findViewById(sectionTitle))
                .setText(R.string.section_new);

        final ViewGroup freeSectionContainer = root.findViewById(R.id.free_section_header);
        final ViewGroup baseGameSectionContainer = root.findViewById(R.id.base_game_section_header);
        final ViewGroup extraSectionContainer = root.findViewById(R.id.extra_section_header);
        final ViewGroup newSectionContainer = root.findViewById(R.id.new_section_header);

        // Each section header view is placed inside its own container, which is later made visible
        // only when that source has tilings.
        freeSectionContainer.addView(freeSection);
        baseGameSectionContainer.addView(baseGameSection);
        extraSectionContainer.addView(extraSection);
        newSectionContainer.addView(newSection);

        final ViewGroup freeSectionView = root.findViewById(R.id.free_section_cards);
        final ViewGroup baseGameSectionView = root.findViewById(R.id.base_game_section_cards);
        final ViewGroup extraSectionView = root.findViewById(R.id.extra_section_cards);
        final ViewGroup newSectionView = root.findViewById(R.id.new_section_cards);

        // Example: if FREE has three enabled tilings, three cards are added to free_section_cards
        // and both its header and card container become visible. A source with no enabled tilings
        // is skipped and its views keep their layout visibility.
        for (GameUnlocks.UnlockSource unlockType : GameUnlocks.UnlockSource.values()) {
            final List<GameState.Tiling> availableTilings =
                    unlocks.getEnabledTypes(unlockType);
            if (availableTilings.size() == 0) {
                continue;
            }

            final ViewGroup cardContainer;
            final ViewGroup section;
            switch (unlockType) {
                case FREE:
                    section = freeSectionContainer;
                    cardContainer = freeSectionView;
                    break;
                case EXTRA:
                    section = extraSectionContainer;
                    cardContainer = extraSectionView;
                    break;
                case BASE_GAME:
                    section = baseGameSectionContainer;
                    cardContainer = baseGameSectionView;
                    break;
                case NEW:
                    section = newSectionContainer;
                    cardContainer = newSectionView;
                    break;
                // A source outside the four handled cases gets no section.
                default: continue;
            }

            cardContainer.setVisibility(View.VISIBLE);
            section.setVisibility(View.VISIBLE);
            for (GameState.Tiling availableTiling : availableTilings) {
                cardContainer.addView(
                        createGameCard(availableTiling, inflater, cardContainer));
            }
        }

        // Kept in the dialog field so the Close button and card clicks can close it through
        // dismissDialog.
        dialog = builder
                .setCancelable(true)
                .setView(root)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog();
                    }
                })
                .create();

        // The list is made visible just before the layout animation starts, so the cards animate
        // in when the dialog shows.
        root.findViewById(R.id.catalog_list).setVisibility(View.VISIBLE);
        root.startLayoutAnimation();

        dialog.show();
    }

    /**
     * Stores the difficulty in currentParams and then relabels the difficulty button through the
     * difficulty_format string. The label step is skipped when the button is not in the layout.
     * setGridSize and setPuzzleType follow the same pattern.
     */
    private void setDifficulty(GameState.Difficulty difficulty) {
        currentParams.setDifficulty(difficulty);

        final TextView difficultyTextView = findViewById(R.id.difficulty_button);
        if (difficultyTextView != null) {
            difficultyTextView.setText(String.format(getResources().getString(R.string.difficulty_format),
                    getResources().getString(difficulty.getLabelRes())));
        }
    }

    private void setGridSize(GameGrid.Size gridSize) {
        currentParams.setSize(gridSize);

        final TextView gridSizeTextView = findViewById(R.id.grid_size_button);
        if (gridSizeTextView != null) {
            gridSizeTextView.setText(String.format(getResources().getString(R.string.grid_size_format),
                    getResources().getString(gridSize.getLabelRes())));
        }
    }

    /**
     * Public, and called both from onResume when restoring params and from a catalog card click.
     */
    public void setPuzzleType(GameState.Tiling gameType) {
        currentParams.setType(gameType);
        final TextView gameTypeTextView = findViewById(R.id.puzzle_type_button);
        if (gameTypeTextView != null) {
            gameTypeTextView.setText(String.format(getResources().getString(R.string.puzzle_type_format),
                    getResources().getString(gameType.getLabelRes())));
        }
    }

    /**
     * Opens the catalog; a second tap within the throttle window is dropped, so two catalog
     * dialogs are not stacked.
     */
    private class NewGameClickListener extends ThrottledClickListener {
        @Override
        public void onClick(View view) {
            if (isThrottled()) { return; }

            showNewGameDialog();
        }
    }

    private class GridSizeClickListener extends ThrottledClickListener {
        @Override
        public void onClick(View view) {
            if (isThrottled()) { return; }

            // Labels are built in enum order, so the index of the tapped item maps straight back
            // into supportedSizes.
            final GameGrid.Size[] supportedSizes = GameGrid.Size.values();
            final CharSequence[] sizeLabels = new CharSequence[supportedSizes.length];

            for (int i = 0; i < supportedSizes.length; ++i) {
                sizeLabels[i] = getResources().getString(supportedSizes[i].getLabelRes());
            }

            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(BaseGameMenuActivity.this);
            builder
                    .setCancelable(true)
                    .setTitle(R.string.choose_grid_size)
                    .setNegativeButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                    .setItems(
                            sizeLabels,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int which) {
                                    setGridSize(supportedSizes[which]);
                                    // Refreshes the preview after the size changes, so it shows
                                    // the new size at the level the unlock store holds for it.
                                    refreshPreview();
                                }
                            });
            builder.show();
        }
    }

    private class DifficultyClickListener extends ThrottledClickListener {
        @Override
        public void onClick(View view) {
            if (isThrottled()) { return; }

            // Mirrors the grid size picker: the label order matches values(), so the tapped index
            // selects the matching Difficulty.
            final GameState.Difficulty[] supportedDifficulties = GameState.Difficulty.values();
            final CharSequence[] difficultyLabels = new CharSequence[supportedDifficulties.length];

            for (int i = 0; i < supportedDifficulties.length; ++i) {
                difficultyLabels[i] = getResources().getString(supportedDifficulties[i].getLabelRes());
            }

            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(BaseGameMenuActivity.this);
            builder
                    .setCancelable(true)
                    .setTitle(R.string.choose_difficulty)
                    .setNegativeButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                    .setItems(
                            difficultyLabels,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, final int which) {
                                    setDifficulty(supportedDifficulties[which]);
                                    refreshPreview();
                                }
                            });
            builder.show();
        }
    }

    private class PlayClickListener extends ThrottledClickListener {
        @Override
        public void onClick(View view) {
            if (isThrottled()) { return; }

            // Passing null makes openGame start from currentParams.
            openGame(null);
        }
    }

    private class LoadSavedClickListener extends ThrottledClickListener {
        @Override
        public void onClick(View view) {
            if (isThrottled()) { return; }

            // Guards the time before onResume loads the list and any index past its end; otherwise
            // it resumes the save currently shown by the navigation.
            if (savedGames == null || savedIndex >= savedGames.size()) {
                Toast.makeText(getApplicationContext(), "No saved game", Toast.LENGTH_LONG).show();
            } else {
                startSavedGame(savedGames.get(savedIndex).params);
            }
        }
    }

    /**
     * Each listener instance keeps its own last accepted time. A click within 500 ms of the last
     * accepted click is dropped and does not move the window. Example: with a click accepted at
     * 1000 ms, a click at 1300 ms is dropped (300 < 500) and one at 1550 ms is accepted (550).
     */
    private abstract class ThrottledClickListener implements View.OnClickListener {
        private long lastClickTime = 0;

        boolean isThrottled() {
            long elapsedTime = SystemClock.elapsedRealtime() - lastClickTime;
            if (elapsedTime < 500) {
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            return false;
        }
    }

    private class PreviousSavedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Unlike the other buttons, the previous and next buttons are not throttled.
            if (savedGames == null) { return; }

            // Stops at the first entry, and updateSavedGameNav then disables the button.
            if (savedIndex > 0) {
                --savedIndex;
                updateSavedGameNav();
            }
        }
    }

    private class NextSavedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (savedGames == null) { return; }

            // savedIndex can reach size here. updateSavedGameNav then wraps it back to 0, for
            // example from 3 to 0 in a list of three.
            if (savedIndex < savedGames.size()) {
                ++savedIndex;
                updateSavedGameNav();
            }
        }
    }

    /**
     * Returns true when the unlock state allows params and the game has no save, or its save was
     * never played (lastPlayed and playTime both 0). isStored is an optional one-element out
     * array. It is set true when the storage lookup ran without a GameParamsException and false
     * when it threw, so callers can tell "not stored" from "stored but unplayed". A null array is
     * allowed.
     */
    private boolean isStartable(GameParams params, boolean[] isStored) {
        // The unlock check comes first, so a locked tiling or level returns false without a
        // storage lookup and leaves isStored untouched.
        final GameUnlocks.UnlockState unlockState = this.unlocks.getState(params.type);
        if (!unlockState.isAvailable(params)) { return false; }

        GameStorage.GameInfo savedGame = null;
        try {
            savedGame = GameStorage.getInstance(getApplication()).find(params);
            if (isStored != null) {
                isStored[0] = true;
            }
        } catch (GameParamsException ignored) {
            if (isStored != null) {
                isStored[0] = false;
            }
        }
        // Example: a save with lastPlayed 0 and playTime 0 counts as startable, while a save with
        // any recorded play time does not.
        return savedGame == null ||
                (savedGame.lastPlayed == 0 && savedGame.playTime == 0);
    }

    private void updateSavedGameNav() {
        // With no saves, Continue and both arrows are disabled and the description shows the
        // no-saved-game text.
        if (savedGames == null || savedGames.size() == 0) {
            findViewById(R.id.continue_button).setEnabled(false);
            findViewById(R.id.previous_saved_button).setEnabled(false);
            findViewById(R.id.next_saved_button).setEnabled(false);
            ((TextView)findViewById(R.id.saved_game_description)).setText(
                    R.string.no_saved_game);
            ((TextView)findViewById(R.id.saved_game_time)).setText(
                    "");
            return;
        }

        if (savedIndex >= savedGames.size() || savedIndex < 0) {
            savedIndex = 0;
        }

        findViewById(R.id.continue_button).setEnabled(true);
        // Example with three saves: at index 0 previous is disabled and next is enabled; at index
        // 2 next is disabled.
        findViewById(R.id.previous_saved_button).setEnabled(savedIndex > 0);
        findViewById(R.id.next_saved_button).setEnabled(savedIndex < savedGames.size() - 1);

        TextView description = findViewById(R.id.saved_game_description);
        TextView timestamp = findViewById(R.id.saved_game_time);

        GameStorage.GameInfo gameInfo = savedGames.get(savedIndex);
        description.setText(gameInfo.params.getFullName(getResources()));
        // lastPlayed is read as epoch milliseconds and shown as "time, long date" in the device's
        // locale formats.
        Date gameDate = new Date(gameInfo.lastPlayed);
        String dateString = DateFormat.getLongDateFormat(this)
                .format(gameDate);
        timestamp.setText(DateFormat.getTimeFormat(this).format(
                gameDate) + ", " + dateString);
    }

    /**
     * Clears the field even when the dialog is no longer showing, so the next openGame sees null
     * and builds a fresh waiting dialog.
     */
    private synchronized void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * Builds one catalog card. Its preview is the tiling at LARGE, EASY, level 1. It shows the
     * unlock label as a price, or hides the price when there is no label, and shows a badge when
     * the unlock has expired. A tap selects the tiling; a long press shows the product details
     * when a product exists.
     */
    private View createGameCard(final GameState.Tiling availableTiling,
                                  LayoutInflater inflater, ViewGroup root) {
        final CardView container = (CardView) inflater.inflate(R.layout.game_card,
                root, false);

        TextView title = container.findViewById(R.id.card_title);
        if (title != null) { title.setText(availableTiling.getLabelRes()); }

        GameStatePreview preview = container.findViewById(R.id.card_preview);
        if (preview != null) {
            preview.setGameParams(
                    new GameParams(availableTiling,
                            GameGrid.Size.LARGE,
                            GameState.Difficulty.EASY,
                            1L));
        }

        final GameUnlocks.UnlockState unlockState = this.unlocks.getState(availableTiling);
        final TextView price = container.findViewById(R.id.card_price);
        if (price != null) {
            String priceString = unlockState.getLabel(getResources());
            if (priceString != null) {
                price.setText(priceString);
            } else {
                price.setVisibility(View.GONE);
            }
        }

        if (unlockState.isExpired()) {
            View badge = container.findViewById(R.id.card_badge);
            if (badge != null) {
                badge.setVisibility(View.VISIBLE);
            }
        }

        if (availableTiling.equals(currentParams.type)) {
            // Marks the currently selected tiling: elevation is raised by half, preview alpha is
            // scaled by 1.25 and the mask is set to 0.9 alpha.
            container.setCardElevation(container.getCardElevation() * 1.5f);
            if (preview != null) {
                preview.setAlpha(preview.getAlpha() * 1.25f);
            }

            View mask = container.findViewById(R.id.card_mask);
            if (mask != null) {
                mask.setAlpha(0.9f);
            }
        }

        // The title receives the clicks when the layout has one; otherwise the whole card does.
        View clickTrigger = title != null ? title : container;
        clickTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPuzzleType(availableTiling);
                refreshPreview();
                dismissDialog();
            }
        });
        clickTrigger.setClickable(true);

        // The variant state is looked up once, when the card is built, and the long-press handler
        // reuses it.
        if (unlockState.getProduct() != null) {
            final GameVariant variant = getGameApp().getVariant();
            final GameVariant.VariantState state = variant.getState(unlockState.getProduct());

            if (variant.canShowDetails()) {
                clickTrigger.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        dismissDialog();
                        variant.showDetails(state, BaseGameMenuActivity.this);
                        return true;
                    }
                });
            }
        }

        return container;
    }

    /**
     * Params travel as their toString form under "GameParams" with request code 0, and the game's
     * result code returns through onActivityResult.
     */
    protected void startGameActivity(GameParams params, Intent intent)
    {
        intent.putExtra("GameParams", params.toString());
        startActivityForResult(intent, 0);
        overridePendingTransition(R.anim.slide_in, android.R.anim.fade_out);
    }

    public void openGame(GameParams params) {
        if (params == null) { params = currentParams; }
        // Reused on every pass. It is read only after isStartable returns true, and a true result
        // always means isStartable has just written it.
        final boolean[] isStored = new boolean[1];

        // Each pass asks the unlock store for the next game after params. If no game is left,
        // suggestions are shown. A game that is startable and already stored opens at once. A
        // startable game that is not stored yet shows the waiting dialog and asks the server for
        // 20 games. Anything else is invalidated so the next pass moves past it. The loop ends
        // only through one of the returns, so it relies on getAvailableParams eventually returning
        // null or a startable game after incrementLevel.
        while (true) {
            final GameParams nextParams = unlocks.getAvailableParams(params);
            if (nextParams == null) {
                showNewGameSuggestions();
                return;
            }

            if (isStartable(nextParams, isStored)) {
                if (isStored[0]) {
                    dismissDialog();
                    pendingGame = null;
                    startSavedGame(nextParams);
                    return;
                }

                // The game is not stored yet: wait for it to be created
                if (dialog == null || !dialog.isShowing()) {
                    final AlertDialog.Builder builder =
                            new AlertDialog.Builder(this);
                    final LayoutInflater inflater = LayoutInflater.from(builder.getContext());
                    final ViewGroup root = (ViewGroup) inflater.inflate(
                            R.layout.generating_dialog,
                            (ViewGroup) getWindow().getDecorView().getRootView(), false);

                    dialog = builder
                            .setCancelable(true)
                            .setView(root)
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    dismissDialog();
                                    pendingGame = null;
                                }
                            })
                            .setNegativeButton(R.string.close,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dismissDialog();
                                            pendingGame = null;
                                        }
                                    })
                            .create();

                    // Remembering the exact params lets the GAME_CREATED broadcast retry this same
                    // level.
                    pendingGame = nextParams;
                    dialog.show();
                }
                // Sent each time the loop reaches an unstored startable game, whether or not a
                // dialog was just built.
                ServerApi.requestGames(nextParams, 20);
                return;
            }

            // nextParams is locked or already played, so the level is advanced and the next
            // getAvailableParams call moves past it.
            unlocks.incrementLevel(nextParams);
        }
    }

    void refreshPreview() {
        ((GameStatePreview)findViewById(R.id.game_preview)).setGameParams(withCounter(currentParams));
    }

    @Override
    protected ChangeLog getChangeLog() {
        // Supplies the entries that showWelcomeMessage renders.
        return new VersionHistory();
    }

    @Override
    public void onStateChanged(GameVariant.VariantState changedItem, boolean isUnlocked) {
        // Only a newly unlocked item shows a toast; other state changes are ignored.
        if (isUnlocked) {
            Toast.makeText(
                    BaseGameMenuActivity.this,
                    R.string.purchase_complete,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 0, 12, 13 and 16 are ignored. Code 14 reapplies orientation and rebuilds unlocks
        // at once. Any other code, including RESULT_OK (-1), is stored for onResume, which Android
        // runs after this callback on return to the activity.
        switch (resultCode) {
            case 12:
            case 13:
            case 16:
            case 0: return;
            case 14:
                ActivityGameSettings.applyOrientation(this);
                unlocks.rebuildUnlocks();
                return;
            default:
                pendingResultCode = resultCode;
                pendingResultData = data;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The app is initialized first, because the settings reads and getUnlocks below depend on
        // it.
        getGameApp().initialize();
        contrastTheme = ActivityGameSettings.isContrastTheme();
        // Must run before setContentView so the inflated views pick up the chosen theme. contrastTheme
        // is kept for the comparison in onResume.
        setTheme(contrastTheme ? R.style.AppTheme_Contrast : R.style.AppTheme);
        // Applied before setContentView, so the layout inflates in the chosen orientation.
        ActivityGameSettings.applyOrientation(this);
        setContentView(R.layout.activity_game_menu);

        final ImageView logo = findViewById(R.id.logo);
        if (logo != null) {
            // The logo follows the same contrast setting as the theme chosen above.
            logo.setImageResource(ActivityGameSettings.isContrastTheme() ?
                    R.drawable.logo_contrast : R.drawable.logo);
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        unlocks = getGameApp().getUnlocks();
        // Each menu button gets its own listener instance, so each throttles separately.
        findViewById(R.id.puzzle_type_button).setOnClickListener(new NewGameClickListener());
        findViewById(R.id.grid_size_button).setOnClickListener(new GridSizeClickListener());
        findViewById(R.id.difficulty_button).setOnClickListener(new DifficultyClickListener());
        findViewById(R.id.play_button).setOnClickListener(new PlayClickListener());
        findViewById(R.id.continue_button).setOnClickListener(new LoadSavedClickListener());
        findViewById(R.id.previous_saved_button).setOnClickListener(new PreviousSavedClickListener());
        findViewById(R.id.next_saved_button).setOnClickListener(new NextSavedClickListener());

        // The prompt appears while tutorial_finish_time is absent or 0. Skipping writes the
        // current time, so the prompt stops appearing.
        if (AppInfo.getAppPrefs()
                .getLong("tutorial_finish_time", 0) == 0) {
            showTutorialPrompt();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.game_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each option logs its view path before acting; an unknown id returns false so the system
        // can handle it.
        final int id = item.getItemId();
        if (id == R.id.menu_help) {
            logViewItem("/menu/options/help");
            showHelpDialog();
            return true;
        }
        if (id == R.id.menu_settings) {
            logViewItem("/menu/options/settings");
            openSettings();
            return true;
        }
        if (id == R.id.menu_tutorial) {
            logViewItem("/menu/options/tutorial");
            startTutorial();
            // Uses the same slide transition as starting a game.
            overridePendingTransition(R.anim.slide_in, android.R.anim.fade_out);
            return true;
        }
        if (id == R.id.menu_skip_to) {
            logViewItem("/menu/options/skip-to");
            showSkipToDialog();
            return true;
        }
        if (id == R.id.menu_theme) {
            // The theme is toggled and then the activity recreated, so onCreate applies the new
            // theme before inflating.
            ActivityGameSettings.toggleTheme();
            recreate();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so purchase callbacks stop while the menu is
        // hidden.
        getGameApp().getVariant().removeListener(this);
        // unregisterReceiver throws when the receiver is not registered; that case is only logged.
        try { unregisterReceiver(gameCreatedReceiver); }
        catch (Exception e) {
            Log.e(LOG_TAG, "Unexpected exception: " + e);
        }
        // Persisted so the next onResume restores the same selection, even after the process
        // restarts.
        AppInfo.getAppPrefs().edit()
                .putString("game_menu_params", currentParams.toString())
                .apply();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu entry is titled with the theme it would switch to, not the current one.
        MenuItem themeOption = menu.findItem(R.id.menu_theme);
        if (themeOption != null) {
            themeOption.setTitle(ActivityGameSettings.isContrastTheme() ?
                    R.string.theme_normal : R.string.theme_contrast);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The rest of onResume still runs on this instance after recreate is requested.
        if (ActivityGameSettings.isContrastTheme() != contrastTheme) {
            recreate();
        }

        // While a new unlock is pending, only the toast is shown and no listener is added.
        if (getGameApp().getVariant().hasNewUnlock()) {
            Toast.makeText(
                    BaseGameMenuActivity.this,
                    R.string.purchase_complete,
                    Toast.LENGTH_SHORT)
                    .show();
        }
        else {
            getGameApp().getVariant().addListener(this);
        }

        final SharedPreferences prefs = AppInfo.getAppPrefs();

        final IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("com.renteto.slitherlink.broadcast.GAME_CREATED");
        registerReceiver(gameCreatedReceiver, broadcastFilter);

        GameParams newParams = null;
        // A missing or unparsable saved string falls back to the default type, size and
        // difficulty.
        final String prevParams = prefs.getString("game_menu_params", null);
        if (prevParams != null) {
            try {
                newParams = new GameParams(prevParams);
            } catch (GameParamsException e) {
                Log.e(LOG_TAG, "Error restoring game menu params: " + e.toString());
                e.printStackTrace();
            }
        }
        if (newParams == null) {
            newParams = new GameParams(GameParams.DEFAULT_TYPE,
                    GameParams.DEFAULT_SIZE,
                    GameParams.DEFAULT_DIFFICULTY);
        }

        // The setters write into the existing currentParams object and relabel the buttons; the
        // level field is not restored here.
        setPuzzleType(newParams.type);
        setGridSize(newParams.size);
        setDifficulty(newParams.difficulty);
        AppInfo.recordUse();

        // The pending code is reset before it is handled, so each result is processed only once.
        final int previousResult = pendingResultCode;
        if (previousResult != 0) {
            pendingResultCode = 0;
            // RESULT_OK and codes 11 and 15 jump the navigation to the newest save and check the
            // level just played. Code 15 also opens the next game right away.
            if (previousResult == Activity.RESULT_OK ||
                    previousResult == 11 ||
                    previousResult == 15) {
                savedIndex = 0;

                newParams = null;
                if (pendingResultData != null) {
                    try {
                        newParams = GameParams.fromIntent(pendingResultData);
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Received a bad intent from playing: " + e);
                    }
                }
                // Params come from the result intent when it decodes; otherwise currentParams is
                // used. Either way the level is set to the unlock store's last level.
                newParams = withCounter(newParams != null ? newParams : currentParams);
                if (!isStartable(newParams, null)) {
                    // Need to invalidate level
                    unlocks.incrementLevel(newParams);
                }
                if (previousResult == 15) {
                    openGame(newParams);
                }
            }
        }

        // Reloaded after result handling so the list includes the game that just ended.
        savedGames = loadSavedGames();
        updateSavedGameNav();

        // Reads as (not first install and version changed) or legacy mode.
        if (!AppInfo.firstInstall && AppInfo.versionChanged ||
                AppInfo.legacyMode) {
            showWelcomeMessage();
        }

        refreshPreview();

        // The rebuild is deferred by 250 ms on the looper of the thread running onResume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                unlocks.rebuildUnlocks();
            }
        }, 250);

        logViewItem("/menu/");
    }

    /**
     * The level is set on a new GameParams built from orig, and the argument object itself is not
     * assigned to.
     */
    GameParams withCounter(GameParams orig) {
        GameParams withCounter = new GameParams(orig);
        withCounter.level = unlocks.getLastLevel(withCounter);
        return withCounter;
    }

    /**
     * If listing fails, an empty list is used. Saves are sorted by lastPlayed, newest first, and
     * Collections.sort keeps ties in their listed order. Example: 100, 300, 200 becomes 300, 200,
     * 100.
     */
    public ArrayList<GameStorage.GameInfo> loadSavedGames() {
        ArrayList<GameStorage.GameInfo> result = null;
        try {
            result = GameStorage.getInstance(getApplication()).list(true, true);
        } catch (GameParamsException e) {
            e.printStackTrace();
            result = new ArrayList<>();
        }

        Collections.sort(result, new Comparator<GameStorage.GameInfo>() {
            @Override
            public int compare(GameStorage.GameInfo lhs, GameStorage.GameInfo rhs) {
                return rhs.lastPlayed > lhs.lastPlayed ? 1 :
                        ((rhs.lastPlayed < lhs.lastPlayed) ? -1 : 0);
            }
        });

        return result;
    }

    protected void showWelcomeMessage()
    {
        final ChangeLog changeLog = getChangeLog();
        // In legacy mode, the previous version is taken as one below the current one, so only the
        // latest change log entry is built.
        final int prevVersionCode = AppInfo.legacyMode ?
                AppInfo.versionCode - 1 :
                AppInfo.lastVersionCode;
        final CharSequence message =
                changeLog.buildHtml(getResources(), prevVersionCode, AppInfo.versionCode, 5);
        final ChangeLog.Action action =
                changeLog.findAction(AppInfo.lastVersionCode, AppInfo.versionCode, 5);

        // With no message, it returns before lastVersionCode is updated, so the check runs again
        // on the next resume.
        if (message == null) {
            return;
        }

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder
                .setPositiveButton(
                        R.string.whats_new_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.whats_new_title)
                .setMessage(message);
        // When an action exists, the builder is handed to it and is not shown here.
        if (action != null) {
            action.apply(builder, this);
        } else {
            builder.show();
        }

        // Marks the current version as seen and leaves legacy mode, so the next onResume shows
        // nothing.
        AppInfo.lastVersionCode = AppInfo.versionCode;
        AppInfo.legacyMode = false;
    }

    /**
     * Shown when openGame runs out of games. It states which grid type is exhausted, offers a
     * purchase when the current tiling's product can be bought, and suggests a stored game of
     * another enabled tiling.
     */
    protected void showNewGameSuggestions()
    {
        final Resources resources = getResources();
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        final ViewGroup root = (ViewGroup) LayoutInflater.from(builder.getContext()).inflate(
                R.layout.no_more_games_dialog,
                (ViewGroup) getWindow().getDecorView().getRootView(), false);

        final String typeString = resources.getString(currentParams.type.getLabelRes());
        String messageString = resources.getString(R.string.no_more_games);
        messageString = messageString.replace("{grid}", typeString);

        final TextView message = root.findViewById(R.id.no_more_games_message);
        if (message != null) {
            message.setText(messageString);
        }

        final GameVariant.VariantType currentProduct = unlocks.getState(currentParams.type).getProduct();
        final GameVariant currentVariant = getGameApp().getVariant();
        final GameVariant.VariantState productState = currentVariant != null && currentVariant.isReady() ?
                currentVariant.getState(currentProduct) : null;
        // The upsell is hidden unless there is a product, the variant is ready and its state is
        // purchasable.
        if (currentProduct == null || currentVariant == null || !currentVariant.isReady() ||
                productState == null || !productState.isPurchasable()) {
            View upsellMessage = root.findViewById(R.id.upsell_message);
            if (upsellMessage != null) {
                upsellMessage.setVisibility(View.GONE);
            }
            View upsellSection = root.findViewById(R.id.upsell_section);
            if (upsellSection != null) {
                upsellSection.setVisibility(View.GONE);
            }
        }
        else {

            // Counts the enabled tilings sold under the same product, including the current one.
            // Example: a count of 3 selects upsell_multiple with {count} filled as 2.
            int inStoreCount = 0;
            for (GameState.Tiling tiling : GameState.Tiling.values()) {
                final GameUnlocks.UnlockState state = unlocks.getState(tiling);
                if (state.isEnabled() && currentProduct.equals(state.getProduct())) {
                    ++inStoreCount;
                }
            }

            String upsellMessageString;
            if (inStoreCount > 1) {
                upsellMessageString = resources.getString(R.string.upsell_multiple);
            } else {
                upsellMessageString = resources.getString(R.string.upsell_single, typeString);
            }

            // Placeholders are filled by plain text replacement; a string without them is left
            // unchanged.
            upsellMessageString = upsellMessageString.replace("{grid}", typeString);
            upsellMessageString = upsellMessageString.replace("{count}", "" + (inStoreCount - 1));
            TextView upsellMessage = root.findViewById(R.id.upsell_message);
            if (upsellMessage != null) {
                upsellMessage.setText(upsellMessageString);
                upsellMessage.setVisibility(View.VISIBLE);
            }

            TextView upsellButton = root.findViewById(R.id.upsell_button);
            if (upsellButton != null) {
                String upsellTitle = resources.getString(R.string.upsell_buy);
                // The button text is filled from the product state's restore data and cached data.
                upsellTitle = upsellTitle.replace("{title}", productState.getRestoreData());
                upsellTitle = upsellTitle.replace("{price}", productState.getCachedData());
                upsellButton.setText(upsellTitle);
                upsellButton.setVisibility(View.VISIBLE);

                upsellButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        // The dialog is closed first; a false return from purchase shows the
                        // failure toast.
                        if (!currentVariant.purchase(productState, BaseGameMenuActivity.this)) {
                            Toast.makeText(BaseGameMenuActivity.this,
                                    R.string.purchase_failed,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
                upsellButton.setClickable(true);
            }

            final GameStatePreview preview = root.findViewById(R.id.upsell_preview);
            if (preview != null) {
                preview.setGameParams(withCounter(currentParams));
            }
        }


        // values() returns a new array, so swapping each slot with a random one reorders only this
        // copy and varies which tiling gets suggested.
        final GameState.Tiling[] tilings = GameState.Tiling.values();

        for (int i = 0; i < tilings.length; ++i) {
            final int newPos = (int) (Math.random() * tilings.length);
            GameState.Tiling tmp = tilings[i];
            tilings[i] = tilings[newPos];
            tilings[newPos] = tmp;
        }

        final GameStorage storage = GameStorage.getInstance(this.getApplication());
        GameParams suggestedParams = null;
        // The first enabled tiling, other than the current type, whose storage suggestion passes
        // its unlock check wins.
        for (GameState.Tiling tiling : tilings) {
            if (tiling.equals(currentParams.type)) { continue; }

            GameUnlocks.UnlockState unlockState = unlocks.getState(tiling);
            if (!unlockState.isEnabled()) {
                continue;
            }

            // The request keeps the current size and difficulty and changes only the type.
            GameParams requestedParams = new GameParams(currentParams);
            requestedParams.type = tiling;

            GameParams hintParams = storage.findSuggestion(requestedParams);
            if (hintParams != null && unlockState.isAvailable(hintParams)) {
                suggestedParams = hintParams;
                break;
            }
        }

        if (suggestedParams != null) {
            final TextView suggestion = root.findViewById(R.id.suggestion_text);
            if (suggestion != null) {
                suggestion.setText(suggestedParams.format(resources, true, false, false, false));
                final GameParams fSuggestion = suggestedParams;
                suggestion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                        // The suggestion starts directly through startSavedGame and does not pass
                        // through openGame.
                        startSavedGame(fSuggestion);
                    }
                });
                suggestion.setClickable(true);
            }

            final GameStatePreview preview = root.findViewById(R.id.suggestion_preview);
            if (preview != null) {
                preview.setGameParams(suggestedParams);
            }
        } else {
            View suggestionView = root.findViewById(R.id.suggestion_section);
            if (suggestionView != null) {
                suggestionView.setVisibility(View.GONE);
            }
        }

        builder
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .setCancelable(true)
                .setView(root);
        // Stored in the field so the upsell button can close it through dismissDialog.
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Lets the user enter a level for currentParams. The field starts at the last recorded level,
     * and OK stays enabled only while the entered level is startable.
     */
    protected void showSkipToDialog()
    {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setTitle(R.string.skip_to_title);

        final ViewGroup root = (ViewGroup) LayoutInflater.from(builder.getContext()).inflate(
                R.layout.skip_to_dialog,
                (ViewGroup) getWindow().getDecorView().getRootView(), false);

        TextView gameParamsView = root.findViewById(R.id.skip_to_message);
        final String gameParamsString = getResources().getString(R.string.skip_to_message,
                currentParams.getName(getResources()));
        gameParamsView.setText(gameParamsString);

        final EditText input = root.findViewById(R.id.skip_to_input);
        final long currentLevel = unlocks.getLastLevel(currentParams);
        input.setText(String.valueOf(currentLevel));
        input.setSelection(String.valueOf(currentLevel).length());

        builder
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Empty or non-numeric input becomes level 0.
                                long requestedLevel = 0;
                                try {
                                    requestedLevel = Long.valueOf(input.getText().toString());
                                } catch (NumberFormatException ignored) { }

                                GameParams skipToParams = new GameParams(currentParams, requestedLevel);
                                // Progress changes only for a startable level that differs from
                                // the current one. After saving it, the menu switches to that
                                // level, requests games and rebuilds unlocks.
                                if (isStartable(skipToParams, null) &&
                                        requestedLevel != currentLevel) {
                                    Log.d(LOG_TAG, "Skipping to " + skipToParams);
                                    unlocks.saveProgress(currentParams, requestedLevel);
                                    currentParams = skipToParams;
                                    ServerApi.requestGames(currentParams, 20);
                                    unlocks.rebuildUnlocks();
                                }
                                // Runs in every case, so OK with an unchanged level behaves like
                                // Play.
                                openGame(currentParams);
                            }
                        });
        builder
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        builder.setView(root);

        final AlertDialog alert = builder.create();
        // Added after setText, so prefilling the field does not fire it before the alert exists.
        // From then on, each edit re-checks the level and enables or disables OK.
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                long requestedLevel = 0;
                try {
                    requestedLevel = Long.valueOf(s.toString());
                } catch (NumberFormatException ignored) { }

                GameParams skipToParams = new GameParams(currentParams, requestedLevel);
                boolean enableOk = isStartable(skipToParams, null);

                View okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setEnabled(enableOk);
            }
        });
        // AlertDialog buttons exist only once the dialog is shown, so the initial enabled state is
        // set after show.
        alert.show();

        boolean enableOk = isStartable(new GameParams(currentParams, currentLevel), null);

        View okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okButton != null) {
            okButton.setEnabled(enableOk);
        }
    }

    /**
     * Start runs startTutorial. Skip records the current time under tutorial_finish_time, which
     * stops onCreate from prompting again.
     */
    protected void showTutorialPrompt() {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder
                .setPositiveButton(R.string.tutorial_start,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                startTutorial();
                            }
                        })
                .setNegativeButton(R.string.tutorial_skip,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AppInfo.getAppPrefs()
                                        .edit()
                                        .putLong("tutorial_finish_time", System.currentTimeMillis())
                                        .apply();
                                dialog.cancel();
                            }
                        })
                .setIcon(R.drawable.ic_tutorial)
                .setCancelable(true)
                .setTitle(R.string.tutorial_title)
                .setMessage(R.string.tutorial_message)
                .show();
    }

    /**
     * Called with params for a game to resume or start: from Continue, from openGame once a game
     * is stored, and from a tapped suggestion.
     */
    protected abstract void startSavedGame(GameParams params);
    /**
     * Called from the first-run prompt and from the menu, which applies the slide transition
     * afterwards.
     */
    protected abstract void startTutorial();
}
