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

    /** value * time / duration + offset: the share of a move done after time of duration. */
    public static float interpolate(float value, long time, float duration, float offset) {
        return value * time / duration + offset;
    }

    /** (1 - cos(time * angle / period)) / 2: from 0 up to 1 and back to 0 once per period. */
    public static double pulse(double time, double unused1, double unused2, double angle, double period) {
        return (1 - Math.cos(time * angle / period)) / 2;
    }

    /** The linear part of easedTime: time * factor. */
    public static double easeTerm(double time, double unused1, double unused2, double factor, double unused3, double unused4) {
        return time * factor;
    }

    /** An eased clock: linear + (1 - cos(time * angle / duration)) * scale * amplitude; with (pi, 500, 1, 125) and half the time it reaches 500 at 500. */
    public static double easedTime(double time, double angle, double duration, double scale, double amplitude, double linear) {
        return linear + (1 - Math.cos(time * angle / duration)) * scale * amplitude;
    }

    /** The angle of segment index of count along an arc of sweep from start. */
    public static double arcAngle(double index, double unused1, double unused2, double sweep, double count, double start) {
        return start + sweep * index / count;
    }

    /** The x just right of an item of width (in units of divisor) that starts at x, after a gap. */
    public static float offsetAfter(float width, float divisor, float x, float gap) {
        return width / divisor + x + gap;
    }

    /** The nth element from the end: 1 is the last. */
    public static Object getItem(List<?> list, int fromEnd) {
        return list.get(list.size() - fromEnd);
    }

    public static void getDisplayMetrics(Activity activity, DisplayMetrics metrics) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /** Takes the dialog window's attributes into params (so setAttributes keeps its height) and returns the view's measured width, at least minimum. */
    public static int measureDialogWidth(Dialog dialog, WindowManager.LayoutParams params, View view, int minimum) {
        params.copyFrom(dialog.getWindow().getAttributes());
        return Math.max(view.getMeasuredWidth(), minimum);
    }

    public static void setVisibilities(View root, int firstId, int firstVisibility, int secondId, int secondVisibility) {
        root.findViewById(firstId).setVisibility(firstVisibility);
        root.findViewById(secondId).setVisibility(secondVisibility);
    }

    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static void appendParts(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }
}
