/*
 * Checks LoopyLib's seeded random source and its two string parsers. Equal seeds must give equal
 * sequences and bounded draws must stay in range, while decodeClues and parseSolution must turn
 * sample inputs into the expected strings and reject malformed ones with GameFailure.
 */
package com.renteto.slitherlink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric like every test class: one class loader owns the native library.
@RunWith(RobolectricTestRunner.class)
public class LoopyLibTest {
  @Before public void start() throws Exception {
    TestApp.start();
  }

  /**
   * Draws n values below 1000 from a source built on seed, so that two calls with the same
   * arguments can be compared element by element.
   */
  private static long[] draw(int seed, int n) {
    LoopyLib.RandomSource source = LoopyLib.RandomSource.create(seed);
    long[] result = new long[n];
    for (int i = 0; i < n; i++)
      result[i] = source.nextBelow(1000);
    return result;
  }

  @Test public void sameSeedGivesSameNumbers() {
    assertTrue(Arrays.equals(draw(12345, 50), draw(12345, 50)));
    // The arrays are compared as printed strings because assertNotEquals on two long arrays would
    // compare references and pass whatever they hold.
    assertNotEquals(Arrays.toString(draw(12345, 50)), Arrays.toString(draw(12346, 50)));
  }

  @Test public void numbersStayInRangeAndCoverBothEnds() {
    LoopyLib.RandomSource source = LoopyLib.RandomSource.create(7);
    boolean low = false, high = false;
    // Seed 7 is fixed, so every run sees the same sequence; low and high record that both 3 and 5
    // turn up, which shows nextInRange includes its upper bound while nextBelow stays below its
    // own.
    for (int i = 0; i < 500; i++) {
      long below = source.nextBelow(10);
      assertTrue(below >= 0 && below < 10);
      long v = source.nextInRange(3, 5);
      assertTrue(v >= 3 && v <= 5);
      low |= v == 3;
      high |= v == 5;
    }
    assertTrue(low && high);
  }

  @Test public void decodeCluesReadsDigitsAndRuns() {
    assertEquals("04000", LoopyLib.decodeClues("a3c"));
    assertEquals("19", LoopyLib.decodeClues("08"));
    assertEquals("", LoopyLib.decodeClues(""));
    // Each malformed input must throw GameFailure; fail(bad) reports the input that was decoded
    // without an error.
    for (String bad : new String[] {"9", "A", "1-"}) {
      try {
        LoopyLib.decodeClues(bad);
        fail(bad);
      } catch (GameFailure expected) {
      }
    }
  }

  @Test public void parseSolutionReadsNumberedLines() {
    assertEquals("101", LoopyLib.parseSolution("S0y1n2y"));
    assertEquals("", LoopyLib.parseSolution("S"));
    // These inputs must be refused the same way, with the failing input as the message.
    for (String bad : new String[] {"X0y", "S0y2n", "S1y"}) {
      try {
        LoopyLib.parseSolution(bad);
        fail(bad);
      } catch (GameFailure expected) {
      }
    }
  }
}
