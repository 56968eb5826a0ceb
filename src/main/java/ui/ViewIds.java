package ui;

import res.R;

/** Resource ids, as aapt generates them in R. */
public final class ViewIds {
  public static final int autoEmptyOffButton = R.id.autoEmptyOffButton;
  public static final int autoEmptyOnButton = R.id.autoEmptyOnButton;
  public static final int hintButton = R.id.hintButton;
  public static final int menuButton = R.id.menuButton;
  public static final int minTimeText = R.id.minTimeText;
  public static final int modeView = R.id.modeView;
  public static final int panelView = R.id.panelView;
  public static final int redoButton = R.id.redoButton;
  public static final int resultPanel = R.id.resultPanel;
  public static final int totalTimeText = R.id.totalTimeText;
  public static final int undoButton = R.id.undoButton;
  public static final int board_container = R.id.board_container;
  public static final int control_buttons = R.id.control_buttons;
  public static final int game_layout = R.id.game_layout;
  public static final int menu_bookmark1 = R.id.menu_bookmark1;
  public static final int menu_bookmark1_clear = R.id.menu_bookmark1_clear;
  public static final int menu_bookmark2 = R.id.menu_bookmark2;
  public static final int menu_bookmark2_clear = R.id.menu_bookmark2_clear;
  public static final int menu_bookmark3 = R.id.menu_bookmark3;
  public static final int menu_bookmark3_clear = R.id.menu_bookmark3_clear;
  public static final int menu_help = R.id.menu_help;
  public static final int menu_restart = R.id.menu_restart;
  public static final int menu_settings = R.id.menu_settings;
  public static final int menu_theme = R.id.menu_theme;
  public static final int undo_redo_buttons = R.id.undo_redo_buttons;
  public static final int won_done = R.id.won_done;
  public static final int won_next = R.id.won_next;
  public static final int won_share = R.id.won_share;
  public static final int zoom_buttons = R.id.zoom_buttons;
}
