package res;

/** Resource ids, as aapt generates them in R. */
public final class Strings {
  public static final int choose_difficulty = R.string.choose_difficulty;
  public static final int choose_grid_size = R.string.choose_grid_size;
  public static final int close = R.string.close;
  public static final int difficulty_format = R.string.difficulty_format;
  public static final int grid_size_format = R.string.grid_size_format;
  public static final int no_more_games = R.string.no_more_games;
  public static final int no_saved_game = R.string.no_saved_game;
  public static final int purchase_complete = R.string.purchase_complete;
  public static final int purchase_failed = R.string.purchase_failed;
  public static final int puzzle_type_format = R.string.puzzle_type_format;
  public static final int section_base_game = R.string.section_base_game;
  public static final int section_extra = R.string.section_extra;
  public static final int section_free = R.string.section_free;
  public static final int section_new = R.string.section_new;
  public static final int skip_to_message = R.string.skip_to_message;
  public static final int skip_to_title = R.string.skip_to_title;
  public static final int theme_contrast = R.string.theme_contrast;
  public static final int theme_normal = R.string.theme_normal;
  public static final int tutorial_message = R.string.tutorial_message;
  public static final int tutorial_skip = R.string.tutorial_skip;
  public static final int tutorial_start = R.string.tutorial_start;
  public static final int tutorial_title = R.string.tutorial_title;
  public static final int upsell_buy = R.string.upsell_buy;
  public static final int upsell_multiple = R.string.upsell_multiple;
  public static final int upsell_single = R.string.upsell_single;
  public static final int whats_new_ok = R.string.whats_new_ok;
  public static final int whats_new_title = R.string.whats_new_title;
  public static final int label_cairo = R.string.label_cairo;
  public static final int label_dsquare = R.string.label_dsquare;
  public static final int label_easy = R.string.label_easy;
  public static final int label_hard = R.string.label_hard;
  public static final int label_honeycomb = R.string.label_honeycomb;
  public static final int label_laves = R.string.label_laves;
  public static final int label_normal = R.string.label_normal;
  public static final int label_snowflake = R.string.label_snowflake;
  public static final int label_square = R.string.label_square;
}
