/*
 * Checks that a StaticGameSource serves only the puzzles listed in the text it reads, and that it
 * offers none when that text cannot be parsed. Each test first resets the application through
 * TestApp.start.
 */
package com.renteto.slitherlink.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticGameSourceTest {
  @Before public void start() throws Exception {
    TestApp.start();
  }

  private static StaticGameSource source(String content) {
    // The supplier builds a fresh stream over the same text on each call, so the source can open
    // it more than once.
    return new StaticGameSource(() -> new ByteArrayInputStream(content.getBytes()));
  }

  @Test public void servesAnEntryOfItsFile() throws Exception {
    GameParams params = new GameParams("hc:1:e:4");
    String saved = new LocalGameSource().fetchPuzzle(params).saveState();
    // The entry is the saved state of a locally made puzzle, put inside a JSON array and preceded
    // by a '#' line.
    StaticGameSource source = source("# built-in puzzles\n[\n" + saved + "\n]\n");
    assertTrue(source.isAvailable(params));
    assertEquals(params, source.fetchPuzzle(params).getPuzzle());

    // A level that is not in the file: isAvailable is false, and fetchPuzzle must throw
    // GameParamsException.
    GameParams missing = new GameParams("hc:1:e:5");
    assertFalse(source.isAvailable(missing));
    try {
      source.fetchPuzzle(missing);
      fail();
    } catch (GameParamsException expected) {
    }
  }

  @Test public void aBrokenFileOffersNothing() throws Exception {
    // An unterminated array must give no entry; isAvailable must not throw.
    assertFalse(source("[{\"p\": \"hc:1:e:1\"").isAvailable(new GameParams("hc:1:e:1")));
  }
}
