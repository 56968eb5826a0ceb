/*
 * Gets a new puzzle by asking the API server to generate it. A grid built from the params gives
 * the abstract width and height. These, the params code and the app info go into a query string,
 * and the JSON reply is parsed as a saved game state.
 */
package com.renteto.slitherlink.common;

import grid.GameGrid;
import ui.GameSource;

import org.json.JSONObject;

/**
 * Use the puzzle creation support in the API server
 */
public class ApiGameSource extends GameSource {
  /**
   * Reports every params as available, so this source never declines a request up front.
   */
  @Override public boolean isAvailable(GameParams params) { return true; }

  @Override public GameState fetchPuzzle(GameParams params)
      throws GameParamsException {
    // Level 0 means no level is chosen; GameParams setters reset it to 0, so such params are
    // refused before any server call.
    if (params.level == 0)
      throw new GameParamsException("Game params must have a level number");

    GameGrid grid = GameGrid.create(params, null);

    final int width = grid.getAbstractWidth(), height = grid.getAbstractHeight();
    StringBuilder sb = new StringBuilder()
      .append("/api/puzzle.json")
      .append("?op=g")
      .append("&gm=sl")
      .append("&gp=").append(params.toString())
      .append("&sz=").append(width).append(":").append(height)
      .append("&v=").append(AppInfo.getAppInfo());
    JSONObject saved = ServerApi.callApi(sb.toString());

    return GameState.fromSavedState(saved.toString());
  }
}
