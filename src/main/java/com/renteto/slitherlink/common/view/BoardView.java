/*
 * Draws a game board onto an Android Canvas. The board is made of dots, edges and faces, with clue
 * digits, face shading, bookmark flags, hint diamonds and edge marks. The viewport supplies pan,
 * zoom, mode flags and text, and the palette supplies the paints. Each clipped draw goes through
 * one renderer, chosen in the constructor from the available heap and whether the viewport is
 * centered. draw() locks the game and runs drawBoard. Each frame writes pixel coordinates and
 * state into the grid's Edge objects, and later passes read them back. It also records screen-area
 * hit regions for bookmark flags, which findRegion tests against.
 */
package com.renteto.slitherlink.common.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import com.renteto.slitherlink.common.ActivityGameSettings;
import com.renteto.slitherlink.common.AppInfo;
import com.renteto.slitherlink.common.GameState;
import com.renteto.slitherlink.common.GameParamsException;

import grid.Dot;
import grid.Edge;
import grid.Face;
import grid.GameGrid;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Hit regions are filled only as a side effect of drawing. findRegion therefore finds nothing
 * until a frame has drawn bookmark flags with a focused viewport.
 */
public final class BoardView {

    private final BoardViewport viewport;
    private final GameState game;

    /**
     * Created lazily by updateRegion. It stays null until the first flag is drawn, and findRegion
     * treats null as no hit.
     */
    private ArrayList<HitRegion> regions = null;
    /**
     * Scratch geometry reused every frame to avoid allocation. flagPath holds both the bookmark
     * flag template and the hint diamonds. shadePath holds both the flag corner band and each
     * face's shading polygon.
     */
    private final Rect boxBounds = new Rect();
    private final RectF pathBounds = new RectF();
    private final Path flagPath = new Path();
    private final Path shapePath = new Path();
    private final Path shadePath = new Path();
    private final Path offsetPath = new Path();

    /**
     * Fixed at construction. useBuffered is true exactly when this is a CachedShapeRenderer.
     */
    private final ClippedCanvas renderer;
    private final boolean useBuffered;

    /**
     * Frame counters accumulate over every timed frame since start, so the fps shown is a lifetime
     * average, not a recent one.
     */
    private boolean fpsEnabled = false;
    private int frameCount = 0;
    private long totalFrameTime = 0;

    private boolean dotsEnabled = false;
    private static final String logTag = BoardView.class.getName();

    public BoardView(GameState state, BoardViewport view) {
        game = state;
        viewport = view;

        // Headroom is the heap limit minus what is in use. For example, max 256 MiB, total 100 MiB
        // and free 20 MiB give used 80 MiB and headroom 176 MiB.
        final Runtime rt = Runtime.getRuntime();
        long usedMemory = rt.totalMemory() - rt.freeMemory();
        long freeMemory = rt.maxMemory() - usedMemory;

        // The plain clipping renderer is used when the app asks to limit memory, when headroom is
        // 80 MiB or less, or when the viewport is not centered. Only otherwise is the caching
        // renderer used.
        if (AppInfo.shouldLimitMemory() || freeMemory <= 80 * 1024 * 1024|| !view.isCentered()) {
            renderer = new ClippedCanvas();
            useBuffered = false;
        }
        else {
            renderer = new CachedShapeRenderer();
            useBuffered = true;
        }
    }

    /**
     * Adds the time since startTime to the running totals. It then prints the renderer cache count
     * and bytes, the frame count, and fps from the average milliseconds per frame in the
     * bottom-right corner. For example, 10 frames totalling 250 ms average 25 ms, which shows as
     * 40.0fps.
     */
    private void drawFrameStats(long startTime, Canvas screen) {
        if (!fpsEnabled) return;

        long endTime = SystemClock.uptimeMillis();
        totalFrameTime += (endTime - startTime);
        frameCount++;

        // The counters are updated before this check, so timing still accumulates when no canvas
        // is given.
        if (screen == null) return;
        Paint p = new Paint();
        p.setARGB(255, 51, 255, 255);
        p.setAntiAlias(false);
        p.setTextAlign(Paint.Align.RIGHT);
        p.setTextSize(16);

        screen.drawText(String.format(Locale.US, "%d/%d %d/%.1ffps",
                renderer.getCacheSize(),
                renderer.getCacheBytes(),
                frameCount,
                frameCount <= 0 ? 0.0f : (1000.0f / (totalFrameTime / frameCount))),
                screen.getWidth() - 10, screen.getHeight() - 10, p);
    }

    /**
     * Returns 0 when stats are off; drawFrameStats returns before reading it in that case.
     */
    private long getFrameStart() {
        if (fpsEnabled)
            return SystemClock.uptimeMillis();
        else
            return 0;
    }

    /**
     * Debug overlay that samples every 8 pixels and maps each sample to grid coordinates. A dot is
     * green where an edge is found, blue where only a face is found, and grey otherwise, so an
     * edge takes priority over a face.
     */
    private void drawGridDots(Canvas screen) {
        if (!dotsEnabled) return;

        GameGrid grid = game.getGrid();
        float offsetX = viewport.getPanX(), offsetY = viewport.getPanY();
        Paint r = new Paint();
        r.setAntiAlias(false);
        r.setStyle(Paint.Style.FILL);
        for (int x = 0; x < screen.getWidth(); x += 8)
            for (int y = 0; y < screen.getHeight(); y += 8) {

                // The pan is added by hand because this runs after the canvas matrix has been
                // restored to screen pixels.
                long gridX = viewport.toCellX(x + offsetX);
                long gridY = viewport.toCellY(y + offsetY);

                int c = Color.argb(80, 153,153,153);
                if (grid.getEdgeAt(gridX, gridY) != null)
                    c = Color.argb(80 + 32, 00,238,00);
                else if (grid.getFaceAt(gridX, gridY) != null)
                    c = Color.argb(80+32, 00,00,255);

                r.setColor(c);
                screen.drawCircle(x, y, 2, r);
            }
    }

    /**
     * Draws the board onto the given canvas.
     *
     * @param screen The Canvas to draw on
     */
    private void drawBoard(Canvas screen)
    {
        // Taken before the background is painted, so the frame time covers the whole frame.
        final long startTime = getFrameStart();
        // Alias used for the rotated bookmark numbers. Each rotation is wrapped in save/restore so
        // it does not affect later drawing.
        Canvas devCanvas = screen;

        final BoardPalette palette = viewport.getPalette();

        // The background is cleared before the null-game check, so an interactive view is still
        // cleared when there is no game.
        if (viewport.isInteractive()) {
            screen.drawPaint(palette.backgroundPaint);
        }

        // Returns before save(), so there is no canvas state to restore.
        if (game == null) {
            Log.w(logTag, "Game not ready in onDraw");
            return;
        }

        // Density 0 turns off the canvas's bitmap density scaling.
        screen.setDensity(0);
        int offsetX = viewport.getPanX(), offsetY = viewport.getPanY();
        float viewScale = viewport.getZoom();
        // Every size below is expressed in this unit: stroke widths, dot radius and text heights.
        // For example, zoom 40 gives 2.0, so dotRadius is 3.0.
        float viewScale20 = viewScale / 20.0f;

        // Ceil returns a whole number, so the second test catches any scale of zero or below. The
        // frame is then abandoned before save().
        if (viewScale20 == Float.POSITIVE_INFINITY || Math.ceil(viewScale20) <= 0.1f) {
            Log.e(logTag, "SLT-392: viewScale=" + viewScale + " viewScale20=" + viewScale20);
            new GameParamsException("SLT-392 Exception").printStackTrace();
            return;
        }

        // The save count is kept so that restoreToCount at the end undoes both the pan translate
        // and the extra fractional translate used in outline mode.
        int origin = screen.save();

        screen.translate(-offsetX, -offsetY);
        // The renderer is attached to the same canvas with pan and zoom before any clipped draw or
        // contains() test below.
        renderer.attach(devCanvas, offsetX, offsetY, viewScale);

        // The stroke scale is set before the paints below are fetched.
        palette.setStrokeScale(viewScale20);
        float dotRadius = 1.5f * viewScale20;

        // alpha applies to clue text, while fillAlpha applies to dots, edges and shading. The line
        // and error paints are taken without an alpha override.
        int alpha = viewport.getAlpha();
        int fillAlpha = viewport.getFillAlpha();

        Paint dotPaint = palette.paintWithAlpha(BoardPalette.PaintRole.PAINT_DOT, fillAlpha);
        Paint solidEmptyPaint = palette.paintWithAlpha(BoardPalette.PaintRole.PAINT_EDGE_EMPTY, fillAlpha);
        Paint solidUnknownPaint = palette.paintWithAlpha(BoardPalette.PaintRole.PAINT_EDGE_UNKNOWN, fillAlpha);
        Paint liteEmptyPaint = palette.paintWithAlpha(BoardPalette.PaintRole.PAINT_EDGE_UEMPTY, fillAlpha);
        Paint clueNPaint = palette.paintWithAlpha(BoardPalette.PaintRole.PAINT_FACE_CLUE_NORMAL, alpha);
        Paint clueEPaint = palette.paintWithAlpha(BoardPalette.PaintRole.PAINT_FACE_CLUE_ERROR, alpha);
        Paint faceAPaint = palette.paintWithAlpha(BoardPalette.PaintRole.PAINT_FACE_SHADING_FINAL_A, fillAlpha);
        Paint faceBPaint = palette.paintWithAlpha(BoardPalette.PaintRole.PAINT_FACE_SHADING_FINAL_B, fillAlpha);
        Paint faceA2Paint = palette.paintWithAlpha(BoardPalette.PaintRole.PAINT_FACE_SHADING_TENTATIVE_A, fillAlpha);
        Paint faceB2Paint = palette.paintWithAlpha(BoardPalette.PaintRole.PAINT_FACE_SHADING_TENTATIVE_B, fillAlpha);
        Paint darkEdgePaint = palette.paintFor(BoardPalette.PaintRole.PAINT_EDGE_LINE);
        Paint errPaint = palette.paintFor(BoardPalette.PaintRole.PAINT_EDGE_ERROR);

        // In highlighted mode, dots, unknown edges and clues all take the colour from
        // getOutlineColor(), and shading, hints and line marks are skipped.
        final boolean asOutline = viewport.isHighlighted();
        // Clue numbers are hidden while highlighted unless showClues is set.
        final boolean hideTextLabels = asOutline && !viewport.isShowClues();

        if (asOutline) {
            final int outlineColor = viewport.getOutlineColor();

            dotPaint.setColor(outlineColor);

            solidUnknownPaint.set(darkEdgePaint);
            solidUnknownPaint.setColor(outlineColor);
            // Unknown edges in outline mode copy the line paint and then draw at three quarters of
            // its width.
            solidUnknownPaint.setStrokeWidth(solidUnknownPaint.getStrokeWidth() * 0.75f);
            solidUnknownPaint.setAntiAlias(true);
            solidUnknownPaint.setDither(true);

            clueNPaint.setColor(outlineColor);

            // A sub-pixel shift by the fractional part of the pan, applied only in outline mode.
            screen.translate(-viewport.getFracX(), -viewport.getFracY());
            dotRadius *= 1.25f;
        }

        // The grid origin is inset by the cell padding on both axes, so rootY always equals rootX.
        final int rootX = viewport.getCellPadding();
        final int rootY = rootX;

        final int lineWidth = viewport.getLineWidth();

        final int gridWidth = viewport.getScaledWidth();
        final int gridHeight = viewport.getScaledHeight();

        if (viewport.isInteractive()) {
            // Draw a background grid-like box that shows where the puzzle will live
            boxBounds.set(0, 0, viewport.getContentWidth(), viewport.getContentHeight());
            screen.drawRect(boxBounds, palette.defaultPaint);
            screen.drawRect(boxBounds, palette.gridPaint);

            // The puzzle box is the grid area grown by one line width on every side.
            final int boxMargin = lineWidth;
            boxBounds.set(rootX - boxMargin, rootY - boxMargin,
                    rootX + boxMargin + gridWidth, rootY + boxMargin + gridHeight);
            screen.drawRect(boxBounds, palette.gridAltPaint);

            String label;

            int labelX = rootX - boxMargin;
            // Starts equal to labelX because rootY equals rootX, which puts the anchor at the
            // box's top-left corner.
            float labelY = labelX;

            label = viewport.getLabel();
            // The title is shown only while the pan has not scrolled past the top padding. It is
            // raised by half its own height; for example, viewScale20 of 2 gives an 18-unit font
            // raised 9.
            if (label != null && offsetY < rootY) {
                float lh = 9 * viewScale20;
                palette.labelPaint.setTextSize(lh);
                labelY -= (lh * 0.5f);
                renderer.drawClippedText(label, labelX, labelY, palette.labelPaint);
            }

            label = viewport.getPrimaryText();
            if (label != null) {
                final String secText = viewport.getSecondaryText();
                // The text starts 1.1 line widths below the grid. It is skipped when that position
                // already falls below the visible bottom.
                labelY = rootY + gridHeight + lineWidth * 1.1f;
                if (labelY - offsetY < screen.getHeight()) {
                    final float labelH = game.getPuzzle().size == GameGrid.Size.SMALL
                            ? viewScale20 * 4.0f
                            : viewScale20 * 6.0f;
                    labelY += labelH;
                    palette.labelAltPaint.setTextSize(labelH);
                    renderer.drawClippedText(label, labelX, labelY, palette.labelAltPaint);

                    if (secText != null) {
                        labelY += labelH * 1.4f;
                        renderer.drawClippedText(secText, labelX, labelY, palette.labelAltPaint);
                    }
                }
            }
        }

        // Guards game reads for the rest of the frame. draw() already holds this monitor, so this
        // re-entry does not block.
        synchronized (game) {
            float cx, cy;

            final boolean solved = game.isSolved();

            if (viewport.isFocused()) {
                // Bookmarks
                float flagSize = rootX / 2.60f;
                // flagWidth is half the flag height.
                float flagWidth = flagSize / 2;

                // The flags are skipped once the view has scrolled down more than 1.2 flag
                // heights.
                if (offsetY < flagSize * 1.2f) {
                    // A ribbon with a V notch rising a fifth of its height at the bottom centre.
                    // The path is left open, and filling closes it implicitly.
                    flagPath.reset();
                    flagPath.moveTo(0, 0);
                    flagPath.lineTo(0, flagSize);
                    flagPath.lineTo(flagWidth / 2, flagSize - flagSize / 5);
                    flagPath.lineTo(flagWidth, flagSize);
                    flagPath.lineTo(flagWidth, 0);

                    // A thin diagonal band across the flag's top-left corner, in flagWidth units,
                    // filled with the bookmark's player colour.
                    shadePath.reset();
                    shadePath.moveTo(flagWidth * 0.30f, -flagWidth * 0.05f);
                    shadePath.lineTo(flagWidth * 0.85f, -flagWidth * 0.05f);
                    shadePath.lineTo(-flagWidth * 0.05f, flagWidth * 0.85f);
                    shadePath.lineTo(-flagWidth * 0.05f, flagWidth * 0.30f);
                    shadePath.close();

                    float bmSpacing = viewScale20 * 15.0f;
                    float bmMarginL = rootX + gridWidth + lineWidth;
                    int bmCount = game.getBookmarkCount();

                    // Flags are right-aligned to the grid's right edge. For example, 3 flags with
                    // flagWidth 10 and spacing 15 shift the start left by 2*15 + 3*10 = 60.
                    bmMarginL -= (bmCount - 1) * bmSpacing;
                    bmMarginL -= bmCount * flagWidth;

                    // Each iteration writes an offset copy of both templates into shapePath and
                    // offsetPath, so the templates stay at the origin for the next flag.
                    for (short bm = 0; bm < bmCount; bm++) {
                        int move = game.getBookmarkIndex(bm);
                        // -99 marks a bookmark that has not been set
                        boolean isSet = move != -99;
                        // A flag counts as current when its stored move equals the present history
                        // position.
                        boolean current = isSet && move == game.getHistoryIndex();

                        // Place the flag shapes for this bookmark
                        flagPath.offset(bmMarginL + bm * (bmSpacing + flagWidth), 0f, shapePath);
                        shadePath.offset(bmMarginL + bm * (bmSpacing + flagWidth), 0f, offsetPath);

                        if (current) {
                            palette.applyFaceShadow(flagWidth);
                        }
                        else if (isSet)
                            palette.applyMarkShadow(flagWidth);

                        // Fill
                        screen.drawPath(shapePath, palette.faceFillPaint(isSet, current));
                        // Outline
                        screen.drawPath(shapePath, palette.edgeStrokePaint(isSet, current));

                        // Corner shading
                        screen.drawPath(offsetPath, palette.fadedPlayerPaint(bm));

                        // The bounds are computed before the text, because both the number
                        // placement and the hit box use them.
                        shapePath.computeBounds(pathBounds, true);

                        // Move number text
                        if (isSet) {
                            float fh;
                            // The font shrinks as the move number gets longer: 5.6, 4.4 or 3.3
                            // units. The text drawn is move+1.
                            if (move < 9999)
                                fh = 5.6f * viewScale20;
                            else if (move < 99999)
                                fh = 4.4f * viewScale20;
                            else
                                fh = 3.3f * viewScale20;
                            palette.numberPaint.setTextSize(fh);

                            cx = pathBounds.centerX() - fh / 2.65f;
                            cy = pathBounds.top + flagSize / 11;

                            devCanvas.save();

                            // The number is rotated 90 degrees about its own anchor so it reads
                            // down the flag.
                            devCanvas.rotate(90, cx, cy);
                            devCanvas.drawText(String.valueOf(move+1), cx, cy, palette.numberPaint);

                            devCanvas.restore();
                        }

                        // The hit box is widened by a third of the spacing sideways and a quarter
                        // vertically. For example, spacing 30 adds 10 on each side and 7.5 above
                        // and below.
                        pathBounds.left -= bmSpacing / 3f;
                        pathBounds.right += bmSpacing / 3f;
                        pathBounds.top -= bmSpacing / 4f;
                        pathBounds.bottom += bmSpacing / 4f;

                        // Type 1 is used for flags, and the index is the bookmark number.
                        updateRegion((short) 1, bm,
                                viewport.toCellX(pathBounds.left), viewport.toCellY(pathBounds.top),
                                viewport.toCellX(pathBounds.right), viewport.toCellY(pathBounds.bottom));
                    }
                }
            }

            // Grid positions become pixels as root + pos / unitScale, which equals pos * zoom /
            // 1000. For example, zoom 40 gives unitScale 25, so a dot at 1000 sits 40 px past
            // root.
            final float unitScale = 1000.0f / viewScale;

            // Draw board
            GameGrid grid = game.getGrid();

            final int faceCount = grid.faces.size();
            final int edgeCount = grid.edges.size();

            // Compute edge positions
            for (int e = 0; e < edgeCount; e++) {
                Edge edge = grid.edges.get(e);
                edge.startX = rootX + edge.dot1.xPos / unitScale;
                edge.startY = rootY + edge.dot1.yPos / unitScale;
                edge.endX = rootX + edge.dot2.xPos / unitScale;
                edge.endY = rootY + edge.dot2.yPos / unitScale;
                edge.state = game.getEdgeState(e);
            }

            // The grid outline is skipped in outline mode.
            if (!asOutline && grid.hasOutline()) {
                // Outline
                final Paint trimPaint = palette.paintFor(BoardPalette.PaintRole.PAINT_OUTLINE);
                final float[] lines = grid.getScaledOutline(rootX, unitScale);
                screen.drawLines(lines, trimPaint);
            }

            // With shading off, every face is treated as unknown and is never filled.
            boolean hasShading = AppInfo.shadingMode != ActivityGameSettings.ShadingMode.SHADING_DISABLED;

            // For example, viewScale20 of 2 gives faceWidth 32.4 and fontSize 12.
            float faceWidth = viewScale20 * 16.2f;
            float fontSize = faceWidth / 2.7f;
            for (int f = 0; f < faceCount; f++) {
                Face face = grid.faces.get(f);

                float x = rootX + face.centerX / unitScale;
                float y = rootY + face.centerY / unitScale;

                // Face shading
                if (!asOutline) {
                    GameState.FaceShade shadeType = hasShading
                                ? game.getFaceShade(f)
                                : GameState.FaceShade.UNKNOWN;
                    // Unknown faces always go on to the clue step. Shaded faces do so only when a
                    // vertex is visible.
                    boolean drawFace = shadeType == GameState.FaceShade.UNKNOWN;
                    if (!drawFace) {
                        boolean doFill = false;
                        ArrayList<Dot> vertexList = face.dots;

                        shadePath.reset();
                        int vertexCount = vertexList.size();
                        for (int v = 0; v < vertexCount; v++) {
                            Dot dot = vertexList.get(v);

                            float vx = rootX + dot.xPos / unitScale;
                            float vy = rootY + dot.yPos / unitScale;

                            // A face counts as visible if any vertex lies inside the renderer's
                            // area. A shaded face with none visible gets neither fill nor clue.
                            if (!doFill && renderer.contains(vx, vy)) {
                                doFill = true;
                            }

                            // Each vertex moves toward the centre by 1/4.2 of its distance, giving
                            // a polygon about 76% of full size.
                            if (AppInfo.shadingSmall) {
                                // Pull the vertex toward the face centre
                                float dx = (vx - x) / 4.2f;
                                float dy = (vy - y) / 4.2f;
                                vx -= dx;
                                vy -= dy;
                            }

                            if (v == 0)
                                shadePath.moveTo(vx, vy);
                            else
                                shadePath.lineTo(vx, vy);
                        }

                        if (doFill) {
                            drawFace = true;
                            if (shadeType != GameState.FaceShade.UNKNOWN) {
                                shadePath.close();
                                // Shade values without a case here draw no fill, but the clue is
                                // still drawn.
                                switch (shadeType) {
                                    case FINAL_GREEN:
                                        screen.drawPath(shadePath, faceAPaint);
                                        break;
                                    case FINAL_BLUE:
                                        screen.drawPath(shadePath, faceBPaint);
                                        break;
                                    case TENTATIVE_A:
                                        screen.drawPath(shadePath, faceA2Paint);
                                        break;
                                    case TENTATIVE_B:
                                        screen.drawPath(shadePath, faceB2Paint);
                                        break;
                                }
                            }
                        }
                    }

                    if (!drawFace) continue;
                }

                // Clues

                if (hideTextLabels) continue;

                // A negative clue means the face has none.
                final int clue = game.getClue(f);

                if (clue >= 0) {
                    final Paint cluePaint;

                    // Marked faces use the error paint, except in outline mode.
                    if (!asOutline && game.isFaceMarked(f))
                        cluePaint = clueEPaint;
                    else
                        cluePaint = clueNPaint;

                    float weight = grid.getFaceWeight(face);

                    // The digit comes from offsetting '0', so clue 3 draws '3'. Weight scales both
                    // the drop below the centre and the glyph width.
                    renderer.drawClippedChar((char) (clue + '0'), x, y + fontSize * weight, cluePaint, faceWidth * weight);
                }
            }

            // Hint diamonds are drawn only in normal mode, with flags shown, on an unsolved game.
            if (!asOutline && (game.isBookmarkFlagsShown()) && !solved) {
                // Draw hint(s)

                int bookmarks = game.getBookmarkCount();
                for (int b = 0; b < bookmarks; b++) {
                    int edgeIndex = game.getBookmarkEdgeIndex(b);

                    // A negative index means this bookmark has no edge.
                    if (edgeIndex < 0) continue;

                    Edge eh = grid.edges.get(edgeIndex);
                    // The diamond joins the edge ends with two side points, each pushed off the
                    // midpoint perpendicular by 20% of the edge vector. For example, an edge from
                    // (0,0) to (50,0) gives side points (25,10) and (25,-10).
                    float epx = eh.endX - eh.startX;
                    float epy = eh.endY - eh.startY;
                    cx = eh.startX + epx / 2;
                    cy = eh.startY + epy / 2;
                    epx *= 0.2f;
                    epy *= 0.2f;
                    flagPath.reset();
                    flagPath.moveTo(eh.startX, eh.startY);
                    flagPath.lineTo(cx - epy, cy + epx);
                    flagPath.lineTo(eh.endX, eh.endY);
                    flagPath.lineTo(cx + epy, cy - epx);
                    flagPath.close();

                    screen.drawPath(flagPath, palette.playerPaint(b));
                }
            }

            // Draw edge shadows
            int lineShadowAlpha = viewport.getShadowAlpha();
            // Shadows are drawn under every edge at half the line width, only when the alpha is
            // positive.
            if (lineShadowAlpha > 0) {
                Paint sp = new Paint(palette.paintWithAlpha(BoardPalette.PaintRole.PAINT_EDGE_LINE, lineShadowAlpha));
                sp.setStrokeWidth(darkEdgePaint.getStrokeWidth() * 0.5f);

                for (int e = 0; e < edgeCount; e++) {
                    Edge eh = grid.edges.get(e);
                    renderer.drawClippedLine(eh.startX, eh.startY, eh.endX, eh.endY, sp);
                }

                // Blend the unknown and empty edge paints with the shadow colour; outline mode keeps
                // its own unknown-edge paint.
                if (!asOutline) {
                    // These paint variables are replaced with blends toward the shadow colour, so
                    // the edge passes below use the blended versions.
                    solidUnknownPaint = new Paint(palette.blendedPaint(
                            BoardPalette.PaintRole.PAINT_EDGE_UNKNOWN, fillAlpha, sp.getColor()));
                }
                liteEmptyPaint = new Paint(palette.blendedPaint(
                        BoardPalette.PaintRole.PAINT_EDGE_UEMPTY, fillAlpha, sp.getColor()));
            }

            boolean shouldHint = game.isAutoMarkEmpty();
            boolean showEmptyEdges = game.isShowEmptyEdges();
            // In this pass, LINE edges and EMPTY edges without showEmptyEdges draw nothing; they are
            // drawn after the dots.
            for (int e = 0; e < edgeCount; e++) {
                Edge eh = grid.edges.get(e);
                GameState.EdgeState state = eh.state;

                // In outline mode every edge, whatever its state, draws as unknown. Auto-empty
                // edges draw faint only while auto-marking is on and the game is unsolved.
                if (state != GameState.EdgeState.UNKNOWN && !asOutline) {
                    if (state == GameState.EdgeState.EMPTY && showEmptyEdges)
                        renderer.drawClippedLine(eh.startX, eh.startY, eh.endX, eh.endY, liteEmptyPaint);
                    else if (state == GameState.EdgeState.AUTO_EMPTY)
                        renderer.drawClippedLine(eh.startX, eh.startY, eh.endX, eh.endY,
                                shouldHint && !solved ? liteEmptyPaint : solidUnknownPaint);
                }
                else
                    renderer.drawClippedLine(eh.startX, eh.startY, eh.endX, eh.endY, solidUnknownPaint);
            }

            // Dots
            int dotCount = grid.dots.size();
            // Dots are drawn after the first edge pass so they sit over the unknown and empty
            // strokes.
            for (int d = 0; d < dotCount; d++) {
                Dot dot = grid.dots.get(d);
                cx = rootX + dot.xPos / unitScale;
                cy = rootY + dot.yPos / unitScale;
                renderer.drawClippedCircle(cx, cy, dotRadius, dotPaint);
            }

            if (!asOutline) {
                // Draw lines *over* the dots
                float xMarkScale = grid.getEdgeScale();
                for (int e = 0; e < edgeCount; e++) {
                    Edge eh = grid.edges.get(e);
                    switch (eh.state) {
                        case LINE:
                            // marked records whether the line was actually drawn. The tag pass
                            // below draws only over edges with this set.
                            eh.marked = renderer.drawClippedLine(eh.startX, eh.startY,
                                    eh.endX, eh.endY, game.isErrorEdge(e) ? errPaint : darkEdgePaint);
                            break;
                        case EMPTY:
                            cx = (eh.startX + eh.endX) / 2;
                            cy = (eh.startY + eh.endY) / 2;

                            // The X mark is two diagonals through the midpoint, reaching barSize
                            // in each axis. For example, viewScale20 of 2 and edge scale 1 give
                            // 3.6. The second diagonal is drawn only if the first reports it was
                            // drawn.
                            final float barSize = viewScale20 * 1.8f * xMarkScale;
                            //noinspection UnnecessaryLocalVariable
                            float cxPos = cx, cyPos = cy;
                            float cxNeg = cxPos, cyNeg = cyPos;

                            cxPos += barSize;
                            cxNeg -= barSize;
                            cyPos += barSize;
                            cyNeg -= barSize;
                            if (renderer.drawClippedLine(cxNeg, cyNeg, cxPos, cyPos, solidEmptyPaint))
                                renderer.drawClippedLine(cxNeg, cyPos, cxPos, cyNeg, solidEmptyPaint);
                            break;
                    }
                }

                // Markings over the top
                for (int e = 0; e < edgeCount; e++) {
                    Edge eh = grid.edges.get(e);
                    if (eh.marked) {
                        switch (eh.state) {
                            case LINE:
                                // A positive tag selects player colour tag-1. Error edges keep
                                // their error colour.
                                int p = game.getEdgeTag(e);
                                if (p > 0 && !game.isErrorEdge(e)) {
                                    palette.setPlayerColor(p-1);
                                    renderer.drawClippedLine(eh.startX, eh.startY, eh.endX, eh.endY, palette.edgePaint);
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }

        // Restore matrix
        screen.restoreToCount(origin);

        // Stats
        drawFrameStats(startTime, screen);
        drawGridDots(screen);
    }

    /**
     * Keeps at most one region per type and index pair. A linear search updates the bounds in
     * place, or appends a new region if none matches.
     */
    private void updateRegion(short type, short index, long left, long top, long right, long bottom)
    {
        if (regions == null)
            regions = new ArrayList<>();

        HitRegion rgn = null;
        for (HitRegion r : regions) {
            if (r.type == type && r.index == index) {
                rgn = r;
                break;
            }
        }
        if (rgn == null) {
            rgn = new HitRegion(type, index);
            rgn.setBounds(left, top, right, bottom);
            regions.add(rgn);
        } else {
            rgn.setBounds(left, top, right, bottom);
        }
    }

    BoardViewport getViewport() {
        return viewport;
    }

    /**
     * The bounds are in viewport cell coordinates and include all four edges.
     */
    public class HitRegion {
        public final short type, index;
        long left, top, right, bottom;

        HitRegion(short type, short index) {
            this.type = type;
            this.index = index;
        }

        boolean contains(long x, long y) {
            return x >= left && x <= right && y >= top && y <= bottom;
        }

        void setBounds(long left, long top, long right, long bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    /**
     * Returns the first region containing the point, in insertion order. Returns null when none
     * matches or none has been recorded.
     */
    public HitRegion findRegion(long px, long py) {
        HitRegion hit = null;
        if (regions == null) return hit;

        for (HitRegion r : regions) {
            if (r.contains(px, py)) {
                hit = r;
                break;
            }
        }

        return hit;
    }

    /**
     * Reports whether the caching renderer was chosen at construction.
     */
    public boolean isBuffered() {
        return useBuffered;
    }

    /**
     * Holds the game lock for the whole frame so state cannot change partway through drawing.
     */
    public void draw(Canvas c) {
        //noinspection SynchronizationOnLocalVariableOrMethodParameter
        synchronized (game) {
            drawBoard(c);
        }
    }
}
