package res;

/** Resource ids, as aapt generates them in R. */
public final class Layouts {
  public static final int activity_game_menu = R.layout.activity_game_menu;
  public static final int catalog_section = R.layout.catalog_section;
  public static final int game_card = R.layout.game_card;
  public static final int generating_dialog = R.layout.generating_dialog;
  public static final int new_game_dialog = R.layout.new_game_dialog;
  public static final int no_more_games_dialog = R.layout.no_more_games_dialog;
  public static final int skip_to_dialog = R.layout.skip_to_dialog;
}
