package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.renteto.slitherlink.common.GameState;

import grid.GameGrid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the viewport state of the board, including panning, positioning, sizing, etc.
 */
public class BoardViewport {

	public interface ChangeListener {
		void onUpdated(BoardViewport viewport);
	}

	public interface ViewportListener {
		/**
		 * The listener is expected to run the animation; targetState is null for pan clamps.
		 */
		void onAnimate(BoardViewport viewport, Animation animation, ViewportState targetState);

		void onChanged(BoardViewport viewport);
	}

	// Viewport management
	public static class ViewportState {
		private final long x;
		private final long y;
		private final int zoom;

		ViewportState(long centerX, long centerY, int scale) {
			x = centerX;
			y = centerY;
			zoom = scale;
		}

		long getX() {
			return x;
		}

		long getY() {
			return y;
		}

		boolean hasZoom() {
			return zoom > 0;
		}

		public JSONObject toJson() throws JSONException {
			return new JSONObject().put("x", x).put("y", y).put("z", zoom);
		}

		public ViewportState(JSONObject json) {
			// Null input gives all zeros, so hasZoom is false and applyPosition ignores the state.
			if (json == null) {
				json = new JSONObject();
			}
			this.x = json.optLong("x", 0);
			this.y = json.optLong("y", 0);
			// Data with an "s" key is read as a double and rounded. toJson always writes "z".
			if (json.has("s")) {
				this.zoom = (int) Math.round(
						json.optDouble("s", 0));
			} else {
				this.zoom = json.optInt("z", 0);
			}
		}

	}

	// Layout and positioning cache

	/**
	 * Size of the board in pixels at the current zoom, without padding.
	 */
	private int scaledWidth, scaledHeight;

	/**
	 * Total width and height of the board content, including the extra padding
	 * that allows for panning
	 */
	private int contentWidth, contentHeight;

	/**
	 * Width of a single unit line; allows for reasonably logical scaling of drawing based on zoom
	 */
	private int lineWidth;

	/**
	 * Amount to offset cells, based on {@link #padFactor}
	 */
	private int cellPadding;
	private int alpha;
	private int fillAlpha;
	private int shadowAlpha;
	private String primaryText;
	private String secondaryText;
	private BoardPalette palette;
	private String themeName;
	// Layout and positioning metadata (scaling, bounds, etc.)

	/**
	 * Zoom factor of the display
	 */
	private float zoom, lastZoom, minZoom, maxZoom;
	/**
	 * Padding for x and y coordinates (relative to actual board size; 0 means none.
	 */
	private float padFactor = 2.5f;
	/**
	 * Radius factor for segments, based on zoom
	 */
	private float radiusFactor = 0.75f;
	private final Context context;
	// Viewport management

	private final GameState game;
	/**
	 * Additional scaling information for maintaining scale
	 */
	private final DisplayMetrics metrics;
	private final float snapStep;
	// Display data
	private int panX, panY;
	private int bottomPadding;
	// Rendering options
	private boolean showLabel = true;
	private boolean interactive = true;
	private boolean highlighted = false;
	private boolean showClues = false;
	private boolean focused = false;
	private boolean initialized = false;

	// Geometry data
	private boolean compact = false;
	private boolean centered = true;
	private int outlineColor = 0;
	// Position snap fraction values
	private float fracX = 0;
	private float fracY = 0;
	// Panning limits and measurements
	private int maxPanX = 0;
	private int maxPanY = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	private int leftMargin = 0;
	private int rightMargin = 0;
	private int topMargin = 0;
	private int bottomMargin = 0;
	private boolean hasSize = false;
	private boolean hasMargins = false;
	// Drag state
	private boolean dragActive = false;
	private int dragStartX = 0;
	private int dragStartY = 0;
	private float dragStartZoom = 0;
	private ViewportListener listener = null;
	private ChangeListener changeListener = null;

	public BoardViewport(Context appContext, GameState state, DisplayMetrics displayMetrics) {
		context = appContext;
		game = state;
		metrics = displayMetrics;
		// Truncated to whole pixels, e.g. density 2.625 gives 4 × 2.625 = 10.5, stored as 10. Zoom
		// steps and the max zoom are built on this value.
		snapStep = (int) (4f * metrics.density);

		resetDefaults();
	}

	private int centerX() {
		return ((viewWidth - leftMargin - rightMargin) / 2) + leftMargin;
	}

	private int centerY() {
		// The bottomPadding strip is excluded from the height, then its amount is added back to
		// the offset.
		return ((viewHeight - bottomPadding - topMargin - bottomMargin) / 2)
				+ topMargin + bottomPadding;
	}

	private float toScreenX(long cellX, float zoomLevel) {
		// Cell coordinates are thousandths of a grid unit. Example: cellX 2500 at zoom 40 gives
		// 100 px plus cellPadding.
		return cellPadding + (cellX / 1000f * zoomLevel);
	}

	private float toScreenY(long cellY, float zoomLevel) {
		return cellPadding + (cellY / 1000f * zoomLevel);
	}

	private void notifyAnimation(Animation animation, ViewportState viewportState) {
		if (listener != null) {
			listener.onAnimate(this, animation, viewportState);
		}
	}

	private void notifyChanged() {
		if (listener != null) {
			listener.onChanged(this);
		}
		if (changeListener != null) {
			changeListener.onUpdated(this);
		}
	}

	/**
	 * Nothing is laid out until both setSize and setMargins have supplied values.
	 */
	private void refreshLayout() {
		if (!isReady()) {
			return;
		}

		// Restore the saved position once, on the first complete layout
		if (!initialized) {
			initialized = true;
			ViewportState savedView = game.getViewport();

			if (savedView == null) {
				resetZoom();
			} else {
				applyPosition(savedView, false);
			}
		}
		updateMetrics();
		computeLimits(false);
		clampPan(true);
		notifyChanged();
	}

	/**
	 * Get one number padding suitable for use with all edges
	 * of the game.
	 *
	 * @param zoom Amount to factor
	 * @return Amount to use for padding
	 */
	private int paddingFor(float zoom) {
		// Truncated. Example: zoom 52 with factor 2.5 gives 130 px.
		return (int) (padFactor * zoom);
	}

	private void recenter() {
		rescalePan(centerX(), centerY());
	}

	/**
	 * Update all measurements used for internal consistency,
	 * based on the current zoom factor.
	 */
	private synchronized void updateMetrics() {
		if (game == null) {
			return;
		}

		// Some padding for board to stay in view
		maxPanX = viewWidth / 3;
		maxPanY = viewHeight / 3;

		// Don't bother doing layout work if zoom hasn't changed
		if (lastZoom != 0 && Math.abs(lastZoom - zoom) < .01f) {
			return;
		}
		lastZoom = zoom;

		// Get relative (untransformed) board size
		GameGrid grid = game.getGrid();
		float gridWidth = grid.getMaxX() / 1000f;
		float gridHeight = grid.getMaxY() / 1000f;

		// Scale everything up for drawing
		scaledWidth = Math.round(gridWidth * zoom);
		scaledHeight = Math.round(gridHeight * zoom);
		lineWidth = Math.round(radiusFactor * zoom);
		cellPadding = paddingFor(zoom);

		// Add the padding on both sides
		contentWidth = scaledWidth + 2 * cellPadding;
		contentHeight = scaledHeight + 2 * cellPadding;

	}

	private void rescalePan(int pivotX, int pivotY) {
		if (zoom != lastZoom) {
			synchronized (this) {
				int prevWidth = contentWidth;
				int prevHeight = contentHeight;

				updateMetrics();

				// Keeps the content point under the pivot fixed on screen. Example: content 400 to
				// 800 px, panX 0, pivot 100 gives panX = 2 × 100 − 100 = 100. Relies on
				// contentWidth/Height from an earlier layout being non-zero.
				float rescaleX = (float) contentWidth / prevWidth;
				panX = (int) (rescaleX * (panX + pivotX) - pivotX);

				float rescaleY = (float) contentHeight / prevHeight;
				panY = (int) (rescaleY * (panY + pivotY) - pivotY);
			}
		}
	}

	private synchronized void computeLimits(boolean force) {
		if (game == null) {
			return;
		}

		updateMetrics();

		if (compact) {
			// Compact mode uses fixed dp limits and skips the fit-to-view calculation.
			minZoom = 4f * metrics.density;
			maxZoom = 100f * metrics.density;
			return;
		}

		GameGrid grid = game.getGrid();
		// Determine minimum zoom to allow for entire board to fit (using pan margin as well)
		int availableWidth = viewWidth - leftMargin - rightMargin;
		int availableHeight = viewHeight - bottomPadding - topMargin - bottomMargin;
		if (availableWidth > 0 && availableHeight > 0) {
			float gridWidth = grid.getMaxX() / 1000f;
			float gridHeight = grid.getMaxY() / 1000f;
			// Largest whole zoom at which the grid plus padding on both sides fits. Example: 1000
			// px available, grid 10 units wide, padFactor 2.5 gives 1000 / 15 = 66.
			int horizMax = (int) (availableWidth / (gridWidth + 2 * padFactor));
			int vertMax = (int) (availableHeight / (gridHeight + 2 * padFactor));

			// Restrict to the lesser of the two
			minZoom = (horizMax < vertMax) ? horizMax : vertMax;

			// But make it at least the snap step size
			if (minZoom < (int) (4 * metrics.density)) {
				minZoom = (int) (4 * metrics.density);
			}

		} else {
			minZoom = (int) (4 * metrics.density);
		}

		// Max zoom of 100, take into account minimum so
		// the minimum is on the "snap" grid
		maxZoom = Math.round(minZoom) % Math.round(snapStep) +
				(int) (100 * metrics.density / snapStep) * snapStep;
		if (maxZoom > (int) (100 * metrics.density)) {
			maxZoom -= snapStep;
		}

		// With force set, only the limits are refreshed and zoom is left as is.
		// createResizeAnimation uses this to read the new minZoom without jumping.
		if (!force) {
			// Enforce limits
			if (zoom < minZoom) {
				zoom = minZoom;
			} else if (zoom > maxZoom) {
				zoom = maxZoom;
			}

			updateMetrics();
		}
	}

	/**
	 * Set initial viewport options
	 */
	private void resetDefaults() {
		alpha = 255;
		fillAlpha = 255;
		shadowAlpha = 0;
		padFactor = 2.5f;
		radiusFactor = .75f;

		zoom = 26 * metrics.density;
		minZoom = (int) (4 * metrics.density);
		maxZoom = (int) (100 * metrics.density);
		lastZoom = 0;
		panX = 0;
		panY = 0;
	}

	int getPanX() {
		return panX;
	}

	public void setHighlighted(boolean value) {
		if (highlighted != value) {
			highlighted = value;
			notifyChanged();
		}
	}

	float getFracX() {
		return fracX;
	}

	public void setTheme(String theme) {
		if (theme == null) {
			theme = "light";
		}
		// Unknown names fall back to "light".
		if (!theme.equals("light") && !theme.equals("dark") &&
				!theme.equals("contrast")) {
			theme = "light";
		}

		// Keep current palette
		if (theme.equals(themeName)) {
			return;
		}

		switch (theme) {
			case "light":
				palette = new ThemeBoardPalette(context);
				break;
			case "dark":
				palette = new DarkBoardPalette(context);
				break;
			case "contrast":
				palette = new BrightBoardPalette(context);
				break;
		}
		themeName = theme;
		notifyChanged();
	}

	int getPanY() {
		return panY;
	}

	/**
	 * Apply already saved position state
	 *
	 * @param viewportState Viewport state object
	 * @param animate       True if animated
	 */
	public void applyPosition(ViewportState viewportState, boolean animate) {
		// Viewport specified?
		if (viewportState == null || !viewportState.hasZoom()) {
			return;
		}

		// Saved zoom is in dp; snapshot divides by density, and this multiplies back.
		float destZoom = viewportState.zoom * metrics.density;

		// Snap to edges (if close)
		float snapZoom = maxZoom;
		float zoomRange = maxZoom - minZoom;
		if (zoomRange > 0) {
			// Zooms within 2% of either end snap to the exact limit. Example: min 66, max 194
			// gives a 2.56 px band at each end, so canZoomIn/canZoomOut stay accurate after a
			// restore.
			double zoomPos = (destZoom - minZoom) / zoomRange;
			if (zoomPos < .02) {
				destZoom = minZoom;
			}

			if (zoomPos > .98) {
				destZoom = snapZoom;
			}
		}

		// cellPadding belongs to the current zoom, so the padding difference at the destination
		// zoom is added to get the position the board will have there.
		float padDelta = paddingFor(destZoom) - cellPadding;
		float boardX = toScreenX(viewportState.x, destZoom) + padDelta;
		float boardY = toScreenY(viewportState.y, destZoom) + padDelta;

		// Offset board to center and then track fractional values
		int offsetX = Math.round(boardX - centerX());
		int offsetY = Math.round(boardY - centerY());

		// Track non-pixel offsets for consistent scroll position
		fracX = boardX - centerX() - offsetX;
		fracY = boardY - centerY() - offsetY;

		if (animate) {
			notifyAnimation(new ResizeAnimation(zoom,
					destZoom, alpha, alpha, panX, offsetX, panY,
					offsetY), viewportState);
		} else {
			synchronized (this) {
				zoom = destZoom;
				panX = offsetX;
				panY = offsetY;
				updateMetrics();
			}
		}
	}

	float getFracY() {
		return fracY;
	}

	int getShadowAlpha() {
		return shadowAlpha;
	}

	/**
	 * This includes some margin for panning
	 *
	 * @return Height of board content as drawn
	 */
	int getContentHeight() {
		return contentHeight;
	}

	/**
	 * This includes some margin for panning
	 *
	 * @return Width of board content as drawn
	 */
	int getContentWidth() {
		return contentWidth;
	}

	int getCellPadding() {
		return cellPadding;
	}

	boolean isShowClues() {
		return showClues;
	}

	int getOutlineColor() {
		return outlineColor;
	}

	boolean isHighlighted() {
		return highlighted;
	}

	BoardPalette getPalette() {
		// A light palette is created on first use if no theme was set.
		if (palette == null) {
			setTheme(null);
		}
		return palette;
	}

	int getFillAlpha() {
		return fillAlpha;
	}

	public String getLabel() {
		return showLabel ? game.getPuzzle().getFullName(context.getResources()) : null;
	}

	/**
	 * Captures the point at the center of the visible area in cell units and the zoom rounded to
	 * dp.
	 */
	public ViewportState snapshot() {
		int normalizedX = centerX() + panX;
		int normalizedY = centerY() + panY;
		long boardX = toCellX(normalizedX);
		long boardY = toCellY(normalizedY);

		return new ViewportState(boardX,
				boardY,
				Math.round(zoom / metrics.density));
	}

	/**
	 * In pixels
	 *
	 * @return Current zoom factor of the board
	 */
	float getZoom() {
		return zoom;
	}

	float toScreenXAtZoom(long cellX) {
		return toScreenX(cellX, zoom);
	}

	float toScreenYAtZoom(long cellY) {
		return toScreenY(cellY, zoom);
	}

	boolean isReady() {
		return hasSize && hasMargins;
	}

	boolean isCentered() {
		return centered;
	}

	boolean canZoomIn() {
		return game != null && zoom < maxZoom;
	}

	boolean canZoomOut() {
		return game != null && zoom > minZoom;
	}

	void beginDrag(float startX, float startY) {
		dragActive = true;
		dragStartX = (int) startX;
		// The stored start point is the rescale pivot; its y is shifted by bottomPadding.
		dragStartY = (int) startY - bottomPadding;
		dragStartZoom = zoom;
	}

	void endDrag() {
		if (dragActive) {
			dragActive = false;
			clampPan(false);
			notifyChanged();
		}
	}

	/**
	 * Update zoom and pan based on a dragging gesture
	 *
	 * @param scaleFactor Z scale factor
	 */
	void dragTo(float scaleFactor) {
		if (!dragActive) {
			return;
		}

		// Scale is applied to the zoom at gesture start, not compounded per event, and clamped to
		// the limits.
		float newZoom = dragStartZoom * scaleFactor;
		if (newZoom > maxZoom) {
			newZoom = maxZoom;
		}
		if (newZoom < minZoom) {
			newZoom = minZoom;
		}

		// Changes under 0.1 px are dropped to avoid redundant rescale and notify calls.
		if (Math.abs(newZoom - zoom) > .1f) {
			synchronized (this) {
				zoom = newZoom;
				rescalePan(dragStartX, dragStartY);
			}
			notifyChanged();
		}
	}

	void zoomIn() {
		endDrag();
		if (zoom < maxZoom) {
			synchronized (this) {
				// Recording the pre-step zoom in lastZoom makes rescalePan see a change, recompute
				// metrics and rescale pan around the view center.
				lastZoom = zoom;

				zoom = lastZoom + snapStep;
				if (zoom > maxZoom) {
					zoom = maxZoom;
				}
				recenter();
				clampPan(true);
			}

			notifyChanged();
		}
	}

	void zoomOut() {
		endDrag();
		if (zoom > minZoom) {
			synchronized (this) {
				lastZoom = zoom;

				zoom = lastZoom - snapStep;
				if (zoom < minZoom) {
					zoom = minZoom;
				}
				recenter();
				clampPan(true);
			}

			notifyChanged();
		}
	}

	public void resetZoom() {
		endDrag();
		// Nothing happens, not even a notification, when already at minZoom.
		if (zoom > minZoom) {
			synchronized (this) {
				lastZoom = zoom;

				zoom = minZoom;
				recenter();
				clampPan(true);
			}

			notifyChanged();
		}
	}

	void setCompact(boolean isCompact) {
		this.compact = isCompact;
	}

	/**
	 * Ensure that the board content doesn't get panned out of view
	 */
	void clampPan(boolean fix) {
		int availableWidth = viewWidth - leftMargin - rightMargin;
		int availableHeight = viewHeight - bottomPadding - topMargin - bottomMargin;

		updateMetrics();

		int newPanX = panX;
		int newPanY = panY;


		// Content up to 2% larger than the available area is still centered and locked. Example:
		// 1000 px available centers content up to 1019 px.
		if (contentWidth < availableWidth * 1.02f) {
			// Space available; port width is limited and scrolling is locked to center horizontally
			newPanX = -((availableWidth - contentWidth) / 2 + leftMargin);
		} else if (panX < -(leftMargin + maxPanX)) {
			newPanX = -(leftMargin + maxPanX);
		} else if (panX + leftMargin + availableWidth > maxPanX + contentWidth) {
			newPanX = maxPanX + contentWidth - (availableWidth + leftMargin);
		}

		// see previous comments
		if (contentHeight < availableHeight * 1.02f) {
			newPanY = -((availableHeight - contentHeight) / 2 + topMargin + bottomPadding);
		} else if (panY < -(topMargin + bottomPadding + maxPanY)) {
			newPanY = -(topMargin + bottomPadding + maxPanY);
		} else if (panY + topMargin + bottomPadding +
				availableHeight > maxPanY + contentHeight) {

			newPanY = maxPanY + contentHeight - (availableHeight +
					topMargin + bottomPadding);
		}

		// Fix panning immediately
		if (panX == newPanX && panY == newPanY) {
			// Nothing to do
			return;
		} else if (fix) {
			synchronized (this) {
				panX = newPanX;
				panY = newPanY;
			}
		} else {
			// Animate change
			notifyAnimation(new PanAnimation(panX, newPanX, panY,
					newPanY), null);
		}
	}

	void setCentered(boolean value) {
		this.centered = value;
	}

	public Animation createFadeAnimation() {
		return new FadeAnimation();
	}

	public void setFocused(boolean value) {
		if (focused != value) {
			focused = value;
			notifyChanged();
		}
	}

	/**
	 * Get an animation that zooms the board out to fit above the given bottom padding.
	 *
	 * @param bPad Amount of shift for bottom padding
	 * @return Animation for the adjustment
	 */
	Animation createResizeAnimation(int bPad) {
		float currZoom;
		float targetZoom;
		int targetPanX;
		int targetPanY;
		int targetWidth;
		int targetHeight;
		// Zoom is set to the target only to measure content size at that zoom, then restored. This
		// way the animation starts from current metrics.
		synchronized (this) {
			bottomPadding = bPad;
			computeLimits(true);
			currZoom = zoom;

			targetZoom = minZoom;
			zoom = targetZoom;
			updateMetrics();
			targetWidth = contentWidth;
			targetHeight = contentHeight;
			zoom = currZoom;
			updateMetrics();
		}
		// Center the board in the area above the bottom padding
		targetPanX = -((viewWidth - leftMargin - rightMargin - targetWidth) / 2 + leftMargin);
		targetPanY = -((viewHeight - topMargin - bottomMargin - targetHeight -
				bPad) / 2 + topMargin + bPad);

		return new ResizeAnimation(zoom, targetZoom, alpha, 85,
				panX, targetPanX, panY, targetPanY);
	}

	public void setSize(int newWidth, int newHeight) {
		// Non-positive sizes mark the viewport not ready but keep the last dimensions. An
		// unchanged size does no layout.
		if (newWidth <= 0 || newHeight <= 0) {
			hasSize = false;
		} else if (!hasSize || newWidth != viewWidth || newHeight != viewHeight) {
			viewWidth = newWidth;
			viewHeight = newHeight;
			hasSize = true;
			refreshLayout();
		}
	}

	boolean isFocused() {
		return focused;
	}

	int getLineWidth() {
		return lineWidth;
	}

	public void setInteractive(boolean newValue) {
		if (interactive != newValue) {
			interactive = newValue;
			notifyChanged();
		}
	}

	public int getAlpha() {
		return alpha;
	}

	public void setShowLabel(boolean newValue) {
		if (showLabel != newValue) {
			showLabel = newValue;
			notifyChanged();
		}
	}

	/**
	 * @return Display density
	 */
	float getDensity() {
		return metrics.density;
	}

	void setLabels(String leftLabel, String rightLabel) {
		primaryText = leftLabel;
		secondaryText = rightLabel;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setMargins(int left, int top, int right, int bottom) {
		leftMargin = left;
		topMargin = top;
		rightMargin = right;
		bottomMargin = bottom;
		hasMargins = true;
		refreshLayout();
	}

	int getScaledHeight() {
		return scaledHeight;
	}

	void panBy(int deltaX, int deltaY) {
		synchronized (this) {
			panX += deltaX;
			panY += deltaY;
		}
	}

	int getScaledWidth() {
		return scaledWidth;
	}

	void setListener(ViewportListener viewportListener) {
		this.listener = viewportListener;
	}

	long toCellX(float screenX) {
		// Inverse of toScreenX at the current zoom, truncated toward zero.
		return (long) ((screenX - cellPadding) * 1000f / zoom);
	}

	void setChangeListener(ChangeListener boardChangeListener) {
		this.changeListener = boardChangeListener;
	}

	long toCellY(float screenY) {
		return (long) ((screenY - cellPadding) * 1000f / zoom);
	}

	public void setPadFactor(float factor) {
		// Negative factors fall back to the default 2.5.
		this.padFactor = (factor < 0) ? 2.5f : factor;
		// The padding and content size follow the new factor at once.
		lastZoom = 0;
		updateMetrics();
		notifyChanged();
	}

	String getPrimaryText() {
		return primaryText;
	}

	void setShowClues(boolean newValue) {
		if (showClues != newValue) {
			showClues = newValue;
			notifyChanged();
		}
	}

	String getSecondaryText() {
		return secondaryText;
	}

	void setOutlineColor(int newValue) {
		this.outlineColor = newValue;
	}

	/**
	 * Fades the board from transparent to opaque over 1200 ms.
	 */
	private class FadeAnimation extends Animation {
		FadeAnimation() {
			setInterpolator(new AccelerateInterpolator());
			setDuration(1200);
		}

		@Override
		public void applyTransformation(float interpolatedTime, Transformation transformation) {
			super.applyTransformation(interpolatedTime, transformation);

			float value = getInterpolator().getInterpolation(interpolatedTime);
			synchronized (BoardViewport.this) {
				alpha = Math.round(value * 255);
				fillAlpha = alpha;

				// Shadow fades out as the board fades in; the two always sum to about 255.
				shadowAlpha = 255 - Math.round(value * 255);
			}

			notifyChanged();
		}
	}

	/**
	 * Moves pan toward the clamped position over 150 ms.
	 */
	private class PanAnimation extends Animation {
		private float startX;
		private float endX;
		private float startY;
		private float endY;

		PanAnimation(float sX, float eX, float sY, float eY) {
			startX = sX;
			endX = eX;
			startY = sY;
			endY = eY;
			setDuration(150);
			setInterpolator(new AccelerateInterpolator());
		}

		@Override
		public void applyTransformation(float time, Transformation t) {
			super.applyTransformation(time, t);

			float transformValue = getInterpolator().getInterpolation(time);
			synchronized (BoardViewport.this) {
				panX = (int) (startX + (endX - startX) * transformValue);
				panY = (int) (startY + (endY - startY) * transformValue);
			}
			notifyChanged();
		}
	}

	/**
	 * Interpolates zoom, alpha and pan together, recomputing metrics each frame.
	 */
	private class ResizeAnimation extends Animation {
		private final float startZoom;
		private final float endZoom;
		private final int startAlpha;
		private final int endAlpha;
		private final int startPanX;
		private final int endPanX;
		private final int startPanY;
		private final int endPanY;

		ResizeAnimation(float initialZoom, float desiredZoom, int initialAlpha, int desiredAlpha,
						int initialX, int desiredX, int initialY, int desiredY) {
			startZoom = initialZoom;
			endZoom = desiredZoom;
			startAlpha = initialAlpha;
			endAlpha = desiredAlpha;
			startPanX = initialX;
			endPanX = desiredX;
			startPanY = initialY;
			endPanY = desiredY;

			setInterpolator(new LinearInterpolator());
			// Animations ending fully opaque take 400 ms; the 85-alpha resize from
			// createResizeAnimation takes 600 ms.
			setDuration(desiredAlpha == 255 ? 400 : 600);
		}

		@Override
		public void applyTransformation(float time, Transformation t) {
			super.applyTransformation(time, t);

			float value = getInterpolator().getInterpolation(time);
			synchronized (BoardViewport.this) {
				zoom = startZoom + (endZoom - startZoom) * value;
				alpha = Math.round(startAlpha +
						(endAlpha - startAlpha) * value);
				fillAlpha = alpha;
				panX = Math.round(startPanX +
						(endPanX - startPanX) * value);
				panY = Math.round(startPanY +
						(endPanY - startPanY) * value);
				updateMetrics();
			}
			notifyChanged();
		}
	}
}
