package math;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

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

    /**
     * The dialog window's width once shown: at least min, or the measured width of its view. The
     * window's attributes are copied into params first, so that setting them back changes only the
     * width.
     */
    public static int measureDialogWidth(Dialog dialog, WindowManager.LayoutParams params, View view, int min) {
        params.copyFrom(dialog.getWindow().getAttributes());
        return Math.max(view.getMeasuredWidth(), min);
    }

    /** The k-th element from the end: 1 is the last. */
    public static Object elementAt(List list, int k) {
        return list.get(list.size() - k);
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

    /** The centre of an item of width w (in pixels over divisor) at scale, after the position x. */
    public static float placeAfter(float w, float divisor, float scale, float x) {
        return w / divisor * scale + x;
    }

    /** The position after an item of width w at scale and a gap, from x. */
    public static float advance(float w, float divisor, float scale, float gap, float x) {
        return w / divisor * scale + gap + x;
    }

    /** The right edge of an item of width w (in pixels over divisor) that starts at x, plus a gap. */
    public static float rightEdge(float w, float divisor, float x, float gap) {
        return w / divisor + x + gap;
    }

    /** The angle of segment i of n on a ring that sweeps from start. */
    public static double ringAngle(double i, double i2, double i3, double sweep, double n, double start) {
        return start + sweep * i / n;
    }

    /** The amplitude of the eased motion: a share of the duration. */
    public static double easeAmplitude(double duration, double d2, double d3, double share, double e1, double e2) {
        return duration * share;
    }

    /** From the start value at time 0 to a at time c: a * t / c + start. */
    public static float interpolate(float a, long t, float c, float start) {
        return a * t / c + start;
    }

    public static void fillDisplayMetrics(Activity activity, DisplayMetrics metrics) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    public static void setRowVisibility(View root, int firstId, int firstVisibility, int secondId, int secondVisibility) {
        root.findViewById(firstId).setVisibility(firstVisibility);
        root.findViewById(secondId).setVisibility(secondVisibility);
    }

    /** Appends the four parts in order. */
    public static void appendParts(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }
}
