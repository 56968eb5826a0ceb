/*
 * Serves puzzles from a bundled JSON array read through a StreamSource, after dropping lines that
 * start with "#". isAvailable reads the array once and caches the "p" code of each entry.
 * fetchPuzzle re-reads the stream on every call and returns the first entry whose "p" equals the
 * params code, parsed as a saved game state.
 */
package com.renteto.slitherlink.common;

import android.util.Log;

import ui.GameSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Load a pre-rigged puzzle in a JSON file
 */
public class StaticGameSource extends GameSource {
  /**
   * Must give a fresh stream on each call, because the content is read once for the cache and
   * again for each fetch; readContent closes it.
   */
  public interface StreamSource {
    InputStream open();
  }

  private final StreamSource source;
  /**
   * Null until the first isAvailable call. A read or parse error leaves it empty, so later checks
   * answer false without retrying.
   */
  private Map<String, Boolean> cache = null;

  StaticGameSource(StreamSource source) { super(); this.source = source; }

  private String readContent() throws IOException {
    InputStream input = source.open();
    BufferedReader reader = new BufferedReader(new InputStreamReader(input), 8192);
    String line;
    StringBuilder content = new StringBuilder();
    // Lines are joined with no separator, and only lines starting with "#" at the very first
    // character are dropped.
    while ((line = reader.readLine()) != null) {
      if (line.startsWith("#"))
        continue;
      content.append(line);
    }
    input.close();
    return content.toString();
  }

  @Override public boolean isAvailable(GameParams params) {
    if (cache == null) {
      cache = new HashMap<>();

      try {
        JSONArray list = new JSONArray(readContent());

        for (int i = 0, n = list.length(); i < n; i++) {
          JSONObject entry = list.getJSONObject(i);
          if (entry.has("p"))
            cache.put(entry.getString("p"), true);
        }
      } catch (Exception e) {
        Log.e("GameCreatorStatic", "Exception: " + e);
        e.printStackTrace();
        cache.clear();
      }
    }
    // Matches the full code, level included, so each entry serves exactly one level.
    return (cache.containsKey(params.toString()));
  }

  @Override public GameState fetchPuzzle(GameParams params)
      throws GameParamsException {
    final String gp = params.toString();
    try {
      JSONArray list = new JSONArray(readContent());

      String saved = null;
      for (int i = 0, n = list.length(); i < n; i++) {
        JSONObject entry = list.getJSONObject(i);
        if (entry.has("p") && entry.getString("p").equals(gp)) {
          saved = entry.toString();
          break;
        }
      }

      if (saved == null)
        throw new GameParamsException("Strange -- no game available for '" + params + "'");

      return GameState.fromSavedState(saved);
    } catch (GameParamsException e) {
      throw e;
    } catch (Exception e) {
      throw new GameParamsException("Error building '" + params + "': " + e.getMessage());
    }
  }
}
