package ui;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class ChangeLogEntries {
  public static final int APP_NAME = R.string.APP_NAME;
  public static final int APP_SIGNATURE = R.string.APP_SIGNATURE;
  public static final int BODY_RESTART_MESSAGE = R.string.BODY_RESTART_MESSAGE;
  public static final int BODY_RESTORE_CREATE_SUCCEEDED = R.string.BODY_RESTORE_CREATE_SUCCEEDED;
  public static final int BODY_RESTORE_RESTORED_MESSAGE = R.string.BODY_RESTORE_RESTORED_MESSAGE;
  public static final int BODY_UI_THEME_DARK = R.string.BODY_UI_THEME_DARK;
  public static final int BODY_UI_THEME_LIGHT = R.string.BODY_UI_THEME_LIGHT;
  public static final int BOOKMARK1_ADD = R.string.BOOKMARK1_ADD;
  public static final int BOOKMARK1_POP = R.string.BOOKMARK1_POP;
  public static final int BOOKMARK2_ADD = R.string.BOOKMARK2_ADD;
  public static final int BOOKMARK2_POP = R.string.BOOKMARK2_POP;
  public static final int BOOKMARK3_ADD = R.string.BOOKMARK3_ADD;
  public static final int BOOKMARK3_POP = R.string.BOOKMARK3_POP;
  public static final int SHARE_LOG_TITLE2 = R.string.SHARE_LOG_TITLE2;
  public static final int SHARE_MESSAGE_SOLVED_BASE = R.string.SHARE_MESSAGE_SOLVED_BASE;
  public static final int SHARE_MESSAGE_SOLVED_PAR = R.string.SHARE_MESSAGE_SOLVED_PAR;
  public static final int SHARE_TITLE_SOLVED = R.string.SHARE_TITLE_SOLVED;
  public static final int TOAST_LINE_CLEARED = R.string.TOAST_LINE_CLEARED;
  public static final int TOAST_LINE_DRAWN = R.string.TOAST_LINE_DRAWN;
  public static final int DIALOG_CLOSE = R.string.DIALOG_CLOSE;
  public static final int HELP_BODY = R.string.HELP_BODY;
  public static final int HELP_CHANGELOG_TITLE = R.string.HELP_CHANGELOG_TITLE;
  public static final int HELP_FOOTER = R.string.HELP_FOOTER;
  public static final int HELP_HEADER = R.string.HELP_HEADER;
  public static final int h = R.string.h;
  public static final int k = R.string.k;
  public static final int l = R.string.l;
  public static final int m = R.string.m;
  public static final int n = R.string.n;
  public static final int o = R.string.o;
  public static final int p = R.string.p;
  public static final int q = R.string.q;
  public static final int r = R.string.r;
}
