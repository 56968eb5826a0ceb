/*
 * Loads the loopylib native library when the class loads. It also converts clue and solution
 * strings into digit strings and wraps a native random state handle.
 */
package com.renteto.slitherlink.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoopyLib {
    static {
        System.loadLibrary("loopylib");
    }

    /**
     * Digits 0 to 8 become the next digit, and a letter becomes one more zero than its offset from
     * 'a'. Example: "2c" gives "3000". Any other character throws GameFailure.
     */
    static String decodeClues(final String s) throws GameFailure {
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c >= '0' && c <= '8') {
                buf.append((char)(c + 1));
            } else if (c >= 'a' && c <= 'z') {
                int k = c - 'a';
                while ((k--) >= 0) {
                    buf.append('0');
                }
            } else {
                throw new GameFailure("Invalid clues: " + s);
            }
        }
        return buf.toString();
    }

    public static class RandomSource {
        /**
         * A native handle that never changes here; each call passes it back to randomUpTo.
         */
        private final long state;

        private RandomSource(long newState) {
            this.state = newState;
        }

        public long nextInRange(final long minVal, final long maxVal) {
            // Example: the range 3..5 gives 3 plus nextBelow(3).
            return minVal + nextBelow(maxVal - minVal + 1);
        }

        public long nextBelow(final long limit) {
            return randomUpTo(this.state, limit);
        }

        public static RandomSource create(int seed) throws GameFailure {
            // Splits the seed into four bytes, low byte first: 258 gives 2, 1, 0, 0. The shift
            // keeps the sign, so a negative seed fills the upper bytes with 255.
            byte[] ba = new byte[4];
            int ix = 0;
            while(ix < ba.length) {
                ba[ix++] = (byte) (seed & 255);
                seed >>= 8;
            }
            long state = randomStateNew(ba);
            // A zero handle means the native call failed.
            if (0 == state) {
                throw new GameFailure("Failed to create a random state");
            }
            return new RandomSource(state);
        }
    }

    /**
     * Converts a solution string into a 0/1 string.
     * @param s  an 'S' marker followed by numbered line states ('y' or 'n')
     * @return a 0/1 string, one character per line
     * @throws GameFailure if the solution format is invalid
     */
    static String parseSolution(final String s) throws GameFailure {
        if (s.charAt(0) != 'S') {
            throw new GameFailure("Invalid solution marker");
        }

        // find skips any text between pairs. Example: "S0y1n2y" gives "101", and indices must run
        // 0, 1, 2 without gaps.
        final Pattern pattern = Pattern.compile("(\\d+)([yn])");
        final Matcher matcher = pattern.matcher(s.substring(1));

        final StringBuilder buf = new StringBuilder();
        int ord = 0;
        while (matcher.find()) {
            final int idx = Integer.valueOf(matcher.group(1));
            final boolean state = "y".equals(matcher.group(2));
            if (ord++ != idx) {
                throw new GameFailure("Out of sequence solution line: expected " + (ord - 1) + ", got " + idx);
            }
            buf.append(state ? '1' : '0');
        }
        return buf.toString();
    }

    // Implemented in the native loopylib library.
    static native String gameCreateRaw(final String params, final int degree, final int limit, final int[] clues_out);

    private static native long randomStateNew(byte[] ba);
    private static native long randomUpTo(long state, long limit);
}
