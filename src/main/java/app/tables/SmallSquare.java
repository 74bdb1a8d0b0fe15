/*
 * Issues a triangle draw over the first 9 bound vertices.
 */
package app.tables;

import android.opengl.GLES20;

public final class SmallSquare implements Drawable {

    @Override
    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 9);// three triangles
    }
}
