/*
 * Draws a vertex count fixed at construction; GL_TRIANGLES takes each three vertices as one
 * triangle, so 9 draws three.
 */
package app.tables;

import android.opengl.GLES20;

public final class VariableShape implements Drawable {
    public final int vertexCount;

    public VariableShape(int n) {
        vertexCount = n;
    }

    @Override
    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
    }
}
