package util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import app.game.draw.DrawCall;
import app.game.draw.QuadDrawer;
import app.game.draw.TriangleStripDrawer;
import gl.Sprite;
import math.LayoutUtils;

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

    /** As bindVertexAttributes, for quad index of a sheet that holds several quads of 24 floats each. */
    public static void bindTexturedQuad(FloatBuffer vertices, int positionLocation, int texCoordLocation, int index) {
        vertices.position(index * 24);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(positionLocation);
        vertices.position(index * 24 + 2);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        vertices.position(0);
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

    /** Writes one coloured vertex (x, y, r, g, b, a) at offset and returns the offset after it. */
    public static int putVertex(float[] data, float x, float y, float[] rgba, int offset) {
        data[offset] = x;
        data[offset + 1] = y;
        System.arraycopy(rgba, 0, data, offset + 2, 4);
        return offset + 6;
    }

    /**
     * Sizes the sprite to the bitmap, in units where 2 is the screen width (width by screenWidth,
     * height by screenHeight), with a quad centred on 0 whose texture's top row is at the top.
     */
    public static void fillSprite(Sprite sprite, Bitmap bitmap, int screenWidth, int screenHeight) {
        sprite.width = bitmap.getWidth() * 2.0f / screenWidth;
        sprite.height = bitmap.getHeight() * 2.0f / screenHeight;
        float w = sprite.width / 2, h = sprite.height / 2;
        float[] data = {-w, -h, 0, 1, w, -h, 1, 1, w, h, 1, 0, -w, -h, 0, 1, w, h, 1, 0, -w, h, 0, 0};
        sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(data.length * 4), data);
    }

    /** A filled rectangle {left, bottom, right, top} in one colour. */
    public static DrawCall createRect(float[] bounds, float[] rgba) {
        float[] data = new float[36];
        int i = putVertex(data, bounds[0], bounds[1], rgba, 0);
        i = putVertex(data, bounds[2], bounds[1], rgba, i);
        i = putVertex(data, bounds[2], bounds[3], rgba, i);
        i = putVertex(data, bounds[0], bounds[1], rgba, i);
        i = putVertex(data, bounds[2], bounds[3], rgba, i);
        putVertex(data, bounds[0], bounds[3], rgba, i);
        return new DrawCall(LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(data.length * 4), data), new QuadDrawer());
    }

    /**
     * A band of the given thickness around a width x height box centred on 0, its corners rounded
     * with radius in segments / 4 steps each, drawn as one triangle strip.
     */
    public static DrawCall createRing(int segments, float width, float height, float thickness, float radius, float[] rgba) {
        int steps = Math.max(1, segments / 4);
        int points = 4 * (steps + 1) + 1;
        float[] data = new float[points * 12];
        float[][] corners = {{width / 2, height / 2}, {-width / 2, height / 2}, {-width / 2, -height / 2}, {width / 2, -height / 2}};
        int i = 0;
        for (int n = 0; n < points; n++) {
            int corner = Math.min(n / (steps + 1), 3);
            int step = n == points - 1 ? 0 : n % (steps + 1);
            if (n == points - 1) corner = 0;
            double angle = (corner + (double) step / steps) * Math.PI / 2;
            float cx = corners[corner][0] - Math.signum(corners[corner][0]) * radius;
            float cy = corners[corner][1] - Math.signum(corners[corner][1]) * radius;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            i = putVertex(data, cx + cos * radius, cy + sin * radius, rgba, i);
            i = putVertex(data, cx + cos * (radius + thickness), cy + sin * (radius + thickness), rgba, i);
        }
        return new DrawCall(LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(data.length * 4), data),
                new TriangleStripDrawer(points * 2 - 2));
    }
}
