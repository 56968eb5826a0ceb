package com.renteto.slitherlink.common;

import grid.Edge;
import grid.GameGrid;
import ui.GameSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Make a puzzle on the device with the native generator (LoopyLib): the same params give the same
 * puzzle.
 */
public class LocalGameSource extends GameSource {
  @Override public boolean isAvailable(GameParams params) { return params.level >= 1; }

  @Override public GameState fetchPuzzle(GameParams params)
      throws GameParamsException {
    GameGrid grid = GameGrid.create(params, null);
    final int faceCount = grid.faces.size();

    // The grid as gameCreateRaw reads it: "<params>;<face count>;<a>,<b>;<a>,<b>;..." with one
    // pair per edge in index order, the faces beside that edge, -1 for the outside.
    StringBuilder sb = new StringBuilder().append(params.toString()).append(';').append(faceCount);
    for (Edge e : grid.edges)
      sb.append(';').append(e.face1 == null ? -1 : e.face1.index)
        .append(',').append(e.face2 == null ? -1 : e.face2.index);

    // The loop encloses at most 60% of the faces; the difficulty's ordinal is the degree.
    final int limit = Math.max(1, faceCount * 3 / 5);
    final int[] cluesOut = new int[faceCount];
    String clues, solution;
    try {
      String raw = LoopyLib.gameCreateRaw(sb.toString(), params.difficulty.ordinal(), limit, cluesOut);
      final int split = raw == null ? -1 : raw.indexOf('S');
      if (split < 0)
        throw new GameParamsException("No puzzle made for '" + params + "'");
      clues = LoopyLib.decodeClues(raw.substring(0, split));
      solution = LoopyLib.parseSolution(raw.substring(split));
    } catch (GameFailure e) {
      throw new GameParamsException("LoopyLib: " + e.getMessage());
    }

    // Every shown clue must be the face's clue the library reported.
    boolean agrees = clues.length() == faceCount;
    for (int i = 0; agrees && i < faceCount; i++)
      agrees = clues.charAt(i) == '0' || clues.charAt(i) - '1' == cluesOut[i];
    if (!agrees)
      throw new GameParamsException("LoopyLib: clues disagree for '" + params + "'");

    try {
      JSONObject json = new JSONObject();
      json.put("v", 1);
      json.put("p", params.toString());
      json.put("c", GameState.compressRuns(clues));
      json.put("z", GameState.compressRuns(solution));
      if (params.type.hasRotation())
        json.put("g", grid.toJson());
      return GameState.fromSavedState(json.toString());
    } catch (JSONException e) {
      throw new GameParamsException("JSON: " + e.getMessage());
    }
  }
}
