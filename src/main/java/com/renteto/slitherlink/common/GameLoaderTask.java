package com.renteto.slitherlink.common;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Async task which loads a puzzle, triggering its generation and retrying
 * while it is not available yet.
 */
public class GameLoaderTask extends AsyncTask<GameParams, Void, GameState> {
  private static final String TAG = GameLoaderTask.class.getName();

  /**
   * Held weakly so the task does not keep the listener alive; the result is dropped if it is gone.
   */
  private WeakReference<GameLoadListener> listenerRef;

  public static void start(GameParams params, GameLoadListener listener) {
    new GameLoaderTask(listener).execute(params);
  }

  private GameLoaderTask(GameLoadListener listener) {
    super();
    this.listenerRef = new WeakReference<>(listener);
  }

  @Override protected GameState doInBackground(GameParams... params) {
    GameParams gp = params[0];
    if (gp == null)
      return null;

    // 10 rounds of 4 tries, 250 ms apart, give about 10 seconds in all. Creation is requested on
    // the first try of every second round, about every 2 seconds. After 40 failures the result is
    // null.
    for (int i = 0; i < 10; i++) {
      for (int attempt = 0; attempt < 4; attempt++) {  // Give 1 second max before trying to re-create the game
        try {
          return AppInfo.getStore().loadGame(gp);
        } catch (GameParamsException e) {
          Log.d(TAG, "--- no game '" + gp + "' yet, waiting " + i + "/" + attempt);
          if (attempt == 0 && (i % 2) == 0) {
            // Create the desired level and the next ones
            ServerApi.startGameCreation(gp, 10);
          }
          try {
            Thread.sleep(250);
          } catch (InterruptedException f) {
            // Ignore
          }
        }
      }
    }
    return null;
  }

  /**
   * Called on the UI thread. If the listener is gone, neither callback runs.
   */
  @Override protected void onPostExecute(GameState gameState) {
    final GameLoadListener listener = listenerRef.get();
    if (listener != null) {
      if (gameState != null)
        listener.onLoaded(gameState);
      else
        listener.onFailed();
    }
  }

  public interface GameLoadListener {
    void onLoaded(GameState state);
    void onFailed();
  }
}
