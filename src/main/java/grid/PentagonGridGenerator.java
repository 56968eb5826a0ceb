/*
 * Builds a board of pentagonal faces placed in clusters of four that share the inner points 10 and
 * 11. buildGrid walks a square of abstractWidth by abstractHeight cluster positions and skips
 * positions outside a trimmed outline. It places the rest on a diagonal lattice, gives each dot to
 * addDot with one shared TreeSet, and then runs finishBuild.
 */
package grid;

import com.renteto.slitherlink.common.GameParamsException;
import com.renteto.slitherlink.common.GameParams;

import java.util.TreeSet;

import org.json.JSONObject;

public class PentagonGridGenerator extends GameGrid {
    // Dot offsets of one cluster of four pentagons
    private static final int[][] POINT_OFFSETS = {
        { -402, 1904 },
        { 402, 1904 },
        { 952, 952 },
        { 1502, 0 },
        { 952, -952 },
        { 402, -1904 },
        { -402, -1904 },
        { -952, -952 },
        { -1502, 0 },
        { -952, 952 },
        { 0, 402 },
        { 0, -402 },
    };
    /**
     * Each pentagon uses outer points plus one or both inner points. For example, pentagon 0 is
     * 0,1,2 plus inner 10 and outer 9.
     */
    private static final int TILE_COUNT = 4;
    private static final int TILE_SIDES = 5;
    // Indices into POINT_OFFSETS for each pentagon of a cluster
    private static final int[][] TILE_INDICES = {
        { 0, 1, 2, 10, 9 },
        { 2, 3, 4, 11, 10 },
        { 4, 5, 6, 7, 11 },
        { 7, 8, 9, 10, 11 },
    };

    PentagonGridGenerator(GameParams gameParams, JSONObject saved) throws GameParamsException {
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
                this.abstractWidth = 8;
                break;
            case HUGE:
                this.abstractWidth = 12;
                break;
            default:
                break;
        }
        // The grid is square: height always equals width.
        this.abstractHeight = this.abstractWidth;
    }

    /**
     * Adds four five-dot faces, each POINT_OFFSETS entry shifted by (offX, offY). A position
     * shared by several pentagons, such as 10 or 11 (each used by three), is passed to addDot once
     * for each pentagon that uses it.
     */
    private void addPentagonCluster(TreeSet<Dot> usedDots, int offX, int offY) throws GameParamsException {
        for (int tile = 0; tile < TILE_COUNT; tile++) {
            Face f = new Face(TILE_SIDES);
            faces.add(f);
            int pts = 0;
            while (pts < TILE_SIDES) {
                int tileIndex = TILE_INDICES[tile][pts];
                int tileX = POINT_OFFSETS[tileIndex][0];
                int tileY = POINT_OFFSETS[tileIndex][1];
                addDot(new Dot(offX + tileX, offY + tileY), f, usedDots);
                pts++;
            }
        }
    }

    @Override
    protected void buildGrid() throws GameParamsException {
        TreeSet<Dot> usedDots = new TreeSet();
        int width = this.abstractWidth;
        int height = this.abstractHeight;
        // Sets how many columns are cut from each side of the outline. Widths 3, 5 and 8 map to 0,
        // 1 and 2; any other width uses 40 percent rounded down, so 12 gives 4.
        int reservedColumns = width == 3 ? 0 : width == 5 ? 1 : width == 8 ? 2 : (width * 40) / 100;
        // cellWidth is 402 + 1502 = 1904 and cellHeight is -1904. One row step therefore moves a
        // cluster by (1904, -1904), and one column step by (1904, +1904).
        int cellWidth = POINT_OFFSETS[1][0] + POINT_OFFSETS[3][0];
        int cellHeight = POINT_OFFSETS[5][1];
        int row = 0;
        while (row < height) {
            int col = 0;
            while (col < width) {
                // only clusters inside the trimmed outline are placed
                if (col >= reservedColumns - row && col < (width << 1) - row - reservedColumns - 1) {
                    addPentagonCluster(usedDots, (row * cellWidth) + (col * cellWidth), (row * cellHeight) - (col * cellHeight));
                }
                col++;
            }
            row++;
        }
        super.finishBuild();
    }

    @Override
    protected boolean isWithinRatio(long edgeDist, long edgeLength) {
        // edgeLength is ignored. The check passes only while edgeDist*3.5 < 1100, so edgeDist of 314 passes
        // and 315 fails.
        return edgeDist * 3.5d < 1100.0d;
    }
}
