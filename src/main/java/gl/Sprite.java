package gl;

import java.nio.FloatBuffer;

/**
 * A textured mesh: its size in GL units, its vertices (x, y, u, v; six per quad) and the texture
 * slot that holds its image.
 */
public class Sprite {

    public float width, height;

    public FloatBuffer vertices;

    public int textureId;
}
