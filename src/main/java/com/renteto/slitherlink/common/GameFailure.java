package com.renteto.slitherlink.common;

/**
 * Unchecked failure of the puzzle library: bad clues, a bad solution or no random state.
 */
public class GameFailure extends RuntimeException {
  public GameFailure(String message) { super(message); }
}
