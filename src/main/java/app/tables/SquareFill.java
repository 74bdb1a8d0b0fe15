/*
 * Issues a triangle draw over the first 6 bound vertices, the same call SquareOutline makes.
 */
package app.tables;

import android.opengl.GLES20;

public final class SquareFill implements Drawable {

    @Override
    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);// two triangles, 6 vertices
    }
}
