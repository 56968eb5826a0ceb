package com.renteto.slitherlink.common;

/**
 * Various problems that occur when loading "new" games
 */
public class GameParamsException extends Exception {
  /**
   * False through the public constructor; only the protected one can set it.
   */
  private boolean retryable;
  public GameParamsException(String message) { super(message); }
  protected GameParamsException(String message, boolean retryable) {
    super(message);
    this.retryable = retryable;
  }
  public boolean isRetryable() { return retryable; }
}
