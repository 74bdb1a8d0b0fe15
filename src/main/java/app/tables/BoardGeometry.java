/*
 * Converts between board-space float points and square indices 0 to 63, turning the board for away
 * player 1, and maps a level to a time limit. toSquare and squareCenter share one grid of
 * 0.25-wide cells, so a center maps back to its own square. For example, square 0 for player 1
 * centers at (0.875, 0.875), which toSquare turns into 7, then 7 - 7 = 0.
 */
package app.tables;

public class BoardGeometry {
    public static final float[] cornerLow = new float[]{-0.98f, -1.17f};
    public static final float[] cornerHigh = new float[]{-0.98f, 1.17f};

    public static int toSquare(float[] v, int awayPlayer) {
        // Only y is range-checked; y at or beyond ±1, or NaN, returns -1.
        if(!(v[1] > -1.0f && v[1] < 1.0f)) {
            return -1;
        }

        // Each 0.25 of width is one column, e.g. x = 0.3 gives 1.3 * 4 = 5.2, truncated to 5.
        int x = (int) ((1.0f + v[0]) * 4.0f);
        int y = (int) ((1.0f + v[1]) * 4.0f);

        if(awayPlayer == 1) {
            x = 7 - x;
            y = 7 - y;
        }
        return (y << 3) + x;
    }

    public static float[] squareCenter(int square, int awayPlayer) {
        if(square >= 0 && square < 64) {
            float x = -0.875f + 0.25f * (square & 7);
            float y = -0.875f + 0.25f * (square >>> 3);

            if(awayPlayer == 0) {
                return new float[]{x, y};
            }
            else {
                return new float[]{-x, -y};
            }
        }
        else {
            return null;
        }
    }

    /**
     * Levels 1 to 6 give rising limits; any other level, including 0 or a negative one, gives 500.
     */
    public static long timeLimit(int level) {
        if(level == 1) {
            return 300L;
        }
        if(level == 2) {
            return 380L;
        }
        if(level == 3) {
            return 430L;
        }
        if(level == 4) {
            return 460L;
        }
        if(level == 5) {
            return 480L;
        }
        if(level == 6) {
            return 490L;
        }
        return 500L;
    }
}
