/*
 * A segment between two dots that borders up to two faces. It carries an index, a marked flag,
 * float screen coordinates and a game state. Edges compare by their endpoints whichever way round
 * they were stored, so the same segment built in either direction sorts equal.
 */
package grid;

import android.util.Log;

import com.renteto.slitherlink.common.GameState;

public class Edge implements Comparable<Edge> {
    public int index;
    public boolean marked;
    public Dot dot1;
    public Dot dot2;
    public Face face1;
    public Face face2;
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public GameState.EdgeState state;

    /**
     * Puts each edge's endpoints into low and high order using Dot order, compares the low ends,
     * and breaks a tie with the high ends. For example, (0,0)-(2,0) and (2,0)-(0,0) both become
     * the same pair and return 0.
     */
    private int compareDots(Edge other) {
        Dot e1hi;
        Dot e1lo;
        if (this.dot1.compareTo(this.dot2) > 0) {
            e1lo = this.dot2;
            e1hi = this.dot1;
        } else {
            e1lo = this.dot1;
            e1hi = this.dot2;
        }
        Dot e2lo;
        Dot e2hi;
        if (other.dot1.compareTo(other.dot2) > 0) {
            e2lo = other.dot2;
            e2hi = other.dot1;
        } else {
            e2lo = other.dot1;
            e2hi = other.dot2;
        }
        int cmp = e1lo.compareTo(e2lo);
        return cmp == 0 ? e1hi.compareTo(e2hi) : cmp;
    }

    /**
     * Also runs the comparison the other way round and logs an error when the two results are not
     * exact negatives. The forward result is returned either way.
     */
    @Override
    public int compareTo(Edge other) {
        int cmp = compareDots(other);
        int rev = other.compareDots(this);
        if (cmp != -rev) {
            Log.e("GameGridEdge", "************* Reverse cmp failure");
        }
        return cmp;
    }

    /**
     * Returns face2 when f is face1, and face1 otherwise, so any face not on this edge yields
     * face1.
     */
    public Face otherFace(Face f) {
        return this.face1 == f ? this.face2 : this.face1;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append("dot1:");
        String text = this.dot1 == null ? "<null>" : this.dot1.toString();
        sb = sb.append(text).append(" dot2:");
        text = this.dot2 == null ? "<null>" : this.dot2.toString();
        sb = sb.append(text).append(" face1:");
        text = this.face1 == null ? "<null>" : this.face1.toString();
        sb = sb.append(text).append(" face2:");
        text = this.face2 == null ? "<null>" : this.face2.toString();
        return sb.append(text).toString();
    }
}
