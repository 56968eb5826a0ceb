/*
 * Abstract application that runs the static app setup when the process starts and holds the game
 * sources, variant and unlocks for subclasses. onCreate initializes AppInfo and the server API.
 * The variant and unlocks stay null until a subclass calls initialize, which builds them through
 * the two abstract factories. initialize then hands the unlocks a private preferences file and the
 * shared game storage.
 */
package com.renteto.slitherlink.common;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import res.R;
import ui.GameSource;

public abstract class BaseApplication extends Application {
  private static final String TAG = BaseApplication.class.getName();
	
  private GameUnlocks unlocks = null;
  private GameVariant variant = null;
  private List<GameSource> sources = null;

  /**
   * Sources are listed in a fixed order: built-in raw resource first, then local, then API.
   */
  private List<GameSource> createSources() {
    List<GameSource> result = new ArrayList<GameSource>(3);
    StaticGameSource builtInSource = new StaticGameSource(
        new StaticGameSource.StreamSource() {
          @Override
          public InputStream open() {
            // Opens a fresh stream on the raw puzzles resource on every open() call.
            return getResources().openRawResource(R.raw.puzzles);
          }
        });
    result.add(builtInSource);
    result.add(new LocalGameSource());
    result.add(new ApiGameSource());
    return result;
  }

  protected GameUnlocks getUnlocks() {
	  return unlocks;
  }

  protected List<GameSource> getSources() {
    if (this.sources == null) {
      // Built on the first call and reused after that.
      this.sources = createSources();
    }
	  return sources;
  }

  protected GameVariant getVariant() {
	  return variant;
  }

  protected abstract GameVariant createVariant();
  protected abstract GameUnlocks createUnlocks();

  protected void initialize() {
    // A non-null variant marks initialization, so repeat calls log and create nothing.
    if (this.variant != null) {
      Log.e(TAG, "Application is already initialized!");
      return;
    }
    this.variant = createVariant();

    this.unlocks = createUnlocks();
    this.unlocks.init(getSharedPreferences("gcontrol", Context.MODE_PRIVATE),
        GameStorage.getInstance(this));
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Must run before the log line below, because getAppInfo reads the fields that init fills in.
    AppInfo.init(this);
    ServerApi.setContext(this);
    
    Log.d(TAG, "=-> Slitherlink AppInfo: " + AppInfo.getAppInfo());
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
	unlocks.onLoad();
  }
}
