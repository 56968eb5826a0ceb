package core;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class Ids {
  public static final int boardContainer = R.id.boardContainer;
  public static final int finishButton = R.id.finishButton;
  public static final int nextButton = R.id.nextButton;
  public static final int prevButton = R.id.prevButton;
  public static final int tutorialScroll = R.id.tutorialScroll;
  public static final int tutorialText = R.id.tutorialText;
}
