/*
 * Draws one quad as two triangles, using six vertices from index 0 of the bound arrays.
 */
package app.game.draw;

import app.tables.Drawable;

import android.opengl.GLES20;

public final class QuadDrawer implements Drawable {
    @Override
    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
    }
}
