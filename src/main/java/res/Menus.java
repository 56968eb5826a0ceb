package res;

/** Resource ids, as aapt generates them in R. */
public final class Menus {
  public static final int game_menu = R.menu.game_menu;
}
