package render;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.renteto.slitherlink.common.ActivityGameSettings;
import com.renteto.slitherlink.common.GameState;
import com.renteto.slitherlink.common.view.BoardView;
import com.renteto.slitherlink.common.view.GameSurfaceView;
import com.renteto.slitherlink.common.view.RenderView;

/**
 * Makes the board surface chosen by the st_render setting: "surface" draws on a GameSurfaceView
 * from its own thread; "view" and "auto" draw in a plain RenderView.
 */
public final class RendererFactory {
  private static boolean hardwareAccelerated;

  /** Returns a View that is a BoardHostView. */
  public static View create(Activity activity, GameState game, BoardView render) {
    hardwareAccelerated = (activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0;
    if ("surface".equals(ActivityGameSettings.Setting.ST_RENDER.getString()))
      return new GameSurfaceView(activity, game, render);
    return new RenderView(activity, game, render);
  }

  /** Whether the window of the last created surface is hardware accelerated. */
  public static boolean isHardwareAccelerated() {
    return hardwareAccelerated;
  }
}
