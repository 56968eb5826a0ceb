/*
 * Builds a roughly hexagonal board of hexagonal faces. initDimensions picks a width from the size
 * setting and derives the row count. buildGrid reads those values, lays out rows of six-dot faces,
 * hands every dot to addDot with one shared TreeSet, and then calls finishBuild. buildGrid
 * therefore needs initDimensions to have set abstractWidth first.
 */
package grid;

import com.renteto.slitherlink.common.GameParamsException;
import com.renteto.slitherlink.common.GameParams;

import java.util.TreeSet;

import org.json.JSONObject;

public class HoneycombGenerator extends GameGrid {
    HoneycombGenerator(GameParams gameParams, JSONObject saved) throws GameParamsException {
        super(gameParams, saved);
    }

    @Override
    protected boolean usesWalkSearch() {
        return true;
    }

    @Override
    protected void initDimensions() {
        switch (this.gameParams.size) {
            case SMALL:
                this.abstractWidth = 3;
                break;
            case MEDIUM:
                this.abstractWidth = 5;
                break;
            case LARGE:
                this.abstractWidth = 9;
                break;
            case HUGE:
                this.abstractWidth = 12;
                break;
            default:
                break;
        }
        // The row count is always odd when a size matches: width 3 gives 5 rows, and width 12
        // gives 23.
        this.abstractHeight = (this.abstractWidth * 2) - 1;
    }

    @Override
    protected void buildGrid() throws GameParamsException {
        GameGrid.logBenchmark("before building honeycombs");
        TreeSet<Dot> usedDots = new TreeSet();
        int w = this.abstractWidth;
        int h = this.abstractHeight;
        // For w = 3 and h = 5, midRow is 2, the widest row with 3 + 2 = 5 faces; rows 0 and 4 have
        // 3 faces each.
        int midRow = h / 2;
        // Each hexagon has corners 1000 above and below its center, and 866 to either side at plus
        // or minus 500, so each side is about sqrt(866² + 500²) ≈ 1000 long.
        long unitWidth = 866;
        long unitHeight = 500;
        int row = 0;
        while (row < h) {
            // rows widen up to the middle row, then narrow again
            int cols = row <= midRow ? row + w : w + ((h - row) - 1);
            int col = 0;
            while (col < cols) {
                Face f = new Face(6);
                faces.add(f);
                // Each row shifts left by 866 per step away from the nearest end row, which
                // centers the rows. Row 0, column 1 gives x0 = 1732, and row 1, column 0 gives x0
                // = -866. Rows are 1500 apart in y, starting at -500.
                long x0 = ((col * unitWidth) * 2) - ((row <= midRow ? row : (h - row) - 1) * unitWidth);
                long y0 = ((row * 3) * unitHeight) - unitHeight;
                long x1 = x0 - unitWidth;
                long y1 = y0 - unitHeight;
                // The six corners are added in order around the hexagon, starting at (x0-866,
                // y0-500).
                addDot(new Dot(x1, y1), f, usedDots);
                addDot(new Dot(x0, y0 - (unitHeight * 2)), f, usedDots);
                long x2 = x0 + unitWidth;
                addDot(new Dot(x2, y1), f, usedDots);
                long y2 = y0 + unitHeight;
                addDot(new Dot(x2, y2), f, usedDots);
                addDot(new Dot(x0, (unitHeight * 2) + y0), f, usedDots);
                addDot(new Dot(x1, y2), f, usedDots);
                col++;
            }
            row++;
        }
        finishBuild();
    }

    @Override
    protected boolean isWithinRatio(long edgeDist, long edgeLength) {
        // edgeLength is ignored, and the check passes only while edgeDist <= 333.
        return 3 * edgeDist < 1000;
    }
}
