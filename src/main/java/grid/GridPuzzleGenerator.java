/*
 * Builds a square grid whose width and height are equal and chosen from the game size. Each cell
 * gets one four-sided face with corner dots 1000 units apart, and one shared set is passed to
 * addDot for every face. The dot count is checked before finishBuild completes the grid.
 */
package grid;

import com.renteto.slitherlink.common.GameParams;
import com.renteto.slitherlink.common.GameParamsException;

import java.util.TreeSet;

import org.json.JSONObject;

/*
 * Plain square grid of width x height faces
 */
public class GridPuzzleGenerator extends GameGrid {

	GridPuzzleGenerator(GameParams prms, JSONObject gridData) throws GameParamsException {
		super(prms, gridData);
	}

	@Override
	protected boolean usesWalkSearch() {
		return true;
	}

	@Override
	public boolean hasOutline() {
		return false;
	}

	@Override
	protected void initDimensions() {
		// There is no default branch, so a size not listed leaves abstractWidth unchanged.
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
		}
		this.abstractHeight = this.abstractWidth;
	}

	@Override
	protected void buildGrid() throws GameParamsException {
		logBenchmark("before building");
		
		int width = this.abstractWidth;
		int height = this.abstractHeight;
		
		TreeSet<Dot> tmp = new TreeSet<>();
		
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Face f = new Face(4);
				faces.add(f);
				
				// Corners are added in the order (x,y), (x+1,y), (x+1,y+1), (x,y+1), so cell (2,1)
				// gets (2000,1000), (3000,1000), (3000,2000), (2000,2000).
				addDot(new Dot(x*1000, y*1000), f, tmp);
				addDot(new Dot((x+1)*1000, y*1000), f, tmp);
				addDot(new Dot((x+1)*1000, (y+1)*1000), f, tmp);
				addDot(new Dot(x*1000, (y+1)*1000), f, tmp);
			}
		}
		
		// SMALL gives 7 by 7 faces, so it needs 8 * 8 = 64 dots; any other count fails require.
		require(dots.size() == (width+1) * (height+1), 
			"Number of dots should be " + ((width+1)*(height+1)) + " for square (" + width +"," + height +")");


		logBenchmark("after building");
		super.finishBuild();
		logBenchmark("after ensureConsistency()");
	}

	@Override
	protected boolean isWithinRatio(long edgeDist, long edgeLength) {
		// Only edgeDist is tested, and edgeLength is ignored.
		return edgeDist < 250; 
	}

}
