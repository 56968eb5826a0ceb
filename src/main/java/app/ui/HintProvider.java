package app.ui;

import com.renteto.slitherlink.common.GameParams;
import com.renteto.slitherlink.common.GameParamsException;
import com.renteto.slitherlink.common.GameState;

/**
 * Provider of board fill hints.
 * 
 */
public abstract class HintProvider {

	/**
	 * Provides a puzzle hint using the given game parameters.
	 * @param gParams The game parameters to provide a hint for.
	 * @return The hint state.
	 * @throws GameParamsException If no hint could be created from the given parameters.
	 */
	public abstract GameState findHint(final GameParams gParams) throws GameParamsException;

	/**
	 * Check to see if a hint is available for the specified game
	 * parameters.
	 * 
	 * @param gParams The parameters to check.
	 * @return <code>true</code> if a hint is available.
	 */
	public abstract boolean hasHint(final GameParams gParams);
}
