/*
 * Pairs a vertex buffer with the Drawable that issues its draw call.
 */
package app.tables;

import java.nio.FloatBuffer;

public class DrawBatch {
    public Drawable drawable;

    public FloatBuffer vertices;

    public DrawBatch(final FloatBuffer verts, final Drawable d) {
        vertices = verts;
        drawable = d;
    }
}
