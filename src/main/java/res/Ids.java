package res;

/** Resource ids, as aapt generates them in R. */
public final class Ids {
  public static final int base_game_section_cards = R.id.base_game_section_cards;
  public static final int base_game_section_header = R.id.base_game_section_header;
  public static final int card_badge = R.id.card_badge;
  public static final int card_mask = R.id.card_mask;
  public static final int card_preview = R.id.card_preview;
  public static final int card_price = R.id.card_price;
  public static final int card_title = R.id.card_title;
  public static final int catalog_list = R.id.catalog_list;
  public static final int continue_button = R.id.continue_button;
  public static final int difficulty_button = R.id.difficulty_button;
  public static final int extra_section_cards = R.id.extra_section_cards;
  public static final int extra_section_header = R.id.extra_section_header;
  public static final int free_section_cards = R.id.free_section_cards;
  public static final int free_section_header = R.id.free_section_header;
  public static final int game_preview = R.id.game_preview;
  public static final int grid_size_button = R.id.grid_size_button;
  public static final int logo = R.id.logo;
  public static final int menu_help = R.id.menu_help;
  public static final int menu_settings = R.id.menu_settings;
  public static final int menu_skip_to = R.id.menu_skip_to;
  public static final int menu_theme = R.id.menu_theme;
  public static final int menu_tutorial = R.id.menu_tutorial;
  public static final int new_section_cards = R.id.new_section_cards;
  public static final int new_section_header = R.id.new_section_header;
  public static final int next_saved_button = R.id.next_saved_button;
  public static final int no_more_games_message = R.id.no_more_games_message;
  public static final int play_button = R.id.play_button;
  public static final int previous_saved_button = R.id.previous_saved_button;
  public static final int puzzle_type_button = R.id.puzzle_type_button;
  public static final int saved_game_description = R.id.saved_game_description;
  public static final int saved_game_time = R.id.saved_game_time;
  public static final int section_title = R.id.section_title;
  public static final int skip_to_input = R.id.skip_to_input;
  public static final int skip_to_message = R.id.skip_to_message;
  public static final int suggestion_preview = R.id.suggestion_preview;
  public static final int suggestion_section = R.id.suggestion_section;
  public static final int suggestion_text = R.id.suggestion_text;
  public static final int toolbar = R.id.toolbar;
  public static final int upsell_button = R.id.upsell_button;
  public static final int upsell_message = R.id.upsell_message;
  public static final int upsell_preview = R.id.upsell_preview;
  public static final int upsell_section = R.id.upsell_section;
}
