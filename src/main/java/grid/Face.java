/*
 * A polygon of the grid holding its dots and edges, in lists presized to the side count. It also
 * has a center, an index and an untyped data slot. Faces compare by dot count first, with more
 * dots sorting earlier, and then dot by dot in list order.
 */
package grid;

import util.IndexedList;

public class Face implements Comparable<Face> {
    public long centerX;
    public long centerY;
    public int index;
    public final int sideCount;
    public Object data;
    public final IndexedList<Dot> dots;
    public final IndexedList<Edge> edges;

    public Face(int sides) {
        this.sideCount = sides;
        this.edges = new IndexedList(sides);
        this.dots = new IndexedList(sides);
    }

    /**
     * The result depends on list order: the same polygon listed from a different starting dot
     * compares unequal. A hexagon sorts before a pentagon, since 6 > 5 returns -1.
     */
    @Override
    public int compareTo(Face f2) {
        int i = 0;
        int size = this.dots.size();
        if (size != f2.dots.size()) {
            return size < f2.dots.size() ? 1 : -1;
        } else {
            while (i < size) {
                int sub = this.dots.get(i).compareTo(f2.dots.get(i));
                if (sub != 0) {
                    return sub;
                }
                i++;
            }
            return 0;
        }
    }

    /**
     * Dots are joined with semicolons; a face with no dots prints as face.dots={}.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("face.dots={");
        int i = 0;
        while (i < this.dots.size()) {
            sb.append(this.dots.get(i));
            i++;
            if (i < this.dots.size()) {
                sb.append(";");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
