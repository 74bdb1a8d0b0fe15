/*
 * Backgammon settings against the computer, drawn with OpenGL. Five stored indexes, one per row of
 * KEYS, are read from SharedPreferences into SettingsRenderer.choice. The renderer draws each
 * row's label, chosen value and two arrows, plus Start and Statistics buttons. TouchHandler
 * converts touches to projection units and queues hit tests to the GL thread. Arrows cycle an
 * index there; Start and Statistics post back to the UI thread. Start saves the indexes and
 * launches ComputerGameActivity with extras converted from them, then finishes; Statistics opens
 * BackgammonActivity. SettingsRenderer also provides the shader, the 32-slot texture allocator and
 * the sprite helpers that BackgammonActivity reuses.
 */
package com.altelix.bomg;


import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;
import math.LayoutUtils;
import util.GlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Backgammon settings against the computer: level, match length, doubling cube, colour of the
 * player's checkers and board direction, each changed with its arrows. Start opens the game with
 * the five settings; Statistics opens the results screen.
 */
public class GameFourActivity extends Activity {

    /**
     * The preference file name, which also prefixes each key as PREFS + "_" + KEYS[i];
     * BluetoothGameActivity2 reads the same keys.
     */
    public static final String PREFS = "sharedPreferences_backgammon";
    /** Extra and preference key of each row, top to bottom. */
    public static final String[] KEYS = {"difficulty_level", "match_length", "doubling_cube_used", "color_for_pieces", "board_direction"};
    /**
     * LABELS and VALUES follow KEYS by index, and choice[i] is an index into VALUES[i].
     */
    public static final String[] LABELS = {"Level", "Match length", "Doubling cube", "Your checkers", "Board direction"};
    /**
     * For example, match length index 2 shows "5 points", and startGame sends it as 2*2+1 = 5.
     */
    public static final String[][] VALUES = {
            {"Easy", "Medium", "Hard"},
            {"1 point", "3 points", "5 points", "7 points", "9 points", "11 points", "13 points", "15 points"},
            {"Off", "On"},
            {"White", "Black"},
            {"Home on the right", "Home on the left"}};

    public GLSurfaceView glSurfaceView;
    public FrameLayout frameLayout;
    public SettingsRenderer renderer;
    /**
     * Set in onResume and cleared once Start or Statistics is released, so touches still queued do
     * nothing. Returning from the statistics screen resumes this activity and sets it again.
     */
    public boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        frameLayout = (FrameLayout) findViewById(R.id.gameFrameLayout);

        SharedPreferences sharedPref = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Stored as the index of the chosen value in its row; defaults: Medium, 3 points, cube on,
        // white, home on the right.
        int[] choice = new int[KEYS.length];
        // Stored indexes, not game values: 1, 1, 1, 0, 0 is Medium, 3 points, cube on, White, home
        // on the right.
        int[] defaults = {1, 1, 1, 0, 0};
        for (int i = 0; i < KEYS.length; i++) {
            choice[i] = sharedPref.getInt(PREFS + "_" + KEYS[i], defaults[i]);
        }

        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setEGLContextClientVersion(2);
        renderer = new SettingsRenderer(this, choice);
        glSurfaceView.setRenderer(renderer);
        glSurfaceView.setPreserveEGLContextOnPause(true);
        frameLayout.removeAllViews();
        frameLayout.addView(glSurfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The touch handler reads renderer and resumed, so it is attached only after both exist.
        glSurfaceView.setOnTouchListener(new TouchHandler());
    }

    @Override
    public void onPause() {
        if (glSurfaceView != null) {
            glSurfaceView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is set before the GL thread restarts so that queued touches are handled once
        // drawing resumes.
        resumed = true;
        if (glSurfaceView != null) {
            glSurfaceView.onResume();
        }
    }

    /** Saves the choices and opens the game with them as extras. */
    public void startGame() {
        // The renderer's own array, changed by arrow presses on the GL thread, is read here on the
        // UI thread.
        int[] choice = renderer.choice;
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < KEYS.length; i++) {
            editor.putInt(PREFS + "_" + KEYS[i], choice[i]);
        }
        // commit writes synchronously, so the indexes are stored before the game activity starts.
        editor.commit();
        Intent intent = new Intent(this, ComputerGameActivity.class);
        // The extras carry game values: level 1 to 3, odd match lengths 1 to 15, the cube as a
        // boolean, and colour and direction as 1 or 2.
        intent.putExtra(KEYS[0], choice[0] + 1);
        intent.putExtra(KEYS[1], 2 * choice[1] + 1);
        intent.putExtra(KEYS[2], choice[2] == 1);
        intent.putExtra(KEYS[3], choice[3] + 1);
        intent.putExtra(KEYS[4], choice[4] + 1);
        startActivity(intent);
        // Finishing keeps the settings screen off the back stack behind the game.
        finish();
    }

    /**
     * Hit tests and tints run on the GL thread, where the renderer reads them; the screen changes
     * are posted back to the UI thread.
     */
    public class TouchHandler implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final float x = LayoutUtils.toNormalized(event.getX(), glSurfaceView.getWidth(), 2, 1);
            final float y = -LayoutUtils.toNormalized(event.getY(), glSurfaceView.getHeight(), 2, 1) * renderer.aspectRatio;
            final int action = event.getActionMasked();
            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Touches are ignored before resume, after Start or Statistics, and before the
                    // first layout has built the buttons.
                    if (!resumed || !renderer.initialized) return;
                    int hit = renderer.buttonAt(x, y);
                    for (int i = 0; i < renderer.tints.length; i++) {
                        // Every tint is reset, then at most the button under the finger is marked
                        // pressed while the finger is down.
                        renderer.tints[i] = (i == hit && action != MotionEvent.ACTION_UP) ? ColorPalette.PRESSED : ColorPalette.WHITE;
                    }
                    // Nothing fires until release, and only over a button, so sliding off before
                    // lifting cancels the press.
                    if (action != MotionEvent.ACTION_UP || hit < 0) return;
                    if (hit < 2 * KEYS.length) {
                        // Arrows wrap around the row's values: even = left (previous), odd = right.
                        int row = hit / 2;
                        int n = VALUES[row].length;
                        // Adding n-1 instead of subtracting 1 keeps the result non-negative. With
                        // n = 3, a left press from 0 gives (0+2)%3 = 2, Hard, and a right press
                        // from 2 gives 0.
                        renderer.choice[row] = (renderer.choice[row] + (hit % 2 == 0 ? n - 1 : 1)) % n;
                    } else {
                        resumed = false;
                        // With five rows, hit 10 is Start and hit 11 is Statistics.
                        final boolean start = hit == 2 * KEYS.length;
                        // Activities are started on the UI thread because this code runs on the GL
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (start) {
                                    startGame();
                                } else {
                                    // This screen is not finished, so BACK from the statistics
                                    // returns to it.
                                    startActivity(new Intent(GameFourActivity.this, BackgammonActivity.class));
                                }
                            }
                        });
                    }
                }
            });
            return true;
        }
    }

    /**
     * The settings page. Its sprite helpers (a textured quad around its centre, asset and text
     * quads, drawing at a position with a tint) also serve the statistics page and the board.
     */
    public static class SettingsRenderer implements GLSurfaceView.Renderer {
        public Activity activity;
        public int screenWidth, screenHeight;
        /** height / width: x spans -1..1 and y spans -aspectRatio..aspectRatio. */
        public float aspectRatio;
        public final float[] projectionMatrix = new float[16];
        public final float[] mvpMatrix = new float[16];
        public int shaderProgram, matrixUniform, colorUniform, textureUniform, positionAttrib, texCoordAttrib;
        /**
         * Thirty-two texture slots: quad takes the lowest free one, and release frees it.
         * textureIds holds the GL texture name for each slot.
         */
        public boolean[] slotUsed = new boolean[32];
        public int[] textureIds = new int[32];
        public boolean initialized = false;

        public int[] choice;
        public Sprite background, title, arrow, startButton, statisticsButton;
        public Sprite[] labels;
        public Sprite[][] values;
        /** Centres: arrows (left, right per row), then Start, then Statistics. */
        public float[][] buttonPositions;
        public float[][] tints;
        /**
         * Height of one settings row in projection units, set once per layout.
         */
        public float rowHeight;

        public SettingsRenderer(Activity activity, int[] choice) {
            this.activity = activity;
            this.choice = choice;
            ThisApp app = (ThisApp) activity.getApplicationContext();
            screenWidth = app.screenSize[0];
            screenHeight = app.screenSize[1];
            // The ratio comes from app.screenSize, not from the surface size passed to
            // onSurfaceChanged.
            aspectRatio = (float) screenHeight / screenWidth;
            // One projection unit is the same length on both axes: x spans -1..1 and y spans
            // -aspectRatio..aspectRatio.
            Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -aspectRatio, aspectRatio, -1f, 1f);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A new context holds none of the textures, so onSurfaceChanged loads them again.
            initialized = false;
            // The earlier textures are gone with the old context, so every slot is marked free.
            slotUsed = new boolean[32];
            // The fragment shader multiplies each texel by u_Color, which is how the tint passed
            // to drawSprite colours a sprite.
            shaderProgram = LayoutUtils.createProgram(ColorPalette.CLEAR[0], ColorPalette.CLEAR[1], ColorPalette.CLEAR[2], ColorPalette.CLEAR[3],
                    GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    "uniform mat4 u_Matrix;\nattribute vec4 a_Position;\nattribute vec2 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\n"
                            + "void main() {\n    v_TextureCoordinates = a_TextureCoordinates;\n    gl_Position = u_Matrix * a_Position;\n}",
                    "precision mediump float;\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\nvarying vec2 v_TextureCoordinates;\n"
                            + "void main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");
            // Locations are looked up once per program and used by every drawSprite.
            matrixUniform = GLES20.glGetUniformLocation(shaderProgram, "u_Matrix");
            colorUniform = GLES20.glGetUniformLocation(shaderProgram, "u_Color");
            textureUniform = GLES20.glGetUniformLocation(shaderProgram, "u_TextureUnit");
            positionAttrib = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
            texCoordAttrib = GLES20.glGetAttribLocation(shaderProgram, "a_TextureCoordinates");
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // Later calls only reset the viewport; textures are built once per context.
            if (initialized) return;
            background = quad(asset("common/wooden-background.jpg"), 2, 2 * aspectRatio);
            title = text("Backgammon", 0.9f, 0.16f);
            arrow = assetQuad("common/arrow-button.png", 0.16f);
            startButton = assetQuad("common/start-button.png", 0.8f);
            statisticsButton = assetQuad("common/statistics-button.png", 0.8f);
            int rows = KEYS.length;
            labels = new Sprite[rows];
            values = new Sprite[rows][];
            // Two arrows per row plus Start and Statistics: 12 entries for five rows. tints has
            // the same layout.
            buttonPositions = new float[2 * rows + 2][];
            tints = new float[2 * rows + 2][];
            // Rows share the space between the title and the two buttons at the bottom.
            rowHeight = Math.min(0.4f, (2 * aspectRatio - 1.2f) / rows);
            for (int i = 0; i < rows; i++) {
                labels[i] = text(LABELS[i], 1.2f, 0.07f);
                values[i] = new Sprite[VALUES[i].length];
                for (int j = 0; j < VALUES[i].length; j++) {
                    values[i][j] = text(VALUES[i][j], 1.2f, 0.08f);
                }
                // Arrows and the value text share a y 0.09 below the row centre, and the label
                // sits 0.04 above it.
                float y = rowY(i) - 0.09f;
                buttonPositions[2 * i] = new float[]{-0.75f, y};
                buttonPositions[2 * i + 1] = new float[]{0.75f, y};
            }
            // Start sits 0.5 above the bottom edge and Statistics 0.2 above it.
            buttonPositions[2 * rows] = new float[]{0, -aspectRatio + 0.5f};
            buttonPositions[2 * rows + 1] = new float[]{0, -aspectRatio + 0.2f};
            for (int i = 0; i < tints.length; i++) tints[i] = ColorPalette.WHITE;
            initialized = true;
        }

        public float rowY(int row) {
            // With aspectRatio 2 and rowHeight 0.4, row 0 is centred at 2-0.35-0.2 = 1.45 and row
            // 4 at -0.15.
            return aspectRatio - 0.35f - (row + 0.5f) * rowHeight;
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawSprite(background, ColorPalette.WHITE, 0, 0);
            drawSprite(title, ColorPalette.WHITE, 0, aspectRatio - 0.15f);
            for (int i = 0; i < KEYS.length; i++) {
                drawSprite(labels[i], ColorPalette.WHITE, 0, rowY(i) + 0.04f);
                // choice[i] must be a valid index into VALUES[i], since it picks the value sprite
                // directly.
                drawSprite(values[i][choice[i]], ColorPalette.WHITE, 0, rowY(i) - 0.09f);
                drawSprite(arrow, tints[2 * i], buttonPositions[2 * i][0], buttonPositions[2 * i][1]);
                drawSprite(arrow, tints[2 * i + 1], buttonPositions[2 * i + 1][0], buttonPositions[2 * i + 1][1]);
            }
            int n = 2 * KEYS.length;
            drawSprite(startButton, tints[n], buttonPositions[n][0], buttonPositions[n][1]);
            drawSprite(statisticsButton, tints[n + 1], buttonPositions[n + 1][0], buttonPositions[n + 1][1]);
        }

        /** The index into buttonPositions of the button under (x, y), or -1. */
        public int buttonAt(float x, float y) {
            for (int i = 0; i < buttonPositions.length; i++) {
                // Arrow entries are tested with the arrow's size, and both bottom buttons with
                // startButton's size.
                Sprite s = i < 2 * KEYS.length ? arrow : startButton;
                // The first entry whose box contains the point wins, in buttonPositions order.
                if (hits(s, buttonPositions[i], x, y)) return i;
            }
            return -1;
        }

        public static boolean hits(Sprite sprite, float[] position, float x, float y) {
            // The box is centred on position, and the comparisons are strict, so a touch exactly
            // on an edge misses.
            return Math.abs(x - position[0]) < sprite.width / 2 && Math.abs(y - position[1]) < sprite.height / 2;
        }

        public final void drawSprite(Sprite sprite, float[] color, float x, float y) {
            GLES20.glUseProgram(shaderProgram);
            // mvpMatrix is the projection translated by (x, y), so the origin-centred quad is
            // drawn centred at that point.
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0);
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
            GlUtil.bindVertexAttributes(sprite.vertices, positionAttrib, texCoordAttrib);
            TextureLoader.bindTexture(textureUniform, textureIds, sprite.textureId);
            GLES20.glUniform4fv(colorUniform, 1, color, 0);
            // Six vertices make the quad's two triangles.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        public final Bitmap asset(String path) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false decodes at the image's own pixel size, without density scaling.
            options.inScaled = false;
            try (InputStream stream = activity.getAssets().open(path)) {
                return BitmapFactory.decodeStream(stream, null, options);
            } catch (IOException e) {
                // A missing or unreadable asset becomes an unchecked exception with the path as
                // its message.
                throw new IllegalStateException(path, e);
            }
        }

        /** An asset as a quad of the given width, in the image's proportions. */
        public final Sprite assetQuad(String path, float width) {
            Bitmap bitmap = asset(path);
            // For example, a 200x100 image at width 0.8 gets height 0.4.
            return quad(bitmap, width, width * bitmap.getHeight() / bitmap.getWidth());
        }

        /** One line of white text, at most maxWidth wide and height high. */
        public final Sprite text(String text, float maxWidth, float height) {
            Bitmap bitmap = GlUtil.createTextBitmap(text, 24, Color.WHITE, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);
            // The width follows the bitmap's proportions at the requested height; if that is too
            // wide, both sides shrink. For example, 400x40 at height 0.08 gives width 0.8, and
            // maxWidth 0.4 turns that into 0.4 by 0.04.
            float width = height * bitmap.getWidth() / bitmap.getHeight();
            if (width > maxWidth) {
                height *= maxWidth / width;
                width = maxWidth;
            }
            return quad(bitmap, width, height);
        }

        /** Uploads the bitmap into a free slot and recycles it; the quad is centred on (0, 0). */
        public final Sprite quad(Bitmap bitmap, float width, float height) {
            Sprite sprite = new Sprite();
            sprite.width = width;
            sprite.height = height;
            float w = width / 2, h = height / 2;
            // Each vertex is x, y, u, v; 24 floats at 4 bytes each fill 96 bytes. The top edge
            // uses v = 0 because bitmap rows run top to bottom.
            sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), new float[]{
                    -w, -h, 0f, 1f, w, -h, 1f, 1f, w, h, 1f, 0f,
                    -w, -h, 0f, 1f, w, h, 1f, 0f, -w, h, 0f, 0f});
            int slot = 0;
            while (slotUsed[slot]) slot++;
            slotUsed[slot] = true;
            sprite.textureId = slot;
            // drawSprite finds the GL texture through this slot, so textureId holds the slot, not
            // the GL name.
            textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
            // The bitmap is recycled after upload, so callers must not use it afterwards.
            bitmap.recycle();
            return sprite;
        }

        /** Frees the sprite's texture slot, for sprites that are replaced while the screen runs. */
        public final void release(Sprite sprite) {
            if (sprite == null) return;
            // Deletes the GL texture stored at the sprite's slot, so this must run on the GL
            // thread. The slot then becomes the next one quad can take.
            GLES20.glDeleteTextures(1, textureIds, sprite.textureId);
            slotUsed[sprite.textureId] = false;
        }
    }
}
