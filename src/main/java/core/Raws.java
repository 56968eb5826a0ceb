package core;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class Raws {
  public static final int puzzles = R.raw.puzzles;
}
