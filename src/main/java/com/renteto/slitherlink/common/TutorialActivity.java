/*
 * Walks the user through a fixed puzzle, loaded from a string resource, one scripted step at a
 * time. Each step may set one board edge and may show a new explanation text. nextStep applies a
 * step and previousStep reverts it by undoing the game's last move, so the step index and the
 * game's undo history must stay in lockstep. updateButtons enables navigation from the step index
 * and records a finish time when the last step is reached. onPause saves the step index and time,
 * and onResume moves back to that step if it was saved within five minutes.
 */
package com.renteto.slitherlink.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import grid.GameGrid;
import render.RendererFactory;

import com.renteto.slitherlink.common.view.BoardView;
import com.renteto.slitherlink.common.view.BoardViewport;
import res.R;

public abstract class TutorialActivity extends BaseActivity {
  /**
   * Steps refer to these states by position, and every step uses only positions 0 (EMPTY) and 1
   * (LINE).
   */
  private static final GameState.EdgeState[] edgeStates = {
      GameState.EdgeState.EMPTY,
      GameState.EdgeState.LINE,
      GameState.EdgeState.UNKNOWN,
      GameState.EdgeState.AUTO_EMPTY,
  };

  /** Each step: edge index, index into edgeStates, text resource; -1 means none. */
  private int[][] steps = {
      {-1, -1, R.string.tutorialText01},
      {-1, -1, R.string.tutorialText02},
      {-1, -1, R.string.tutorialText03},
      {-1, -1, R.string.tutorialText04},
      {15, 0, -1},
      {9, 0, -1},
      {24, 0, R.string.tutorialText05},
      {8, 0, -1},
      {14, 0, R.string.tutorialText06},
      {11, 1, -1},
      {12, 1, -1},
      {13, 1, R.string.tutorialText07},
      {27, 1, -1},
      {28, 1, R.string.tutorialText08},
      {29, 0, -1},
      {30, 0, R.string.tutorialText09},
      {42, 0, -1},
      {25, 0, R.string.tutorialText10},
      {45, 1, -1},
      {46, 1, -1},
      {47, 1, -1},
      {48, 1, R.string.tutorialText11},
      {43, 1, R.string.tutorialText12},
      {21, 0, -1},
      {26, 0, -1},
      {39, 0, -1},
      {22, 0, -1},
      {36, 1, R.string.tutorialText13},
      {41, 1, -1},
      {40, 1, -1},
      {23, 1, -1},
      {44, 1, R.string.tutorialText14},
      {53, 0, -1},
      {56, 0, R.string.tutorialText15},
      {58, 1, -1},
      {57, 1, R.string.tutorialText16},
      {61, 1, -1},
      {69, 1, -1},
      {70, 1, -1},
      {71, 1, -1},
      {67, 1, -1},
      {68, 1, -1},
      {54, 1, -1},
      {62, 1, R.string.tutorialText17},
      {62, 0, -1},
      {55, 1, R.string.tutorialText18},
      {63, 1, -1},
      {64, 1, -1},
      {65, 1, -1},
      {49, 1, -1},
      {51, 1, -1},
      {52, 1, -1},
      {38, 1, -1},
      {32, 1, -1},
      {34, 1, -1},
      {35, 1, -1},
      {31, 1, -1},
      {19, 0, -1},
      {18, 1, -1},
      {20, 1, -1},
      {16, 1, -1},
      {7, 1, -1},
      {6, 1, R.string.tutorialText19},
      {2, 0, -1},
      {10, 0, -1},
      {3, 0, -1},
      {17, 0, -1},
      {4, 0, R.string.tutorialText20},
      {5, 1, -1},
      {0, 1, -1},
      {1, 1, R.string.tutorialText21},
  };


  protected GameState game;
  protected GameGrid board;
  protected View gameView;
  private ImageButton prevButton;
  private ImageButton nextButton;
  private Button finishButton;
  private TextView stepText;
  private ScrollView scrollView;
  private Animation textAnimation;
  private int stepIndex;
  private boolean finished;


  @SuppressWarnings("deprecation")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTheme(ActivityGameSettings.isContrastTheme() ? R.style.themeContrast : R.style.themeLight);
    setContentView(R.layout.tutorial);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    setResult(16);

    ActivityGameSettings.applyOrientation(this);

    // Used only to name the game in the error log if loading fails.
    GameParams gameParams = new GameParams(
        GameState.Tiling.HONEYCOMB,
        GameGrid.Size.SMALL,
        GameState.Difficulty.EASY,
        1L);
    
    try {
      game = GameState.fromSavedState(getResources().getString(R.string.tutorialGame));
      game.reset();
    } catch (GameParamsException ex) {
      Log.e("SlitherlinkGameTutorial", "Cannot load the game: " + gameParams.getFullName(getResources()));
      ex.printStackTrace();
      Toast.makeText(getApplicationContext(), "Cannot load the game", Toast.LENGTH_LONG).show();
      setResult(12);
      finish();
      return;
    }

    board = game.getGrid();
    game.setAutoColoring(true);
    game.setClueColoring(true);
    game.setAutoMarkEmpty(true);

// create the board view
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    BoardViewport boardViewport = new BoardViewport(this,game,metrics);
    boardViewport.setTheme("light");
    boardViewport.setPadFactor(0.90f);
    boardViewport.setShowLabel(false);
    boardViewport.setFocused(false);
    // An 8 dp margin converted to pixels; for example, a density of 2.0 gives 16 px.
    int margin = (int) (metrics.density * 8);
    boardViewport.setMargins(margin,margin,margin,margin);

    BoardView renderer = new BoardView(game, boardViewport);

    gameView = RendererFactory.create(this,game,renderer);
    ViewGroup container = findViewById(R.id.boardContainer);
    container.addView(gameView,0);
    // Called after the view is added to the container.
    boardViewport.resetZoom();

    prevButton = findViewById(R.id.prevButton);
    // All navigation buttons start disabled; the first nextStep enables them through
    // updateButtons.
    prevButton.setEnabled(false);
    prevButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        previousStep();
      }
    });

    nextButton = findViewById(R.id.nextButton);
    nextButton.setEnabled(false);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        nextStep();
      }
    });

    finishButton = findViewById(R.id.finishButton);
    finishButton.setEnabled(false);
    finishButton.setVisibility(View.GONE);
    finishButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finished = true;
        finish();
      }
    });

    stepText = findViewById(R.id.tutorialText);
    stepText.setText("");
    scrollView = findViewById(R.id.tutorialScroll);
    scrollView.scrollTo(0, 0);
    textAnimation = AnimationUtils.loadAnimation(this, R.anim.tutorial_text);

    // Starting at -1 makes the first nextStep land on step 0 and show the first text.
    this.stepIndex = -1;
    nextStep();
  }

  void nextStep() {
    // No-op at the last step, so the index never runs past the array.
    if (stepIndex >= steps.length - 1) {
      return;
    }
    ++stepIndex;
    updateButtons();
    int[] step = steps[stepIndex];
    if (step[2] >= 0) {
      showText(step[2]);
    }
    if (step[0] >= 0 && step[1] >= 0) {
      GameState.EdgeState edgeState = edgeStates[step[1]];
      int edgeSeq = step[0];
      // An out-of-range edge is logged and the board is left unchanged.
      if (edgeSeq >= board.edges.size()) {
        Log.e("SlitherlinkGameTutorial", "edgeSeq " + edgeSeq + " is out of bounds");
        return;
      }
      game.setEdge(board.edges.get(edgeSeq), edgeState, GameState.MoveType.NORMAL);
    }

  }

  void previousStep() {
    // Step 0 has no earlier step to return to.
    if (stepIndex == 0) {
      return;
    }
    // Reverts the current step, not the previous one, and undoes a move only if this step set an
    // edge.
    int[] step = steps[stepIndex];
    if (step[0] >= 0 && step[1] >= 0) {
      game.undo();
    }
    // If the current step showed text, restores the nearest earlier text. For example, stepping
    // back from step 6 (text 05) checks steps 5, 4 and 3, and shows text 04 from step 3.
    if (step[2] >= 0) {
      for (int j = stepIndex - 1; j >= 0; --j) {
        if (steps[j][2] >= 0) {
          showText(steps[j][2]);
          break;
        }
      }
    }
    --stepIndex;
    updateButtons();
  }

  /**
   * The finish button appears only on the last step, and the finish time is rewritten each time
   * that step is reached.
   */
  void updateButtons() {
    prevButton.setEnabled(stepIndex > 0);

    if (stepIndex < steps.length - 1) {
      nextButton.setEnabled(true);
      finishButton.setEnabled(false);
      finishButton.setVisibility(View.GONE);
    } else {
      nextButton.setEnabled(false);
      finishButton.setEnabled(true);
      finishButton.setVisibility(View.VISIBLE);
      AppInfo.getAppPrefs().edit().putLong("tutorial_finish_time",
          System.currentTimeMillis())
          .apply();
    }
  }

  /**
   * Scrolls back to the top and replays the animation for every new text.
   */
  void showText(int stringId) {
    stepText.setText(stringId);
    scrollView.scrollTo(0, 0);
    stepText.startAnimation(textAnimation);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences prefs = AppInfo.getAppPrefs();
    // finished is set only by the finish button. In that case the saved step is cleared and
    // completion is logged; otherwise the current step and time are saved.
    if (finished) {
      prefs.edit()
          .remove("tutorial_step_time")
          .remove("tutorial_step_number")
          .apply();
      logEvent("tutorial_complete", null);
    } else {
      prefs.edit().putInt("tutorial_step_number", stepIndex)
          .putLong("tutorial_step_time", System.currentTimeMillis())
          .apply();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences prefs = AppInfo.getAppPrefs();
    long now = System.currentTimeMillis();

    // resume the saved step only if it was left less than five minutes ago
    if (now - prefs.getLong("tutorial_step_time", now)
        < 300000L) {
      int gotoStep = prefs.getInt("tutorial_step_number", 0);
      // Indices outside the steps array fall back to step 0.
      gotoStep = (gotoStep < steps.length && gotoStep >= 0 ? gotoStep : 0);
      // Ends because each call moves the index by exactly one toward an in-range target.
      while (stepIndex != gotoStep) {
        if (stepIndex < gotoStep) {
          nextStep();
        } else {
          previousStep();
        }
      }
    }
    logViewItem("/tutorial");
  }
}
