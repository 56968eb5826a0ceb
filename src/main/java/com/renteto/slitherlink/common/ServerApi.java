package com.renteto.slitherlink.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Game creation requests (to ServiceGameCreator) and calls to the API server. The server is the
 * app preference "api_server", a base URL such as "http://127.0.0.1:8080" (no trailing slash).
 * Without it callApi fails retryably and submitScore/fetchParScore do nothing.
 * Scores: GET /api/score.json?op=s&gp=<params>&t=<ms>; par: GET /api/score.json?op=p&gp=<params>,
 * answered by {"par":ms,"count":n,"time":ms,"source":"..."}.
 */
public final class ServerApi {
  private static final String TAG = "ServerApi";
  static final String PREF_SERVER = "api_server";

  private static Context context;

  private ServerApi() {}

  public static void setContext(Context c) {
    context = c;
  }

  /**
   * Asks for count levels from params on: params alone at priority 20 (front of the queue, someone
   * waits for it), then the next count - 1 levels as one batch at priority 0, behind what is queued.
   */
  public static void requestGames(GameParams params, int count) {
    context.startService(creatorIntent(20).putExtra("params", params.toString()));

    GameParams[] next = new GameParams[Math.max(0, count - 1)];
    for (int i = 0; i < next.length; i++)
      next[i] = new GameParams(params, params.level + i + 1);
    startBatchGameCreation(next, 0);
  }

  /** Creates the desired level and the next ones, count levels in all (as requestGames). */
  public static void startGameCreation(GameParams params, int count) {
    requestGames(params, count);
  }

  /** Queues the batch in its order at one priority (20 would reverse it, see ServiceGameCreator). */
  public static void startBatchGameCreation(GameParams[] batch, int priority) {
    if (batch.length == 0)
      return;
    String[] serials = new String[batch.length];
    for (int i = 0; i < batch.length; i++)
      serials[i] = batch[i].toString();
    context.startService(creatorIntent(priority).putExtra("gpjson", serials));
  }

  private static Intent creatorIntent(int priority) {
    return new Intent(context, ServiceGameCreator.class)
        .setAction("com.renteto.slitherlink.action.GAME_CREATE")
        .putExtra("priority", priority);
  }

  private static String serverUrl() {
    SharedPreferences prefs = AppInfo.getAppPrefs();
    return prefs == null ? null : prefs.getString(PREF_SERVER, null);
  }

  /** GET on the API server; any failure is a retryable GameParamsException. Not on the UI thread. */
  public static JSONObject callApi(String pathAndQuery) throws GameParamsException {
    String base = serverUrl();
    if (base == null)
      throw new GameParamsException("No API server set", true);

    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(30000);
      int code = conn.getResponseCode();
      if (code != 200)
        throw new GameParamsException("API server answered " + code + " to " + pathAndQuery, true);

      ByteArrayOutputStream body = new ByteArrayOutputStream();
      InputStream in = conn.getInputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; )
        body.write(buf, 0, n);
      in.close();
      return new JSONObject(body.toString("UTF-8"));
    } catch (IOException | JSONException e) {
      throw new GameParamsException("API call " + pathAndQuery + " failed: " + e, true);
    } finally {
      if (conn != null)
        conn.disconnect();
    }
  }

  /** Sends the solved time in the background; failures are only logged. */
  public static void submitScore(GameParams params, final long ms) {
    if (serverUrl() == null)
      return;
    final String gp = params.toString();
    new Thread() {
      @Override public void run() {
        try {
          callApi("/api/score.json?op=s&gp=" + gp + "&t=" + ms);
        } catch (GameParamsException e) {
          Log.w(TAG, "Score not sent: " + e.getMessage());
        }
      }
    }.start();
  }

  /** Asks for the par in the background and answers with the in-app broadcast PAR_RECEIVED. */
  public static void fetchParScore(GameParams params) {
    if (serverUrl() == null)
      return;
    final String gp = params.toString();
    final Context ctx = context;
    new Thread() {
      @Override public void run() {
        try {
          JSONObject par = callApi("/api/score.json?op=p&gp=" + gp);
          ctx.sendBroadcast(new Intent("com.renteto.slitherlink.broadcast.PAR_RECEIVED")
              .setPackage(ctx.getPackageName())
              .putExtra("params", gp)
              .putExtra("parValue", par.getLong("par"))
              .putExtra("parCount", par.getLong("count"))
              .putExtra("parTime", par.getLong("time"))
              .putExtra("parSource", par.getString("source")));
        } catch (GameParamsException | JSONException e) {
          Log.w(TAG, "No par: " + e.getMessage());
        }
      }
    }.start();
  }
}
