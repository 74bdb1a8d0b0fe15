package math;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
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

    /** Item index of count spread over span from start: index / count * span + start. */
    public static float distribute(float index, float count, float span, float start) {
        return index / count * span + start;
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

    /** sb with a and b appended, as a string. */
    public static String concat(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /** The k-th element from the end: 1 is the last. */
    public static Object elementFromEnd(List list, int k) {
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

    /** The right edge of an item of width centred at x, plus a gap: width / divisor + x + gap. */
    public static float offsetAfter(float width, float divisor, float x, float gap) {
        return width / divisor + x + gap;
    }

    /** The share elapsed / duration of to, plus the rest already weighed in: to * elapsed / duration + rest. */
    public static float interpolate(float to, float elapsed, float duration, float rest) {
        return to * elapsed / duration + rest;
    }

    /** value * factor; the other arguments are ignored. */
    public static double easeTerm(double value, double unused1, double unused2, double factor, double unused3, double unused4) {
        return value * factor;
    }

    /** An ease-in-out of elapsed: base + (1 - cos(elapsed * angle / duration)) * scale * amplitude; with base elapsed / 2 it reaches duration at duration. */
    public static double easedTime(double elapsed, double angle, double duration, double scale, double amplitude, double base) {
        return base + (1 - Math.cos(elapsed * angle / duration)) * scale * amplitude;
    }

    /** A wave between 0 and 1 that starts at 0: (1 - cos(time * angle / period)) / 2. */
    public static double pulse(double time, double unused1, double unused2, double angle, double period) {
        return (1 - Math.cos(time * angle / period)) / 2;
    }

    /** The angle of segment index out of count along an arc: start + sweep * index / count. */
    public static double arcAngle(double index, double unused1, double unused2, double sweep, double count, double start) {
        return start + sweep * index / count;
    }

    public static void getDisplayMetrics(Activity activity, DisplayMetrics metrics) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    public static void setVisibilities(View root, int id1, int visibility1, int id2, int visibility2) {
        root.findViewById(id1).setVisibility(visibility1);
        root.findViewById(id2).setVisibility(visibility2);
    }

    /** The centre of an item of width w (in pixels over divisor) at scale, after the position x. */
    public static float placeAfter(float w, float divisor, float scale, float x) {
        return w / divisor * scale + x;
    }

    /** The position after an item of width w at scale and a gap, from x. */
    public static float advance(float w, float divisor, float scale, float gap, float x) {
        return w / divisor * scale + gap + x;
    }

    /** The parts joined, as string concatenation writes them. */
    public static String concat(Object... parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : parts) {
            text.append(part);
        }
        return text.toString();
    }

    /** A builder that starts with the text, for SQL put together in steps. */
    public static StringBuilder startBuilder(String text) {
        return new StringBuilder(text);
    }

    /** Appends the four parts in order. */
    public static void appendAll(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }

    /** Runs the drop statement for the table, then the second statement (VACUUM). */
    public static void dropTableAndVacuum(StringBuilder drop, String table, SQLiteDatabase db, String then) {
        db.execSQL(drop.append(table).toString());
        db.execSQL(then);
    }

    /** Runs the query ending in a and b with the arguments. */
    public static Cursor queryWith(StringBuilder query, String a, String b, SQLiteDatabase db, String[] args) {
        return db.rawQuery(query.append(a).append(b).toString(), args);
    }

    /** Adds one empty list, such as one per table side. */
    public static <T> void addEmptyList(List<List<T>> lists) {
        lists.add(new ArrayList<T>());
    }

    /** As distribute, right to left: start - index / count * span. */
    public static float spreadReversed(float index, float count, float span, float start) {
        return start - index / count * span;
    }

    /** The span left once margins are taken: (whole - margin) * scale - item. */
    public static float spanWidth(float whole, float margin, float scale, float item) {
        return (whole - margin) * scale - item;
    }

    /** Distance of touch from the cell at origin + size * steps: |touch - origin - size * steps|. */
    public static float hitDistanceA(float size, float steps, float origin, float touch) {
        return Math.abs(touch - origin - size * steps);
    }

    /** Distance of touch from the cell at origin - size * steps: |touch - origin + size * steps|. */
    public static float hitDistanceB(float size, float steps, float origin, float touch) {
        return Math.abs(touch - origin + size * steps);
    }
}
