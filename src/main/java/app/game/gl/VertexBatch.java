/*
 * Pairs a FloatBuffer of vertex data with a Drawable, both held by reference in public,
 * reassignable fields.
 */
package app.game.gl;

import java.nio.FloatBuffer;

public class VertexBatch {
    public FloatBuffer vertices;
    public Drawable drawable;

    public VertexBatch(FloatBuffer vertices, Drawable drawable) {
        this.vertices = vertices;
        this.drawable = drawable;
    }
}
