package app.ui;

import res.R;

/** Styleable arrays and their indices, as aapt generates them in R (res/values/attrs.xml). */
public final class StyleableAttrs {
  public static final int[] GAME_STATE_PREVIEW = R.styleable.GameStatePreview;
  public static final int GAME_STATE_PREVIEW_PARAMS = R.styleable.GameStatePreview_params;
  public static final int GAME_STATE_PREVIEW_START_X = R.styleable.GameStatePreview_startX;
  public static final int GAME_STATE_PREVIEW_START_Y = R.styleable.GameStatePreview_startY;
  public static final int GAME_STATE_PREVIEW_GRID_SIZE = R.styleable.GameStatePreview_gridSize;
  public static final int GAME_STATE_PREVIEW_GRID_COLOR = R.styleable.GameStatePreview_gridColor;
  public static final int GAME_STATE_PREVIEW_ANIMATION = R.styleable.GameStatePreview_animation;
  public static final int GAME_STATE_PREVIEW_FRAME_DELAY = R.styleable.GameStatePreview_frameDelay;
  public static final int GAME_STATE_PREVIEW_TRAIL_LENGTH = R.styleable.GameStatePreview_trailLength;
  public static final int GAME_STATE_PREVIEW_DISPLAY_MODE = R.styleable.GameStatePreview_displayMode;

  public static final int[] SASH_VIEW = R.styleable.SashView;
  public static final int SASH_VIEW_FILL_COLOR = R.styleable.SashView_fillColor;
  public static final int SASH_VIEW_STROKE_COLOR = R.styleable.SashView_strokeColor;
  public static final int SASH_VIEW_TEXT_COLOR = R.styleable.SashView_textColor;
  public static final int SASH_VIEW_TEXT = R.styleable.SashView_text;
  public static final int SASH_VIEW_TEXT_SIZE = R.styleable.SashView_textSize;
  public static final int SASH_VIEW_CORNER = R.styleable.SashView_corner;
  public static final int SASH_VIEW_MARGIN = R.styleable.SashView_margin;
  public static final int SASH_VIEW_BAND_WIDTH = R.styleable.SashView_bandWidth;

  public static final int[] roundedCorners = R.styleable.RoundedCorners;
  public static final int cornerRadius = R.styleable.RoundedCorners_cornerRadius;
  public static final int leftCornerRadius = R.styleable.RoundedCorners_leftCornerRadius;
  public static final int rightCornerRadius = R.styleable.RoundedCorners_rightCornerRadius;
}
