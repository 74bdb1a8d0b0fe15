package gl;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads bitmaps into texture units and binds them for drawing. A slot is both the texture unit
 * and the index into the renderer's array of texture names.
 */
public class TextureLoader {

    /** Uploads the bitmap into texture unit slot and returns the new texture's name. The caller may recycle the bitmap at once. */
    public static int loadTexture(Bitmap bitmap, int slot) {
        int[] names = new int[1];
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + slot);
        GLES20.glGenTextures(1, names, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, names[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return names[0];
    }

    /** Binds the texture of slot to its unit and points the shader's sampler at it. */
    public static void bindTexture(int samplerLocation, int[] textureIds, int slot) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + slot);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[slot]);
        GLES20.glUniform1i(samplerLocation, slot);
    }

    /** Closes an asset stream once its image is decoded; a failed close or a null stream is ignored. */
    public static void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
