package ui;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class LayoutIds {
  public static final int layout_game_base = R.layout.layout_game_base;
}
