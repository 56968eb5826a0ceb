package core;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class Strings {
  public static final int appName = R.string.appName;
  public static final int tutorialGame = R.string.tutorialGame;
  public static final int tutorialText01 = R.string.tutorialText01;
  public static final int tutorialText02 = R.string.tutorialText02;
  public static final int tutorialText03 = R.string.tutorialText03;
  public static final int tutorialText04 = R.string.tutorialText04;
  public static final int tutorialText05 = R.string.tutorialText05;
  public static final int tutorialText06 = R.string.tutorialText06;
  public static final int tutorialText07 = R.string.tutorialText07;
  public static final int tutorialText08 = R.string.tutorialText08;
  public static final int tutorialText09 = R.string.tutorialText09;
  public static final int tutorialText10 = R.string.tutorialText10;
  public static final int tutorialText11 = R.string.tutorialText11;
  public static final int tutorialText12 = R.string.tutorialText12;
  public static final int tutorialText13 = R.string.tutorialText13;
  public static final int tutorialText14 = R.string.tutorialText14;
  public static final int tutorialText15 = R.string.tutorialText15;
  public static final int tutorialText16 = R.string.tutorialText16;
  public static final int tutorialText17 = R.string.tutorialText17;
  public static final int tutorialText18 = R.string.tutorialText18;
  public static final int tutorialText19 = R.string.tutorialText19;
  public static final int tutorialText20 = R.string.tutorialText20;
  public static final int tutorialText21 = R.string.tutorialText21;
  public static final int versionLabel = R.string.versionLabel;
}
