/*
 * Maps indices 0 to 23 to fixed 2D board points and back; with reverse set, index i names point
 * 23-i. indexOf returns the first point that isNear accepts, or -1 if none does.
 */
package app.game.gl;

public class BoardLayout {

    /**
     * Seven rows from y = 0.85 down to -0.85 in steps of 0.28333, with three points each except
     * six on y = 0.
     */
    public static final float[][] POSITIONS = new float[][] {
        {-0.85F, 0.85F},
        {0F, 0.85F},
        {0.85F, 0.85F},

        {-0.56667F, 0.56667F},
        {0F, 0.56667F},
        {0.56667F, 0.56667F},

        {-0.28333F, 0.28333F},
        {0F, 0.28333F},
        {0.28333F, 0.28333F},

        {-0.85F, 0F},
        {-0.56667F, 0F},
        {-0.28333F, 0F},

        {0.28333F, 0F},
        {0.56667F, 0F},
        {0.85F, 0F},

        {-0.28333F, -0.28333F},
        {0F, -0.28333F},
        {0.28333F, -0.28333F},

        {-0.56667F, -0.56667F},
        {0F, -0.56667F},
        {0.56667F, -0.56667F},

        {-0.85F, -0.85F},
        {0F, -0.85F},
        {0.85F, -0.85F},
    };

    public static boolean isNear(float[] point0, float[] point1) {
        float dx = Math.abs(point1[0] - point0[0]);
        float dy = Math.abs(point1[1] - point0[1]);
        // 0.1415 is just under half the 0.28333 spacing, so no position is near two table points.
        float limit = 0.1415F;
        return (dx < limit && dy < limit);
    }

    public static float[] positionAt(boolean reverse, int index) {
        int index_ = index;
        if (reverse) {
            index_ = 23 - index;
        }
        return POSITIONS[index_];
    }

    public static int indexOf(boolean reverse, float[] pos) {
        if (reverse) {
            for (int i=0; i<24; ++i) {
                if (isNear(pos, POSITIONS[i])) {
                    return 23 - i;
                }
            }
        }
        else {
            for (int i=0; i<24; ++i) {
                if (isNear(pos, POSITIONS[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static float[] startPosition(boolean verticalPos, boolean reverse, int index) {
        float dx = 0.164F;
        if (verticalPos) {
            float firstX = 0.918F;
            // Points step 0.164 in x. Vertical points run leftward from 0.918 (index 5 gives
            // 0.098) and others run rightward from -0.918, at y = 1.12, or -1.12 when reversed.
            return new float[]{firstX - (float) index * dx, (reverse ? -1.12F : 1.12F)};
        }
        float firstX = 0.082F;
        return new float[]{(float) index * dx + firstX - 1F, (reverse ? -1.12F : 1.12F)};
    }
}
