/*
 * Issues one glDrawArrays call that draws count vertices, from vertex 0, as separate triangles.
 */
package app.game.gl;

import android.opengl.GLES20;

public final class ArrayDrawer implements Drawable {

    public final int count;

    public ArrayDrawer(int count) {
        this.count = count;
    }

    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
    }
}
