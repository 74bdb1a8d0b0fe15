package math;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import util.GlUtil;

/**
 * Small layout and buffer formulas the screens share.
 */
public class LayoutUtils {

    /** A screen coordinate in pixels to GL units: value / size * scale - offset (scale 2, offset 1 gives -1..1). */
    public static float toNormalized(float value, float size, float scale, float offset) {
        return value / size * scale - offset;
    }

    /** The left edge that centres the bitmap on center, for divisor 2. */
    public static int computeX(Bitmap bitmap, int divisor, int center) {
        return center - bitmap.getWidth() / divisor;
    }

    /** The top edge that centres the bitmap on center, for divisor 2. */
    public static int computeY(Bitmap bitmap, int divisor, int center) {
        return center - bitmap.getHeight() / divisor;
    }

    /** The values in native byte order, read from the start. */
    public static FloatBuffer toFloatBuffer(ByteBuffer bytes, float[] values) {
        FloatBuffer buffer = bytes.order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** Sets the clear colour, turns culling and depth testing off and blending on, then builds the program. */
    public static int createProgram(float red, float green, float blue, float alpha, int cullFace, int depthTest, int blend,
                                    int sourceFactor, int destinationFactor, String vertexShader, String fragmentShader) {
        GLES20.glClearColor(red, green, blue, alpha);
        GLES20.glDisable(cullFace);
        GLES20.glDisable(depthTest);
        GLES20.glEnable(blend);
        GLES20.glBlendFunc(sourceFactor, destinationFactor);
        return GlUtil.createProgram(vertexShader, fragmentShader);
    }

    /** The factor that fits a length into limit * size / divisor: length / (limit * size / divisor). */
    public static float fitWidth(float limit, float size, float divisor, float length) {
        return length / (limit * size / divisor);
    }

    /** As fitWidth, but never below floor, so that both sides shrink by the larger factor. */
    public static float fitHeight(float limit, float size, float divisor, float length, float floor) {
        return Math.max(floor, length / (limit * size / divisor));
    }

    /** What is left of total once count items of width and a margin are taken: total - width * count - margin. */
    public static float remainingWidth(float width, float count, float total, float margin) {
        return total - width * count - margin;
    }
}
