package gl;

/**
 * The RGBA tints the renderers pass to their shaders. Each is its own array: a renderer that needs
 * a changed colour copies one rather than writing into it.
 */
public class ColorPalette {

    /** Leaves a texture's colours as they are. */
    public static final float[] WHITE = {1.0f, 1.0f, 1.0f, 1.0f};

    /** A button under the finger. */
    public static final float[] PRESSED = {0.7f, 0.7f, 0.7f, 1.0f};

    /** A control that has nothing to act on, such as Reset over empty statistics. */
    public static final float[] DIM = {1.0f, 1.0f, 1.0f, 0.35f};

    /** The colour a surface is cleared to before drawing. */
    public static final float[] CLEAR = {0.216f, 0.384f, 0.290f, 1.0f};

    /** Marks on the board: the mill line and the waiting ring. */
    public static final float[] HIGHLIGHT = {1.0f, 0.84f, 0.2f, 0.8f};

    /** The ring around the piece picked to move. */
    public static final float[] SELECTED = {0.2f, 0.9f, 0.3f, 1.0f};

    /** The rings on the points the picked piece may go to. */
    public static final float[] TARGET = {0.3f, 0.6f, 1.0f, 0.8f};

    /** The ring that turns while the computer thinks. */
    public static final float[] RING = {1.0f, 1.0f, 1.0f, 0.8f};

    /** The king in check and the pieces that give it. */
    public static final float[] CHECK = {0.9f, 0.1f, 0.1f, 0.5f};

    /** The bar that runs down beside the undo button while the last move can still be taken back. */
    public static final float[] FLASH = {0.93f, 0.29f, 0.21f, 1.0f};

    /** An ARGB colour as RGBA floats. */
    public static float[] toRgba(int argb) {
        return new float[]{((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f, ((argb >>> 24) & 0xff) / 255f};
    }
}
