/*
 * Pairs a vertex buffer with the Drawable that issues its draw call.
 */
package app.game.draw;

import app.tables.Drawable;

import java.nio.FloatBuffer;

public class DrawCall {
    public FloatBuffer vertices;
    public Drawable drawer;

    public DrawCall(FloatBuffer vertices, Drawable drawer){
        this.vertices = vertices;
        this.drawer = drawer;
    }
}
