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
  private static final String TAG = "f";
	
  private GameUnlocks engine = null;
  private GameVariant host = null;
  private List<GameSource> sources = null;

  private List<GameSource> createSources() {
    // Sources are ordered as built-in puzzles from the raw resource, then local storage, then the
    // remote API. The raw resource is reopened on each open() call.
    List<GameSource> result = new ArrayList<GameSource>(3);
    StaticGameSource builtInSource = new StaticGameSource(
        new StaticGameSource.StreamSource() {
          @Override
          public InputStream open() {
            return getResources().openRawResource(R.raw.puzzles);
          }
        });
    result.add(builtInSource);
    GameSource localStorageSource = new LocalGameSource();
    result.add(localStorageSource);
    GameSource remoteSource = new ApiGameSource();
    result.add(remoteSource);
    return result;
  }

  protected GameUnlocks getEngine() {
	  return engine;
  }

  protected List<GameSource> getSources() {
    // Built on the first call; later calls return the same list.
    if (this.sources == null) {
      this.sources = createSources();
    }
	  return sources;
  }

  protected GameVariant getHost() {
	  return host;
  }

  protected abstract GameVariant createHost();
  protected abstract GameUnlocks createEngine();

  protected void initialize() {
    // A non-null host marks initialization, so repeat calls log and create nothing.
    if (this.host != null) {
      Log.e(TAG, "Application is already initialized!");
      return;
    }
    this.host = createHost();

    this.engine = createEngine();
    this.engine.init(getSharedPreferences("gcontrol", Context.MODE_PRIVATE),
        GameStorage.getInstance(this));
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    // Must come before getAppInfo, which reads the fields init fills.
    AppInfo.init(this);
    ServerApi.setContext(this);
    
    Log.d(TAG, "=-> Slitherlink AppInfo: " + AppInfo.getAppInfo());
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
	engine.onLoad();
  }
}
