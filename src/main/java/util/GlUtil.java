package util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import app.game.gl.ArrayDrawer;
import app.game.gl.BoardLayout;
import app.game.gl.VertexBatch;
import gl.Sprite;
import math.LayoutUtils;

import com.altelix.bomg.NameEntryActivity;

/**
 * GL and bitmap helpers the renderers share.
 */
public class GlUtil {

    /** Points the position and texture-coordinate attributes at a buffer of (x, y, u, v) vertices. */
    public static void bindVertexAttributes(FloatBuffer vertices, int positionLocation, int texCoordLocation) {
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        vertices.position(2);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        vertices.position(0);
    }

    /** Compiles both shaders and links them into a program. */
    public static int createProgram(String vertexShader, String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexShader));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        return program;
    }

    static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * One line of text on a background. size is in points of a 360-wide screen, so the text keeps
     * its share of the width on every screen.
     */
    public static Bitmap createTextBitmap(String text, float size, int color, int background, Bitmap.Config config, int screenWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size * screenWidth / 360f);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        canvas.drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /** Points the position and colour attributes at a buffer of (x, y, r, g, b, a) vertices. */
    public static void bindColorAttributes(FloatBuffer vertices, int positionLocation, int colorLocation) {
        vertices.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 24, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        vertices.position(2);
        GLES20.glVertexAttribPointer(colorLocation, 4, GLES20.GL_FLOAT, false, 24, vertices);
        GLES20.glEnableVertexAttribArray(colorLocation);
        vertices.position(0);
    }

    /** Writes one (x, y, r, g, b, a) vertex at offset and returns the offset after it. */
    public static int putVertex(float[] data, float x, float y, float[] rgba, int offset) {
        data[offset] = x;
        data[offset + 1] = y;
        System.arraycopy(rgba, 0, data, offset + 2, 4);
        return offset + 6;
    }

    /** Sizes the sprite to the bitmap (2 units are width and height pixels) and gives it a centred quad. */
    public static void fitSprite(Sprite sprite, Bitmap bitmap, int width, int height) {
        float w = bitmap.getWidth() * 2f / width, h = bitmap.getHeight() * 2f / height;
        sprite.width = w;
        sprite.height = h;
        float[] quad = {-w / 2, -h / 2, 0, 1, w / 2, -h / 2, 1, 1, w / 2, h / 2, 1, 0,
                -w / 2, -h / 2, 0, 1, w / 2, h / 2, 1, 0, -w / 2, h / 2, 0, 0};
        sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(4 * quad.length), quad);
    }

    /** One band of width 2 * halfWidth from the first to the last point of each mill, in coloured vertices. */
    public static VertexBatch millHighlight(boolean reverse, List<int[]> mills, float halfWidth, float[] color) {
        float[] data = new float[mills.size() * 36];
        int offset = 0;
        for (int[] mill : mills) {
            float[] a = BoardLayout.positionAt(reverse, mill[0]), b = BoardLayout.positionAt(reverse, mill[2]);
            float dx = b[0] - a[0], dy = b[1] - a[1];
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            float nx = -dy / length * halfWidth, ny = dx / length * halfWidth;
            offset = putVertex(data, a[0] + nx, a[1] + ny, color, offset);
            offset = putVertex(data, a[0] - nx, a[1] - ny, color, offset);
            offset = putVertex(data, b[0] - nx, b[1] - ny, color, offset);
            offset = putVertex(data, a[0] + nx, a[1] + ny, color, offset);
            offset = putVertex(data, b[0] - nx, b[1] - ny, color, offset);
            offset = putVertex(data, b[0] + nx, b[1] + ny, color, offset);
        }
        return new VertexBatch(LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(4 * data.length), data), new ArrayDrawer(6 * mills.size()));
    }

    /** The name the player entered on NameEntryActivity, or null before that. */
    public static String getPlayerName(Activity activity) {
        return activity.getSharedPreferences(NameEntryActivity.PREFERENCES, Context.MODE_PRIVATE)
                .getString(NameEntryActivity.NAME_KEY, null);
    }
}
