/*
 * Checks the puzzle model directly, with no screen involved. It builds a grid for every tiling and
 * size, and checks that locally generated puzzles agree with the solution `TestApp` reports and
 * end solved once its lines are drawn. It also checks that generation repeats for equal params,
 * and that a saved and reloaded state keeps the board and judges the next move the same way.
 */
package com.renteto.slitherlink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import grid.Dot;
import grid.Edge;
import grid.Face;
import grid.GameGrid;

@RunWith(RobolectricTestRunner.class)
public class GameModelTest {
  @Before public void start() throws Exception {
    TestApp.start();
  }

  @Test public void everyTilingBuildsItsGridAtEachSize() throws Exception {
    // Covers every pair of tiling and size, with the difficulty and the last argument held fixed.
    // Because each edge's index must equal its list position, other tests can look up
    // `z.charAt(e.index)` and `edges.get(i)` directly.
    for (GameState.Tiling tiling : GameState.Tiling.values()) {
      for (GameGrid.Size size : GameGrid.Size.values()) {
        GameGrid grid = GameGrid.create(new GameParams(tiling, size, GameState.Difficulty.EASY, 1), null);
        String name = tiling + ":" + size;
        assertTrue(name, grid.faces.size() > 1);
        for (int i = 0; i < grid.edges.size(); i++) {
          Edge e = grid.edges.get(i);
          assertEquals(name, i, e.index);
          // A null face stands for the outside, so an edge on the boundary has one face, but never
          // zero faces.
          assertTrue(name, e.face1 != null || e.face2 != null);
          assertTrue(name, e.dot1 != null && e.dot2 != null && e.dot1 != e.dot2);
        }
      }
    }
  }

  @Test public void localPuzzlesLoadAgreeWithTheirSolutionAndSolve() throws Exception {
    for (GameState.Tiling tiling : GameState.Tiling.values()) {
      GameParams params = new GameParams(tiling, GameGrid.Size.SMALL, GameState.Difficulty.HARD, 3);
      GameState state = new LocalGameSource().fetchPuzzle(params);
      assertEquals(params, state.getPuzzle());
      String z = TestApp.solution(state);
      GameGrid grid = state.getGrid();
      boolean hidden = false;
      for (Face f : grid.faces) {
        int lines = 0;
        for (Edge e : f.edges)
          lines += z.charAt(e.index) - '0';
        int clue = state.getClue(f.index);
        // A negative clue is not shown. At least one face must be hidden, so the puzzle never
        // reveals every clue.
        hidden |= clue < 0;
        assertTrue(tiling + " face " + f.index, clue < 0 || clue == lines);
      }
      assertTrue(tiling.toString(), hidden);
      for (Edge e : grid.edges)
        if (z.charAt(e.index) == '1')
          state.setEdge(e, GameState.EdgeState.LINE, GameState.MoveType.NORMAL);
      assertTrue(tiling + " solved", state.isSolved());
    }
  }

  @Test public void sameParamsGiveTheSamePuzzle() throws Exception {
    GameParams params = new GameParams("sq:2:n:7");
    LocalGameSource source = new LocalGameSource();
    assertEquals(source.fetchPuzzle(params).saveState(), source.fetchPuzzle(params).saveState());
    // Params that differ only in their last field must give a different puzzle.
    assertNotEquals(source.fetchPuzzle(params).saveState(),
        source.fetchPuzzle(new GameParams("sq:2:n:8")).saveState());
  }

  /** Two closed loops make three regions; a line drawn elsewhere next is no error. */
  @Test public void reloadKeepsTheBoardAndJudgesTheNextMoveAsBefore() throws Exception {
    GameState state = TestApp.blank("hc:2:e:1", false);
    state.setAutoMarkEmpty(true);
    GameGrid grid = state.getGrid();
    Face a = grid.faces.get(0), b = null;
    // `b` is the first face sharing no dot with `a`, so the two loops drawn next cannot touch.
    for (Face f : grid.faces)
      if (b == null && apart(f, a, null))
        b = f;
    for (Face f : new Face[] {a, b})
      for (Edge e : f.edges)
        state.setEdge(e, GameState.EdgeState.LINE, GameState.MoveType.NORMAL);
    Edge next = null;
    // `next` must have real faces on both sides that share no dot with `a` or `b`. Because `apart`
    // rejects null, a boundary edge is never chosen.
    for (Edge e : grid.edges)
      if (next == null && apart(e.face1, a, b) && apart(e.face2, a, b))
        next = e;

    GameState reloaded = GameState.fromSavedState(state.saveState());
    for (Edge e : grid.edges)
      assertEquals(state.getEdgeState(e.index), reloaded.getEdgeState(e.index));
    state.setEdge(next, GameState.EdgeState.LINE, GameState.MoveType.NORMAL);
    // The edge is looked up by index through the reloaded state's own grid rather than by reusing
    // `next`.
    reloaded.setEdge(reloaded.getGrid().edges.get(next.index), GameState.EdgeState.LINE,
        GameState.MoveType.NORMAL);
    assertFalse(state.isErrorEdge(next.index));
    assertFalse(reloaded.isErrorEdge(next.index));
  }

  /** True when face f (null: the outside) shares no dot with a or b. */
  private static boolean apart(Face f, Face a, Face b) {
    // The outside counts as not apart, so a caller testing both faces of an edge skips edges on
    // the boundary.
    if (f == null)
      return false;
    for (Dot d : f.dots)
      if (a.dots.contains(d) || (b != null && b.dots.contains(d)))
        return false;
    return true;
  }
}
