package ui;

import app.ui.HintProvider;
import com.renteto.slitherlink.common.GameParams;
import com.renteto.slitherlink.common.GameParamsException;
import com.renteto.slitherlink.common.GameState;

/**
 * A source of puzzles. The application keeps its sources in one list that the creator service
 * reads as hint providers.
 */
public abstract class GameSource extends HintProvider {
  public abstract boolean isAvailable(GameParams params);

  public abstract GameState fetchPuzzle(GameParams params) throws GameParamsException;

  @Override public boolean hasHint(final GameParams gParams) { return isAvailable(gParams); }

  @Override public GameState findHint(final GameParams gParams) throws GameParamsException {
    return fetchPuzzle(gParams);
  }
}
