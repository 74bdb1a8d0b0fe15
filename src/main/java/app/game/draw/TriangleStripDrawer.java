/*
 * Draws a strip of count triangles. A strip needs count + 2 vertices, so count 4 draws 6 vertices
 * from index 0.
 */
package app.game.draw;

import app.tables.Drawable;

import android.opengl.GLES20;

public final class TriangleStripDrawer implements Drawable {
    public final int count;

    public TriangleStripDrawer(int count) {
        this.count = count;
    }

    @Override
    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, count + 2);
    }
}
