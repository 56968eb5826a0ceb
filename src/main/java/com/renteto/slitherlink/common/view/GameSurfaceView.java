/*
 * Draws a BoardView onto a SurfaceView from its own looper thread. Changes to the game state or
 * the viewport call requestRedraw, which posts a draw message to the handler that the render
 * thread creates in run(). surfaceCreated starts a render thread, or reuses one that has not
 * terminated. surfaceDestroyed stops drawing and posts a stop message that quits the thread's
 * looper. onSizeChanged passes the size to the viewport and notifies the ready listener the first
 * time the view gets a non-zero size.
 */
package com.renteto.slitherlink.common.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;

import com.renteto.slitherlink.common.GameState;

import java.lang.ref.WeakReference;

public final class GameSurfaceView extends SurfaceView
        implements BoardHostView, BoardViewport.ViewportListener, SurfaceHolder.Callback, GameState.ChangeListener {

    /* Messages handled by the render thread */
    private static final int MSG_STOP = 0;
    /**
     * requestRedraw removes any queued draw message before posting a new one, so at most one draw
     * is pending.
     */
    private static final int MSG_DRAW = 1;

    private final BoardView render;

    private RenderThread renderThread;
    /**
     * The render thread writes this and the UI thread reads it. It stays null until that thread
     * has prepared its looper, and draw requests made before then are dropped.
     */
    private volatile RenderHandler handler;
    /**
     * True while the last onSizeChanged reported positive dimensions, so onReady fires only when
     * the view goes from unsized to sized.
     */
    private boolean sized;
    private ReadyListener readyListener;

    public GameSurfaceView(Activity context, GameState state, BoardView render) {
        super(context);
        sized = false;
        readyListener = null;

        this.render = render;
        /* Repaint whenever the game state or the viewport changes */
        state.addChangeListener(this);
        render.getViewport().setListener(this);
        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onAnimate(BoardViewport port, Animation anim, BoardViewport.ViewportState toState) {
        startAnimation(anim);
    }

    @Override
    public void playAnimationAt(int bottomPadding) {
        startAnimation(render.getViewport().createResizeAnimation(bottomPadding));
    }

    @Override
    public void onChanged(BoardViewport viewport) {
        requestRedraw();
    }

    @Override
    public void requestRedraw() {
        if (!render.getViewport().isReady()) { // Not ready to draw yet.
            return;
        }

        if (handler != null) {
            // Replacing a pending draw merges a burst of change events into a single frame.
            handler.removeMessages(MSG_DRAW);
            handler.sendEmptyMessage(MSG_DRAW);
        }
    }

    @Override
    public void onChanged() {
        requestRedraw();
    }

    @Override
    public BoardView getRender() {
        return render;
    }

    public void drawTo(Canvas canvas) {
        if (canvas == null) { return; }
        render.draw(canvas);
    }

    /**
     * Being static, it holds no reference to the outer view, and the weak reference does not keep
     * the thread reachable.
     */
    private static class RenderHandler extends Handler {
        WeakReference<RenderThread> threadRef;

        RenderHandler(RenderThread thread) {
            this.threadRef = new WeakReference<>(thread);
        }
        @Override
        public void handleMessage(Message msg) {
            RenderThread thread = threadRef.get();
            try {
                switch (msg.what) {
                    case MSG_STOP: {
                        // This runs on the render thread, so quitting this looper lets run()
                        // return.
                        Looper myLooper = Looper.myLooper();
                        if (myLooper != null) {
                            myLooper.quit();
                        }
                        break;
                    }

                    case MSG_DRAW: {
                        if (thread != null) {
                            thread.drawFrame();
                        }
                        break;
                    }
                }
            }
            catch (Exception e) {
                Log.e("Slitherlink.GameView/S", "Caught an exception in the worker thread: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            render.getViewport().setSize(w, h);

            // For example, sizes 0x0 then 800x600 fire onReady, and a later 800x700 does not. A
            // zero size clears sized, so the next positive size fires onReady again.
            if (!sized && readyListener != null) {
                readyListener.onReady();
            }

            sized = true;
            requestRedraw();
        } else {
            sized = false;
        }
    }

    @Override
    public void setOnReadyListener(ReadyListener listener) {
        this.readyListener = listener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A thread that ended after a stop message reports TERMINATED and is replaced.
        if (renderThread == null || renderThread.getState() == Thread.State.TERMINATED) {
            renderThread = new RenderThread(this, holder);
            renderThread.start();
        }
        // This draws one frame directly, without going through the handler. A thread kept from a
        // surface destroyed before its handler existed runs again.
        renderThread.setRunning(true);
        requestRedraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (renderThread != null) {
            renderThread.setRunning(false);
        }
        // The stop message and the reset of renderThread happen only once the handler exists.
        if (handler != null) {
            handler.sendEmptyMessage(MSG_STOP);
            renderThread = null;
        }
    }

    private class RenderThread extends Thread {
        private volatile boolean running;
        private final GameSurfaceView view;
        private final SurfaceHolder holder;

        RenderThread(GameSurfaceView view, SurfaceHolder holder) {
            this.view = view;
            this.holder = holder;
            this.running = false;
        }

        private void drawFrame() {
            // Once the surface is destroyed, running is false and queued draws are skipped.
            if (!running) { return; }
            Canvas canvas = null;
            try {
                // lockCanvas may return null; drawTo ignores null, and only a locked canvas is
                // unlocked.
                canvas = holder.lockCanvas();
                // The holder is locked first, then the viewport, so the viewport cannot change
                // mid-frame.
                synchronized (holder) {
                    synchronized (render.getViewport()) {
                        view.drawTo(canvas);
                    }
                }
            }
            finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        public void setRunning(boolean running) {
            this.running = running;
            if (running) {
                drawFrame();
            }
        }

        @Override
        public void run() { // Worker thread that processes draw and stop messages
            // The looper must exist before the handler is created, since the handler binds to this
            // thread's looper.
            Looper.prepare();

            final RenderHandler own = new RenderHandler(this);
            // Publishing the handler lets the UI thread's requestRedraw reach this thread.
            handler = own;

            // Blocks here until MSG_STOP quits the looper.
            Looper.loop();

            // A newer thread may have set its own handler meanwhile; that one stays.
            if (handler == own) {
                handler = null;
            }
        }
    }

}
