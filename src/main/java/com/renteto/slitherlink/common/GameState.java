/*
 * Keeps the full play state of a loop-drawing puzzle on a grid of dots, edges and faces: per-edge
 * states and line tags, a shade per face plus one extra slot for the area outside the grid, the
 * clues and solution, an undo history with bookmarks, timer and score data, and a JSON save
 * format. User actions enter through setEdge() and applyFaceMove(). They are held as one pending
 * move until committed into the history. Every edge change goes through setEdgeState(), which
 * recomputes regions, automatic empty marks, error edges, clue marks and line tags, then tests for
 * a solve. Undo, redo and bookmark seeking replay history entries through the same setters, and
 * registered listeners are told after each visible change.
 */
package com.renteto.slitherlink.common;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseIntArray;

import com.renteto.slitherlink.common.view.BoardViewport;
import grid.Dot;
import grid.Edge;
import grid.Face;
import grid.GameGrid;
import res.R;
import util.DisjointSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from fromSavedState(), because the constructor is private. setEdge(),
 * undo(), redo(), reset() and seekHistory() are synchronized on the instance, while bookmark
 * access locks bookmarkIndices instead.
 */
public class GameState {

    private static final String LOG_TAG = GameState.class.getName();

    /**
     * CYCLE, NORMAL, PREVIEW and SETTLE steer setEdge(). CYCLE rotates an edge through its states.
     * NORMAL and SETTLE commit the pending edge move to history. PREVIEW leaves it pending unless
     * the game is solved. FACE_AUTO and FACE_INVERT pick the branch in applyFaceMove(), which
     * ignores the other values.
     */
    public enum MoveType {
        CYCLE,
        NORMAL,
        PREVIEW,
        SETTLE,
        FACE_AUTO,
        FACE_INVERT,
    }

    /**
     * toString() gives the short name and fromShortName() reverses it. Unlike
     * Tiling.fromShortName(), which returns null, it throws GameParamsException on an unknown
     * name.
     */
    public enum Difficulty {
        EASY("e", R.string.label_easy),
        NORMAL("n", R.string.label_normal),
        HARD("h", R.string.label_hard);

        private String shortName;
        private int labelRes;

        Difficulty(String shortName, int labelRes) {
            this.shortName = shortName;
            this.labelRes = labelRes;
        }

        @Override public String toString() {
            return shortName;
        }

        public int getLabelRes() {
            return labelRes;
        }

        public static Difficulty fromShortName(String s) throws GameParamsException {
            for (Difficulty d: values()) {
                if (d.shortName.equals(s)) {
                    return d;
                }
            }
            throw new GameParamsException("Wrong game difficulty: " + s);
        }
    }

    /**
     * Each state's code is a single digit: saveState() writes one per edge and fromChar() reads it
     * back. autoMarkEmptyEdges() turns AUTO_EMPTY back to UNKNOWN at the start of every pass, so
     * it never outlives a recomputation the way EMPTY does.
     */
    public enum EdgeState {
        EMPTY('0'),
        LINE('1'),
        UNKNOWN('2'),
        AUTO_EMPTY('3'),
        ;

        private char code;

        EdgeState(char c) {
            code = c;
        }

        public static EdgeState fromChar(char c) {
            return fromCode(c - '0');
        }

        /**
         * The lookup table is built from the codes, so they must run from '0' without gaps. An
         * out-of-range code throws GameParamsException even though it is not declared.
         */
        public static EdgeState fromCode(int code) {
            // Built on first use by placing each constant at its code minus '0'. With codes '0' to
            // '3' the table has four slots, and any code from 4 up falls into the range check
            // below.
            if (byCode == null) {
                byCode = new EdgeState[values().length];
                for (EdgeState es: values()) {
                    byCode[es.getCode() - '0'] = es;
                }
            }

            if (code < 0 || code >= byCode.length) {
                // Thrown without being declared
                throw sneakyThrow(new GameParamsException("Invalid EdgeState: " + code));
            }
            return byCode[code];
        }

        /**
         * Both empty kinds count as empty when autoMarkEmptyEdges() looks for a dot whose other
         * edges are all closed.
         */
        public boolean isEmptyState() {
            return this == EMPTY || this == AUTO_EMPTY;
        }

        /**
         * Swaps LINE and EMPTY, while UNKNOWN and AUTO_EMPTY map to themselves. So a CYCLE request
         * that repeats the current state of such an edge leaves it where it is.
         */
        public EdgeState inverse() {
            return (this == UNKNOWN || this == AUTO_EMPTY ? this :
                    (this == LINE ? EMPTY : LINE));
        }

        public char getCode() {
            return code;
        }

        /**
         * At each call site T is inferred as RuntimeException, and the cast to T is erased at run
         * time, so the checked exception leaves methods that do not declare it. The
         * RuntimeException return type only lets callers write "throw sneakyThrow(...)". No value
         * is ever returned.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private static EdgeState[] byCode;
    }

    /**
     * One undoable change, either to an edge (edgeIndex >= 0, face fields null) or to a face shade
     * (faceIndex >= 0, edge fields null). undoStep(), redoStep() and saveState() test edgeIndex to
     * tell the two apart. faceIndex may be faceCount, the outside slot. An unsettled move is
     * undone and redone together with the moves after it, up to the next settled one.
     */
    public class Move {
        Move(int ei, EdgeState before, EdgeState after) {
            edgeIndex = ei;
            edgeBefore = before;
            edgeAfter = after;
            faceIndex = -1;
            faceBefore = faceAfter = null;
            settled = true;
        }

        Move(int fi, FaceShade before, FaceShade after) {
            faceIndex = fi;
            faceBefore = before;
            faceAfter = after;
            edgeIndex = -1;
            edgeBefore = edgeAfter = null;
            settled = true;
        }

        int edgeIndex;
        EdgeState edgeBefore, edgeAfter;
        int faceIndex;
        FaceShade faceBefore, faceAfter;
        boolean settled;
    }

    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Only applyFaceAuto() calls these, after it sets a shade other than UNKNOWN.
     * onShadeConflict() means two neighbors demanded opposite final shades. onGuessConflict()
     * means a tentative neighbor disagreed with another one.
     */
    public interface ShadeConflictListener {
        void onShadeConflict();
        void onGuessConflict();
    }

    public interface BookmarkListener {
        void onBookmarkChanged(int bookmark);
    }

    public interface SolveListener {
        void onSolved();
    }

    public interface CompletionListener {

    }

    /**
     * Called through notifyStateChanged() after pushHistory(), undo, redo, seeking and reset, with
     * the current hasUndo() and hasRedo() values.
     */
    public interface StatusListener {
        void onStatusChanged(boolean hasUndo, boolean hasRedo);
    }

    /**
     * A null face is the area outside the grid, whose shade lives in the extra slot
     * faceShades[faceCount].
     */
    private FaceShade getShadeOfFace(Face f) {
        return getFaceShade(f == null ? faceCount : f.index);
    }

    /**
     * Reverts the move at historyIndex, then keeps reverting earlier moves while they are
     * unsettled, so a group pushed by applyFaceInvert() comes back in one call. The entries stay
     * in the list so that redoStep() can replay them.
     */
    private void undoStep() {
        if (historyIndex < 0) {
            return;
        }

        Move m = history.get(historyIndex);
        do {
            if (m.edgeIndex >= 0) {
                setEdgeState(grid.edges.get(m.edgeIndex), m.edgeBefore);
            } else {
                setFaceShade(m.faceIndex, m.faceBefore);
            }
            // Once historyIndex drops to -1 the lookup is clamped to entry 0, which avoids an
            // index of -1. The loop test then ends the walk.
            m = history.get(--historyIndex < 0 ? 0 : historyIndex);
        } while (historyIndex >= 0 && !m.settled);
    }

    /**
     * Counts how many edges hold each of the ten tags, including tag 0 on every untagged edge, and
     * picks the least used one. Ties go to the lower tag because the comparisons are strict.
     * Example with 30 edges, 26 at tag 0 and 4 at tag 1: least ends as 2 and secondary as 3. The
     * result is 2, or 3 if the previous call returned 2.
     */
    private int selectLineTag() {
        final int MAX_TAGS = 10;

        int least = -1, leastCount = -1;
        int secondary = -1, secondaryCount = -1;
        final ArrayList<Integer> tagCounts = new ArrayList<>(MAX_TAGS);

        for (int i = 0; i < MAX_TAGS; i++) {
            tagCounts.add(i, 0);
        }

        for (int t: edgeTags) {
            tagCounts.set(t, tagCounts.get(t) + 1);
        }

        // Pick the least used tag; take the runner-up instead if the least used
        // one was picked in the previous run
        leastCount = grid.edges.size();
        secondaryCount = grid.edges.size();
        for (int i = 0, N = tagCounts.size(); i < N; i++) {
            int count = tagCounts.get(i);

            if (count < leastCount) {
                secondaryCount = leastCount;
                secondary = least;
                least = i;
                leastCount = count;
            } else if (count < secondaryCount) {
                secondary = i;
                secondaryCount = count;
            }
        }

        // The runner-up is used when the same tag would be returned twice in a row.
        // previousTag starts at 0, so the first call never returns tag 0.
        if (least == previousTag) {
            least = secondary;
        }

        previousTag = least;
        return least;
    }

    /**
     * Adds the time since timerStart to elapsedTime and restarts the interval from now. Calling it
     * at each move and on pause therefore counts every stretch once. Nothing accrues while the
     * timer is stopped (timerStart 0) or the game is solved.
     */
    private void updateElapsedTime() {
        if (timerStart != 0 && !isSolved()) {
            final long now = SystemClock.uptimeMillis();
            if (now > timerStart) {
                elapsedTime += now - timerStart;
            }
            timerStart = now;
        }
    }

    /**
     * Only LINE edges count; EMPTY, AUTO_EMPTY and UNKNOWN edges at the dot are ignored.
     */
    private int countLinesAroundVertex(Dot v) {
        int linedEdges = 0;
        final int L = v.edges.size();
        for (int i = 0; i < L; i++) {
            Edge e = v.edges.get(i);
            if (edgeStates.get(e.index) == EdgeState.LINE) {
                linedEdges++;
            }
        }
        return linedEdges;
    }

    /**
     * canSetLine() and checkSolved() compare this count with the face's clue.
     */
    private int countLinesAroundFace(Face f) {
        int linedSides = 0;
        final int sides = f.edges.size();
        for (int i = 0; i < sides; i++) {
            Edge e = f.edges.get(i);
            if (edgeStates.get(e.index) == EdgeState.LINE) {
                linedSides++;
            }
        }
        return linedSides;
    }

    /**
     * The faces plus the outside are the nodes, and every edge that is not a line joins its two
     * sides. The count is therefore the number of areas the drawn lines cut the board into. One
     * closed loop gives 2 (inside and outside), and a second loop makes it 3 or more. The old
     * value is kept in previousRegionCount so callers can see whether the last edge change raised
     * it.
     */
    private void updateRegions() {
        DisjointSet regions = new DisjointSet(grid.faces.size() + 1);
        final int UNTESSELATED = grid.faces.size();
        // Faces on both sides of an edge without a line share a region
        final int N = grid.edges.size();
        for (int i = 0; i < N; i++) {
            Edge e = grid.edges.get(i);
            if (edgeStates.get(i) != EdgeState.LINE) {
                final int f1 = (e.face1 == null ? UNTESSELATED : e.face1.index);
                final int f2 = (e.face2 == null ? UNTESSELATED : e.face2.index);
                regions.union(f1, f2);
            }
        }

        previousRegionCount = regionCount;
        regionCount = regions.count();
    }

    /**
     * Joins line edges that share a dot, so each connected line becomes one set and every non-line
     * edge stays alone. The edge at omitIndex is left out entirely, which lets setEdgeState()
     * measure the parts a new edge links or a removed edge splits. Passing -1 omits nothing.
     */
    private DisjointSet buildLineGraph(int omitIndex) {
        DisjointSet set = new DisjointSet(grid.edges.size());
        final int N = grid.edges.size();
        for (int i = 0; i < N; i++) {
            // Only line edges count for graph-building
            if (edgeStates.get(i) != EdgeState.LINE || i == omitIndex) {
                continue;
            }
            Edge e = grid.edges.get(i);

            for (int j = 0; j < 2; j++) {
                Dot d = (j == 0 ? e.dot1 : e.dot2);
                for (Edge e1: d.edges) {
                    if (e == e1) {
                        continue;
                    }
                    if (edgeStates.get(e1.index) != EdgeState.LINE || e1.index == omitIndex) {
                        continue;
                    }
                    set.union(e.index, e1.index);
                }
            }
        }
        return set;
    }

    /**
     * Runs after the edge is already set to LINE, so the counts include e. A third line at either
     * dot, or more lines around a face than its clue, makes it fail.
     */
    private boolean canSetLine(Edge e) {
        if (countLinesAroundVertex(e.dot1) > 2) {
            return false;
        }
        if (countLinesAroundVertex(e.dot2) > 2) {
            return false;
        }

        final int face1Clue = (e.face1 == null ? -1 : clues.get(e.face1.index));
        if (face1Clue >= 0 && countLinesAroundFace(e.face1) > face1Clue) {
            return false;
        }

        final int face2Clue = (e.face2 == null ? -1 : clues.get(e.face2.index));
        if (face2Clue >= 0 && countLinesAroundFace(e.face2) > face2Clue) {
            return false;
        }

        // The region test rejects only when the count is above 2 and rose with the latest
        // updateRegions(). Example: going from 2 to 3 returns false, while staying at 3 returns
        // true.
        if (regionCount <= 2 || regionCount <= previousRegionCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the next shade for a tapped face and records it as one pending faceMove. Repeated taps
     * on the same face only change faceAfter, and a tap on another face first pushes the old move.
     * In smart mode the shade comes from the neighbors; otherwise it steps through a fixed cycle.
     */
    private void applyFaceAuto(Face f) {
        // A pending edge cycle is committed first, so at most one of cycleMove and faceMove is
        // ever pending and the history keeps edge and face changes in order.
        flushCycleMove();

        if (faceMove != null && faceMove.faceIndex != f.index) {
            flushPending();
        }

        if (AppInfo.shadingMode.isDisabled()) {
            return;
        }

        FaceShade currentShade = getFaceShade(f.index);
        FaceShade newShading;
        boolean invalidShading = false;
        boolean needsErrorCheck = false;

        if (AppInfo.shadingMode.isSmart()) {
            EdgeState neighborLine = null;  // state of a known edge next to an unshaded face
            FaceShade applicShade = null;   // shade to be applied to current face if possible

            // Only shaded neighbors and the outside count, and only across edges whose state is
            // known. The outside is the only neighbor that can reach the check below while
            // UNKNOWN, so neighborLine holds the last known border edge.
            final int sides = f.edges.size();
            for (int i = 0; i < sides; i++) {
                Edge e = f.edges.get(i);
                Face f1 = e.otherFace(f);

                FaceShade neighborShade = getShadeOfFace(f1);
                if (neighborShade == FaceShade.UNKNOWN && f1 != null) {
                    continue;
                }

                EdgeState edgeState = getEdgeState(e.index);
                if (edgeState == EdgeState.UNKNOWN) {
                    continue;
                }

                // Without a shaded neighbor only the edge state is remembered.
                // Otherwise the neighbor's shade is taken across the edge: kept
                // over an empty edge, inverted over a line.
                if (neighborShade == FaceShade.UNKNOWN) {
                    neighborLine = edgeState;
                } else {
                    if (edgeState == EdgeState.LINE) {
                        neighborShade = neighborShade.inverse();
                    }

                    if (applicShade == null || applicShade == neighborShade) {
                        applicShade = neighborShade;
                    } else if (applicShade.isFinal() && neighborShade.isFinal()) {
                        invalidShading = true;  // Final face shadings differ, impossible to fix
                    } else {
                        // Either one is tentative. Keep the final shading if there is one
                        if (neighborShade.isFinal()) {
                            applicShade = neighborShade;
                        }
                        needsErrorCheck = true;
                    }
                }
            }

            // No shaded neighbor decided the shade
            if (applicShade == null) {
                // Example: with the outside UNKNOWN and the face's border edge a LINE, applicShade
                // becomes FINAL_BLUE and flips to FINAL_GREEN. The outside is then set to
                // FINAL_BLUE further down.
                if (neighborLine != null) {
                    applicShade = getFaceShade(faceCount);
                    if (!applicShade.isFinal()) {
                        applicShade = FaceShade.FINAL_BLUE;
                    }

                    if (neighborLine == EdgeState.LINE) {
                        applicShade = applicShade.inverse();
                    }
                } else {
                    // With no usable neighbor at all, four-colour mode starts with a tentative
                    // shade and the two-colour smart mode starts with FINAL_BLUE.
                    applicShade = (AppInfo.shadingMode.is4Color() ?
                                        FaceShade.TENTATIVE_B : FaceShade.FINAL_BLUE);
                }
            }

            // Next to a known edge the shade must be a final one, derived from the
            // outside face's shade when that one is final
            if (neighborLine != null && !applicShade.isFinal()) {
                applicShade = getFaceShade(faceCount);
                if (applicShade.isFinal()) {
                    if (neighborLine == EdgeState.LINE) {
                        applicShade = applicShade.inverse();
                    }
                } else if (neighborLine == EdgeState.LINE) {
                    applicShade = FaceShade.FINAL_GREEN;
                } else {
                    applicShade = FaceShade.FINAL_BLUE;
                }
            }

            // The outside takes the shade that agrees with this face across the known border edge:
            // the inverse over a line, the same over an empty edge.
            if (neighborLine != null) {
                setFaceShade(faceCount, neighborLine == EdgeState.LINE ?
                        applicShade.inverse() : applicShade);
            }

            // Repeated taps walk from the suggested shade to its inverse and then back to UNKNOWN.
            // Example: beside a FINAL_BLUE face across a line, taps give FINAL_GREEN, then
            // FINAL_BLUE, then UNKNOWN. A tentative current shade is replaced by a final
            // suggestion instead.
            if (currentShade != FaceShade.UNKNOWN) {
                if (currentShade == applicShade) {
                    currentShade = applicShade.inverse();
                } else if (!currentShade.isFinal() && applicShade.isFinal()) {
                    currentShade = applicShade;
                } else {
                    currentShade = FaceShade.UNKNOWN;
                }
            } else {
                currentShade = applicShade;
            }

            newShading = currentShade;
        } else {
            // Plain two-colour mode steps UNKNOWN, FINAL_GREEN, FINAL_BLUE and back to UNKNOWN.
            // Four-colour mode inserts TENTATIVE_A and TENTATIVE_B after FINAL_BLUE.
            if (!AppInfo.shadingMode.is4Color()) {
                switch (currentShade) {
                case FINAL_BLUE:
                    newShading = FaceShade.UNKNOWN;
                    break;

                case FINAL_GREEN:
                    newShading = FaceShade.FINAL_BLUE;
                    break;

                case UNKNOWN:
                    newShading = FaceShade.FINAL_GREEN;
                    break;

                default:
                    newShading = FaceShade.UNKNOWN;
                    break;
                }
            } else {
                switch (currentShade) {
                case FINAL_BLUE:
                    newShading = FaceShade.TENTATIVE_A;
                    break;

                case FINAL_GREEN:
                    newShading = FaceShade.FINAL_BLUE;
                    break;

                case UNKNOWN:
                    newShading = FaceShade.FINAL_GREEN;
                    break;

                case TENTATIVE_A:
                    newShading = FaceShade.TENTATIVE_B;
                    break;

                default:
                    newShading = FaceShade.UNKNOWN;
                    break;
                }
            }
        }

        // faceBefore is captured only on the first tap. A pending move that cycles back to where
        // it started is dropped by flushFaceMove().
        if (faceMove == null) {
            faceMove = new Move(f.index, getFaceShade(f.index), newShading);
        } else {
            faceMove.faceAfter = newShading;
        }

        setFaceShade(f.index, newShading);
        notifyChangeListeners();

        // Conflicting final shades are reported through onShadeConflict() and a tentative mix through
        // onGuessConflict(), and only when the new shade is not UNKNOWN.
        if (shadeConflictListener != null && newShading != FaceShade.UNKNOWN) {
            if (invalidShading) {
                shadeConflictListener.onShadeConflict();
            } else if (needsErrorCheck) {
                shadeConflictListener.onGuessConflict();
            }
        }
    }

    /**
     * On an UNKNOWN face this behaves like an automatic shade. Otherwise it swaps the shades of
     * the whole group of faces that agree with f across their shared edges, giving each face in
     * the group its own history move. All of those moves are left unsettled except the last one,
     * so one undo reverts the group.
     */
    private void applyFaceInvert(Face f) {
        FaceShade currentShade = getFaceShade(f.index);
        FaceShade shadeToApply = null, shadeToInvert;

        if (currentShade == FaceShade.UNKNOWN) {
            applyFaceAuto(f);
            return;
        }

        flushPending();

        // A final shade simply flips. A tentative shade becomes final when a neighbor already has
        // a final shade, so guesses can be converted into decisions.
        if (currentShade.isFinal()) {
            shadeToApply = currentShade.inverse();
        } else {
            // Take the shade of the first neighbor with a final shade, matched
            // across the edge between them; else invert the current shade

            final int N = f.edges.size();
            for (int i = 0; i < N; i++) {
                Edge e = f.edges.get(i);
                EdgeState es = getEdgeState(e.index);

                FaceShade nbrShade = getShadeOfFace(e.otherFace(f));
                if (nbrShade != null && nbrShade.isFinal()) {
                    if (es == EdgeState.LINE) {
                        nbrShade = nbrShade.inverse();
                    }
                    shadeToApply = nbrShade;
                    break;
                }
            }
            if (shadeToApply == null) {
                shadeToApply = currentShade.inverse();
            }
        }

        shadeToInvert = shadeToApply.inverse();

        // Group faces whose shades agree with the edges between them
        DisjointSet groups = new DisjointSet(faceCount + 1);
        final int N = grid.edges.size();
        for (int i = 0; i < N; i++) {
            Edge e = grid.edges.get(i);

            FaceShade f1Shading = getShadeOfFace(e.face1);
            FaceShade f2Shading = getShadeOfFace(e.face2);

            Face f1 = e.face1;
            Face f2 = e.face2;
            int fi1 = (f1 == null ? faceCount : f1.index);
            int fi2 = (f2 == null ? faceCount : f2.index);
            if (f1Shading != FaceShade.UNKNOWN && f2Shading != FaceShade.UNKNOWN) {
                if (edgeStates.get(i) == EdgeState.LINE) {
                    if (f1Shading == f2Shading.inverse()) {
                        groups.union(fi1, fi2);
                    }
                } else {
                    if (f1Shading == f2Shading) {
                        groups.union(fi1, fi2);
                    }
                }
            } else if (f1Shading == FaceShade.UNKNOWN && f2Shading == FaceShade.UNKNOWN) {
                groups.union(fi1, fi2);
            }
        }

        final int root = groups.find(f.index);

        // Faces sharing f's current shade take shadeToApply and the rest take its inverse, so the
        // group keeps its pattern while its colours change. Example: f FINAL_BLUE gives
        // shadeToApply FINAL_GREEN, and a grouped FINAL_GREEN neighbor across a line becomes
        // FINAL_BLUE. The bound <= faceCount includes the outside slot.
        for (int i = 0; i <= faceCount; i++) {
            if (groups.find(i) == root) {
                FaceShade currentFS = getFaceShade(i);
                FaceShade newS = (currentFS == currentShade ? shadeToApply : shadeToInvert);

                setFaceShade(i, newS);
                Move m = new Move(i, currentFS, newS);
                m.settled = false;
                pushHistory(m);
            }
        }

        // Only the last pushed move is marked settled. undoStep() starts there and walks back
        // through the unsettled ones before it.
        setTopSettled(true);

        notifyChangeListeners();
    }

    private void notifyBookmarkChanged(int bookmark) {
        if (bookmarkListener != null) {
            bookmarkListener.onBookmarkChanged(bookmark);
        }
    }

    private void notifySolved() {
        for (SolveListener sl: solveListeners) {
            sl.onSolved();
        }
    }

    /**
     * Sets one edge and brings every derived value up to date in a fixed order: outside shade,
     * region count, error flag and line tags, automatic empty marks, clue marks of the two faces,
     * stale error flags, then the solve test. It returns the previous state so that setEdge() can
     * start a move from it. Undo and redo also come through here, so all of this runs on replayed
     * moves too.
     */
    private EdgeState setEdgeState(final Edge e, final EdgeState es) {
        // Any edge change clears solvedTime, which checkSolved() sets on a solve, so isSolved()
        // turns false again until the next solve.
        solvedTime = 0;

        final EdgeState oldState = edgeStates.get(e.index);
        edgeStates.set(e.index, es);

        // An edge on the border decides the outside shade, if that isn't final yet
        if (e.face1 == null || e.face2 == null) {
            final FaceShade outsideShade = getFaceShade(faceCount);
            if (!outsideShade.isFinal()) {
                if (es == EdgeState.LINE || es == EdgeState.EMPTY || es == EdgeState.AUTO_EMPTY) {
                    final Face f = (e.face1 != null ? e.face1 : e.face2);
                    final FaceShade nbrShade = getShadeOfFace(f);
                    // Example: a border edge drawn as LINE beside a FINAL_GREEN face makes the
                    // outside FINAL_BLUE, and as EMPTY it makes the outside FINAL_GREEN.
                    if (nbrShade.isFinal()) {
                        if (es == EdgeState.LINE) {
                            setFaceShade(faceCount, nbrShade.inverse());
                        } else {
                            setFaceShade(faceCount, nbrShade);
                        }
                    }
                }
            }
        }

        // Update region count (only after we set the new state);
        // canSetLine() below relies on it
        updateRegions();

        // e1 and e2 are the first other line edge found at dot1 and at dot2, or -1 when there is
        // none. Tagging and split detection look only at these two edges.
        int e1 = -1, e2 = -1;
        for (int i = 0; i < 2; i++) {
            final Dot d = (i == 0 ? e.dot1 : e.dot2);
            final int N = d.edges.size();
            for (int j = 0; j < N; j++) {
                Edge a = d.edges.get(j);
                if (a.index == e.index) {
                    continue;
                }
                if (edgeStates.get(a.index) != EdgeState.LINE) {
                    continue;
                }
                if (i == 0) {
                    e1 = a.index;
                } else {
                    e2 = a.index;
                }
                break;
            }
        }

        // A new line takes the tag of the line it joins. When it joins two lines and one of them
        // is untagged (tag 0), it takes the other one's tag. When both are tagged, it takes the
        // tag of the larger part, measured without this edge, and a tie goes to the e2 side.
        // setLineTag() then retags the whole merged line.
        if (es == EdgeState.LINE) {
            setErrorEdge(e.index, !canSetLine(e));
            int edgeTag = 0;
            if (e1 < 0 && e2 >= 0) {
                edgeTag = edgeTags.get(e2);
            } else if (e1 >= 0 && e2 < 0) {
                edgeTag = edgeTags.get(e1);
            } else if (e1 >= 0) {
                int t1 = edgeTags.get(e1);
                int t2 = edgeTags.get(e2);

                if (t1 == 0) {
                    edgeTag = t2;
                } else if (t2 == 0) {
                    edgeTag = t1;
                } else {
                    DisjointSet set = buildLineGraph(e.index);

                    int s1 = set.sizeOf(e1);
                    int s2 = set.sizeOf(e2);
                    int newTag = t1;
                    if (s1 <= s2) {
                        newTag = t2;
                    }
                    edgeTag = newTag;
                }
            }

            // A tag of 0 means no neighboring line carried one. With autoColoring on, the edge and
            // everything joined to it then get a fresh tag from selectLineTag(); with it off, the
            // edge keeps its current tag.
            if (edgeTag > 0) {
                setLineTag(e.index, edgeTag);
            } else if (autoColoring) {
                setLineTag(e.index, -1);
            }
        } else {
            setErrorEdge(e.index, false);
            // A non-line edge never keeps a tag, which is why a tag of 0 on a neighbor means
            // untagged.
            edgeTags.set(e.index, 0);

            // Lines split at this edge may have unbalanced colors in the sub-lines
            if (e1 >= 0 && e2 >= 0) {
                int t1 = edgeTags.get(e1);
                int t2 = edgeTags.get(e2);

                if (t1 == t2 && t1 > 0) {
                    DisjointSet lineGraph = buildLineGraph(-1);
                    if (lineGraph.find(e1) != lineGraph.find(e2)) {
                        // t1 and t2 have become split in separate components,
                        // give the smaller one a new tag
                        int fix = e1;
                        if (lineGraph.sizeOf(e1) > lineGraph.sizeOf(e2)) {
                            fix = e2;
                        }
                        setLineTag(fix, -1);
                    }
                }
            }
        }

        // autoMarkEmptyEdges() fills this with the line counts of the clued faces it inspects, so
        // updateFaceMark() can reuse them. A face missing from it reads as -1 and is recounted.
        SparseIntArray lineCounts = new SparseIntArray(grid.faces.size());
        // In smart shading mode the automatic empty marks are kept even when autoMarkEmpty is off.
        if (autoMarkEmpty || AppInfo.shadingMode.isSmart()) {
            autoMarkEmptyEdges(lineCounts);
        }

        if (e.face1 != null) {
            final int fi = e.face1.index;
            updateFaceMark(fi, lineCounts.get(fi, -1));
        }
        if (e.face2 != null) {
            final int fi = e.face2.index;
            updateFaceMark(fi, lineCounts.get(fi, -1));
        }

        // Each flagged edge is tested again against the new state and unflagged once canSetLine()
        // accepts it. The iterator's remove() lets the loop delete entries while walking the set.
        for (Iterator<Integer> it = errorEdges.iterator(); it.hasNext();) {
            int index = it.next();

            Edge edgeError = grid.edges.get(index);
            if (canSetLine(edgeError)) {
                it.remove();
            }
        }

        if (regionCount == 2 && !checkSolved()) {
            // Two regions but not solved: a line that grew the region count
            // closed a loop, so mark it
            if (regionCount > previousRegionCount) {
                setErrorEdge(e.index, true);
            }
        }

        return oldState;
    }

    /**
     * Stores only the shade. Recording the move and notifying listeners are up to the caller.
     */
    private void setFaceShade(int fi, FaceShade shade) {
        faceShades.set(fi, shade);
    }

    /**
     * errorEdges is a set, so flagging an edge twice or clearing an unflagged one has no effect.
     */
    private void setErrorEdge(int index, boolean error) {
        if (error) {
            errorEdges.add(index);
        } else {
            errorEdges.remove(index);
        }
    }

    /**
     * Does nothing while the history is empty or fully undone.
     */
    private void setTopSettled(boolean settled) {
        if (historyIndex >= 0) {
            history.get(historyIndex).settled = settled;
        }
    }

    /**
     * Keeps faceMarks as the set of clued faces whose line count differs from the clue. A face
     * without a clue (a negative value) is always removed. Nothing changes while clueColoring is
     * off.
     */
    private void updateFaceMark(int fi, int lineCount) {
        if (!clueColoring) {
            return;
        }

        final int clue = clues.get(fi);
        boolean satisfied = true;
        if (clue >= 0) {
            // A negative count means it still has to be counted
            if (lineCount < 0) {
                Face f = grid.faces.get(fi);
                lineCount = 0;
                for (int i = 0; i < f.sideCount; i++) {
                    if (edgeStates.get(f.edges.get(i).index) == EdgeState.LINE) {
                        lineCount++;
                    }
                }
            }
            if (lineCount != clue) {
                satisfied = false;
            }
        }

        if (satisfied) {
            faceMarks.remove(fi);
        } else {
            faceMarks.add(fi);
        }
    }

    /**
     * Takes milliseconds and writes minutes and zero-padded seconds, without folding into hours.
     * Example: 125000 gives "2:05" and 3725000 gives "62:05". Zero or a negative time gives "-".
     */
    public static String formatElapsed(long t) {
        if (t > 0) {
            long secs = t / 1000;
            return String.format(Locale.US, "%d:%02d", secs / 60, secs % 60);
        } else {
            return "-";
        }
    }

    /**
     * Marks unknown edges as automatically empty where no line can go:
     *
     * - A dot already has 2 lines around it
     * - All other edges at a dot are empty
     * - A clued face already has as many lines as its clue
     */
    private void autoMarkEmptyEdges(SparseIntArray lineCounts) {
        if (lineCounts == null) {
            lineCounts = new SparseIntArray(grid.faces.size());
        }

        // Old automatic marks go back to UNKNOWN first, so an edge freed by a removed line becomes
        // open again.
        int N = grid.edges.size();
        for (int i = 0; i < N; i++) {
            if (edgeStates.get(i) == EdgeState.AUTO_EMPTY) {
                edgeStates.set(i, EdgeState.UNKNOWN);
            }
        }

        boolean updated = true;

        // Repeat until no more edges change
        while (updated) {
            updated = false;
            for (int i = 0; i < N; i++) {
                Edge e = grid.edges.get(i);
                if (edgeStates.get(e.index) != EdgeState.UNKNOWN) {
                    continue;
                }

                // Check if either of the end vertices refuse to allow
                for (int j = 0; j < 2; j++) {
                    Dot d = (j == 0 ? e.dot1 : e.dot2);

                    final List<Edge> edges = d.edges;
                    final int S = edges.size();

                    int linedNbrs = 0;
                    int emptyNbrs = 0;
                    for (int a = 0; a < S; a++) {
                        Edge neighbor = edges.get(a);
                        EdgeState nstate = edgeStates.get(neighbor.index);

                        if (nstate == EdgeState.LINE) {
                            ++linedNbrs;
                        } else if (nstate.isEmptyState()) {
                            ++emptyNbrs;
                        }
                    }

                    // S counts this edge too, so emptyNbrs == S - 1 means every other edge at the
                    // dot is closed and a line here would dead-end. Example: at a dot with three
                    // edges, two EMPTY and this one UNKNOWN, 2 == 3 - 1 holds and the edge is
                    // marked.
                    if (linedNbrs == 2 || (emptyNbrs == S - 1)) {
                        edgeStates.set(e.index, EdgeState.AUTO_EMPTY);
                        updated = true;
                        break;
                    }
                }

                // Check if either face of the edge forces the emptiness of the edge
                for (int j = 0; j < 2; j++) {
                    Face f = (j == 0 ? e.face1 : e.face2);

                    // Only clued faces count
                    if (f == null) {
                        continue; // Loop over faces
                    }
                    int clue = getClue(f.index);
                    if (clue < 0) {
                        continue;
                    }

                    // Line counts cannot change inside this method, since it only turns UNKNOWN
                    // into AUTO_EMPTY. A count cached once therefore stays valid for later passes
                    // and for the caller's updateFaceMark() calls.
                    int linedEdges = lineCounts.get(f.index, -1);
                    if (linedEdges < 0) {
                        linedEdges = countLinesAroundFace(f);
                        lineCounts.put(f.index, linedEdges);
                    }

                    if (linedEdges == clue) {
                        edgeStates.set(e.index, EdgeState.AUTO_EMPTY);
                        updated = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Recounts every face from scratch, which is needed after loading, after a reset and when clue
     * colouring is switched on.
     */
    private synchronized void rebuildFaceMarks()
    {
        faceMarks.clear();

        if (!clueColoring) {
            return;
        }

        final int faceCount = grid.faces.size();
        for (int i = 0; i < faceCount; i++) {
            updateFaceMark(i, -1);
        }
    }

    /**
     * Puts m right after historyIndex and makes it the last valid entry, so any moves that could
     * have been redone are dropped. Their entries stay in the list until overwritten. Bookmarks at
     * or past the new index no longer describe the board and are cleared.
     */
    private void pushHistory(Move m) {
        ++historyIndex;
        historyEnd = historyIndex;

        if (historyIndex >= history.size()) {
            history.add(m);
        } else {
            history.set(historyIndex, m);
        }

        // Clear bookmarks at or past the new move
        for (int i = 0; i < BOOKMARK_COUNT; i++) {
            if (bookmarkIndices.get(i) >= historyIndex) {
                clearBookmark(i);
            }
        }

        // Status listeners get the new undo and redo flags. The timer then adds the stretch that
        // ended with this move.
        notifyStateChanged();

        updateElapsedTime();
    }

    /**
     * Solved means exactly two regions, every clue met and every dot with zero or two lines. On
     * success it records the solve itself and notifies the solve listeners; on failure it changes
     * nothing except marking the lines at a dead end.
     */
    private boolean checkSolved() {
        if (regionCount != 2) {
            return false;
        }

        for (Face f: grid.faces) {
            final int clue = clues.get(f.index);
            if (clue < 0) {
                continue;
            } else if (clue != countLinesAroundFace(f)) {
                return false;
            }
        }

        for (Dot d: grid.dots) {
            int linesAround = countLinesAroundVertex(d);
            if (linesAround == 1) {
                // A line ends at this dot, mark it
                for (Edge e: d.edges) {
                    if (edgeStates.get(e.index) == EdgeState.LINE) {
                        setErrorEdge(e.index, true);
                    }
                }
                return false;
            } else if (linesAround > 2) {
                return false;
            }
        }

        // The timer adds the time up to this move and stops; solvedTime records the solve on the
        // wall clock.
        pauseTimer();
        solvedTime = System.currentTimeMillis();
        errorEdges.clear();

        if (debug) {
            Move m;
            for (int i = 0; i < historyEnd; i++) {
                m = history.get(i);
                Log.d(LOG_TAG, "  { " + m.edgeIndex + ", " + m.edgeAfter.getCode() + ", -1 }, // " + i);
            }
        }

        notifySolved();

        return true;
    }

    /**
     * Reapplies the entry after historyIndex and continues while the entry just applied is
     * unsettled. A group from applyFaceInvert() is therefore redone up to and including its
     * settled last move.
     */
    private void redoStep() {
        if (historyIndex >= historyEnd) {
            return;
        }

        Move m;
        do {
            if (historyIndex > historyEnd) {
                return;
            }

            m = history.get(++historyIndex);

            if (m.edgeIndex >= 0) {
                setEdgeState(grid.edges.get(m.edgeIndex), m.edgeAfter);
            } else {
                setFaceShade(m.faceIndex, m.faceAfter);
            }
        } while (historyIndex <= historyEnd && !m.settled);
    }

    /**
     * Run-length codes a digit string. Each new digit is written once, a single repeat is written
     * as the digit again, and two or more repeats become one letter. Example: "0000" is '0' plus
     * three repeats written as 'b', giving "0b", which decodeRuns() expands back. last starts as
     * 'a', a non-digit, so the first character never counts as a repeat. A non-digit input throws.
     */
    static String compressRuns(String sIn) throws GameParamsException {
        StringBuilder outStrBld = new StringBuilder();
        int repeats = 0;
        char last = 'a';

        int N = sIn.length();
        for (int i = 0; i < N; i++) {
            char ch = sIn.charAt(i);
            if (ch < '0' || ch > '9') {
                throw new GameParamsException("Not a digit at position " + i + " in: " + sIn);
            }

            if (ch == last) {
                // A letter stands for 2 to 27 copies of the previous digit
                if (++repeats > 26) {
                    outStrBld.append((char) ('a' + repeats - 2));
                    repeats = 0;
                }
            } else {
                if (repeats > 0) {
                    if (repeats == 1) {
                        outStrBld.append(last);
                    } else {
                        outStrBld.append((char) ('a' + repeats - 2));
                    }
                    repeats = 0;
                }
                outStrBld.append(ch);
                last = ch;
            }
        }

        if (repeats > 0) {
            if (repeats == 1) {
                outStrBld.append(last);
            } else {
                outStrBld.append((char) ('a' + repeats - 2));
            }
        }
        return outStrBld.toString();
    }

    private void notifyChangeListeners() {
        for (ChangeListener cl: changeListeners) {
            cl.onChanged();
        }
    }

    private void notifyStateChanged() {
        if (statusListener != null) {
            statusListener.onStatusChanged(hasUndo(), hasRedo());
        }
    }

    /**
     * Fills a freshly built game from JSON written by saveState(). Keys: t elapsed ms, spv, spt,
     * spc and sps score data (spt in seconds), c clues, z solution, s, e and r edge states, error
     * flags and tags, h history, f face shades, vp viewport and zt solve time. Edge data and
     * history are read only when s is present.
     */
    private synchronized void loadState(JSONObject json) throws GameParamsException, JSONException {
        elapsedTime = json.optLong("t");
        // The loaded time is kept and the timer is left stopped; startUserTimer() is needed to
        // count again.
        pauseTimer();

        scorePar = json.optLong("spv");
        scoreTime = json.optLong("spt") * 1000;
        scoreCount = json.optLong("spc");
        scoreSource = (json.has("sps") ? json.getString("sps") : null);
        if (scoreSource != null && scoreSource.equals("none")) {
            scoreSource = null;
        }

        decodeClues(json);
        decodeSolution(json);

        final String encStates = json.optString("s");
        final String encErrors = json.optString("e");
        String encColors = json.optString("r");

        if (encStates != null && encStates.length() > 0) {
            final int edgeCount = grid.edges.size();

            String stateStr = decodeRuns(encStates);
            if (stateStr.length() != edgeCount) {
                throw new JSONException("Wrong 'state' size in the saved state");
            }

            String errorStr = decodeRuns(encErrors);
            if (errorStr.length() != edgeCount) {
                throw new JSONException("Wrong 'errors' size in the saved state");
            }

            // Tags are optional. Without r every edge gets tag 0, and each tag digit becomes its
            // numeric value.
            boolean hasColors = encColors.length() > 0;
            if (hasColors) {
                String s = decodeRuns(encColors);
                if (s.length() != edgeCount) {

                    throw new JSONException("Wrong 'colors' size in the saved state");
                }

                encColors = s;
            }

            for (int i = 0; i < edgeCount; i++) {
                edgeStates.set(i, EdgeState.fromChar(stateStr.charAt(i)));
                setErrorEdge(i, errorStr.charAt(i) == '1');
                edgeTags.set(i, (hasColors ? encColors.charAt(i) - '0' : 0));
            }

            if (json.has("h")) {
                JSONObject hist;
                hist = json.getJSONObject("h");

                // Entries 0 to historyEnd are read, one per position of the decoded strings and
                // the es array. A missing mt string makes every move an edge move, and a missing
                // hv string makes every move settled.
                historyEnd = hist.getInt("it");
                historyIndex = hist.getInt("ic");

                String types = decodeRuns(hist.optString("mt"));
                int typeSize = types.length();

                JSONArray indices = hist.getJSONArray("es");
                String states = decodeRuns(hist.getString("so"));
                String statesNew = decodeRuns(hist.getString("sn"));
                String settled = decodeRuns(hist.optString("hv"));
                int settledCount = settled.length();

                for (int i = 0; i <= historyEnd; i++) {
                    Move m;
                    int ind = indices.getInt(i);
                    char type = (i < typeSize ? types.charAt(i) : '0');

                    if (type == '0') {
                        m = new Move(ind, EdgeState.fromChar(states.charAt(i)),
                                EdgeState.fromChar(statesNew.charAt(i)));
                    } else {
                        m = new Move(ind, FaceShade.fromChar(states.charAt(i)),
                                FaceShade.fromChar(statesNew.charAt(i)));
                    }
                    m.settled = (i >= settledCount ||  (settled.charAt(i) != '0'));
                    history.add(m);
                }

                if (hist.has("bk")) {
                    JSONArray bk = hist.getJSONArray("bk");
                    for (int i = 0; i < BOOKMARK_COUNT; i++) {
                        // A missing bookmark slot reads as -99, the value for an unset bookmark.
                        bookmarkIndices.set(i, bk.optInt(i, -99));
                    }
                }

                if (hist.has("bv")) {
                    JSONArray bv = hist.getJSONArray("bv");
                    for (int i = 0; i < BOOKMARK_COUNT; i++) {
                        bookmarkViews.set(i, new BoardViewport.ViewportState(bv.optJSONObject(i)));
                    }
                }
            }
        }

        String s = decodeRuns(json.optString("f"));

        // The constructor leaves faceShades unfilled. One entry per face plus the outside slot is
        // added here, padded with UNKNOWN when f is short or absent.
        if (!faceShades.isEmpty()) {
            throw new JSONException("Shades not empty at game state decode");
        }
        int count = s.length();
        for (int i = 0; i <= faceCount; i++) {
            FaceShade shade;

            if (i >= count) {
                shade = FaceShade.UNKNOWN;
            } else {
                shade = FaceShade.fromChar(s.charAt(i));
            }
            faceShades.add(shade);
        }

        JSONObject vp = json.optJSONObject("vp");
        viewport = (vp == null ? null : new BoardViewport.ViewportState(vp));

        // Derived data is rebuilt from the loaded lines: clue marks, then the automatic empty
        // marks, which run here whatever the autoMarkEmpty setting.
        rebuildFaceMarks();
        autoMarkEmptyEdges(null);
        // The region count is not saved: it is worked out again from the loaded lines.
        updateRegions();

        solvedTime = json.optLong("zt", 0);
    }

    /**
     * Each digit is the clue plus one, so '0' decodes to -1 (no clue) and '4' to 3; saveState()
     * writes the same shift. An absent c leaves clues empty. A length that does not match the face
     * count is logged and rejected.
     */
    private void decodeClues(JSONObject json) throws GameParamsException {
        final String encClues = json.optString("c");
        if (encClues == null || encClues.equals("")) {
            return;
        }

        if (!clues.isEmpty()) {
            throw new GameParamsException("Clues decoder called on existing clues");
        }

        String s = decodeRuns(encClues);
        final int C = s.length();
        final int N = grid.faces.size();
        if (C != N) {
            Log.w(LOG_TAG, "json: " + json.toString());
            Log.w(LOG_TAG, "encClues: " + s);
            throw new GameParamsException("Saved clues (" + C + ") don't match the grid (" + N + ")");
        }

        for (int i = 0; i < N; i++) {
            int clue = s.charAt(i) - '0' - 1;
            clues.add(clue);
        }
    }

    /**
     * Any digit other than '0' becomes LINE. An absent z leaves the solution empty.
     */
    private void decodeSolution(JSONObject json) throws GameParamsException {
        String s = decodeRuns(json.optString("z"));
        if (s == null || s.equals("")) {
            return;
        }

        if (!solution.isEmpty()) {
            throw new GameParamsException("Solution decoder called on existing solution");
        }

        final int edgeCount = grid.edges.size();
        if (s.length() != edgeCount) {
            throw new GameParamsException("Saved solution doesn't match the grid");
        }

        for (int i = 0; i < edgeCount; i++) {
            solution.add((s.charAt(i) == '0' ? EdgeState.EMPTY : EdgeState.LINE));
        }
    }

    /**
     * Reverses compressRuns(). Digits are copied, and a letter 'a' + k appends k + 2 more copies
     * of the last digit seen. Example: "3c1" gives "3", four more '3's, then "1", which is
     * "333331". Any other character throws, and null passes through as null.
     */
    static String decodeRuns(String sIn) throws GameParamsException {
        if (sIn == null) {
            return null;
        }

        StringBuilder outStrBld = new StringBuilder();
        int code = 0;

        int N = sIn.length();
        for (int i = 0; i < N; i++) {
            char ch = sIn.charAt(i);
            if (ch >= '0' && ch <= '9') {
                outStrBld.append(ch);
                code = ch;
            } else if (ch >= 'a' && ch <= 'z') {
                ch -= 'a';

                for (int j = 0; j <= ch + 1; j++) {
                    outStrBld.append((char) code);
                }
            } else {
                throw new GameParamsException("Illegal character '" + ch
                        + "' in: " + sIn);
            }
        }
        return outStrBld.toString();
    }

    /**
     * Since only one of the two moves can be pending at a time, the order of these calls does not
     * change the history.
     */
    private void flushPending() {
        flushFaceMove();
        flushCycleMove();
    }

    /**
     * A cycle that ended on the state it started from leaves no history entry.
     */
    private void flushCycleMove() {
        if (cycleMove != null) {
            Move m = cycleMove;
            cycleMove = null;
            if (m.edgeAfter != m.edgeBefore) {
                pushHistory(m);
            }
        }
    }

    private void flushFaceMove() {
        if (faceMove != null) {
            Move m = faceMove;
            faceMove = null;
            if (m.faceAfter != m.faceBefore) {
                pushHistory(m);
            }
        }
    }

    // ========================================================================
    // Restore a game from the string written by saveState()
    // ========================================================================

    public static GameState fromSavedState(String stateStr) throws GameParamsException {
        try {
            final JSONObject json = new JSONObject(stateStr);
            final int v = json.getInt("v");

            // A version newer than SAVED_STATE_VERSION is only logged, and decoding still goes on.
            if (v > SAVED_STATE_VERSION) {
                Log.e(LOG_TAG, "Don't know how to decode saved state of version " + v);
            }

            GameParams puzzle = new GameParams(json.getString("p"));
            // A level below 1 in the parameters is taken from q instead. A game without either
            // cannot be restored, and any JSON error is turned into GameParamsException below.
            if (puzzle.level < 1) {
                puzzle.level = json.optLong("q");
                if (puzzle.level < 1) {
                    throw new GameParamsException("Saved game does not have a sequence number");
                }
            }

            return new GameState(puzzle, json);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new GameParamsException("Error decoding game state");
        }
    }

    /**
     * Returns every edge to UNKNOWN, every tag to 0 and every shade to UNKNOWN, and sets
     * historyIndex to -1. historyEnd and the history entries are kept, so hasRedo() stays true and
     * the moves remain available for redo. Bookmarks are left untouched. It returns early when no
     * move has been applied.
     */
    public synchronized void reset() {
        flushPending();

        if (historyIndex < 0) {
            return;
        }

        historyIndex = -1;

        int N = edgeStates.size();
        for (int i = 0; i < N; i++) {
            edgeStates.set(i, EdgeState.UNKNOWN);

            edgeTags.set(i, 0);
        }
        autoMarkEmptyEdges(null);

        N = faceShades.size();
        for (int i = 0; i < N; i++) {
            faceShades.set(i, FaceShade.UNKNOWN);
        }

        errorEdges.clear();
        rebuildFaceMarks();

        notifyStateChanged();
        notifyChangeListeners();
    }

    void setCompletionListener(CompletionListener cl) {
    }

    /**
     * Pending moves are committed first, so undo reverts the move the player just made even if it
     * had not yet reached history.
     */
    public synchronized void undo() {
        flushPending();

        undoStep();

        notifyStateChanged();
        notifyChangeListeners();
    }

    public GameGrid getGrid() {
        return grid;
    }

    public int getHistoryIndex() {
        return historyIndex;
    }

    /**
     * Brings the board to the history position stored in a bookmark by stepping undo or redo. It
     * returns false for an unset bookmark or one past historyEnd. A stored position of -1 is valid
     * and means the start, before any move.
     */
    synchronized boolean seekHistory(int bookmarkIndex) {
        flushPending();

        int seekIndex = getBookmarkIndex(bookmarkIndex);
        if (seekIndex == -99 || seekIndex > historyEnd) {
            return false;
        }

        if (seekIndex == historyIndex) {
            return true;
        }

        // Step through the moves one at a time
        if (seekIndex > historyIndex) {
            while (seekIndex > historyIndex) {
                redoStep();
            }
        } else {
            while (seekIndex < historyIndex) {
                undoStep();
            }
        }

        notifyStateChanged();
        notifyChangeListeners();

        return true;
    }

    public final GameParams getPuzzle() {
        return puzzle;
    }

    /**
     * timerStart 0 means stopped. Intervals use SystemClock.uptimeMillis(), so changes to the wall
     * clock do not affect the elapsed time.
     */
    void startUserTimer() {
        if (timerStart != 0) {
            Log.w(LOG_TAG, "userTimerStart() - already running");
        } else {
            timerStart = SystemClock.uptimeMillis();
        }
    }

    /**
     * Gives the wall-clock time only once the game has moves or is solved; an untouched game
     * reports 0.
     */
    long getCurrentTime() {
        return ((hasUndo() || hasRedo() || solvedTime > 0) ?
                                System.currentTimeMillis() : 0);
    }

    void pauseTimer() {
        updateElapsedTime();
        timerStart = 0;
    }

    /**
     * The current state of the edge under a pending cycle, or null when no edge move is pending.
     */
    EdgeState getPendingEdgeState() {
        return (cycleMove == null ? null : getEdgeState(cycleMove.edgeIndex));
    }

    long getSolvedTime() {
        return solvedTime;
    }

    /**
     * Infers the mode from saved shades. Any tentative shade means four-colour smart mode, final
     * shades alone mean two-colour smart mode, and no shade means shading is off. The outside slot
     * is not scanned.
     */
    public ActivityGameSettings.ShadingMode getShadingMode() {
        FaceShade saved = FaceShade.UNKNOWN;

        final int N = grid.faces.size();
        for (int i = 0; i < N; i++) {
            final Face f = grid.faces.get(i);
            final FaceShade shade = getFaceShade(f.index);
            if (shade == null) {
                continue;
            }

            switch (shade) {
            case TENTATIVE_A:
            case TENTATIVE_B:
                saved = shade;
                // Setting i to N ends the scan at the first tentative shade, because that alone
                // decides the result.
                i = N;
                break;

            case FINAL_BLUE:
            case FINAL_GREEN:
                if (saved == FaceShade.UNKNOWN) {
                    saved = shade;
                }
                break;
            }
        }

        switch (saved) {
        case FINAL_BLUE:
        case FINAL_GREEN:
            return ActivityGameSettings.ShadingMode.SHADING_SMART_2COLOR;
        case UNKNOWN:
            return ActivityGameSettings.ShadingMode.SHADING_DISABLED;
        default:
            break;
        }

        return ActivityGameSettings.ShadingMode.SHADING_SMART_4COLOR;

    }

    /**
     * Reports 0 until a move exists or the game is solved. It includes only stretches already
     * added by updateElapsedTime(), not the interval currently running.
     */
    public long getElapsedTime() {
        return (isSolved() || hasUndo() ? elapsedTime : 0);
    }

    public BoardViewport.ViewportState getViewport() {
        return viewport;
    }

    public boolean isSolved() {
        return solvedTime > 0;
    }

    /**
     * Applies an edge request as one pending move per edge. A CYCLE tap accumulates into
     * cycleMove. Other types either revert a pending move on a different edge and stop there, or
     * apply es and commit when asked. A null es only commits or reverts what is pending.
     */
    synchronized void setEdge(Edge e, EdgeState es, MoveType moveType) {
        flushFaceMove();

        if (moveType == MoveType.CYCLE) {
            // A pending cycle on another edge is saved first
            if (cycleMove != null && cycleMove.edgeIndex != e.index) {
                flushCycleMove();
            }

            EdgeState toReplace = getEdgeState(e.index);

            // Example: a LINE edge asked for LINE becomes EMPTY, a LINE edge asked for EMPTY
            // becomes UNKNOWN, and an UNKNOWN or AUTO_EMPTY edge takes the requested state.
            if (toReplace == es) {
                es = toReplace.inverse();
            } else if ((toReplace != EdgeState.UNKNOWN) &&
                    (toReplace != EdgeState.AUTO_EMPTY)) {
                es = EdgeState.UNKNOWN;
            }

            setEdgeState(e, es);

            if (cycleMove == null) {
                cycleMove = new Move(e.index, toReplace, es);
            } else {
                cycleMove.edgeAfter = es;
            }

            notifyChangeListeners();
            return;
        } else if (cycleMove != null) {
            // A pending move on another edge is reverted
            if (cycleMove.edgeIndex != e.index) {
                setEdgeState(grid.edges.get(cycleMove.edgeIndex), cycleMove.edgeBefore);
                cycleMove = null;
                notifyChangeListeners();
                return;
            }
        } else if (es == null && cycleMove == null) {
            return;
        }

        if (es != null) {
            EdgeState oldEs = setEdgeState(e, es);

            if (cycleMove == null) {
                cycleMove = new Move(e.index, oldEs, es);
            } else {
                cycleMove.edgeAfter = es;
            }
        }

        // Once the game is solved every edge change is committed at once, whatever the move type.
        if (moveType == MoveType.SETTLE || moveType == MoveType.NORMAL || isSolved()) {
            flushCycleMove();
        }
        notifyChangeListeners();
    }

    void applyFaceMove(Face f, MoveType moveType) {
        switch (moveType) {
        case FACE_AUTO:
            applyFaceAuto(f);
            break;

        case FACE_INVERT:
            applyFaceInvert(f);
            break;
        }
    }

    /**
     * A listener already present is not added twice.
     */
    public void addChangeListener(ChangeListener cl) {
        synchronized (changeListeners) {
            if (!changeListeners.contains(cl)) {
                changeListeners.add(cl);
            }
        }
    }

    void addSolveListener(SolveListener sl) {
        synchronized (solveListeners) {
            if (solveListeners.contains(sl)) {
                return;
            }
            solveListeners.add(sl);
        }
    }

    /**
     * Entries after historyIndex up to historyEnd can be redone; historyIndex -1 means nothing has
     * been applied.
     */
    public boolean hasRedo() {
        return (historyIndex < historyEnd);
    }

    public boolean hasUndo() {
        return (historyIndex >= 0);
    }

    public synchronized void redo() {
        flushPending();

        redoStep();
        notifyStateChanged();
        notifyChangeListeners();
    }

    /**
     * Pending moves are committed first, as in setBookmark(). Slot -99 marks the bookmark as unset
     * and its viewport is dropped.
     */
    void clearBookmark(int bookmark) {
        flushPending();

        synchronized (bookmarkIndices) {
            if (bookmark >= 0 && bookmark < bookmarkIndices.size()) {
                bookmarkIndices.set(bookmark, -99);
                bookmarkViews.set(bookmark, null);
            }
        }

        notifyChangeListeners();
        notifyBookmarkChanged(bookmark);
    }

    void removeSolveListener(SolveListener sl) {
        solveListeners.remove(sl);
    }

    void setScoreRecord(long par, long count, long time, String source) {
        Log.d(LOG_TAG, "...game score par " + scorePar + " -> " + par
                + " (count " + count + ", source " + source + ")");

        scorePar = par;
        scoreCount = count;
        scoreTime = time;
        scoreSource = source;
    }

    public long getScorePar() {
        return scorePar;
    }

    /**
     * Commits pending moves and writes the JSON that loadState() reads, using the same keys. Digit
     * strings go through compressRuns(), so every value has to fit into one digit.
     */
    String saveState() throws GameParamsException {
        flushPending();

        JSONObject json = new JSONObject();

        try {
            if (puzzle.level < 1) {
                throw new GameParamsException("The game to be saved does not have a sequence number");
            }

            json.put("v", SAVED_STATE_VERSION);
            json.put("p", puzzle.toString());

            // Each state is written as a single digit
            if (EdgeState.values().length >= 10) {
                throw new GameParamsException("EdgeState has more than 10 values");
            }

            json.put("zt", solvedTime);
            json.put("t", getElapsedTime());

            json.put("spv", scorePar);
            json.put("spt", scoreTime / 1000);
            if (scoreCount != 0) {
                json.put("spc", scoreCount);
            }
            if (scoreSource != null && !scoreSource.equals("none")) {
                json.put("sps", scoreSource);
            }

            // Clues are shifted by one so that 0 can mean no clue. A clue above 8 would need the
            // digit 10 and is refused.
            StringBuilder sb = new StringBuilder();
            final int C = clues.size();
            for (int i = 0; i < C; i++) {
                int clue = clues.get(i);
                if (clue > 8) {
                    throw new GameParamsException("We have a face with " + clue +
                            " filled edges, impossible to encode this");
                } else if (clue < 0) {
                    clue = 0;
                } else {
                    clue++;
                }
                sb.append(clue);
            }

            json.put("c", compressRuns(sb.toString()));

            sb = new StringBuilder();
            final int S = faceShades.size();
            for (int i = 0; i < S; i++) {
                sb.append(faceShades.get(i).getCode());
            }
            json.put("f", compressRuns(sb.toString()));

            sb = new StringBuilder();
            int N = solution.size();
            for (int i = 0; i < N; i++) {
                sb.append(solution.get(i) == EdgeState.LINE ? '1' : '0');
            }
            json.put("z", compressRuns(sb.toString()));

            StringBuilder estateStr = new StringBuilder();
            StringBuilder errorStr = new StringBuilder();
            StringBuilder colorStr = new StringBuilder();

            N = edgeStates.size();
            for (int i = 0; i < N; i++) {
                estateStr.append(edgeStates.get(i).getCode());
                // The e string comes from isErrorEdge(), so it records no errors while
                // highlighting is off.
                errorStr.append(isErrorEdge(i) ? 1 : 0);
                // Tags are written as one digit each, and selectLineTag() keeps them in 0..9.
                colorStr.append(edgeTags.get(i) % 10);
            }

            json.put("s", compressRuns(estateStr.toString()));
            json.put("e", compressRuns(errorStr.toString()));
            json.put("r", compressRuns(colorStr.toString()));

            // History and bookmarks are saved only for an unsolved game with moves, so a solved
            // game reloads without its history.
            if (!isSolved() && (hasUndo() || hasRedo())) {
                JSONArray indices = new JSONArray();
                StringBuilder oldStates = new StringBuilder();
                StringBuilder newStates = new StringBuilder();
                StringBuilder moveTypes = new StringBuilder();
                StringBuilder settleStr = new StringBuilder();

                for (int i = 0; i <= historyEnd; i++) {
                    Move m = history.get(i);
                    if (m.edgeIndex >= 0) {
                        moveTypes.append('0');
                        indices.put(m.edgeIndex);
                        oldStates.append(m.edgeBefore.getCode());
                        newStates.append(m.edgeAfter.getCode());
                    }
                    else {
                        moveTypes.append('1');
                        indices.put(m.faceIndex);
                        oldStates.append(m.faceBefore.getCode());
                        newStates.append(m.faceAfter.getCode());
                    }
                    settleStr.append(m.settled ? '1' : '0');
                }

                JSONArray bk = new JSONArray();
                JSONArray bv = new JSONArray();
                for (int i = 0; i < BOOKMARK_COUNT; i++) {
                    bk.put(getBookmarkIndex(i));
                    bv.put(getBookmarkView(i) == null ? null : getBookmarkView(i).toJson());
                }

                JSONObject hist = new JSONObject();
                hist.put("mt", compressRuns(moveTypes.toString()));
                hist.put("es", indices);
                hist.put("so", compressRuns(oldStates.toString()));
                hist.put("sn", compressRuns(newStates.toString()));
                hist.put("hv", compressRuns(settleStr.toString()));
                hist.put("it", historyEnd);
                hist.put("ic", historyIndex);
                hist.put("bk", bk);
                hist.put("bv", bv);

                json.put("h", hist);
            }

            if (viewport != null) {
                json.put("vp", viewport.toJson());
            }

            // The grid itself is stored only for puzzle types that report rotation; others are
            // rebuilt from the parameters.
            if (puzzle.type.hasRotation()) {
                json.put("g", grid.toJson());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            throw new GameParamsException("JSON Error: " + e.toString());
        }

        return json.toString();
    }

    void setAutoColoring(boolean autoColoring) {
        this.autoColoring = autoColoring;
    }

    public void setAutoMarkEmpty(boolean autoMarkEmpty) {
        this.autoMarkEmpty = autoMarkEmpty;
    }

    public boolean isAutoMarkEmpty() {
        return autoMarkEmpty;
    }

    /**
     * Stores the current historyIndex, taken after pending moves are committed, so the bookmark
     * includes the move just made. Before any move it stores -1.
     */
    void setBookmark(int bookmark, BoardViewport.ViewportState vp) {
        flushPending();

        synchronized (bookmarkIndices) {
            if (bookmark >= 0 && bookmark < bookmarkIndices.size()) {
                bookmarkIndices.set(bookmark, historyIndex);
                bookmarkViews.set(bookmark, vp);
            }
        }

        notifyChangeListeners();
        notifyBookmarkChanged(bookmark);
    }

    void setBookmarkFlags(boolean bookmarkFlags) {
        this.bookmarkFlags = bookmarkFlags;
    }

    /**
     * Bookmark flags are hidden once the game is solved.
     */
    public boolean isBookmarkFlagsShown() {
        return bookmarkFlags && !isSolved();
    }

    synchronized void setClueColoring(boolean clueColoring) {
        this.clueColoring = clueColoring;
        rebuildFaceMarks();
    }

    public boolean isFaceMarked(int index) {
        return clueColoring ? faceMarks.contains(index) : false;
    }

    void setHighlightErrors(boolean highlightErrors) {
        this.highlightErrors = highlightErrors;
    }

    public boolean isErrorEdge(int index) {
        return highlightErrors && errorEdges.contains(index);
    }

    void setShowEmptyEdges(boolean showEmptyEdges) {
        this.showEmptyEdges = showEmptyEdges;
    }

    public boolean isShowEmptyEdges() {
        return showEmptyEdges;
    }

    public int getBookmarkCount() {
        return BOOKMARK_COUNT;
    }

    /**
     * Gives the edge of the move a bookmark points at. It returns -1 for an unset bookmark, for
     * the start position and for a face move, whose edgeIndex is -1.
     */
    public int getBookmarkEdgeIndex(int bookmark) {
        int index = getBookmarkIndex(bookmark);
        if (index == -99) {
            return -1;
        }
        if (index < 0) {
            return -1;
        }
        return history.get(index).edgeIndex;
    }

    /**
     * -99 means unset; valid positions run from -1 to historyEnd.
     */
    public int getBookmarkIndex(int bookmark) {
        synchronized (bookmarkIndices) {
            if (bookmark >= 0 && bookmark < bookmarkIndices.size()) {
                int index = bookmarkIndices.get(bookmark);
                // Bookmarks beyond the end of the history are gone
                return (index <= historyEnd ? index : -99);
            }
            return -99;
        }
    }

    BoardViewport.ViewportState getBookmarkView(int bookmark) {
        synchronized (bookmarkIndices) {
            if (bookmark >= 0 && bookmark < bookmarkIndices.size()) {
                return bookmarkViews.get(bookmark);
            }
            return null;
        }
    }

    /**
     * Does nothing unless the edge is a line. A tag of -1 asks selectLineTag() for the least used
     * tag. The whole connected line, found through buildLineGraph(), then gets that tag.
     */
    synchronized void setLineTag(int edgeIndex, int tag) {
        if (edgeStates.get(edgeIndex) != EdgeState.LINE) {
            return;
        }

        if (tag == -1) {
            tag = selectLineTag();
        }

        // Tag the whole connected line
        DisjointSet set = buildLineGraph(-1);
        final int root = set.find(edgeIndex);
        for (Edge e: grid.edges) {
            if (set.find(e.index) == root) {
                edgeTags.set(e.index, tag);
            }
        }
    }

    public int getEdgeTag(int index) {
        return edgeTags.get(index);
    }

    void setBookmarkListener(BookmarkListener bookmarkListener) {
        this.bookmarkListener = bookmarkListener;
    }

    void setShadeConflictListener(ShadeConflictListener shadeConflictListener) {
        this.shadeConflictListener = shadeConflictListener;
    }

    /**
     * Builds the grid from the puzzle, or from the saved g entry for rotatable types, then creates
     * one UNKNOWN state and tag 0 per edge and three unset bookmarks. clues, solution and
     * faceShades are left empty because loadState() fills them and refuses to run over existing
     * data.
     */
    private GameState(GameParams puzzle, JSONObject savedState) throws GameParamsException, JSONException {
        this.puzzle = puzzle;
        grid = GameGrid.create(puzzle, savedState == null ? null : savedState.optJSONObject("g"));

        final int edgeCount = grid.edges.size();

        edgeStates = new ArrayList<>(edgeCount);
        edgeTags = new ArrayList<>(edgeCount);
        for (int i = 0; i < edgeCount; i++) {
            edgeStates.add(EdgeState.UNKNOWN);
            edgeTags.add(0);
        }

        errorEdges = new HashSet<>();
        faceMarks = new HashSet<>();
        history = new ArrayList<>();
        historyIndex = -1;
        historyEnd = -1;

        clues = new ArrayList<>(grid.faces.size());
        // Also the index of the outside slot in faceShades, so faceShades holds faceCount + 1
        // entries once loaded.
        faceCount = grid.faces.size();
        faceShades = new ArrayList<>(faceCount + 1);
        solution = new ArrayList<>(edgeCount);

        bookmarkIndices = new ArrayList<>(BOOKMARK_COUNT);
        bookmarkViews = new ArrayList<>(BOOKMARK_COUNT);
        for (int i = 0; i < BOOKMARK_COUNT; i++) {
            bookmarkIndices.add(-99);
            bookmarkViews.add(null);
        }

        if (savedState != null) {
            loadState(savedState);
        }
    }

    void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public int getClue(int index) {
        return clues.get(index);
    }

    void setViewport(BoardViewport.ViewportState vp) {
        viewport = vp;
    }

    /**
     * Valid indices run from 0 to faceCount. A null entry reads as UNKNOWN.
     */
    public FaceShade getFaceShade(int fi) {
        final FaceShade s = faceShades.get(fi);
        return (s == null ? FaceShade.UNKNOWN : s);
    }

    public EdgeState getEdgeState(int index) {
        return edgeStates.get(index);
    }

    void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * The bk and bv arrays in a saved game hold this many slots.
     */
    private static final int BOOKMARK_COUNT = 3;

    /**
     * Two pairs of shades, final and tentative, each the inverse of its partner. Codes are single
     * digits for the f string in saved games.
     */
    public enum FaceShade {
        FINAL_GREEN('0'),
        FINAL_BLUE('1'),
        UNKNOWN('2'),
        TENTATIVE_A('3'),
        TENTATIVE_B('4'),
        ;

        private char code;

        FaceShade(char c) {
            code = c;
        }

        public static FaceShade fromChar(char c) {
            return fromCode(c - '0');
        }

        public static FaceShade fromCode(int code) {
            if (byCode == null) {
                byCode = new FaceShade[values().length];
                for (FaceShade fs: values()) {
                    byCode[fs.getCode() - '0'] = fs;
                }
            }

            if (code < 0 || code >= byCode.length) {
                // Thrown without being declared
                throw sneakyThrow(new GameParamsException("Invalid FaceShade: " + code));
            }
            return byCode[code];
        }

        public boolean isFinal() {
            return this == FINAL_GREEN || this == FINAL_BLUE;
        }

        /**
         * Swaps within each pair, while UNKNOWN stays UNKNOWN. applyFaceAuto() and
         * applyFaceInvert() use this to carry a shade across a line.
         */
        public FaceShade inverse() {
            switch(this) {
            case FINAL_BLUE:
                return FINAL_GREEN;

            case FINAL_GREEN:
                return FINAL_BLUE;

            case TENTATIVE_A:
                return TENTATIVE_B;

            case TENTATIVE_B:
                return TENTATIVE_A;

            default:
                return UNKNOWN;
            }
        }

        public char getCode() {
            return code;
        }

        /**
         * Same trick as in EdgeState: T is inferred as RuntimeException at the call site, so the
         * checked GameParamsException leaves fromCode() undeclared.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private static FaceShade[] byCode;
    }

    public enum Tiling {
        HONEYCOMB("hc", R.string.label_honeycomb, 0),
        SQUARE("sq", R.string.label_square, 0),
        CAIRO("cr", R.string.label_cairo, 0),
        LAVES("lv", R.string.label_laves, 0),
        DSQUARE("ds", R.string.label_dsquare,  0),
        /**
         * The flags 1 + 2 set both the symmetrical and the rotatable bit; every other tiling has
         * neither.
         */
        SNOWFLAKE("sf", R.string.label_snowflake, 1 + 2),
        ;

        private final static int MASK_SYMMETRICAL = 1;
        private final static int MASK_ROTATABLE = 2;

        private final String shortName;
        private final int labelRes;
        private final int flags;

        Tiling(String shortName, int labelRes, int flags) {
            this.shortName = shortName;
            this.labelRes = labelRes;
            this.flags = flags;
        }

        @Override public String toString() {
            return shortName;
        }

        /**
         * Returns null on an unknown name instead of throwing.
         */
        public static Tiling fromShortName(String shortName) {
            for (Tiling t: values()) {
                if (t.shortName.equals(shortName)) {
                    return t;
                }
            }
            return null;
        }

        public int getLabelRes() {
            return labelRes;
        }

        public boolean hasSymmetry() {
            return (flags & MASK_SYMMETRICAL) != 0;
        }

        public boolean hasRotation() {
            return (flags & MASK_ROTATABLE) != 0;
        }
    }

    /**
     * Written as v; a saved game with a higher v is still decoded, with only a log entry.
     */
    private static final int SAVED_STATE_VERSION = 1;

    private final GameParams puzzle;
    private final GameGrid grid;

    private BoardViewport.ViewportState viewport = null;

    private ShadeConflictListener shadeConflictListener = null;
    private final ArrayList<EdgeState> edgeStates;
    /**
     * One tag per edge, 0 for untagged or non-line edges. A tag is shared by all edges of one
     * connected line and saved as one digit.
     */
    private final ArrayList<Integer> edgeTags;
    /**
     * Indices of edges flagged as errors by setEdgeState() and checkSolved(); a solve clears them.
     */
    private final HashSet<Integer> errorEdges;
    /**
     * Indices of clued faces whose line count differs from their clue, kept only while
     * clueColoring is on.
     */
    private final HashSet<Integer> faceMarks;
    private final ArrayList<Move> history;
    /**
     * historyIndex is the last applied entry (-1 for none) and historyEnd the last valid one.
     * Entries beyond historyEnd are leftovers waiting to be overwritten.
     */
    private int historyIndex, historyEnd;
    private final ArrayList<Integer> clues;
    private final int faceCount;
    private final ArrayList<FaceShade> faceShades;
    /**
     * solvedTime is the wall-clock time of the solve, 0 while unsolved. elapsedTime is the
     * accumulated play time in ms. timerStart is an uptime reading, 0 while stopped.
     */
    private long solvedTime = 0, elapsedTime = 0, timerStart = 0;
    private final ArrayList<EdgeState> solution;
    /**
     * scoreTime is held in ms but saved in seconds, so sub-second parts are lost on a save.
     */
    private long scorePar = 0, scoreTime = 0, scoreCount = 0;
    private String scoreSource = null;

    /**
     * Each slot holds a history position from -1 to historyEnd, or -99 when unset. bookmarkViews
     * keeps the matching viewport.
     */
    private final ArrayList<Integer> bookmarkIndices;
    private final ArrayList<BoardViewport.ViewportState> bookmarkViews;

    public boolean debug = false;

    /**
     * Moves not yet in history: faceMove from applyFaceAuto() and cycleMove from setEdge(). They
     * are committed by the flush methods, and at most one is set at a time.
     */
    private Move faceMove = null;
    private Move cycleMove = null;
    /**
     * Set by updateRegions(). canSetLine() and setEdgeState() compare the two to tell whether the
     * last change closed a loop.
     */
    private int regionCount = 0;
    private int previousRegionCount = 0;

    private boolean autoColoring = true;
    private boolean autoMarkEmpty = false;
    private boolean highlightErrors = true;

    private final ArrayList<ChangeListener> changeListeners = new ArrayList<>();
    private final ArrayList<SolveListener> solveListeners = new ArrayList<>();
    private boolean clueColoring = true;

    private boolean bookmarkFlags = true;
    private boolean showEmptyEdges = true;

    /**
     * The tag returned by the previous selectLineTag() call, so the next new line avoids it.
     */
    private int previousTag = 0;
    private BookmarkListener bookmarkListener = null;

    private StatusListener statusListener = null;
}
