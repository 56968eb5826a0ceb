/*
 * A grid point with whole-number coordinates that collects its incident edges and faces. It also
 * keeps a degree counter that only package code can reset or increment. Points are ordered by y,
 * then by x.
 */
package grid;

import util.IndexedList;

public class Dot implements Comparable<Dot> {
    public final IndexedList<Edge> edges = new IndexedList();
    public final IndexedList<Face> faces = new IndexedList();
    private int degree = 0;
    public long xPos;
    public long yPos;

    Dot(long x, long y) {
        this.xPos = x;
        this.yPos = y;
    }

    void resetDegree() {
        this.degree = 0;
    }

    /**
     * Orders points row by row: (5,1) sorts before (0,2) because y is compared first. Equal
     * coordinates give 0, so a TreeSet treats two such dots as one.
     */
    @Override
    public int compareTo(Dot other) {
        if (this.yPos < other.yPos) {
            return -1;
        }
        if (this.yPos > other.yPos) {
            return 1;
        }
        if (this.xPos < other.xPos) {
            return -1;
        }
        if (this.xPos > other.xPos) {
            return 1;
        }
        return 0;
    }

    public int getDegree() {
        return this.degree;
    }

    void incrementDegree() {
        this.degree++;
    }

    @Override
    public String toString() {
        return "xy=(" + this.xPos + "," + this.yPos + ")";
    }
}
