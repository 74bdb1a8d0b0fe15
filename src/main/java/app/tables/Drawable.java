/*
 * Shared interface for shapes that issue their own draw call.
 */
package app.tables;

public interface Drawable {
    void draw();
}
