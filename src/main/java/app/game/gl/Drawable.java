/*
 * Marker interface with no methods; ArrayDrawer implements it and VertexBatch stores one.
 */
package app.game.gl;

public interface Drawable {
}
