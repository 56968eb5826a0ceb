package util;

import java.util.ArrayList;

/**
 * A list of grid parts whose slots may be filled out of order: set() past the end grows the list
 * with null slots. Grid parts define no equals, so
 * they compare by identity.
 */
public class IndexedList<T> extends ArrayList<T> {
  public IndexedList() { super(); }

  public IndexedList(int capacity) { super(capacity); }

  /** The element at i, or null past the end. */
  public T getOrNull(int i) {
    return (i >= 0 && i < size()) ? get(i) : null;
  }

  @Override public T set(int i, T value) {
    while (i >= size())
      add(null);
    return super.set(i, value);
  }
}
