package app.ui;

import com.renteto.slitherlink.common.GameParams;
import com.renteto.slitherlink.common.GameParamsException;
import com.renteto.slitherlink.common.GameState;

/**
 * Provider of puzzles.
 * 
 */
public abstract class HintProvider {

	/**
	 * Provides a puzzle for the given game parameters.
	 * @param gParams The game parameters to provide a puzzle for.
	 * @return The puzzle state.
	 * @throws GameParamsException If no puzzle could be created from the given parameters.
	 */
	public abstract GameState fetchPuzzle(final GameParams gParams) throws GameParamsException;

	/**
	 * Check to see if a puzzle is available for the specified game
	 * parameters.
	 * 
	 * @param gParams The parameters to check.
	 * @return <code>true</code> if a puzzle is available.
	 */
	public abstract boolean isAvailable(final GameParams gParams);
}
