/*
 * Builds a board of kite-shaped, four-dot faces grouped in clusters of three around a shared inner
 * point. buildGrid lays rows of upright clusters and of clusters flipped by rotation -1. It grows
 * and shrinks the count of each per row to form the outline, passes every dot to addDot with one
 * shared TreeSet, and ends with finishBuild. The edge-ratio check and the vertical offset depend
 * on the shading mode and the size setting.
 */
package grid;

import com.renteto.slitherlink.common.ActivityGameSettings;
import com.renteto.slitherlink.common.AppInfo;
import com.renteto.slitherlink.common.GameParamsException;
import com.renteto.slitherlink.common.GameParams;

import java.util.TreeSet;

import org.json.JSONObject;

public class KiteGridGenerator extends GameGrid {
    /**
     * This is the side of the triangle in KITE_OFFSETS and the horizontal step between clusters.
     * Points 0-2 are the triangle's corners, 3-5 the midpoints of its sides, and 6 its centroid at
     * one third of the 2598 height.
     */
    private static final int KITE_LENGTH = 3000;
    // Dot offsets of one cluster of three kites
    private static final int[][] KITE_OFFSETS = {
        { 0, 0 },
        { 1500, 2598 },
        { 3000, 0 },
        { 750, 1299 },
        { 2250, 1299 },
        { 1500, 0 },
        { 1500, 866 },
    };
    /**
     * Each kite joins one triangle corner, the two side midpoints next to it and the centroid.
     * Kite 0, for example, uses corner 0, midpoints 3 and 5, and centroid 6.
     */
    private static final int KITE_TILES = 3;
    // Indices into KITE_OFFSETS for each kite of a cluster
    private static final int[][] KITE_TILE_INDICES = {
        { 0, 3, 6, 5 },
        { 1, 4, 6, 3 },
        { 2, 5, 6, 4 },
    };

    KiteGridGenerator(GameParams gameParams, JSONObject saved) throws GameParamsException {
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
                this.abstractWidth = 2;
                break;
            case MEDIUM:
                this.abstractWidth = 3;
                break;
            case LARGE:
                this.abstractWidth = 5;
                break;
            case HUGE:
                this.abstractWidth = 7;
                break;
            default:
                break;
        }
        // Height is twice the width, so SMALL gives 2 columns by 4 rows.
        this.abstractHeight = this.abstractWidth * 2;
    }

    /**
     * Adds three kite faces, with dots in KITE_TILE_INDICES order. For rotation -1, x and y are
     * negated and then shifted by (3000, 2598), so the flipped triangle still spans
     * offX..offX+3000 and offY..offY+2598. Corner 0 lands at (offX+3000, offY+2598), and corner 1
     * lands at (offX+1500, offY).
     */
    private void addKiteCluster(TreeSet<Dot> usedDots, int rotation, int offX, int offY) throws GameParamsException {
        int k = 0;
        while (k < KITE_TILES) {
            Face f = new Face(4);
            faces.add(f);
            int pts = 0;
            while (pts < 4) {
                int tileIndex = KITE_TILE_INDICES[k][pts];
                int tileX = KITE_OFFSETS[tileIndex][0] * rotation;
                int tileY = KITE_OFFSETS[tileIndex][1];
                // a flipped cluster is shifted back into place
                int originX = rotation < 0 ? KITE_OFFSETS[2][0] : 0;
                int originY = rotation < 0 ? KITE_OFFSETS[1][1] : 0;
                addDot(new Dot(offX + tileX + originX, offY + (tileY * rotation) + originY), f, usedDots);
                pts++;
            }
            k++;
        }
    }

    @Override
    protected void buildGrid() throws GameParamsException {
        int offX1;
        TreeSet<Dot> usedDots = new TreeSet();
        int w = this.abstractWidth;
        int h = this.abstractHeight;
        require(w > 1, "Kites width must be >2");
        int halfWidth = w / 2;
        int bigKites = w + 1;
        int smallKites = w;
        // For w = 3 (h = 6), upright clusters per row run 3,4,3,2,3,4 and flipped ones run
        // 4,3,2,3,4,3, as the counters below rise and fall.
        for (int i = 0; i < h; i++) {
            // Each row is centered on x = 0. With 3 upright and 4 flipped clusters, they start at
            // -4500 and -6000, so each flipped apex falls on an upright base corner.
            offX1 = -((smallKites * KITE_LENGTH) / 2);
            int offX2 = -((bigKites * KITE_LENGTH) / 2);
            // Rows are 2598 apart, which is one triangle height.
            int offY = i * KITE_OFFSETS[1][1];
            for (int j = 0; j < smallKites; j++) {
                addKiteCluster(usedDots, 1, offX1 + (j * KITE_LENGTH), offY);
            }
            for (int j = 0; j < bigKites; j++) {
                addKiteCluster(usedDots, -1, offX2 + (j * KITE_LENGTH), offY);
            }
            // rows grow and shrink twice to form the outline
            if (i < halfWidth || (i >= w && i < h - halfWidth)) {
                smallKites++;
            } else {
                smallKites--;
            }
            if (i < halfWidth - 1 || (i >= w - 1 && i < (h - halfWidth) - 1)) {
                bigKites++;
            } else {
                bigKites--;
            }
        }
        super.finishBuild();
    }

    @Override
    protected boolean isWithinRatio(long edgeDist, long edgeLength) {
        // edgeLength is ignored. With shading on, edgeDist must stay below 300; with shading disabled, the
        // bound loosens to edgeDist below 375.
        if (AppInfo.shadingMode != ActivityGameSettings.ShadingMode.SHADING_DISABLED) {
            if (10 * edgeDist >= KITE_LENGTH) {
                return false;
            }
            return true;
        } else if (8 * edgeDist >= KITE_LENGTH) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns a fixed fraction for each size; SMALL and any other value fall through to 0.25.
     */
    @Override
    public float getOffsetY() {
        switch (this.gameParams.size) {
            case MEDIUM:
                return 0.16666667f;
            case LARGE:
                return 0.2f;
            case HUGE:
                return 0.21428572f;
            default:
                return 0.25f;
        }
    }
}
