package core;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class Anims {
  public static final int tutorialText = R.anim.tutorial_text;
}
