package util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.opengl.GLES20;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import app.game.gl.ArrayDrawer;
import app.game.gl.BoardLayout;
import app.game.gl.VertexBatch;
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
    public static int putVertex(float[] data, float x, float y, float[] color, int offset) {
        data[offset] = x;
        data[offset + 1] = y;
        System.arraycopy(color, 0, data, offset + 2, 4);
        return offset + 6;
    }

    /** Sizes the sprite to the bitmap, where screenWidth pixels are 2 units, and gives it a centred quad. */
    public static void fitSprite(Sprite sprite, Bitmap bitmap, int screenWidth, int screenHeight) {
        sprite.width = bitmap.getWidth() * 2f / screenWidth;
        sprite.height = bitmap.getHeight() * 2f / screenHeight;
        float w = sprite.width / 2, h = sprite.height / 2;
        sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), new float[] {
                -w, -h, 0, 1, w, -h, 1, 1, w, h, 1, 0, -w, -h, 0, 1, w, h, 1, 0, -w, h, 0, 0});
    }

    /** A bar of halfWidth on each side along every mill, from its first point to its last, in colour vertices. */
    public static VertexBatch millHighlight(boolean reverse, List<int[]> mills, float halfWidth, float[] color) {
        float[] data = new float[mills.size() * 36];
        int offset = 0;
        for (int[] mill : mills) {
            float[] a = BoardLayout.positionAt(reverse, mill[0]);
            float[] b = BoardLayout.positionAt(reverse, mill[2]);
            float length = (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
            float nx = -(b[1] - a[1]) / length * halfWidth, ny = (b[0] - a[0]) / length * halfWidth;
            offset = putVertex(data, a[0] + nx, a[1] + ny, color, offset);
            offset = putVertex(data, a[0] - nx, a[1] - ny, color, offset);
            offset = putVertex(data, b[0] - nx, b[1] - ny, color, offset);
            offset = putVertex(data, a[0] + nx, a[1] + ny, color, offset);
            offset = putVertex(data, b[0] - nx, b[1] - ny, color, offset);
            offset = putVertex(data, b[0] + nx, b[1] + ny, color, offset);
        }
        return new VertexBatch(LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(data.length * 4), data),
                new ArrayDrawer(mills.size() * 6));
    }

    /** The name this device shows to the other player: its Bluetooth name, else "Player". */
    public static String getLocalName(Activity activity) {
        String name = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) name = adapter.getName();
        } catch (SecurityException e) {
        }
        return name == null ? "Player" : name;
    }

    /** Whether the device is online, which an ad needs before it is shown. */
    public static boolean isPermissionGranted(Activity activity) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && manager.getActiveNetwork() != null;
    }

    public static void requestPermission(Activity activity) {
        Toast.makeText(activity, "No network connection", Toast.LENGTH_SHORT).show();
    }
}
