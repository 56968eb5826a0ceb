package util;

/**
 * Union-find over the elements 0..n-1.
 */
public class DisjointSet {
  private final int[] parent;
  private final int[] size;
  private int count;

  public DisjointSet(int n) {
    parent = new int[n];
    size = new int[n];
    for (int i = 0; i < n; i++) {
      parent[i] = i;
      size[i] = 1;
    }
    count = n;
  }

  public int find(int a) {
    while (parent[a] != a) {
      parent[a] = parent[parent[a]];
      a = parent[a];
    }
    return a;
  }

  public void union(int a, int b) {
    int ra = find(a), rb = find(b);
    if (ra == rb)
      return;
    if (size[ra] < size[rb]) {
      int t = ra;
      ra = rb;
      rb = t;
    }
    parent[rb] = ra;
    size[ra] += size[rb];
    count--;
  }

  /** The number of sets, singletons included. */
  public int count() { return count; }

  /** The size of the set holding a. */
  public int sizeOf(int a) { return size[find(a)]; }
}
