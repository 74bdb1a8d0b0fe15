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

    /** The colour a surface is cleared to before drawing. */
    public static final float[] CLEAR = {0.216f, 0.384f, 0.290f, 1.0f};

    /** A control that can't be used now, such as the undo button outside the player's turn. */
    public static final float[] DIM = {1.0f, 1.0f, 1.0f, 0.35f};

    /** Mill lines, the waiting spinner and the turn countdown bar. */
    public static final float[] HIGHLIGHT = {0.93f, 0.71f, 0.13f, 0.8f};

    /** The ring around the piece the player picked. */
    public static final float[] SELECTED = {0.2f, 0.8f, 0.2f, 1.0f};

    /** The rings on the points the picked piece can go to. */
    public static final float[] TARGET = {0.69f, 0.88f, 0.90f, 1.0f};

    /** An ARGB colour int as {r, g, b, a} from 0 to 1. */
    public static float[] toRgba(int argb) {
        return new float[] {((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f, ((argb >>> 24) & 0xff) / 255f};
    }
}
