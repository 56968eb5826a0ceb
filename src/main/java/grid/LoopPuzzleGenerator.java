/*
 * Builds a grid with sixfold symmetry from cells of one wedge, stored in segments as lattice
 * coordinates with 0 <= y <= x. A central triangle, two bands and a run of random side branches
 * fill the wedge. Each cell then becomes six triangles by mirroring across the wedge line and
 * rotating 120 degrees three times. A layout with too few or too many cells is discarded and
 * redrawn. An accepted layout has dots and inner edges removed in symmetric groups through
 * removeDot and removeEdge before finishBuild; segments is only set during buildGrid.
 */
package grid;

import com.renteto.slitherlink.common.GameParams;
import com.renteto.slitherlink.common.GameParamsException;

import java.util.ArrayList;
import java.util.TreeSet;

import org.json.JSONObject;

/*
 * Triangle grid built from segments that are mirrored and rotated three times;
 * afterwards dots and edges are removed at random.
 */
public class LoopPuzzleGenerator extends GameGrid {
	
	/**
	 * These are the 30-degree lattice step components, scaled by 1100 and truncated to long; with
	 * the straight step of 1100 they place lattice points about 1100 units apart.
	 */
	private static final long sinScaled = 
			(long) (Math.sin(Math.PI / 6) * 1100.0);
	private static final long cosScaled = 
			(long) (Math.cos(Math.PI / 6) * 1100.0);
	
	/**
	 * The TreeSet drops duplicate cells where bands overlap, because compareTo treats equal x, y
	 * and orientation as the same cell.
	 */
	private TreeSet<Segment> segments = null;

	LoopPuzzleGenerator(GameParams prms, JSONObject gridData) throws GameParamsException {
		super(prms, gridData);
	}

	@Override
	protected boolean usesWalkSearch() {
		return false;
	}

	@Override
	protected void initDimensions() {
		switch (gameParams.size) {
		case SMALL:
			abstractWidth = 7;  break;
		case MEDIUM:
			abstractWidth = 10; break;
		case LARGE:
			abstractWidth = 16; break;
		case HUGE:
			abstractWidth = 25; break;
		}
		this.abstractHeight = this.abstractWidth;
	}

	
	/**
	 * One cell of the wedge is the lattice square at (x,y) split along its diagonal, and vertical
	 * chooses which half; linkSegmentFaces fills faces with its six symmetric copies.
	 */
	private class Segment implements Comparable<Segment> {
		ArrayList<Face> faces = new ArrayList<>(6);
		long x, y;
		boolean vertical;
		
		/**
		 * A cell outside the wedge 0 <= y <= x fails require, so every band helper must keep its
		 * coordinates inside it.
		 */
		Segment(long x, long y, boolean vt) throws GameParamsException {
			require(x >= 0 && y >= 0 && y <= x, "Dot ("+x+","+y+","+vt+") is out of 0-segment");
			this.x = x;
			this.y = y;
			this.vertical = vt;
		}

		@Override
		public int compareTo(Segment o) {
			if (x < o.x) {
				return -1;
			} else if (x > o.x) {
				return 1;
			} else if (y < o.y) {
				return -1;
			} else if (y > o.y) {
				return 1;
			} else if (vertical && !o.vertical) {
				return -1;
			} else if (!vertical && o.vertical) {
				return 1;
			}
			return 0;
		}
	}
	
	
	@Override
	protected void buildGrid() throws GameParamsException {
		logBenchmark("before building");
		initLoopy();
		
		segments = new TreeSet<>();
		
		int width, apex;
		int minSegments, maxSegments;
		int numDots;
		int numEdges;
		int minSide, maxSide;
		// In each size, width bounds the branch loop and band lengths, and apex is the side of the
		// central triangle. min/maxSegments bound the accepted cell count, min/maxSide bound
		// branch sizes, and numDots/numEdges are the removal targets.
		switch (gameParams.size) {
		case MEDIUM:
			width = 5;
			apex = 3;
			minSegments = 30;
			minSide = 2;
			maxSide = 3;
			numDots = 12;
			numEdges = 36;
			maxSegments = 50;
			break;
		case LARGE:
			width = 7;
			apex = 4;
			minSegments = 70;
			minSide = 3;
			maxSide = 3;
			numDots = 18;
			numEdges = 54;
			maxSegments = 100;
			break;
		case HUGE:
			width = 11;
			apex = 4;
			minSegments = 160;
			minSide = 3;
			maxSide = 4;
			numDots = 33;
			numEdges = 130;
			maxSegments = 200;
			break;
		case SMALL:
		default:
			width = 2;
			apex = 3;
			minSegments = 15;
			minSide = 2;
			maxSide = 3;
			numDots = 3;
			numEdges = 12;
			maxSegments = 25;
			break;
		}
		
		TreeSet<Dot> tmp = new TreeSet<>();
		
		do {
			int hMid = randomInRange(2, 3);
			int hTall = randomInRange(2,3);
	
			// Taller bands make shorter bands, and shift makes the two bands unequal; for example,
			// MEDIUM with hMid 2 and hTall 3 gives l = 4 and maxShift 1, so xSize/ySize is 4/4 or
			// 5/3.
			int l = width + 4 - (hMid + hTall);
			int maxShift = l/3;
			int shift = randomInRange(0, maxShift);
			int xSize = l + shift;
			int ySize = l - shift;
			
			// upside-down triangle
			for (int dx = 0; dx < apex; dx++) {
				// Row dx holds dx+1 non-vertical cells and dx vertical ones, so apex 3 gives 6 + 3
				// = 9 cells.
				for (int dy = 0; dy <= dx; dy++) {
					addSegment(dx, dy, false);
					if (dy < dx) {
						addSegment(dx, dy, true);
					}
				}
			}
			
			// The straight band runs along y = 0 right of the central triangle, and the diagonal
			// band starts at its corner (apex, apex).
			addRectBand(apex, 0, xSize, hMid);
			addDiagonalBandDown(apex, apex, ySize, hTall);
			
			// Branches are placed along the diagonal band, and yPos skips each branch plus one
			// row, so consecutive branches keep a gap.
			int yPos = 1;
			do {
				int bWid = randomInRange(minSide, maxSide);
				int bLen = randomInRange(minSide, maxSide);
				
				int ybStart=apex + yPos;
				int zigzag = randomInRange(1, 2);
				// For example, apex 3, yPos 3, hMid 2, hTall 2 and zigzag 1 give bot = 6 - 5 = 1.
				// If the random zigzag makes bot non-positive, zigzag 1 is tried, and a still
				// non-positive bot only moves yPos on by one.
				int bot = ybStart-hMid-hTall-zigzag;
				
				if (bot <= 0) {
					bot = ybStart-hMid-hTall-1;
				}
				
				if (bot > 0) {
					// bot is split into an x part and a y part, and x is at least 2 whenever bot
					// allows it.
					int x = randomInRange(bot<2?0:2, bot);
					if (x < 0) {
						x = 0;
					}
	
					int y = bot - x;
					if (y < 0) {
						y = 0;
					}
					
					// A coin picks one of two branch shapes, and each piece is added only if its
					// far end stays within its band's length plus apex.
					if (randomInRange(0,  1) == 0) {
						if (ybStart+bWid-1 <= xSize+apex) {
							addTriangleDown(ybStart, hMid, x, bWid);
						}
						if (ybStart+bLen-1 <= ySize+apex) {
							addDiagonalBandUp(ybStart, ybStart-hTall, y, bLen);
						}
					} else {
						if (ybStart+bWid-1 <= xSize+apex) {
							addTriangleLeft(ybStart, hMid, x, bWid);
						}
						if (ybStart+bLen-1 <= ySize+apex) {
							addTriangleUp(ybStart, ybStart-hTall, y, bLen);
						}
					}
					yPos += Math.max(bWid, bLen)+1;
				} else {
					yPos++;
				}
			} while (yPos < width);
				
			logBenchmark("before conversion");
			
			// Every face of the layout passes through the same tmp set in addDot.
			for (Segment s : segments) {
				linkSegmentFaces(s, tmp);
			}
			
			int numSegs = segments.size();
			// An out-of-range layout clears all grid state and tmp, and continue then re-enters
			// the endless do-while for a fresh random layout.
			if (numSegs < minSegments || numSegs > maxSegments) {
				this.faces.clear();
				this.edges.clear();
				this.dots.clear();
				this.segments.clear();
				tmp.clear();
				continue;
			}
			
			rebuild();

			// Half the time the centre dot (0,0) is merged first. All rotations share it, and it
			// counts toward numDots.
			boolean removeCentre = randomInRange(0, 1) == 0;
			int removedDots = 0;
			if (removeCentre) {
				for (Dot d : dots) {
					if (d.xPos == 0 && d.yPos == 0) {
						tryRemoveDot(d);
						removedDots++;
						break;
					}
				}
			}
						
			// The array lets a random index pick a cell; it is rebuilt after each removal, so a
			// used cell is not picked again.
			Segment[] sArray = segments.toArray(new Segment[0]);
			
			// There are at most ten tries per wanted dot. Each try offers the first dot of all six
			// faces of one cell, so one success can remove up to six dots and overshoot numDots.
			for (int t = 0; t < numDots*10 && removedDots < numDots; t++) {
				Segment seg = sArray[randomInRange(0, sArray.length-1)];
				
				int i = 0;
				for (Face f : seg.faces) {
					if (tryRemoveDot(f.dots.get(0))) {
						i++;
					}
				}
				
				if (i > 0) {
					removedDots += i;
					segments.remove(seg);
					sArray = segments.toArray(new Segment[0]);
				}
			}
			
			int removedEdges = 0;
			nextTry:
			for (int t = 0; t < numEdges*10 && removedEdges < numEdges; t++) {
				Segment seg = sArray[randomInRange(0, sArray.length-1)];
				
				long x, y;
				// This chooses the far end of one of three edges leaving the cell corner (seg.x,
				// seg.y); for example, case 0 is the step to (x+1, y).
				switch (randomInRange(0, 2)) {
				case 1:
					x = 1L + seg.x;
					y = 1L + seg.y; break;
				case 2:
					x = seg.x;
					y = 1L + seg.y; break;
				case 0: 
				default:
					x = seg.x + 1L;
					y = seg.y; break;
				}
				
				int removed = 0;
				// Even k uses the cell and odd k uses its mirror with x and y swapped, each
				// rotated k/2 times, so one choice addresses the same edge in all six copies.
				for (int k = 0; k < 6; k++) {
					Dot d1, d2;
					if (k%2 == 0) {
						d1 = rotatedDot(seg.x, seg.y, k/2);
						d2 = rotatedDot(x, y, k/2);
					} else {
						d1 = rotatedDot(seg.y, seg.x, k/2);
						d2 = rotatedDot(y, x, k/2);
					}
					
					// dot
					Dot pt = null;
					// rotatedDot returns a new Dot, so the stored dot is found with compareTo
					// rather than by identity.
					for (Dot dt : dots) {
						if (dt.compareTo(d1) == 0) {
							pt = dt;
							break;
						}
					}
					
					// edge
					if (pt != null) {
						Edge e = null;
						for (Edge eg : pt.edges) {
							if (eg.dot1.compareTo(d2) == 0 || eg.dot2.compareTo(d2) == 0) {
								e = eg;
								break;
							}
						}
						
						if (e != null) {
							if (tryRemoveEdge(e)) {
								removed++;
							}
						}
					} else {
						// a missing dot abandons this attempt without counting its removed edges
						continue nextTry;
					}
				}
				removedEdges += removed;
			}
			// Only an accepted layout reaches this break, which ends the retry loop.
			break;	
			
		} while (true);
		
		logBenchmark("after building");
		finishBuild();
		// Faces built at rotation 0 keep their Segment in data after the set is dropped.
		segments.clear();
		segments = null;
		logBenchmark("after ensureConsistency()");
	}
	
	
	
	private void addSegment(long x, long y, boolean vt) throws GameParamsException {
		segments.add(new Segment(x, y, vt));
	}
	
	private void addDiagonalBandDown(int ix, int iy, int numRows, int slope) throws GameParamsException {
		for (int dx = 0; dx < numRows; dx++) {
			for (int dy = 0; dy < slope; dy++) {
				addSegment(ix+dx, iy+dx-dy, false);
				addSegment(ix+dx, iy+dx-dy-1, true);
			}
		}
		addSegment(ix+numRows, iy+numRows-slope, true);
	}
	
	private void addRectBand(int ix, int iy, int numRows, int slope) throws GameParamsException {
		for (int dx = 0; dx < numRows; dx++) {
			for (int dy = 0; dy < slope; dy++) {
				addSegment(ix+dx, iy+dy, false);
				addSegment(ix+dx, iy+dy, true);
			}
		}
		addSegment(ix+numRows, iy+slope-1, true);
	}
	
	private void addTriangleUp(int ix, int iy, int size, int slope) throws GameParamsException {
		for (int dx = 0; dx < slope; dx++) {
			for (int dy = 0; dy <= size+dx; dy++) {
				addSegment(ix+dx, iy-dy+dx,
						false);
				if (dy < size+dx) {
					addSegment(ix+dx, iy-dy-1+dx,
							true);
				}
			}
		}
	}
	private void addDiagonalBandUp(int ix, int iy, int numRows, int slope) throws GameParamsException {
		for (int dx = 0; dx < numRows; dx++) {
			for (int dy = 0; dy < slope; dy++) {
				addSegment(ix+dy, iy-dx+dy, false);
				addSegment(ix+dy, iy-dx-1+dy, true);
			}
		}
	}
	private void addTriangleDown(int ix, int iy, int size, int slope) throws GameParamsException {
		for (int dx = 0; dx < slope; dx++) {
			for (int dy = 0; dy <= size+dx; dy++) {
				addSegment(ix+dx, iy+dy,
					false);
				if (dy < size+dx) {
					addSegment(ix+dx, iy+dy,
							true);
				}
			}
		}
	}
	private void addTriangleLeft(int ix, int iy, int numRows, int slope) throws GameParamsException {
		for (int dx = 0; dx < numRows; dx++) {
			for (int dy = 0; dy < slope; dy++) {
				addSegment(ix+dy, iy+dx, false);
				addSegment(ix+dy, iy+dx, true);
			}
		}
	}
	
	
	/**
	 * For each rotation, the cell's triangle and its mirror (coordinates swapped, orientation
	 * flipped) are added, so s.faces holds six faces in the order r0, r0 mirror, r1, r1 mirror,
	 * r2, r2 mirror; only the first face keeps s in data.
	 */
	private void linkSegmentFaces(Segment s, TreeSet<Dot> tmp) throws GameParamsException {
		for (int r = 0; r < 3; r++) {
			Face f1 = makeFace(s.x, s.y, s.vertical, r, tmp); 
			Face f2 = makeFace(s.y, s.x, !s.vertical, r, tmp); 
			
			s.faces.add(f1);
			s.faces.add(f2);
			
			if (r == 0) {
				f1.data = s;
			}
		}
	}
	
	/**
	 * Non-vertical takes corners (0,0), (1,0), (1,1) of the square at (px,py), and vertical takes
	 * (0,0), (1,1), (0,1), so both halves share the diagonal; p1 is the dot that the dot-removal
	 * loop offers to tryRemoveDot.
	 */
	private Face makeFace(long px, long py, boolean vertical, int rotations, TreeSet<Dot> tmp) throws GameParamsException {
		Dot p1, p2, p3;
		
		if (vertical) {
			p1 = rotatedDot(px, py, rotations);
			p2 = rotatedDot(px+1, py+1, rotations);
			p3 = rotatedDot(px, py+1, rotations);
		} else {
			p1 = rotatedDot(px, py, rotations);
			p2 = rotatedDot(px+1, py, rotations);
			p3 = rotatedDot(px+1, py+1, rotations);
		}
		
		Face f = new Face(3);
		faces.add(f);
		
		addDot(p1, f, tmp);
		addDot(p2, f, tmp);
		addDot(p3, f, tmp);
		
		return f;
	}
	
	/**
	 * A dot is removed only when it is still present, touches exactly six non-null faces, and no
	 * edge of those faces lacks a face on either side. In every other case this returns false and
	 * leaves the grid unchanged.
	 */
	private boolean tryRemoveDot(Dot dot) throws GameParamsException {
		if (!dots.contains(dot)) {
			return false;
		}
		
		if (dot.faces.size() == 6 && !dot.faces.contains(null)) {
			for (Face f : dot.faces) {
				for (Edge e : f.edges) {
					if (e.face1 == null || e.face2 == null) {
						return false;
					}
				}
			}
			removeDot(dot);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * An edge is removed only while both of its faces exist and are triangles, so an edge on the
	 * border or beside a face with any other sideCount stays.
	 */
	private boolean tryRemoveEdge(Edge edge) throws GameParamsException {
		if (!edges.contains(edge)) {
			return false;
		}
		
		if (edge.face1 == null || edge.face2 == null) {
			return false;
		}
		if (edge.face1.sideCount != 3 || edge.face2.sideCount != 3) {
			return false;
		}
		removeEdge(edge);
		return true;
	}
	
	/**
	 * Rotation 0 maps x to the basis vector (0,1100) and y to (cosScaled,-sinScaled). Rotations 1
	 * and 2 use the same basis turned by 120 and 240 degrees, so the three results are turns of
	 * one another about (0,0). Any other value acts as 0.
	 */
	private Dot rotatedDot(long x, long y, int rotations) {
		long x1, y1;
		
		switch (rotations) {
		case 1:
			x1 = x * cosScaled - y * cosScaled;
			y1 = -x * sinScaled - y * sinScaled;
			break;
		case 2:
			x1 = -x * cosScaled;
			y1 = -x * sinScaled + y * 1100L;
			break;
		default:
			x1 = y * cosScaled;
			y1 = x * 1100L - y * sinScaled;
		}
		
		return new Dot(x1, y1);
	}
	
	@Override
	public float getFaceWeight(Face face) {
		return face.sideCount < 4 ? 0.6f : 0.8f;
	}
	
	@Override
	public float getEdgeScale() {
		return 0.8f;
	}
	
	@Override
	public float getOffsetY() {
		// The offset depends on the exact text of gameParams, and every other value gets 0.5.
		return gameParams.toString().equals("sf:3:e:1") ? 0.28f : 0.5f;
	}
}
