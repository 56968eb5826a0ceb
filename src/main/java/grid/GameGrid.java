/*
 * Holds a puzzle grid as dots, faces and edges, where each face's ordered dot list is the primary
 * data and the edges and cross references are derived from it. create picks a subclass by grid
 * type, and the constructor has that subclass set the size in initDimensions. It then either calls
 * buildGrid, or restores dots and faces from saved JSON and runs finishBuild. finishBuild calls
 * rebuild to derive edges and the dot, edge and face links, shifts all dots so the bounding box
 * starts at zero, computes face centers and a padded outline, and marks the grid built. Only then
 * do getEdgeAt and getFaceAt map a point to an element. removeDot and removeEdge merge faces and
 * rebuild, and toJson writes the form the constructor reads back.
 */
package grid;

import android.os.SystemClock;
import android.util.Log;

import com.renteto.slitherlink.common.GameFailure;
import com.renteto.slitherlink.common.GameParams;
import com.renteto.slitherlink.common.GameParamsException;
import com.renteto.slitherlink.common.LoopyLib;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

import res.R;

import util.IndexedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GameGrid {
    protected static final String TAG = GameGrid.class.getName();

    /* Benchmark timing support.  Only logs when benchmarkEnabled is set; otherwise
     * all benchmark-related computation is skipped. */
    private static long lastBenchmarkTime = 0;
    private static boolean benchmarkEnabled = false;

    /**
     * Logs the milliseconds since the previous call under the given label. The very first call
     * only records the time, because lastBenchmarkTime is still 0. Both timing fields are static,
     * so calls from every grid share one clock.
     */
    static void logBenchmark(String action) {
        if (!benchmarkEnabled) return;

        long now = SystemClock.uptimeMillis();
        if (lastBenchmarkTime > 0) {
            Log.d(TAG, "benchmark(" + action + "): " + (now - lastBenchmarkTime) + "ms");
        }
        lastBenchmarkTime = now;
    }
    /* end of Benchmark instrumentation */

    /* Distance from point (x0,y0) to the line through A and B. */
    private static long distanceToLine(long x0, long y0, long Ax, long Ay, long Bx, long By) {
        // The absolute cross-product form gives twice the triangle area ABP, and dividing by |AB|
        // leaves the perpendicular distance. The cast truncates toward zero. A and B at the same
        // point give a zero denominator, so the double division yields infinity or NaN rather than
        // throwing.
        long numerator = Math.abs(((By - Ay) * x0) - ((Bx - Ax) * y0) + (Bx * Ay) - (By * Ax));
        double denominator = Math.sqrt(distanceSquared(Ax, Ay, Bx, By));
        return (long)(numerator / denominator);
    }

    /* The square of the distance from (x1,y1) to (x2,y2) */
    private static long distanceSquared(long x1, long y1, long x2, long y2) {
        // Kept squared so that callers can compare distances without a square root. For (0,0) to
        // (3,4) this returns 25.
        long dx = x2 - x1;
        long dy = y2 - y1;
        return dx * dx + dy * dy;
    }

    /**
     * Creates the grid for the given gameParams.  If the JSON object holds saved grid data
     * it is restored from there, otherwise a new grid is built.
     *
     * @param gameParams the grid parameters; a grid sequence is required
     * @param gridData saved grid data, or null
     * @return the grid for the parameters' grid type
     * @throws GameParamsException if the parameters or the saved data are invalid
     */
    public static GameGrid create(GameParams gameParams, JSONObject gridData) throws GameParamsException {
        // A level of zero or below is rejected before any subclass runs. Each grid type maps to
        // exactly one subclass, and a type without a case in the switch throws.
        if (gameParams.level <= 0) {
            throw new GameParamsException("A grid sequence is required (" + gameParams + ")");
        }
        GameGrid result;
        switch (gameParams.type) {
            case SQUARE:
                result = new GridPuzzleGenerator(gameParams, gridData);
                break;
            case HONEYCOMB:
                result = new HoneycombGenerator(gameParams, gridData);
                break;
            case DSQUARE:
                result = new CutSquaresGenerator(gameParams, gridData);
                break;
            case SNOWFLAKE:
                result = new LoopPuzzleGenerator(gameParams, gridData);
                break;
            case CAIRO:
                result = new PentagonGridGenerator(gameParams, gridData);
                break;
            case LAVES:
                result = new KiteGridGenerator(gameParams, gridData);
                break;
            default:
                throw new GameParamsException("Unknown grid type: " + gameParams);
        }
        return result;
    }

    /**
     * Each size carries a string code used for lookup and display, a label resource, and a numeric
     * limit that is only stored here.
     */
    public enum Size {
        SMALL("1", R.string.SMALL_LABEL, 100),
        MEDIUM("2", R.string.MEDIUM_LABEL, 200),
        LARGE("3", R.string.LARGE_LABEL, 600),
        HUGE("4", R.string.HUGE_LABEL, 1200);

        private String code;
        private int labelRes;
        private int sizeLimit;

        Size(String code, int labelRes, int sizeLimit) {
            this.code = code;
            this.labelRes = labelRes;
            this.sizeLimit = sizeLimit;
        }

        /**
         * A linear scan over the four values. An unknown code, or null, returns null rather than
         * throwing, so callers must check the result.
         */
        public static Size fromCode(String code) {
            for (Size e : values()) {
                if (e.code.equals(code))
                    return e;
            }
            return null;
        }

        @Override
        public String toString() {
            return code;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Used for the saved-data match check, for the random seed, and in the saved JSON under "gp".
     */
    protected final GameParams gameParams;

    // graph elements, constructed one element at a time
    public final IndexedList<Face> faces = new IndexedList<>();
    public final IndexedList<Edge> edges = new IndexedList<>();
    public final IndexedList<Dot> dots = new IndexedList<>();

    /**
     * Flat list of x,y values with two points per outline segment, filled by buildOutline. It
     * stays empty when hasOutline is false or building the outline failed.
     */
    private final IndexedList<Long> outline = new IndexedList<>();
    /**
     * After finishBuild these hold the largest coordinates once all dots have been shifted so the
     * smallest are 0. They are therefore the grid's width and height in layout units.
     */
    private long maxX = 0;
    private long maxY = 0;

    // size
    int abstractWidth = 0;
    int abstractHeight = 0;

    /**
     * Set only at the end of finishBuild. It blocks addDot and a second finishBuild, and it gates
     * getEdgeAt and getFaceAt.
     */
    private boolean built = false;
    /**
     * Null until initLoopy runs, so randomInRange must not be called before initLoopy.
     */
    private LoopyLib.RandomSource loopyRandomSource;

    /**
     * initDimensions and buildGrid run from this constructor, before any subclass field
     * initializers or subclass constructor body have run. They can rely only on gameParams and on
     * state set in this class.
     */
    protected GameGrid(GameParams gameParams, JSONObject gridData) throws GameParamsException {
        this.gameParams = gameParams;
        initDimensions();
        require(abstractWidth > 0, "abstractWidth(" + abstractWidth + ") must be positive");
        require(abstractHeight > 0, "abstractHeight(" + abstractHeight + ") must be positive");
        // Saved data is used only when both the "gd" dot array and the "gf" face array are
        // present. Otherwise a null or partial object falls back to a fresh build.
        if (gridData == null || !gridData.has("gd") || !gridData.has("gf")) {
            buildGrid();
        } else {
            try {
                // The saved "gp" string must describe the same parameters as the current ones, or
                // restoring fails with a GameParamsException.
                GameParams saved = new GameParams(gridData.getString("gp"));
                require(saved.equals(gameParams), "Saved parameters don't match given");
                JSONArray gd = gridData.getJSONArray("gd");
                // "gd" is flat: x0,y0,x1,y1 and so on, so each pass reads two values and i
                // advances by two inside the body. An odd length makes getLong throw
                // JSONException, which becomes a GameParamsException below.
                for (int i = 0, gdLen = gd.length(); i < gdLen; ) {
                    dots.add(new Dot(gd.getLong(i++), gd.getLong(i++)));
                }
                JSONArray gf = gridData.getJSONArray("gf");
                // Each "gf" entry is one face, given as the indices of its dots in the order just
                // restored. Faces keep the same order they had in toJson.
                for (int i = 0, gfLen = gf.length(); i < gfLen; ++i) {
                    JSONArray f = gf.getJSONArray(i);
                    Face face = new Face(f.length());
                    faces.add(face);
                    for (int j = 0, fLen = f.length(); j < fLen; ++j) {
                        Dot d = dots.get(f.getInt(j));
                        face.dots.add(d);
                    }
                }
                // Rebuilds edges, bounds, centers and the outline from the restored primary data,
                // exactly as a fresh build would.
                finishBuild();
            } catch (JSONException e) {
                // Any JSON type or missing-key error is surfaced as a parameters error, so callers
                // handle one exception type.
                throw new GameParamsException("JSON: " + e.getMessage());
            }
        }
    }


    // Constructs the grid outline:
    //   - walk the outside edges, collecting their dots and the centers of their faces.
    //   - drop dots where the outline goes straight on.
    //   - move each outline segment outward, away from its face center.
    //   - the outline points are the intersections of consecutive moved segments.
    private void buildOutline() {
        // Cleared first, so an override of hasOutline that returns false, or any failure below,
        // leaves an empty outline rather than stale points.
        outline.clear();
        if (!hasOutline())
            return;

        try {
            // count outline edges
            int count = 0;
            // An outside edge has exactly one face. The first one found becomes the start of the
            // walk around the border, and count is the number of such edges.
            Edge startEdge = null;
            for (Edge edge : edges) {
                if (edge.face1 == null || edge.face2 == null) {
                    ++count;
                    if (startEdge == null)
                        startEdge = edge;
                }
            }
            // A grid without any single-faced edge has no border to trace, so this throws. The
            // catch below turns that into an empty outline.
            if (startEdge == null) {
                throw new GameParamsException("No external edge?");
            }

            // ==== extract outline dots
            final long[] oDotsX = new long[count];
            final long[] oDotsY = new long[count];
            final long[] oTurnDotsX = new long[count];  // centers of the faces inside the outline
            final long[] oTurnDotsY = new long[count];

            // start dots
            oDotsX[0] = startEdge.dot1.xPos;
            // Each entry i pairs an outline dot with the center of the face on the inside of the
            // edge reached at that dot. Those centers later decide which side counts as outward.
            oDotsY[0] = startEdge.dot1.yPos;
            if (startEdge.face1 != null) {
                oTurnDotsX[0] = startEdge.face1.centerX;
                oTurnDotsY[0] = startEdge.face1.centerY;
            } else {
                oTurnDotsX[0] = startEdge.face2.centerX;
                oTurnDotsY[0] = startEdge.face2.centerY;
            }

            // remaining dots
            for (int i = 1; i < count; ++i) {
                // The next dot is whichever end of the current edge was not recorded last.
                // Positions are compared instead of references because only coordinates are stored
                // in the arrays.
                Dot dot = startEdge.dot1;
                if (dot.xPos == oDotsX[i - 1] && dot.yPos == oDotsY[i - 1]) {
                    dot = startEdge.dot2;
                }
                oDotsX[i] = dot.xPos;
                oDotsY[i] = dot.yPos;

                int eIndex, eLen;
                // Moves on to the other outside edge that touches this dot. If none is found,
                // startEdge stays the same edge.
                for (eIndex = 0, eLen = dot.edges.size(); eIndex < eLen; ++eIndex) {
                    Edge e = dot.edges.get(eIndex);
                    if (e != startEdge && (e.face1 == null || e.face2 == null) &&
                            ((e.dot1 == dot) || (e.dot2 == dot))) {
                        // this outside edge ends at our current dot
                        startEdge = e;
                        break;
                    }
                }
                // The inside face of the new edge is whichever of its two face slots is not null.
                if (startEdge.face1 != null) {
                    oTurnDotsX[i] = startEdge.face1.centerX;
                    oTurnDotsY[i] = startEdge.face1.centerY;
                } else {
                    oTurnDotsX[i] = startEdge.face2.centerX;
                    oTurnDotsY[i] = startEdge.face2.centerY;
                }
            }

            // remove dots where the outline keeps its direction
            boolean change;
            // Straight-through dots are dropped until a full pass removes nothing, so runs of
            // collinear border dots collapse to their two corners. Indices wrap around, so the
            // first and last dots are also tested against each other.
            do {
                change = false;
                for (int dotIndex = 0; dotIndex < count; ++dotIndex) {
                    final int prevIndex = ((dotIndex + count - 1) % count);
                    final int nextIndex = ((dotIndex + 1) % count);
                    final long prevX = oDotsX[prevIndex];
                    final long prevY = oDotsY[prevIndex];
                    final long thisX = oDotsX[dotIndex];
                    final long thisY = oDotsY[dotIndex];
                    final long nextX = oDotsX[nextIndex];
                    final long nextY = oDotsY[nextIndex];
                    // On removal, all four arrays shift left together to keep dot and face center
                    // aligned. The index is stepped back so that the dot that slid into this slot
                    // is tested as well.
                    if (isSameDirection(prevX, prevY, thisX, thisY, nextX, nextY)) {
                        /* Remove the current dot. */
                        --count;
                        for (int i = dotIndex; i < count; ++i) {
                            oDotsX[i] = oDotsX[i + 1];
                            oDotsY[i] = oDotsY[i + 1];
                            oTurnDotsX[i] = oTurnDotsX[i + 1];
                            oTurnDotsY[i] = oTurnDotsY[i + 1];
                        }
                        /* The dot now at the current index is checked again. */
                        --dotIndex;
                        change = true;
                    }
                }
            } while (change);

            // Holds four values per remaining segment, Ax,Ay,Bx,By, for the copy of each outline
            // segment moved outward.
            final long[] edgingSegments = new long[4 * count];  // outline segments moved outward
            final long[] intersection = new long[2];  // used for computing intersections with outline edges

            for (int dotIndex = 0; dotIndex < count; ++dotIndex) {
                final long thisX = oDotsX[dotIndex];
                final long thisY = oDotsY[dotIndex];
                final long nextX = oDotsX[(dotIndex + 1) % count];
                final long nextY = oDotsY[(dotIndex + 1) % count];
                final long len = (long) Math.sqrt(distanceSquared(thisX, thisY, nextX, nextY));
                // Gives a normal to the segment scaled to 200 units. For a segment from (0,0) to
                // (1000,0) with length 1000, shiftX is 0 and shiftY is 200, so the candidates are
                // shifted by (0,+200) and (0,-200).
                final long shiftX = 200 * (nextY - thisY) / len;
                final long shiftY = 200 * (nextX - thisX) / len;

                long nxtAx, nxtAy, nxtBx, nxtBy;
                // Picks whichever of the two shifted copies lies farther from the inside face
                // center. This puts the padding outside the grid no matter which way the border is
                // walked.
                if (distanceSquared(thisX - shiftX, thisY + shiftY, oTurnDotsX[dotIndex], oTurnDotsY[dotIndex]) >
                        distanceSquared(thisX + shiftX, thisY - shiftY, oTurnDotsX[dotIndex], oTurnDotsY[dotIndex])) {
                    nxtAx = thisX - shiftX;
                    nxtAy = thisY + shiftY;
                    nxtBx = nextX - shiftX;
                    nxtBy = nextY + shiftY;
                } else {
                    nxtAx = thisX + shiftX;
                    nxtAy = thisY - shiftY;
                    nxtBx = nextX + shiftX;
                    nxtBy = nextY - shiftY;
                }
                edgingSegments[4 * dotIndex    ] = nxtAx;
                edgingSegments[4 * dotIndex + 1] = nxtAy;
                edgingSegments[4 * dotIndex + 2] = nxtBx;
                edgingSegments[4 * dotIndex + 3] = nxtBy;
            }
            for (int dotIndex = 0; dotIndex < count; ++dotIndex) {
                // Each outline corner is where a moved segment meets the next moved segment,
                // wrapping from the last back to the first.
                segmentIntersection(
                        edgingSegments, 4 * dotIndex,
                        edgingSegments, 4 * ((dotIndex + 1) % count),
                        intersection);
                // A corner more than 1000 units outside the grid bounds is only logged, and the
                // point is still added.
                if (intersection[0] < -1000 || intersection[0] > getMaxX() + 1000 || intersection[1] < -1000 || intersection[1] > getMaxY() + 1000) {
                    Log.e(TAG, "--- OOPS: invalid intersection at i=" + dotIndex);
                }
                // Every corner after the first is written twice: once to end the previous segment
                // and once to start the next. With the closing point added below, count corners
                // produce 4 * count values, that is, count segments of two points each.
                if (dotIndex > 0) {
                    outline.add(intersection[0]);
                    outline.add(intersection[1]);
                }
                outline.add(intersection[0]);
                outline.add(intersection[1]);
            }
            outline.add(outline.get(0));
            outline.add(outline.get(1));
        } catch (Exception e) {
            // Any exception, including a thrown "No external edge?" or an arithmetic error, leaves
            // the grid without an outline instead of failing the build.
            Log.e(TAG, "Error building grid outline: " + e);
            outline.clear();
        }
    }

    // Perpendicular distance from point X to the line through edge Y
    private static double distanceToEdge(double xX, double xY, Edge yEdge) {
        // Same formula as distanceToLine, but in doubles with no truncation. It measures to the
        // infinite line, so callers must first check that the point lies beside the edge.
        double x1 = yEdge.dot1.xPos;
        double y1 = yEdge.dot1.yPos;
        double x2 = yEdge.dot2.xPos;
        double y2 = yEdge.dot2.yPos;
        double dxY = x2 - x1;
        double dyY = y2 - y1;
        double magYSquared = (dxY * dxY) + (dyY * dyY);
        double magY = Math.sqrt(magYSquared);
        double numerator = Math.abs(dyY * xX - dxY * xY + x2 * y1 - x1 * y2);
        return numerator / magY;
    }

    /**
     * Scans every edge, so its cost grows with the grid size. The first test holds when d1 + d2 <
     * L², meaning the point lies inside the circle that has the edge as its diameter, so it
     * projects onto the segment.
     */
    private Edge findNearestEdge(long xX, long xY) {
        final int edgeCount = edges.size();
        Edge nearestEdge = null;
        double closestEdgeDistance = 0;
        for (int n = 0; n < edgeCount; ++n) {
            Edge e = edges.get(n);
            long eLength = distanceSquared(e.dot1.xPos, e.dot1.yPos, e.dot2.xPos, e.dot2.yPos);
            long d1 = distanceSquared(e.dot1.xPos, e.dot1.yPos, xX, xY);
            long d2 = distanceSquared(e.dot2.xPos, e.dot2.yPos, xX, xY);
            // the first test ensures that (xX, xY) is "between" dot1 and dot2 of this edge
            // the second test ensures that we don't find edges "beyond" a dot.
            if (d1 + d2 < eLength && (d1 < 2000 * 2000 || d2 < 2000 * 2000)) {
                // Only edges within 180 units of the point can win. Of those, the closest is kept,
                // and if no edge qualifies the method returns null.
                double dist = distanceToEdge(xX, xY, e);
                if (dist < 180 && (nearestEdge == null || dist < closestEdgeDistance)) {
                    nearestEdge = e;
                    closestEdgeDistance = dist;
                }
            }
        }

        return nearestEdge;
    }

    private Edge findEdgeWalk(long xX, long xY) {
        // Starts at the first dot of the middle face in list order and moves greedily to any dot
        // of an adjacent face that is closer to the point. It stops at a dot none of whose face
        // neighbors is closer, which is a local minimum.
        Dot home = faces.get((faces.size() - 1) / 2).dots.get(0);
        // walk to a closer dot of the neighboring faces until no closer one is found
        boolean moved = true;
        // The break and the !moved test restart the scan from the new home as soon as one closer
        // dot is found. Null entries in home.faces, which mark outside slots, are skipped.
        while (moved) {
            moved = false;
            long xDDistSq = distanceSquared(xX, xY, home.xPos, home.yPos);
            final int xDCount = home.faces.size();
            for (int xDIndex = 0; xDIndex < xDCount && !moved; ++xDIndex) {
                Face f = home.faces.getOrNull(xDIndex);
                if (f == null) continue;
                for (int dDInd = 0, dDLen = f.dots.size(); dDInd < dDLen; ++dDInd) {
                    Dot d = f.dots.get(dDInd);
                    if (d != home) {
                        long dDDistSq = distanceSquared(xX, xY, d.xPos, d.yPos);
                        if (dDDistSq < xDDistSq) {
                            home = d;  // in this case, restart at new home
                            moved = true;
                            break;
                        }
                    }
                }
            }
        }

        // NOW DO SOME WORK TO DETERMINE EDGE
        Edge nearestEdge = null;
        long distanceToNearestEdge = 0;
        long distanceToRunnerUpEdge = -1;
        long shortestLength = -1;
        // Only the edges meeting the home dot are candidates. Each must pass the
        // inside-the-diameter-circle test and the isWithinRatio closeness test.
        for (int i = 0, xDLen = home.edges.size(); i < xDLen; ++i) {
            Edge e = home.edges.get(i);
            long edgeLengthSq = distanceSquared(e.dot1.xPos, e.dot1.yPos, e.dot2.xPos, e.dot2.yPos);
            long d1Sq = distanceSquared(xX, xY, e.dot1.xPos, e.dot1.yPos);
            long d2Sq = distanceSquared(xX, xY, e.dot2.xPos, e.dot2.yPos);
            // only when (xX,xY) lies "between" dot1 and dot2 of this edge
            if (edgeLengthSq > d1Sq + d2Sq) {
                long distanceToEdge = distanceToLine(
                        xX, xY,
                        e.dot1.xPos, e.dot1.yPos,
                        e.dot2.xPos, e.dot2.yPos);
                // When a new nearest edge is chosen, the old nearest distance becomes the
                // runner-up. Otherwise the candidate may lower the runner-up distance.
                if (isWithinRatio(distanceToEdge, edgeLengthSq)) {
                    if (nearestEdge == null || distanceToEdge < distanceToNearestEdge) {
                        // our current nearest edge becomes the runner-up when a new edge is chosen
                        if (nearestEdge != null) {
                            distanceToRunnerUpEdge = distanceToNearestEdge;
                        }
                        // THIS edge becomes the NEW nearest edge
                        nearestEdge = e;
                        distanceToNearestEdge = distanceToEdge;
                    } else if (distanceToRunnerUpEdge < 0 || distanceToEdge < distanceToRunnerUpEdge) {
                        distanceToRunnerUpEdge = distanceToEdge;
                    }
                    // Remembers the shortest squared length among the qualifying edges, which
                    // scales the ambiguity test below.
                    if (shortestLength < 0 || edgeLengthSq < shortestLength) {
                        shortestLength = edgeLengthSq;
                    }
                }
            }
        }
        // check that the runner was not too close to the winner
        if (nearestEdge != null && distanceToRunnerUpEdge >= 0) {
            // If the two best edges are nearly equally close, no edge is returned. For a shortest
            // edge of 1000 units, 1000000 / 256 is 3906, so a separation of 62 or less gives null.
            long winnerSep = distanceToRunnerUpEdge - distanceToNearestEdge;
            if (winnerSep * winnerSep < shortestLength / 256) {
                nearestEdge = null;
            }
        }
        return nearestEdge;
    }

    private Face findNearestFace(long xX, long xY) {
        // Scans all faces and takes the one with the closest center. The center must be within a
        // squared distance of 200000, which is about 447 units, or null is returned.
        Face nearest = null;
        long nearestDistance = 0;
        int faceCount = faces.size();
        for (int i = 0; i < faceCount; ++i) {
            Face face = faces.get(i);
            long distance = distanceSquared(xX, xY, face.centerX, face.centerY);
            if (distance < 200000 && (nearest == null || distance < nearestDistance)) {
                nearest = face;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private Face findFaceWalk(long xX, long xY) {
        // Starts at the middle face in list order and crosses any edge whose other face has a
        // closer center. It restarts from that face until no neighbor is closer.
        Face home = faces.get(((faces.size() - 1) / 2));
        long nearestDist = 0;
        // walk to a closer neighboring face until no closer one is found
        boolean moved = true;
        while (moved) {
            moved = false;
            nearestDist = distanceSquared(xX, xY, home.centerX, home.centerY);
            // Edges on the border have no second face and are skipped, so the walk never leaves
            // the grid.
            for (int i = 0, dLen = home.edges.size(); i < dLen; ++i) {
                Edge e = home.edges.get(i);
                Face f2 = e.face1;
                if (f2 == home) f2 = e.face2;
                if (f2 != null) {
                    long dist = distanceSquared(xX, xY, f2.centerX, f2.centerY);
                    if (dist < nearestDist) {
                        home = f2;
                        nearestDist = dist;
                        // start again at new home
                        moved = true;
                        break;
                    }
                }
            }
        }

        // The result is accepted only if the point is within one third of the distance to the
        // nearest neighbor center, since nearestDist < neighborSq / 9. With neighbors 900 units
        // away, 810000 / 9 is 90000, so the point must be within 300 units of home's center.
        long distToNeighbor = 0;
        final int eCount = home.edges.size();
        for (int eIndex = 0; eIndex < eCount; ++eIndex) {
            Edge e = home.edges.get(eIndex);
            Face f2 = e.face1;
            if (f2 == home) f2 = e.face2;
            if (f2 != null) {
                long dist = distanceSquared(home.centerX, home.centerY, f2.centerX, f2.centerY);
                if (distToNeighbor == 0 || distToNeighbor > dist)
                    distToNeighbor = dist;
            }
        }
        // we only take home as the face if we are reasonably deep in home (compared to distance to home's neighbors)
        if (nearestDist < distToNeighbor / 9)
            return home;
        return null;
    }

    /**
     * Compare line AB with line BC for approximate sameness of direction,
     * by comparing their scaled unit direction vectors.
     */
    boolean isSameDirection(long Ax, long Ay, long Bx, long By, long Cx, long Cy) {
        // Both segments are turned into unit vectors scaled by 10000. Each component must differ
        // by less than 10, which is 0.1% of the unit length. For (0,0), (100,0), (200,0) both
        // vectors are (10000, 0), so the result is true. A zero-length segment makes c zero, and
        // the long division then throws ArithmeticException.
        long baSq = distanceSquared(Ax, Ay, Bx, By);
        long c = (long) Math.sqrt(baSq);
        long cosS = 1000 * (Bx - Ax) * 10 / c;
        long sinS = 1000 * (By - Ay) * 10 / c;
        long cbSq = distanceSquared(Bx, By, Cx, Cy);
        c = (long) Math.sqrt(cbSq);
        long cosT = 1000 * (Cx - Bx) * 10 / c;
        long sinT = 1000 * (Cy - By) * 10 / c;
        return Math.abs(cosT - cosS) < 10 && Math.abs(sinT - sinS) < 10;
    }

    /**
     * Shared check used all through building and editing, so that any broken rule surfaces as a
     * GameParamsException with the given message.
     */
    void require(boolean b, String message) throws GameParamsException {
        if (!b) throw new GameParamsException(message);
    }

    /**
     * Subclasses can return false to skip buildOutline entirely.
     */
    public boolean hasOutline() {
        return true;
    }

    /**
     * Delegates to the seeded LoopyLib source set up by initLoopy, and rethrows its failures as a
     * parameters error.
     */
    int randomInRange(int min, int max) throws GameParamsException {
        int result;
        try {
            result = (int)loopyRandomSource.nextInRange(min, max);
        } catch (GameFailure gameFailure) {
            gameFailure.printStackTrace();
            throw new GameParamsException("LoopyLib:" + gameFailure.getMessage());
        }
        return result;
    }

    void initLoopy() throws GameParamsException {
        // The seed depends only on difficulty and level, so equal parameters give equal seeds. For
        // example, difficulty ordinal 1 and level 42 give 2 * 1000000 + 42 = 2000042.
        int seed = (int)(((gameParams.difficulty.ordinal() + 1) * 1000000) + gameParams.level);
        try {
            loopyRandomSource = LoopyLib.RandomSource.create(seed);
        } catch (GameFailure gameFailure) {
            gameFailure.printStackTrace();
            throw new GameParamsException("LoopyLib:" + gameFailure.getMessage());
        }
    }

    /**
     * Removes the given dot from the grid, merging all faces to which this dot belongs into
     * one new face. The edges belonging to the dot are also removed.
     * Dots on the external border of the grid are not supported.
     *
     * @param dot Dot
     */
    void removeDot(Dot dot) throws GameParamsException {
        // The dot must be present in the grid, and it must not sit on the border, where one of its
        // face slots is null.
        require(dots.remove(dot), "Expected an existing dot");

        if (dot.faces.contains(null)) {
            throw new GameParamsException("Removing outside dots not implemented");
        }

        // build new face by "walking" around the dot until we come full circle
        ArrayList<Dot> newFaceDots = new ArrayList<Dot>();
        // Relies on dot.faces being in the cyclic order left by rebuild. Each face's walk starts
        // just after the dot that ended the previous walk, so the collected dots chain into one
        // ring around the removed dot.
        Dot lastDot = dot;
        for (Face face : dot.faces) {
            // From lastDot, the walk goes forward around the face and stops on reaching the
            // removed dot or a dot that is already collected.
            int dotIndex = face.dots.indexOf(lastDot);
            int size = face.dots.size();
            // walk around each face, collecting new face dots
            for (int i = 1, iLimit = size; i < iLimit; ++i) {
                Dot d = face.dots.get((dotIndex + i) % size);
                if (d != dot && !newFaceDots.contains(d)) {
                    newFaceDots.add(d);
                    d.faces.remove(face); // this dot no longer belongs to this face
                    lastDot = d;
                } else break; // collection done
            }
            // Each face that surrounded the dot is dropped. Only newFaceDots carries their outer
            // dots forward into the merged face.
            faces.remove(face); // existing face was abandoned
        }
        // remove all edges of this dot
        for (Edge edge : dot.edges) {
            // The edge is unlinked from its far end and from the grid edge list. Clearing
            // dot.edges afterwards drops the last references to these edges from the removed dot.
            Dot neighborDot = edge.dot1;
            if (neighborDot == dot) neighborDot = edge.dot2;
            neighborDot.edges.remove(edge);
            edges.remove(edge);
        }
        dot.edges.clear();
        // The merged face has one side per collected dot. rebuild then re-derives every edge and
        // link from the new face list.
        Face newFace = new Face(newFaceDots.size());
        newFace.dots.addAll(newFaceDots);
        faces.add(newFace);
        rebuild();
    }

    /**
     * Removes the given edge from the grid, merging its two faces into one new face.
     * Edges on the external border of the grid are not supported.
     *
     * @param edge Edge
     */
    void removeEdge(Edge edge) throws GameParamsException {
        // face1 is kept and face2 is dropped. An edge with no second face lies on the border and
        // is rejected below.
        require(edges.remove(edge), "Expected an existing edge");
        Face dropFace;
        Face keepFace;
        if (edge.face2 != null) {
            dropFace = edge.face2;
            keepFace = edge.face1;
        } else {
            dropFace = edge.face1;
            keepFace = null;
        }
        faces.remove(dropFace);
        if (keepFace == null) {
            throw new GameParamsException("Removing outside facing edges not implemented");
        }
        int keepLen = keepFace.dots.size();
        int dropLen = dropFace.dots.size();
        int keepEdgeIndex = keepFace.edges.indexOf(edge);
        int dropEdgeIndex = dropFace.edges.indexOf(edge);
        require(keepEdgeIndex < keepLen, "Expected to find edge on keepFace");
        require(dropEdgeIndex < dropLen, "Expected to find edge on dropFace");
        // The merged face has the sides of both faces minus the shared edge counted once on each.
        // Two squares joined on an edge become a face with 3 + 3 = 6 sides.
        Face newFace = new Face((keepFace.sideCount - 1) + (dropFace.sideCount - 1));
        int i = 1;
        // Edge slot k joins dots k and k+1. Starting at k+1 and taking len-1 dots walks from one
        // end of the shared edge around to just before the other end. The drop face is walked the
        // same way, so each shared endpoint appears exactly once.
        for (; i < keepLen; ++i) {
            Dot d = keepFace.dots.getOrNull((keepEdgeIndex + i) % keepLen);
            newFace.dots.add(d);
        }
        for (i = 1; i < dropLen; ++i) {
            Dot d = dropFace.dots.getOrNull((dropEdgeIndex + i) % dropLen);
            newFace.dots.add(d);
        }
        // The merged face takes the kept face's index and list slot, so faces before it keep their
        // positions. rebuild renumbers all faces afterwards.
        newFace.index = keepFace.index;
        faces.set(keepFace.index, newFace);
        rebuild();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Dots are numbered by their position in the dots list, and faces store those numbers.
        // This gives exactly the "gp", "gd" and "gf" layout the constructor restores.
        TreeMap<Dot, Integer> dotMap = new TreeMap<Dot, Integer>();
        JSONArray vertices = new JSONArray();
        for (int i = 0, dLen = dots.size(); i < dLen; ++i) {
            Dot d = dots.get(i);
            dotMap.put(d, i);
            vertices.put(d.xPos);
            vertices.put(d.yPos);
        }
        JSONArray fArray = new JSONArray();
        for (Face face : faces) {
            JSONArray f = new JSONArray();
            for (Dot d : face.dots) {
                // A face dot that is missing from the map is left out of that face's array.
                Integer dAsInt = dotMap.get(d);
                if (dAsInt != null)
                    f.put(dAsInt);
            }
            fArray.put(f);
        }
        try {
            json.put("gp", gameParams.toString());
            json.put("gd", vertices);
            json.put("gf", fArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dotMap.clear();
        return json;
    }

    void addDot(Dot newDot, Face currentFace, TreeSet<Dot> dotSet) throws GameParamsException {
        // Only valid before finishBuild. Afterwards the grid is changed through removeDot and
        // removeEdge, which rebuild everything.
        require(!built, "addDot can only be used in the initial grid build");

        // A dot equal to one already in dotSet under Dot ordering is not added again. The face
        // gets the existing instance from the set instead, so neighboring faces share a single Dot
        // object at a common corner.
        if (dotSet.add(newDot)) {
            currentFace.dots.add(newDot);
            dots.add(newDot);
        } else {
            currentFace.dots.add(dotSet.tailSet(newDot).first());
        }
    }

    /**
     * All derived data in the Grid is rebuilt from the primary data, the dots of each face:
     * <ul>
     * <li>the edges, and the cross references between edges, faces and dots.</li>
     * </ul>
     *
     * @throws GameParamsException if the grid is inconsistent
     */
    void rebuild() throws GameParamsException {
        // clear existing
        edges.clear();
        // Every derived link is cleared first, so the rebuild depends only on the faces' dot lists
        // and is safe to repeat after edits.
        for (Dot d : dots) {
            d.edges.clear();
            d.faces.clear();
            d.resetDegree();
        }
        for (Face face : faces) {
            face.edges.clear();
        }

        // rebuild edges from the primary data in faces and dots
        TreeSet<Edge> edgeSet = new TreeSet<Edge>();
        // Each pair of consecutive dots in a face, wrapping from last to first, forms one edge.
        // The first face to produce a pair owns the edge as face1.
        for (int fIndex = 0, flen = faces.size(); fIndex < flen; ++fIndex) {
            Face face = faces.get(fIndex);
            for (int dIndex = 0, dLen = face.dots.size(); dIndex < dLen; ++dIndex) {
                Edge edge = new Edge();
                edge.dot1 = face.dots.get(dIndex);
                edge.dot2 = face.dots.get(dIndex == dLen - 1 ? 0 : dIndex + 1);
                // A second face meeting the same dot pair, found through the set's ordering,
                // becomes face2 of the existing edge rather than a new edge.
                if (edgeSet.contains(edge)) {
                    // actual edge shared by the two faces has dot1 and dot2 in the
                    // opposite order
                    edge = edgeSet.tailSet(edge).first();
                    edge.face2 = face;
                    // Once the edge has both faces it leaves the set. A third face with the same
                    // pair would therefore start a fresh edge instead of overwriting face2.
                    edgeSet.remove(edge);
                    require(!edgeSet.contains(edge), "must not contain() after remove");
                } else {
                    edge.face1 = face;
                    edge.face2 = null;
                    edges.add(edge);
                    edgeSet.add(edge);
                }
            }
        }
        // cross-reference from edges to faces
        for (int eIndex = 0, dlen = edges.size(); eIndex < dlen; ++eIndex) {
            // Places each edge in its faces' edge lists so that face edge slot i joins face dots i
            // and i+1.
            Edge edge = edges.get(eIndex);
            for (int part = 0; part < 2; ++part) {
                Face f = part == 0 ? edge.face1 : edge.face2;
                if (f != null) {
                    // Finds dot1 in the face. If dot2 follows it, the edge goes in that slot. If
                    // dot2 precedes it, the edge goes in the previous slot, wrapping to the last.
                    int dIndex = 0, dlen2 = f.dots.size();
                    for (; dIndex < dlen2; ++dIndex) {
                        final Dot dot = f.dots.get(dIndex);
                        if (dot.compareTo(edge.dot1) == 0) {
                            break;
                        }
                    }
                    require(dIndex < dlen2, "Must be able to find the dot");
                    // The pre-decrement makes dlen2 the last index for the rest of this block. For
                    // a face [a,b,c] and edge (a,c), a is at 0 and b is not c, so slot 2, which
                    // joins c and a, is used.
                    int edir = dIndex == --dlen2 ? 0 : dIndex + 1;

                    if (f.dots.get(edir).compareTo(edge.dot2) == 0) {
                        require(f.edges.getOrNull(dIndex) == null, "we're about to set it, it must not exist");
                        f.edges.set(dIndex, edge);
                    } else {
                        edir = dIndex > 0 ? dIndex - 1 : dlen2;
                        if (f.dots.get(edir).compareTo(edge.dot2) == 0) {
                            require(f.edges.getOrNull(edir) == null, "we're about to set it, it must not exist");
                            f.edges.set(edir, edge);
                        } else {
                            throw new GameParamsException("Broken grid: edge-face");
                        }
                    }
                }
            }
        }

        // cross reference from faces to dots
        for (int fInd = 0, fLen = faces.size(); fInd < fLen; ++fInd) {
            // Each dot is seeded with just one face, the last face in list order that contains it.
            // The walk below fills in its other faces from there.
            Face f = faces.get(fInd);
            for (int dI = 0, dLen = f.dots.size(); dI < dLen; ++dI) {
                Dot d = f.dots.get(dI);
                // A dot's face list may hold at most one entry here, or the grid is inconsistent.
                if (d.faces.size() == 0) {
                    d.faces.add(f);
                } else {
                    require(d.faces.size() == 1, "more than one face known already? (size=" + d.faces.size() + ")");
                    d.faces.set(0, f);
                }
            }
        }
        // A dot's degree is its number of edges. It bounds the walk that fills that dot's edge and
        // face slots.
        for (int eIndex = 0, elen = edges.size(); eIndex < elen; ++eIndex) {
            Edge e = edges.get(eIndex);
            e.dot1.incrementDegree();
            e.dot2.incrementDegree();
        }

        // finish assigning faces and edges to dots
        for (int dInd = 0, dLen = dots.size(); dInd < dLen; ++dInd) {
            // Goes around the dot from its seed face. At each face it takes the edge arriving at
            // the dot, from the previous face dot, then crosses that edge to the face on its other
            // side. This continues until degree edges are placed or the outside, a null face, is
            // reached.
            Dot d = dots.get(dInd);
            int fi = 0;
            do {
                Face f = d.faces.getOrNull(fi);
                int dIndex = 0, dLen2 = f.sideCount;
                for (; dIndex < dLen2; ++dIndex) {
                    if (f.dots.get(dIndex) == d) break;
                }
                require(dIndex < dLen2, "must find the dot");
                // The arriving edge sits in the slot before the dot's own slot, wrapping to the
                // last slot at index 0.
                if (dIndex > 0) {
                    dIndex--;
                } else {
                    dIndex = dLen2 - 1;
                }
                Edge e = f.edges.get(dIndex);
                require(d.edges.getOrNull(fi) == null, "must find the edge");
                d.edges.set(fi, e);
                ++fi;
                if (fi == d.getDegree()) {
                    break;
                }
                // The next face slot gets the face across the edge just placed, which is null when
                // that edge is on the border.
                d.faces.set(fi, e.face1 == f ? e.face2 : e.face1);
            } while (d.faces.getOrNull(fi) != null);
            // Interior dots come full circle here. Border dots reached a null face and still have
            // unfilled edge slots.
            if (fi == d.getDegree()) continue;
            // the outside (null) face was reached before coming full circle;
            // walk the other way round from the first face
            int back = 0;
            // Walks the other way from the seed face, using the edge leaving the dot, and fills
            // slots from degree-1 downward until the forward walk's stop point. For a border dot
            // of degree 3 with two faces, the forward walk fills edges 0 and 1, and this pass
            // fills edge 2, leaving face slot 2 null.
            do {
                Face f = d.faces.getOrNull(back);
                int dIndex = 0, dLen2 = f.sideCount;
                for (; dIndex < dLen2; ++dIndex) {
                    if (f.dots.get(dIndex) == d) break;
                }
                require(dIndex != dLen2, "must find dot");
                // Face edge slot dIndex joins the dot to the next face dot, so it is the edge on
                // the side the forward walk did not use.
                Edge e = f.edges.get(dIndex);
                if (back > 0) {
                    --back;
                } else {
                    // The slot number wraps from 0 to the last slot, so the backward fill runs
                    // downward from the top.
                    back = d.getDegree() - 1;
                }
                d.edges.set(back, e);
                // we got to where the forward walk stopped
                if (back == fi) break;
                d.faces.set(back, e.face1 == f ? e.face2 : e.face1);
                require(d.faces.getOrNull(back) != null, "broken linkage, more than one infinite face");
            } while (true);
        }

        // Verify that each dot does not have more than one instance of each face or each edge
        TreeSet<Edge> dEdges = new TreeSet<Edge>();
        TreeSet<Face> dFaces = new TreeSet<Face>();
        // Each dot must list every edge and every face at most once, or the grid is rejected. Null
        // face slots mark the outside and are not counted.
        for (int dIndex = 0, dlen = dots.size(); dIndex < dlen; ++dIndex) {
            Dot d = dots.get(dIndex);
            dEdges.clear();
            for (int dEIndex = 0, dElen = d.edges.size(); dEIndex < dElen; ++dEIndex) {
                Edge e = d.edges.get(dEIndex);
                if (dEdges.contains(e)) {
                    throw new GameParamsException("Duplicate edge '" + e + "' on dot '" + d + "'");
                }
                dEdges.add(d.edges.get(dEIndex));
            }
            dFaces.clear();
            for (int df = 0, dflen = d.faces.size(); df < dflen; ++df) {
                final Face f = d.faces.get(df);
                if (f != null) {
                    if (dFaces.contains(f)) {
                        throw new GameParamsException("Duplicate face '" + f + "' on dot '" + d + "'");
                    }
                    dFaces.add(d.faces.get(df));
                }
            }
        }
        // Indexes are reassigned to match list positions, because edits can leave gaps or reorder
        // faces.
        for (int eIndex = 0, elen = edges.size(); eIndex < elen; ++eIndex) {
            edges.get(eIndex).index = eIndex;
        }
        for (int fIndex = 0, flen = faces.size(); fIndex < flen; ++fIndex) {
            faces.get(fIndex).index = fIndex;
        }
    }

    protected void computeFaceCenter(Face face) {
        // The center is the plain average of the corner coordinates, truncated by integer
        // division. This uses sideCount, so it must match the number of dots.
        int cumulativeX = 0;
        int cumulativeY = 0;
        for (Dot dot : face.dots) {
            cumulativeX += dot.xPos;
            cumulativeY += dot.yPos;
        }
        // For a square with corners (0,0), (100,0), (100,100), (0,100) the center is (50,50).
        face.centerX = cumulativeX / face.sideCount;
        face.centerY = cumulativeY / face.sideCount;
    }

    // Nearest-edge tolerance for the walk search:
    // the squared distance to the edge, times ten, must be below the squared edge length.
    protected boolean isWithinRatio(long edgeDist, long edgeLength) {
        // In other words, the distance must be under about 0.316 of the edge length. For length
        // 1000, with 1000000 as the squared length, a distance of 316 passes because 998560 <
        // 1000000, while 317 fails.
        return edgeDist * edgeDist * 10 < edgeLength;
    }

    void finishBuild() throws GameParamsException {
        // Runs only once per grid. It must follow the complete face list, whether built or
        // restored.
        if (built) throw new GameParamsException("Derived data built already: " + this);

        rebuild();

        // compute bounds
        long xOffset = 0;
        // The first dot seeds both the minimum and the maximum, so an empty dot list leaves all
        // four values at 0.
        long yOffset = 0;
        for (int i = 0, len = dots.size(); i < len; ++i) {
            Dot d = dots.get(i);
            if (i == 0) {
                xOffset = maxX = d.xPos;
                yOffset = maxY = d.yPos;
            } else {
                final long xPos = d.xPos;
                if (xOffset > xPos)
                    xOffset = xPos;
                else if (maxX < xPos)
                    maxX = xPos;
                final long yPos = d.yPos;
                if (yOffset > yPos)
                    yOffset = yPos;
                else if (maxY < yPos)
                    maxY = yPos;
            }
        }

        // Shifting makes the smallest x and y exactly 0, so maxX and maxY become the grid's
        // extent. The shift happens before face centers are computed so that the centers are in
        // the same shifted coordinates.
        if ((xOffset != 0 || yOffset != 0)) {
            for (int dI = 0, dLen = dots.size(); dI < dLen; ++dI) {
                Dot d = dots.get(dI);
                d.xPos -= xOffset;
                d.yPos -= yOffset;
            }
            maxX -= xOffset;
            maxY -= yOffset;
        }

        for (Face face : faces) {
            computeFaceCenter(face);
        }
        // The outline needs the shifted face centers and the final maxX and maxY, so it comes
        // last, just before the grid is marked built.
        buildOutline();

        built = true;
    }

    public Edge getEdgeAt(long x, long y) {
        // Returns null before finishBuild. Afterwards, usesWalkSearch chooses between the local
        // walk and the full scan, and both can return null when no edge is close enough.
        if (!built)
            return null;
        if (usesWalkSearch())
            return findEdgeWalk(x, y);
        return findNearestEdge(x, y);
    }

    public Face getFaceAt(long x, long y) {
        // Same gating as getEdgeAt. Both searches return null when the point is too far from any
        // face center.
        if (!built)
            return null;
        if (usesWalkSearch())
            return findFaceWalk(x, y);
        return findNearestFace(x, y);
    }

    public int getAbstractHeight() {
        return abstractHeight;
    }

    public int getAbstractWidth() {
        return abstractWidth;
    }

    public long getMaxX() {
        return maxX;
    }

    public long getMaxY() {
        return maxY;
    }

    @Override
    public String toString() {
        return "GameGrid(" + this.getClass().getSimpleName() + "): params=" + gameParams + ", " + abstractWidth + "x" + abstractHeight + " cells, " + maxX + "x" + maxY + " lpx";
    }

    /**
     * Default hooks that subclasses may override. The base grid uses a scale of 1, a weight of 1
     * per face, and offsets of half a unit.
     */
    public float getEdgeScale() {
        return 1.0f;
    }

    /**
     * The outline scaled with the last offset and scale used; recomputed when either changes.
     */
    private float[] scaledOutline = null;
    private float cachedScale = 0;
    private float cachedOffset = 0;

    /**
     * Returns a cached array that is recomputed only when offset or scale changes, so callers
     * share it and must not modify it. Each value x or y becomes offset + value / scale.
     */
    public float[] getScaledOutline(float offset, float scale) {
        if (offset != cachedOffset || scale != cachedScale) {
            cachedScale = scale;
            cachedOffset = offset;
            scaledOutline = new float[outline.size()];
            for (int i = 0, size = outline.size(); i < size; ++i) {
                scaledOutline[i] = offset + outline.get(i) / scale;
            }
        }
        return scaledOutline;
    }

    public float getFaceWeight(Face face) {
        return 1f;
    }

    public float getOffsetX() {
        return 0.5f;
    }

    public float getOffsetY() {
        return 0.5f;
    }

    /**
     * Intersection of the line through segment A,B (four values of line1 from start1) with
     * the line through segment C,D (four values of line2 from start2).
     * Assumes the lines are not parallel or coincident.
     *
     * @param line1        coordinates holding segment A,B
     * @param start1       index of A's x in line1
     * @param line2        coordinates holding segment C,D
     * @param start2       index of C's x in line2
     * @param intersection receives the intersection's x and y
     */
    void segmentIntersection(
            long[] line1,
            int start1,
            long[] line2,
            int start2,
            long[] intersection) {
        // Reads A as (ax,ay) and B as (bx,by) from line1[start1..start1+3], and C and D likewise
        // from line2. After the post-increment, start1 - 1 indexes A's x.
        float ax = line1[start1++];
        float ay = line1[start1];
        float bx = line1[start1 + 1];
        float by = line1[start1 + 2];
        float cx = line2[start2++];
        float cy = line2[start2];
        float dx = line2[start2 + 1];
        float dy = line2[start2 + 2];
        // trivial cases: the segments share an end point
        if (ax == cx && ay == cy) {
            // When the lines meet at a shared endpoint, the exact long coordinates are copied,
            // which avoids float rounding.
            intersection[0] = line1[start1 - 1];
            intersection[1] = line1[start1];
        } else if (ax == dx && ay == dy) {
            intersection[0] = line1[start1 - 1];
            intersection[1] = line1[start1];
        } else if (bx == cx && by == cy) {
            intersection[0] = line1[start1 + 1];
            intersection[1] = line1[start1 + 2];
        } else if (bx == dx && by == dy) {
            intersection[0] = line1[start1 + 1];
            intersection[1] = line1[start1 + 2];
        } else {
            // Line-line intersection from 2x2 determinants. For A(0,0) B(10,0) C(5,-5) D(5,5) the
            // denominator is 100, num2 is 500 and num1 is 0, so the result is (5,0). Parallel
            // lines make den zero.
            float abx = ax - bx;
            float cdy = cy - dy;
            float aby = ay - by;
            float cdx = cx - dx;
            float den = (abx * cdy) - (aby * cdx);
            float a1b2 = ax * by - bx * ay;
            float c3d4 = cx * dy - dx * cy;
            float num1 = (a1b2 * cdy) - (c3d4 * aby);
            float num2 = (cdx * a1b2) - (abx * c3d4);
            float xx = num2 / den;
            float yy = num1 / den;
            // Float precision limits accuracy for large coordinates, and the result is rounded to
            // the nearest long.
            intersection[0] = Math.round(xx);
            intersection[1] = Math.round(yy);
        }
    }

    /**
     * True selects the local walk searches, findEdgeWalk and findFaceWalk, and false selects the
     * full scans over all edges and faces.
     */
    protected abstract boolean usesWalkSearch();

    /**
     * Must set abstractWidth and abstractHeight to positive values, or the constructor throws.
     */
    protected abstract void initDimensions();

    /**
     * Called only when no usable saved data was given, to create the faces and dots for these
     * parameters.
     */
    protected abstract void buildGrid() throws GameParamsException;
}
