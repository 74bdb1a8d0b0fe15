/*
 * Shared colour constants: RGBA float arrays with components from 0 to 1 for drawing, and a small
 * ARGB integer palette.
 */
package app.game.draw;

//RGBA
public class Colors {
    public static final float[] LIGHT_GRAY = {0.55f, 0.55f, 0.55f, 1.0f};
    public static final float[] GRAY = {0.7f, 0.7f, 0.7f, 1.0f};
    public static final float[] MID_GRAY = {0.65f, 0.65f, 0.65f, 1.0f};
    /**
     * A black with alpha 0.1, so only faintly translucent.
     */
    public static final float[] SHADOW = {0.0f, 0.0f, 0.0f, 0.1f};
    public static final float[] HIGHLIGHT = {1.0f, 1.0f, 1.0f, 0.4f};
    public static final float[] DARK_OVERLAY = {0.0f, 0.0f, 0.0f, 0.7f};

    // ARGB 
    public static final int[] PALETTE = new int[] {
        0xFF99FF33,
        0xFFFFEE22,
        0xFFFF99EE,
        0xFF44DDFF
    };
}
