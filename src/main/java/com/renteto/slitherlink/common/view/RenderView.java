/*
 * Hosts a BoardView in an Android View. It sizes the board's viewport from layout and turns
 * viewport and game-state change notifications into redraw requests. It draws the board while
 * holding the viewport's lock, and a ready listener fires when the view gets a positive size.
 */
package com.renteto.slitherlink.common.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;

import com.renteto.slitherlink.common.GameState;

public final class RenderView extends View implements
		BoardHostView, BoardViewport.ViewportListener, GameState.ChangeListener {

	private final BoardView render;
	private ReadyListener readyListener = null;
	private boolean ready = false;

	public RenderView(Activity parent, GameState state, BoardView render) {
		super(parent);

		this.render = render;
		render.getViewport().setListener(this);

		// Before Android P, a board that reports it is not buffered is drawn through a software
		// layer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			if (!render.isBuffered()) {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		state.addChangeListener(this);
	}

	@Override
	public void onAnimate(BoardViewport vp, Animation animation, BoardViewport.ViewportState newState) {
		startAnimation(animation);
	}

	@Override
	public void playAnimationAt(int bottomPadding) {
		startAnimation(render.getViewport().createResizeAnimation(bottomPadding));
	}

	@Override
	public void onChanged(BoardViewport vp) {
		requestRedraw();
	}

	@Override
	public void requestRedraw() {
		// Redraw requests are dropped until the viewport reports that it is ready.
		if (!render.getViewport().isReady()) {
			return;
		}

		// invalidate may only be called on the UI thread, so calls from any other thread go
		// through postInvalidate instead.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			invalidate();
		} else {
			postInvalidate();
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

	@Override
	public void onDraw(Canvas canvas) {
		if (canvas == null)
			return;

		// Holding the viewport's lock keeps drawing from overlapping other code that synchronizes
		// on the same viewport object.
		synchronized (render.getViewport()) {
			render.draw(canvas);
		}
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		if (width <= 0 || height <= 0) {
			ready = false;
			return;
		}

		render.getViewport().setSize(width, height);

		// The listener fires only on the change from not ready to ready. A zero width or height
		// resets ready, so the next positive size fires it again.
		if (!ready && readyListener != null) {
			readyListener.onReady();
		}

		ready = true;
		requestRedraw();
	}

	@Override
	public void setOnReadyListener(ReadyListener listener) {
		readyListener = listener;
	}
}
