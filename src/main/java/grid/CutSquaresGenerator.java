/*
 * Builds a puzzle grid from hand-written text patterns: buildGrid picks one template by puzzle
 * size and level, reads its string row by row, and turns each character into zero, one or two
 * faces whose corners sit on a 1000-unit lattice. All corner dots pass through addDot with one
 * TreeSet for the whole build, and the base class's finishBuild runs once every cell has been
 * read. SquareSymbol maps characters to cell shapes, and any unknown character counts as an empty
 * cell. The other overrides are base-class hooks: fixed dimensions per size, a center for
 * triangles placed toward their right-angle corner, and constant face weights and edge scale.
 */
package grid;

import com.renteto.slitherlink.common.GameParams;
import com.renteto.slitherlink.common.GameParamsException;

import java.util.TreeSet;

import org.json.JSONObject;

/**
 * A grid built from fixed square patterns, where each cell is either a whole square, a square split along one of its
 * diagonals into two triangles, a single triangle, or left empty.
 */
public class CutSquaresGenerator extends GameGrid {

    /**
     * Passes both arguments straight to GameGrid; this class adds no state of its own beyond the
     * static template tables.
     */
    CutSquaresGenerator(GameParams gameParams, JSONObject gridData) throws GameParamsException {
        super(gameParams, gridData);
    }

    /**
     * One constant per pattern character. buildGrid makes faces for the four box and triangle
     * kinds, does nothing for DSQ_EMPTY, and sends DSQ_DIA_Z and DSQ_DIA_N to its default branch,
     * which throws.
     */
    enum SquareSymbol {
        DSQ_EMPTY('.'),
        DSQ_BOX_O('O'),
        DSQ_BOX_Z('Z'),
        DSQ_BOX_N('N'),
        DSQ_TRI_TLZ('7'),
        DSQ_TRI_BRZ('<'),
        DSQ_TRI_TRN('V'),
        DSQ_TRI_BLN('>'),
        DSQ_DIA_Z('/'),
        DSQ_DIA_N('^');

        /**
         * The character that stands for this shape in a PatternTemplate string; no two constants
         * share one.
         */
        char symbol;

        SquareSymbol(char symbol) {
            this.symbol = symbol;
        }

        /**
         * Linear scan over the ten constants, so each lookup costs at most ten comparisons;
         * buildGrid calls it once per cell.
         */
        static SquareSymbol fromChar(char symbol) {
            for (SquareSymbol sym : SquareSymbol.values()) {
                if (sym.symbol == symbol)
                    return sym;
            }
            // A character matching no constant becomes an empty cell rather than an error, so a
            // mistyped pattern character leaves a hole in the grid instead of failing the build.
            return DSQ_EMPTY;
        }
    }

    /**
     * Returns false for every size and level; nothing in this class depends on the walk search.
     */
    @Override
    protected boolean usesWalkSearch() {
        return false;
    }

    /**
     * Sets a square abstract size from the puzzle size alone, without looking at which template
     * buildGrid will pick.
     */
    @Override
    protected void initDimensions() {
        switch (gameParams.size) {
            case SMALL:
                abstractWidth = 7;
                break;
            case MEDIUM:
                abstractWidth = 10;
                break;
            case LARGE:
                abstractWidth = 16;
                break;
            case HUGE:
                abstractWidth = 25;
                break;
            default:
                // For a size not listed here abstractWidth keeps whatever value it already had,
                // and the next line copies that value into the height.
                break;
        }
        // Height always equals width, so the abstract area is square for every size.
        abstractHeight = abstractWidth;
    }

    /**
     * Only faces with fewer than four sides get the custom center. It reads face.edges, so the
     * face's edges must already be filled in when this runs.
     */
    @Override
    protected void computeFaceCenter(Face face) {
        if (face.sideCount >= 4) {
            // Whole squares use the default center
            super.computeFaceCenter(face);
            return;
        }
        // For triangles, the center lies between points 55% along the two axis-aligned edges from their shared corner
        Edge firstEdge = null;
        Edge secondEdge = null;
        // Takes the first two horizontal or vertical edges in list order and stops. A right
        // triangle from buildGrid has exactly two such edges, its legs, and its third edge is the
        // diagonal.
        for (int i = 0; i < face.sideCount; ++i) {
            Edge e = face.edges.get(i);
            // An edge is axis-aligned when its two dots share an x or a y coordinate; the diagonal
            // of a cell differs in both.
            if ((e.dot1.xPos == e.dot2.xPos) || (e.dot1.yPos == e.dot2.yPos)) {
                if (firstEdge == null)
                    firstEdge = e;
                else {
                    secondEdge = e;
                    break;
                }
            }
        }
        // Falls back to the base center when a face has fewer than two axis-aligned edges, so a
        // triangle shaped differently still gets a center.
        if ((firstEdge == null) || (secondEdge == null)) {
            super.computeFaceCenter(face);
            return;
        }
        Dot centralDot;
        Dot edgeDot1;
        Dot edgeDot2;
        // The two legs share one Dot object, the right-angle corner. These checks compare
        // references, so they depend on both edges holding the same Dot instance for that corner,
        // which the shared usedDots set during buildGrid provides.
        if (firstEdge.dot1 == secondEdge.dot1) {
            centralDot = firstEdge.dot1;
            edgeDot1 = firstEdge.dot2;
            edgeDot2 = secondEdge.dot2;
        } else if (firstEdge.dot2 == secondEdge.dot1) {
            centralDot = firstEdge.dot2;
            edgeDot1 = firstEdge.dot1;
            edgeDot2 = secondEdge.dot2;
        } else if (firstEdge.dot1 == secondEdge.dot2) {
            centralDot = firstEdge.dot1;
            edgeDot1 = firstEdge.dot2;
            edgeDot2 = secondEdge.dot1;
        } else {
            // Reached when none of the first three pairings matched, so firstEdge.dot2 is taken to
            // be the corner the two legs share.
            centralDot = firstEdge.dot2;
            edgeDot1 = firstEdge.dot1;
            edgeDot2 = secondEdge.dot1;
        }
        // Example: corners (0,0), (1000,0) and (0,1000) give points (550,0) and (0,550), and their
        // average puts the center at (275,275), nearer the right angle than the centroid at about
        // (333,333).
        final float fraction = 0.55f;
        // The cast truncates toward zero. For a leg running from x=1000 back to x=0 the offset is
        // -550, so the point lands at x=450.
        long midEdgeX1 = centralDot.xPos + (long)(fraction * (edgeDot1.xPos - centralDot.xPos));
        long midEdgeY1 = centralDot.yPos + (long)(fraction * (edgeDot1.yPos - centralDot.yPos));
        long midEdgeX2 = centralDot.xPos + (long)(fraction * (edgeDot2.xPos - centralDot.xPos));
        long midEdgeY2 = centralDot.yPos + (long)(fraction * (edgeDot2.yPos - centralDot.yPos));
        // Integer division of the sum of two longs, so an odd sum loses half a unit; with the
        // 1000-unit lattice this is at most one unit off.
        face.centerX = (midEdgeX1 + midEdgeX2) / 2;
        face.centerY = (midEdgeY1 + midEdgeY2) / 2;
    }

    /**
     * Walks the chosen pattern cell by cell, adding faces in row-major order, then hands over to
     * finishBuild.
     */
    @Override
    protected void buildGrid() throws GameParamsException {
        // A TreeSet needs Dot ordering, so Dot comparison decides which corners count as the same
        // point when addDot looks them up.
        TreeSet<Dot> usedDots = new TreeSet<>();
        PatternTemplate pattern;

        // The level picks a template by remainder. Each table holds ten templates, so level 23 on
        // SMALL uses index 3, and levels 3, 13 and 23 all give the same grid.
        switch (gameParams.size) {
            case SMALL:
                pattern = smallTemplates[(int)(gameParams.level % smallTemplates.length)];
                break;
            case MEDIUM:
                pattern = mediumTemplates[(int)(gameParams.level % mediumTemplates.length)];
                break;
            case LARGE:
                pattern = largeTemplates[(int)(gameParams.level % largeTemplates.length)];
                break;
            case HUGE:
                pattern = hugeTemplates[(int)(gameParams.level % hugeTemplates.length)];
                break;
            default:
                // Unlike initDimensions, an unhandled size here stops the build with
                // GameParamsException.
                throw new GameParamsException("Size " + gameParams.size + " is not implemented");
        }

        // Example: an 8 by 8 template needs 64 characters. The index yPos * width + xPos below
        // relies on the string having exactly width * height characters in row order.
        require(pattern.pattern.length() == pattern.width * pattern.height, "DSquare data error for " + gameParams);

        for (int yPos = 0; yPos < pattern.height; ++yPos) {
            for (int xPos = 0; xPos < pattern.width; ++xPos) {
                // Cell (xPos, yPos) covers the square from (xPos*1000, yPos*1000) to the next
                // multiple of 1000, so cell (2,3) spans x 2000 to 3000 and y 3000 to 4000, and
                // neighbours share their border coordinates.
                long x1 = xPos * 1000;
                long y1 = yPos * 1000;
                long x2 = xPos * 1000 + 1000;
                long y2 = yPos * 1000 + 1000;
                // Row yPos starts at character yPos * width; with width 7, cell (2,3) reads
                // character 23.
                SquareSymbol quad = SquareSymbol.fromChar(pattern.pattern.charAt(yPos * pattern.width + xPos));
                switch (quad) {
                    // A whole square with four corners. Every face in this switch lists its
                    // corners so that, from the first corner, the cross product of the next two
                    // edge vectors is positive; a new shape that lists its corners the same way
                    // keeps all faces in one turning direction.
                    case DSQ_BOX_O:
                        Face box = new Face(4);
                        faces.add(box);
                        // One usedDots serves the whole grid, so addDot sees the corners already
                        // added by earlier cells. Each call still passes a fresh Dot.
                        addDot(new Dot(x1, y1), box, usedDots);
                        addDot(new Dot(x2, y1), box, usedDots);
                        addDot(new Dot(x2, y2), box, usedDots);
                        addDot(new Dot(x1, y2), box, usedDots);
                        break;
                    // Two triangles split along the diagonal from (x2,y1) to (x1,y2): first the
                    // half holding corner (x1,y1), then the half holding corner (x2,y2). Both
                    // faces share the two diagonal dots.
                    case DSQ_BOX_Z:
                        box = new Face(3);
                        faces.add(box);
                        addDot(new Dot(x1, y1), box, usedDots);
                        addDot(new Dot(x2, y1), box, usedDots);
                        addDot(new Dot(x1, y2), box, usedDots);
                        Face box2 = new Face(3);
                        faces.add(box2);
                        addDot(new Dot(x2, y1), box2, usedDots);
                        addDot(new Dot(x2, y2), box2, usedDots);
                        addDot(new Dot(x1, y2), box2, usedDots);
                        break;
                    // Two triangles split along the other diagonal, from (x1,y1) to (x2,y2): first
                    // the half holding corner (x1,y2), then the half holding corner (x2,y1).
                    case DSQ_BOX_N:
                        box = new Face(3);
                        faces.add(box);
                        addDot(new Dot(x1, y1), box, usedDots);
                        addDot(new Dot(x2, y2), box, usedDots);
                        addDot(new Dot(x1, y2), box, usedDots);
                        box2 = new Face(3);
                        faces.add(box2);
                        addDot(new Dot(x1, y1), box2, usedDots);
                        addDot(new Dot(x2, y1), box2, usedDots);
                        addDot(new Dot(x2, y2), box2, usedDots);
                        break;
                    // Lone triangle with its right angle at (x1,y1); it has the same corners as
                    // the first face of DSQ_BOX_Z.
                    case DSQ_TRI_TLZ:
                        box = new Face(3);
                        faces.add(box);
                        addDot(new Dot(x1, y1), box, usedDots);
                        addDot(new Dot(x2, y1), box, usedDots);
                        addDot(new Dot(x1, y2), box, usedDots);
                        break;
                    // Lone triangle with its right angle at (x2,y2); it has the same corners as
                    // the second face of DSQ_BOX_Z.
                    case DSQ_TRI_BRZ:
                        box = new Face(3);
                        faces.add(box);
                        addDot(new Dot(x2, y1), box, usedDots);
                        addDot(new Dot(x2, y2), box, usedDots);
                        addDot(new Dot(x1, y2), box, usedDots);
                        break;
                    // Lone triangle with its right angle at (x2,y1); it has the same corners as
                    // the second face of DSQ_BOX_N.
                    case DSQ_TRI_TRN:
                        box = new Face(3);
                        faces.add(box);
                        addDot(new Dot(x1, y1), box, usedDots);
                        addDot(new Dot(x2, y1), box, usedDots);
                        addDot(new Dot(x2, y2), box, usedDots);
                        break;
                    // Lone triangle with its right angle at (x1,y2); it has the same corners as
                    // the first face of DSQ_BOX_N.
                    case DSQ_TRI_BLN:
                        box = new Face(3);
                        faces.add(box);
                        addDot(new Dot(x1, y1), box, usedDots);
                        addDot(new Dot(x2, y2), box, usedDots);
                        addDot(new Dot(x1, y2), box, usedDots);
                        break;
                    // No face and no dots. Any unknown character also ends up here through
                    // fromChar.
                    case DSQ_EMPTY:
                        break;
                    // Reached only by DSQ_DIA_Z and DSQ_DIA_N, since every other constant has its
                    // own case.
                    default:
                        throw new GameParamsException("Diagonal '" + quad + "' not supported at " + xPos + ","
                                + yPos + ", level #" + gameParams);
                }
            }
        }

        // Runs once, after every cell has added its faces and dots, so the base class finishes the
        // grid from the complete face list.
        super.finishBuild();
    }

    /**
     * Any face with fewer than four sides, meaning each triangle here, gets 0.5; whole squares get
     * 0.7.
     */
    @Override
    public float getFaceWeight(Face f) {
        return f.sideCount < 4 ? 0.5f : 0.7f;
    }

    /**
     * A constant 0.8 for every grid this class builds, whatever the size or template.
     */
    @Override
    public float getEdgeScale() {
        return 0.8f;
    }

    /**
     * One fixed layout: pattern holds width * height SquareSymbol characters in row order, the
     * first row first. buildGrid checks that length before reading any cell.
     */
    private static class PatternTemplate {
        String pattern;
        int width;
        int height;
        String imageName;

        PatternTemplate(int width, int height, String imageName, String pattern) {
            this.width = width;
            this.height = height;
            this.imageName = imageName;
            this.pattern = pattern;
        }
    }

    /**
     * Templates for SMALL; each string is read with the width and height given beside it.
     */
    private static final PatternTemplate[] smallTemplates = {
            new PatternTemplate(8, 8, "cut-squares-1-00-vert-square.png",
                    "...<>.....<OO>...<OOOO>.<OOOOOO>VOOOOOO7.VOOOO7...VOO7.....V7..."),
            new PatternTemplate(8, 8, "cut-squares-1-01-two-squares.png",
                    "...<>....OZOONO..ZOOOON.<OOOOOO>VOOOOOO7.NOOOOZ..ONOOZO....V7..."),
            new PatternTemplate(6, 6, "cut-squares-1-02-diamond-plate.png",
                    "OZOOOZZOOOZOOONOOOOOONOOOZOOOZZOOOZO"),
            new PatternTemplate(7, 7, "cut-squares-1-03-spiral.png",
                    "OOOONOOOOZNONOOZOONONZOZOZOZNONZOZOONOOZOOOONZOOO"),
            new PatternTemplate(8, 7, "cut-squares-1-04-leaning.png",
                    "..<>....OOOOO...OOOOO>..OOOOON>.OOOOONN>OOOOONN7OOOOOV7."),
            new PatternTemplate(7, 7, "cut-squares-1-05-cut-out.png",
                    "OOO7...OO7.<OOOO><OOOOOONOOOOOOONOOOOOOONOOOOOOOV"),
            new PatternTemplate(7, 7, "cut-squares-1-06-pattern-1.png",
                    "<O>.<O>OOOOOOOVOZONO7.OOOOO.<ONOZO>OOOOOOOVO7.VO7"),
            new PatternTemplate(7, 7, "cut-squares-1-07-pattern-2.png",
                    "<NOOOZ>NZOOONZOOZONOOOOOOOOOOONOZOOZNOOOZNVZOOON7"),
            new PatternTemplate(7, 8, "cut-squares-1-08-skyscrapers.png",
                    "..ZZZ....ZZZ....ZZOOOOOOZOOOOOOZOOOOOOZOOOOOOZOOOOOO.OOO"),
            new PatternTemplate(7, 7, "cut-squares-1-09-rise-out.png",
                    "ZNNZZNNNONONONNNZZNNZZOZOZOZZNNZZNNNONONONNNZZNNZ")
    };

    /**
     * Templates for MEDIUM, selected by level modulo the ten entries.
     */
    private static final PatternTemplate[] mediumTemplates = {
            new PatternTemplate(11, 9, "cut-squares-2-00-cut-out.png",
                    "OOOOO7.....OOOO7......OOOO>..<OOOOOOOO><OOOOOOOOOONOOOOOOOOOOONOOOOOOOOOOONOOOOOOOOOOOVOOOOOOOOOO.V"),
            new PatternTemplate(12, 12, "cut-squares-2-01-shifted.png",
                    ".....<OOOO7.....<OOOO7..OOOZOOOOZO..OOZOOOOZOO.<O7OOOOZOOO<O7.OOOZOOOZOO..OOZOOOZOO7..OZOOOZOO7...ZOOOZOOZ...<OOOZOOZO..<OOO7..<OO..OOO7..<OOO.."),
            new PatternTemplate(10, 10, "cut-squares-2-02-spiral.png",
                    "OOOONOOOOOOOZNONOOOOOZOONONOOOZOZNONONOONONONONONOONONONONONOONONOOZOZOOONONZOZOOOOONOOZOOOOOOONZOOO"),
            new PatternTemplate(10, 10, "cut-squares-2-03-diamond-plate.png",
                    "NOOONOOONOONOOONOOONOOOZOOOZOOOOZOOOZOOONOOONOOONOONOOONOOONOOOZOOOZOOOOZOOOZOOONOOONOOONOONOOONOOON"),
            new PatternTemplate(10, 10, "cut-squares-2-04-borders.png",
                    "<NZNZNZNZ>NOOOOOOOOZZOOOZNOOONNOOZOONOOZZOZOOOONONNONOOOOZOZZOONOOZOONNOOONZOOOZZOOOOOOOONVZNZNZNZN7"),
            new PatternTemplate(12, 11, "cut-squares-2-05-tilted-box.png",
                    "....<>.........<NN>.......<NNNN>....OOOOOONN>...OOOOOONNN>..OOOOOONNNN>.OOOOOONNNNN>OOOOOONNNNN7OOOOOONNNN7.OOOOOOVNN7..OOOOOO.V7..."),
            new PatternTemplate(12, 10, "cut-squares-2-06-butterfly.png",
                    ".OOOO><OOOO..VNONOOZOZ7..<ONONZOZO>..ZNOOZNOOZN.<OONONZOZOO>VOOZOZNONOO7.NZOONZOONZ..VOZOZNONO7..<ZOZOONON>..OOOO7VOOOO."),
            new PatternTemplate(9, 9, "cut-squares-2-07-rise-out.png",
                    "OZOZOZOZOZZNNZZNNZONONONONOZNNZZNNZZOZOZOZOZOZZNNZZNNZONONONONOZNNZZNNZZOZOZOZOZO"),
            new PatternTemplate(10, 10, "cut-squares-2-08-diamond.png",
                    "...<NZ>.....<OZNO>...<OZOONO>.<OZOZNONO>NZOZOONONZZNONOOZOZNVONONZOZO7.VONOOZO7...VONZO7.....VZN7..."),
            new PatternTemplate(10, 10, "cut-squares-2-09-snowflake.png",
                    ".<O>..<O>.<ONN><ZZO>ONONNZZOZOVNNNNZZZZ7.VNNNZZZ7..<ZZZNNN>.<ZZZZNNNN>OZOZZNNONOVOZZ7VNNO7.VO7..VO7.")
    };

    /**
     * Templates for LARGE; rows may differ in width from columns, as the 19 by 16 and 12 by 20
     * entries show.
     */
    private static final PatternTemplate[] largeTemplates = {
            new PatternTemplate(16, 16, "cut-squares-3-00-snowflake.png",
                    ".....<OOOO>.......<OOOZOONOOO>...<ZOZOOOOOONON>..OOZOZOOOONONOO..OZOZOOOOOONONO.<OOZOZOZNONONOO>OZOOOOZOONOOOONOOOOOOZOOOONOOOOOOOOOONOOOOZOOOOOONOOOONOOZOOOOZOVOONONONZOZOZOO7.ONONOOOOOOZOZO..OONONOOOOZOZOO..VNONOOOOOOZOZ7...VOOONOOZOOO7.......VOOOO7....."),
            new PatternTemplate(19, 16, "cut-squares-3-01-cut-out.png",
                    "....<ONOOZO>..........<OZONZONO>........<OZOZOONON7.......<OZOZOZNON7.......<OZOZOZOON7........OZOZOZOZN7.....<>..NOZOZOZO7.....<NO>.ONOZOZOZ>....<NONO>OZONONONZ>..<NONONOZONONONOOZ><NONONOZONONONONZOZNONONOZOVONONONOOZOZNZOZONO.VONONONZOZOZNZOZON..VONONOOZOZO7VZOZO...VONOZNOZO7..VZO7....VOZOONO7....V7."),
            new PatternTemplate(16, 16, "cut-squares-3-02-butterfly.png",
                    ".<O>........<O>.<OOO>..<>..<OOO>OZNNO><OO><OZZNOONONNOOZNOOZZOZOVONONNONZOZZOZO7.VONZZOZNONNZO7...VOOOZOONOOO7.....VOZOOOONO7......<ONOOOOZO>.....<OOONZNZOOO>...<OZOOZNZNOONO>.<OZOOONOOZOOONO>OZOZZOONZOONNONOONZZO7VOO7VONNZOONZO7..V7..VONZOVOO7........VOO7"),
            new PatternTemplate(12, 20, "cut-squares-3-03-rushnyk.png",
                    "<><><><><><>OOOOOOOOOOOOZNZNZNZNZNZNOOOOOOOOOOOOZOZNONZOZNONOZZNNOOZZNNOZZNZNNZZNZNNNNZNZZNNZNZZONNZZOONNZZONONZOZNONZOZOOOOOOOOOOOONZNZNZNZNZNZOOOOOOOOOOOOOZNOOZNOOZNOZZNNZZNNZZNNNNZZNNZZNNZZONZOONZOONZOOOOOOOOOOOOONZNZNZNZNZNZ7V7V7V7V7V7V"),
            new PatternTemplate(19, 18, "cut-squares-3-04-five-squares.png",
                    "...<>........<>......<ZN>......<ZN>....<ZOONNOOOOZZOON>..<ZOOOONNOOZZOOOON>.VNOOOOZZOONNOOOOZ7..VNOOZZOZNONNOOZ7....NNZZOZZNNONNZZ.....ONZOZZOONNONZO.....OOOZZOOOONNOOO.....OOONNOOOOZZOOO.....OZNONNOOZZOZNO.....ZZNNONNZZOZZNN....<ZOONNONZOZZOON>..<ZOOOONNOOZZOOOON>.VNOOOOZZOONNOOOOZ7..VNOOZZOOOONNOOZ7....VNZ7......VNZ7......V7........V7...."),
            new PatternTemplate(18, 18, "cut-squares-3-05-spirals.png",
                    "...<OO>....<OO>.....<OZNO>..<OZNO>...<OZOONO><OZOONO>.<OZOZNONOOZOZNONO>OZOZOZOZOONONONONOONONOOZOZNONOOZOZOVONONZOZZNNONZOZO7.VONOOZZZNNNOOZO7...VONZZZOONNNZO7....<OZNNNOOZZZNO>...<OZOONNNZZZOONO>.<OZOZNONNZZOZNONO>OZOZOONONZOZOONONOONONONONOOZOZOZOZOVONONZOZOONONZOZO7.VONOOZO7VONOOZO7...VONZO7..VONZO7.....VOO7....VOO7..."),
            new PatternTemplate(16, 16, "cut-squares-3-06-checkerboard.png",
                    "OOZZOOZZOOZZOOZZOOZZOOZZOOZZOOZZNNOONNOONNOONNOONNOONNOONNOONNOOOOZZOOZZOOZZOOZZOOZZOOZZOOZZOOZZNNOONNOONNOONNOONNOONNOONNOONNOOOOZZOOZZOOZZOOZZOOZZOOZZOOZZOOZZNNOONNOONNOONNOONNOONNOONNOONNOOOOZZOOZZOOZZOOZZOOZZOOZZOOZZOOZZNNOONNOONNOONNOONNOONNOONNOONNOO"),
            new PatternTemplate(18, 18, "cut-squares-3-07-clover.png",
                    "....<O>....<O>.......<OOO>..<OOO>.....<OOZOO..OONOO>...<OOZOOO><OOONOO>.<OOZOOZOOOONOONOO>OOZOOZOOOOOONOONOOVOOOZOOZOONOONOOO7.VOOOOZOOOONOOOO7....VOOOOZNOOOO7......<OOOONZOOOO>....<OOOONOOOOZOOOO>.<OOONOONOOZOOZOOO>OONOONOOOOOOZOOZOOVOONOONOOOOZOOZOO7.VOONOOO7VOOOZOO7...VOONOO..OOZOO7.....VOOO7..VOOO7.......VO7....VO7...."),
            new PatternTemplate(15, 15, "cut-squares-3-08-rise-out.png",
                    "ZNNZZNNZZNNZZNNNONONONONONONONNNZZNNZZNNZZNNZZOZOZOZOZOZOZOZZNNZZNNZZNNZZNNNONONONONONONONNNZZNNZZNNZZNNZZOZOZOZOZOZOZOZZNNZZNNZZNNZZNNNONONONONONONONNNZZNNZZNNZZNNZZOZOZOZOZOZOZOZZNNZZNNZZNNZZNNNONONONONONONONNNZZNNZZNNZZNNZ"),
            new PatternTemplate(18, 18, "cut-squares-3-09-rhombus.png",
                    "......<NOOZ>...........<ZONZON>.........<ZOZZNNON>.......<ZZZZOONNNN>.....<ZZZZOZNONNNN>...<ZZZZOZZNNONNNN>.<ZOZZOOOZNOOONNON>NOZZOZOZOONONONNOZONZOZZZOOOONNNONZOOZNONNNOOOOZZZOZNOZONNONONOOZOZOZZONVNONNOOONZOOOZZOZ7.VNNNNONNZZOZZZZ7...VNNNNONZOZZZZ7.....VNNNNOOZZZZ7.......VNONNZZOZ7.........VNOZNOZ7...........VZOON7......")
    };

    /**
     * Templates for HUGE, the largest layouts, up to 32 cells wide and 30 cells high.
     */
    private static final PatternTemplate[] hugeTemplates = {
            new PatternTemplate(28, 28, "cut-squares-4-00-clover.png",
                    "......<O>..........<O>...........<OOO>........<OOO>.........<OOZOO........OONOO>.......<OOZOOO>......<OOONOO>.....<OOZOOZOO......OONOONOO>...<OOZOOZOOO>....<OOONOONOO>.<OOZOOZOOZOO....OONOONOONOO>OOZOOZOOZOOO>..<OOONOONOONOOVOOOZOOZOOZOO..OONOONOONOOO7.VOOOOZOOZOOO><OOONOONOOOO7....VOOOOZOOZOOOONOONOOOO7........VOOOOZOOOOOONOOOO7............VOOOOZOONOOOO7................VOOOOOOOO7..................<OOOOOOOO>................<OOOONOOZOOOO>............<OOOONOOOOOOZOOOO>........<OOOONOONOOOOZOOZOOOO>....<OOOONOONOOO7VOOOZOOZOOOO>.<OOONOONOONOO..OOZOOZOOZOOO>OONOONOONOOO7..VOOOZOOZOOZOOVOONOONOONOO....OOZOOZOOZOO7.VOONOONOOO7....VOOOZOOZOO7...VOONOONOO......OOZOOZOO7.....VOONOOO7......VOOOZOO7.......VOONOO........OOZOO7.........VOOO7........VOOO7...........VO7..........VO7......"),
            new PatternTemplate(26, 26, "cut-squares-4-01-rhombus.png",
                    ".........<NOOOOZ>.................<ZONOOZON>...............<ZOZONZONON>.............<ZZZOZZNNONNN>...........<OZOZZZOONNNONO>.........<ZZZZZZOZNONNNNNN>.......<OZZZOZOZZNNONONNNO>.....<ZZZZZZOOZOONOONNNNNN>...<ZZOZOZOOZOOOONOONONONN>.<ZOZZZZOOOOZOONOOOONNNNON>NOZOZZOOZOZOZNONONOONNONOZONOZZOZZOZOOOOOONONNONNOZOOONZOZZOOOZOOOONOOONNONZOOOOZNONNOOONOOOOZOOOZZOZNOOOZONNONNONOOOOOOZOZZOZZONOZONONNOONONONZOZOZOOZZOZONVNONNNNOOOONOOZOOOOZZZZOZ7.VNNONONOONOOOOZOOZOZOZZ7...VNNNNNNOONOOZOOZZZZZZ7.....VONNNONONNZZOZOZZZO7.......VNNNNNNONZOZZZZZZ7.........VONONNNOOZZZOZO7...........VNNNONNZZOZZZ7.............VNONOZNOZOZ7...............VNOZOONOZ7.................VZOOOON7........."),
            new PatternTemplate(29, 28, "cut-squares-4-02-spirals.png",
                    ".......<>..........................<OO>........................<OZNO>..........<>..........<OZOONO>........<OO>........<OZOZNONO>......<OZNO>......<OZOZOONONO>....<OZOONO>....<OZOZOZNONONO>..<OZOZNONO>..<OZOZOZOONONONO><OZOZOONONO>.VONONONONZOZOZOZOZOZOZNONONO>.VONONONOOZOZOZOZOZOZOZOZOZO7..VONONONZOZOZOONONONOOZOZO7....VONONOOZOZOZNONONONZOZO7......VONONZOZOZOONONONOOZO7........VONOOZOZOZNONONONZO7..........NONZOZOZOONONONOO7...........ONOOZOZOZOZOZOON7............OONZNONONZOZOZNO>............OOZOONONOOZOZOONO>...........OZOZNONONZOZOZNONO>..........ZOZOONONOOZOZOONONO>........<OZOZOZOZOZOZOZNONONO>.......VONONZOZOZNONONOOZOZO7........NONOOZOZOONONONZOZO7.........ONONZOZOOOONONOOZO7..........OONOOZOOOOOONONZO7...........OOONZOOOOOOOONOO7............OOOOOOOOOOOOOONZ.............OOOOOOOOOOOOOOOO......."),
            new PatternTemplate(20, 30, "cut-squares-4-03-rushnyk.png",
                    "><><><><><><><><><><ZNZNZNZNZNZNZNZNZNZNOOOOOOOOOOOOOOOOOOOOOZOOZNOONOOZOOZNOONOZZOZNZNONNZZOZNZNONNZOZNZNZNONZOZNZNZNONOZNZOONZNOOZNZOONZNOONZNOOZNZOONZNOOZNZONONZNZNZOZNONZNZNZOZNNONZNZOZZNNONZNZOZZONOONZOOZOONOONZOOZOOOOOOOOOOOOOOOOOOOOOZNZNZNZNZNZNZNZNZNZNOOOOOOOOOOOOOOOOOOOOZOZNONOZOZNONOZOZNONOZZNNOOOZZNNOOOZZNNOZZNZNNOZZNZNNOZZNZNNNNZNZZONNZNZZONNZNZZONNZZOOONNZZOOONNZZONONZOZONONZOZONONZOZOOOOOOOOOOOOOOOOOOOONZNZNZNZNZNZNZNZNZNZOOOOOOOOOOOOOOOOOOOOOZNOOZNOOZNOOZNOOZNOZZNNZZNNZZNNZZNNZZNNNNZZNNZZNNZZNNZZNNZZONZOONZOONZOONZOONZOOOOOOOOOOOOOOOOOOOOONZNZNZNZNZNZNZNZNZNZ7V7V7V7V7V7V7V7V7V7V"),
            new PatternTemplate(26, 26, "cut-squares-4-04-snowflake.png",
                    "..........<OOOO>................<OOOONOOZOOOO>.........<OOOZOONONZOZOONOOO>.....<OZOOOOOONOOZOOOOOONO>....OZOOZOZOOOOOOOONONOONO....OOOZOOOOZOZNONOOOONOOO...<OOZOOZNONONZOZOZNOONOO>..OZOOOZOONONOOZOZOONOOONO..OOOZONOOZOOOOOONOOZONOOO..OOOOOONZOOZOONOONZOOOOOO.<ONOOZNOOOZOOOONOOOZNOOZO>ONONOOONOZOZOONONOZOOOZOZOOONOOZNOOOOONZOOOOOZNOOZOOOOZOONZOOOOOZNOOOOONZOONOOOZOZOOOZONONOOZOZONOOONONOVOZOONZOOONOOOOZOOONZOONO7.OOOOOOZNOONOOZOOZNOOOOOO..OOONOZOONOOOOOOZOONOZOOO..ONOOONOOZOZOONONOOZOOOZO..VOONOONZOZOZNONONZOOZOO7...OOONOOOONONZOZOOOOZOOO....ONOONONOOOOOOOOZOZOOZO....VONOOOOOOZOONOOOOOOZO7.....VOOONOOZOZNONOOZOOO7.........VOOOOZOONOOOO7................VOOOO7.........."),
            new PatternTemplate(23, 23, "cut-squares-4-05-rise-out.png",
                    "ZZNNNZZZNNNZZZNNNZZZNNNZOZZOZZOZZOZZOZZOZZOZZONZZZNNNZZZNNNZZZNNNZZZNNZZZNNNZZZNNNZZZNNNZZZNNONNONNONNONNONNONNONNOZZNNNZZZNNNZZZNNNZZZNNNZZNNNZZZNNNZZZNNNZZZNNNZOZZOZZOZZOZZOZZOZZOZZONZZZNNNZZZNNNZZZNNNZZZNNZZZNNNZZZNNNZZZNNNZZZNNONNONNONNONNONNONNONNOZZNNNZZZNNNZZZNNNZZZNNNZZNNNZZZNNNZZZNNNZZZNNNZOZZOZZOZZOZZOZZOZZOZZONZZZNNNZZZNNNZZZNNNZZZNNZZZNNNZZZNNNZZZNNNZZZNNONNONNONNONNONNONNONNOZZNNNZZZNNNZZZNNNZZZNNNZZNNNZZZNNNZZZNNNZZZNNNZOZZOZZOZZOZZOZZOZZOZZONZZZNNNZZZNNNZZZNNNZZZNNZZZNNNZZZNNNZZZNNNZZZNNONNONNONNONNONNONNONNO"),
            new PatternTemplate(28, 28, "cut-squares-4-06-six-boxes.png",
                    ".............<>...............OOOOOOOOO.<NZ>.OOOOOOOOO....OOOOOOOOO<NZNZ>OOOOOOOOO....OOOOOOOOONZNZNZOOOOOOOOO....OOOOOOOOOZNZNZNOOOOOOOOO....OOOOOOOOONZNZNZOOOOOOOOO....OOOOOOOOOZNZNZNOOOOOOOOO........<NZNZNZNZNZNZNZ>...........<NZNZNZNZNZNZNZNZ>........OOOOOOOOOZNZNOOOOOOOOO......OOOOOOOOONZNZOOOOOOOOO.....<OOOOOOOOOZNZNOOOOOOOOO>...<NOOOOOOOOONZNZOOOOOOOOOZ>.<NZOOOOOOOOOZNZNOOOOOOOOONZ>VZNOOOOOOOOONZNZOOOOOOOOOZN7.VZOOOOOOOOOZNZNOOOOOOOOON7...VOOOOOOOOONZNZOOOOOOOOO7.....OOOOOOOOOZNZNOOOOOOOOO......OOOOOOOOONZNZOOOOOOOOO........VZNZNZNZNZNZNZNZN7...........VZNZNZNZNZNZNZN7........OOOOOOOOONZNZNZOOOOOOOOO....OOOOOOOOOZNZNZNOOOOOOOOO....OOOOOOOOONZNZNZOOOOOOOOO....OOOOOOOOOZNZNZNOOOOOOOOO....OOOOOOOOOVZNZN7OOOOOOOOO....OOOOOOOOO.VZN7.OOOOOOOOO...............V7............."),
            new PatternTemplate(28, 28, "cut-squares-4-07-five-squares.png",
                    ".....<>..............<>.........<OO>............<OO>.......<ZZNN>..........<ZZNN>.....<ZOOOONNOOOOOOOOZZOOOON>...<ZOOZOZONNOONZOOZZONONOON>.<OZOZOZOONONOOOOZOZOONONONO>VONOOZOZOZOZOZNONONONONOOZO7.VNOZOZOOZZOZOONONNOONONOZ7...VNOOOOZZOZOZNONONNOOOOZ7.....NNNZZZOOOZOONOOONNNZZZ......ONOOZOOOZZZNNNOOONOOZO......OONZOZOZZOOOONNONONZOO......OOOOZOZZONOOZONNONOOOO......ONOZOZOZOONZOONONONOZO......OZONONONOOZNOOZOZOZONO......OOOONONNOZOONOZZOZOOOO......OOZNONONNOOOOZZOZOZNOO......OZOONOOONNNZZZOOOZOONO......ZZZNNNONONOOZOOOZZZNNN.....<ZOOOONNONONZOZOZZOOOON>...<ZONONOONNONOOZOZZOOZOZON>.<OZOONONONONONZOZOZOZOZOONO>VONONONOOZOZOOOONONOOZOZOZO7.VNOONONOZZOOZNOONNOZOZOOZ7...VNOOOOZZOOOOOOOONNOOOOZ7.....VNNZZ7..........VNNZZ7.......VOO7............VOO7.........V7..............V7....."),
            new PatternTemplate(25, 27, "cut-squares-4-08-glass.png",
                    ".<OOOZOZ>....<OOOZOOZOZ>.<OZOZOOZOZOZOZOZOOZZOZZO.ZOZZZZZOZOZZZOZZOZZZOZOO.OZOZZOZOOZZZZOZZOZZOZZZZ>OOZOOZZOZZOZOZOZZOZZOZZOOVOOZZZOZOZZZZOZOZZOOOZZZO.VZOZZOOZZZOZOZZZOZZZZOZZ..OZOOZZOOZZZZZZZOZOZZZOO.<OOZZZOOZZOZZOZZZOZOZZZ7.OOZZZZZZOOZOZZOZZOZZZZO..OZZOZZZOOZZZZZZZOZZOZZO..VOOZZOZZOOZZOOOOZOZZZZ7...ZOOZZZOOZZZZOZZZZZZOO....OOZOZZZZOZOZZOZZOZOZO...<ZZOZOZOOZOZZZZZZZZZZO...OOZOOZZZOZZOZZOZOZOZOZ>..OZOZZZOOZZOZZZZZZOZOZOZ>.ZOZOZZOZOOZOZZZOZOZZZZOO.OZZZZOZOZZOZOOOZOZZOZZZZ<OZZZOOOZZOZOZZZZZOOOZZOOOZOOZZOZOOZZZOZZZZZOZZOZZZZOZZOZZZZOZZZZOZZOZOZOZOOOZOZOZZOZZZZZZOZZZZZOZZZVZOZOOOZZOZOZZOZZOZZZOZOZ.VOOZOZZZZOOZOZZOZZZOZOZ7..VZOZOOZZOZZZOOOZOZOZZO.........VOZOOO7...VOZOO7."),
            new PatternTemplate(32, 22, "cut-squares-4-09-infinity.png",
                    "....<OOOOO>..........<OOOOO>......<OZZOZOON>........<ZOZOONNO>...<ZZZZZOONONO>....<OZOZOONNNNN>..OZOZZZZONNOON>..<ZZZZOOONNNONO.<ZZZOZZOOONNOOO..OZZOZZOOONONNN>OZZZZOOOONOONON>.VOZZZOOOOONNNNOOOZZO7...VNONNON>.VOZZ7...VONNOOOZOZO.....VNONOOO..VO7.....ONONOOOZOO......OOONON>.........OONOOOZOZO......VNONNON>........ONONOONZOO.......VNONOOO........OONZOOZNOO........OOONON>.......OOZNOONONO........VNONNON>......OZOZOOONOO.........VNONNOO......OOZOOONONO.....<O>..OOONON>.....OZOZOOONNO>...<ZZO>.VNONNON>...<OZZOOONNNNOOOOOZZZO>.VNONOONOOOOZZZZOVNNNONOOOZZOZZO..OOONNOOOZZOZZZ7.ONONNNOOOZZZZ7..VNOONNOZZZZOZO..VNNNNNOOZOZO7....VONONOOZZZZZ7...VONNOOZOZ7........VNOOZOZZO7......VOOOOO7..........VOOOOO7....")
    };
}
