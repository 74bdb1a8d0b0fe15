/*
 * Asks for a player name on an OpenGL screen and stores it, with an Android EditText laid over a
 * GLSurfaceView that draws the background, the question and a Confirm button. Touches are read on
 * the UI thread, together with the field's trimmed text, and then handed to the GL thread through
 * queueEvent. There they are hit-tested against Confirm using the renderer's sprites. A usable
 * name is committed to the preferences, the lobby activity is started with the same game index,
 * and this screen finishes. NameRenderer builds its sprites once per GL context and redraws all
 * three every frame.
 */
package com.altelix.bomg;


import android.app.Activity;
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.stats.NameTextWatcher;
import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;
import math.LayoutUtils;
import util.GlUtil;

/**
 * Asks once for the name that the other devices list this player under in two-device games, keeps
 * it in plain SharedPreferences, then opens the Bluetooth lobby of the game picked before. Confirm
 * works only while the name has a non-blank character (NameTextWatcher greys it out otherwise).
 */
public class NameEntryActivity extends Activity {

    public static final String PREFERENCES = "sharedPreferences_player";
    public static final String NAME_KEY = PREFERENCES + "_name";

    public GLSurfaceView glSurfaceView;
    public NameRenderer renderer;
    public EditText nameEditText;
    public int gameIndex;
    /**
     * Set by onResume and cleared by the first accepted Confirm, so a second release queued before
     * finish() takes effect cannot store the name or start the lobby twice.
     */
    public boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_entry);
        gameIndex = getIntent().getIntExtra("SELECTED_GAME_INDEX", 0);

        glSurfaceView = new GLSurfaceView(this);
        glSurfaceView.setEGLContextClientVersion(2);
        renderer = new NameRenderer(this);
        glSurfaceView.setRenderer(renderer);
        // Keeps the context and its textures across a pause where the device allows it; when it is
        // lost anyway, onSurfaceCreated clears initialized so they are rebuilt.
        glSurfaceView.setPreserveEGLContextOnPause(true);
        FrameLayout gameLayout = findViewById(R.id.gameFrameLayout);
        gameLayout.removeAllViews();
        gameLayout.addView(glSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        glSurfaceView.setOnTouchListener(new ConfirmTouchListener());

        nameEditText = findViewById(R.id.nameEditText);
        nameEditText.addTextChangedListener(new NameTextWatcher(this));
    }

    @Override
    public void onPause() {
        glSurfaceView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        glSurfaceView.onResume();
    }

    /** A release on Confirm with a usable name keeps the name and opens the lobby. */
    public class ConfirmTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event == null)
                return false;
            // Down and move events are still consumed, because without claiming ACTION_DOWN the
            // view would not receive the matching ACTION_UP.
            if (event.getActionMasked() != MotionEvent.ACTION_UP)
                return true;
            final float x = LayoutUtils.toNormalized(event.getX(), glSurfaceView.getWidth(), 2, 1);
            // Screen y grows downward while GL y grows upward, so the value is negated and scaled
            // into the projection's vertical range of ±aspectRatio.
            final float y = -LayoutUtils.toNormalized(event.getY(), glSurfaceView.getHeight(), 2, 1) * renderer.aspectRatio;
            // The text is read here, on the UI thread that owns the field
            final String name = nameEditText.getText().toString().trim();

            glSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Runs on the GL thread, where confirmButton and confirmPosition are written,
                    // so the hit test sees the sprites of the current context; before
                    // onSurfaceChanged has run, the test is simply false.
                    if (!resumed || !renderer.isTouchingConfirmButton(x, y) || name.length() == 0)
                        return;
                    resumed = false;
                    SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
                    editor.putString(NAME_KEY, name);
                    // commit() writes synchronously, so the name is on disk before the lobby
                    // activity is started.
                    editor.commit();

                    Intent intent = new Intent(NameEntryActivity.this, MultiPlayerActivity.class);
                    intent.putExtra("SELECTED_GAME_INDEX", gameIndex);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so BACK from the lobby
                    // does not return to name entry.
                    finish();
                }
            });
            return true;
        }
    }

    /** The wooden background, the question above the text field and Confirm below it. */
    public static class NameRenderer implements GLSurfaceView.Renderer {

        public final Activity activity;

        /** WHITE while the name can be confirmed, DIM while it is blank. */
        public volatile float[] confirmButtonColor = ColorPalette.DIM;

        public Sprite background, question, confirmButton;
        public float[] questionPosition, confirmPosition;
        public float aspectRatio;
        public int screenWidth;

        public final float[] projectionMatrix = new float[16];
        public final float[] mvpMatrix = new float[16];
        public int shaderProgram, matrixUniform, colorUniform, textureUniform, positionAttrib, texCoordAttrib;
        public final int[] textureIds = new int[3];
        public boolean initialized = false;

        public NameRenderer(Activity activity) {
            this.activity = activity;
            ThisApp app = (ThisApp) activity.getApplicationContext();
            screenWidth = app.screenSize[0];
            // Height over width, e.g. 1080x1920 gives about 1.78; the projection then spans x from
            // -1 to 1 and y from -1.78 to 1.78, so one unit has the same length in pixels on both
            // axes.
            aspectRatio = (float) app.screenSize[1] / screenWidth;
            Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -aspectRatio, aspectRatio, -1f, 1f);
        }

        public boolean isTouchingConfirmButton(float x, float y) {
            // Strict comparisons exclude the edge itself: a 0.6-wide button centred at x 0 accepts
            // x from just above -0.3 to just below 0.3.
            return confirmButton != null && Math.abs(x - confirmPosition[0]) < confirmButton.width / 2
                    && Math.abs(y - confirmPosition[1]) < confirmButton.height / 2;
        }

        @Override
        public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
            // A new context holds none of the textures, so onSurfaceChanged loads them again.
            initialized = false;
            shaderProgram = LayoutUtils.createProgram(
                    ColorPalette.CLEAR[0], ColorPalette.CLEAR[1], ColorPalette.CLEAR[2], ColorPalette.CLEAR[3],
                    GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND,
                    GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    "uniform mat4 u_Matrix;\nattribute vec4 a_Position;\nattribute vec2 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    v_TextureCoordinates = a_TextureCoordinates;\n    gl_Position = u_Matrix * a_Position;\n}",
                    "precision mediump float;\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");
            matrixUniform = GLES20.glGetUniformLocation(shaderProgram, "u_Matrix");
            colorUniform = GLES20.glGetUniformLocation(shaderProgram, "u_Color");
            textureUniform = GLES20.glGetUniformLocation(shaderProgram, "u_TextureUnit");
            positionAttrib = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
            texCoordAttrib = GLES20.glGetAttribLocation(shaderProgram, "a_TextureCoordinates");
        }

        @Override
        public void onSurfaceChanged(GL10 glUnused, int width, int height) {
            // The viewport follows every size change, but the sprites are built only once per
            // context.
            GLES20.glViewport(0, 0, width, height);
            if (initialized)
                return;
            try {
                // Texture slots are fixed per sprite: 0 for the background, 1 for the question, 2
                // for Confirm, matching the three entries of textureIds.
                background = createSprite(loadBitmap("common/wooden-background.jpg"), 0, 2, 2 * aspectRatio);
                Bitmap confirm = loadBitmap("common/confirm-button.png");
                // The height is read before createSprite recycles the bitmap and keeps the image's
                // proportions, e.g. a 300x100 image gives 0.6 by 0.2.
                confirmButton = createSprite(confirm, 2, 0.6f, 0.6f * confirm.getHeight() / confirm.getWidth());
            } catch (IOException ignored) {
            }
            Bitmap text = GlUtil.createTextBitmap("Enter your name:", 22, Color.WHITE, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);
            // Two units of width cover screenWidth pixels, so the text keeps its pixel size; 540
            // px on a 1080 px screen becomes 1.0 unit.
            question = createSprite(text, 1, text.getWidth() * 2f / screenWidth, text.getHeight() * 2f / screenWidth);
            questionPosition = new float[]{0, 0.25f * aspectRatio};
            confirmPosition = new float[]{0, -0.3f * aspectRatio};
            initialized = true;
        }

        @Override
        public void onDrawFrame(GL10 glUnused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawSprite(background, ColorPalette.WHITE, 0, 0);
            drawSprite(question, ColorPalette.WHITE, questionPosition[0], questionPosition[1]);
            drawSprite(confirmButton, confirmButtonColor, confirmPosition[0], confirmPosition[1]);
        }

        public Bitmap loadBitmap(String file) throws IOException {
            InputStream in = activity.getAssets().open(file);
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Asset pixels are decoded without density scaling, so the sizes read from the
                // bitmap are the file's own.
                options.inScaled = false;
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }

        /** A quad of width x height centred on its origin, its texture in slot. */
        public Sprite createSprite(Bitmap bitmap, int slot, float width, float height) {
            Sprite sprite = new Sprite();
            sprite.width = width;
            sprite.height = height;
            float w = width / 2, h = height / 2;
            // 96 bytes hold 24 floats: six vertices of x, y, u, v for two triangles. v is 1 at the
            // bottom because bitmap rows run top-down.
            sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), new float[]{
                    -w, -h, 0f, 1f, w, -h, 1f, 1f, w, h, 1f, 0f,
                    -w, -h, 0f, 1f, w, h, 1f, 0f, -w, h, 0f, 0f});
            // textureId holds the slot, not the GL name; drawSprite looks the GL name up in
            // textureIds through that slot.
            sprite.textureId = slot;
            textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
            // The bitmap is recycled after upload, so callers must read anything they need from it
            // first.
            bitmap.recycle();
            return sprite;
        }

        public void drawSprite(Sprite sprite, float[] color, float x, float y) {
            GLES20.glUseProgram(shaderProgram);
            // Writes projection times translation into mvpMatrix and leaves projectionMatrix
            // unchanged for the next sprite.
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0);
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
            GlUtil.bindVertexAttributes(sprite.vertices, positionAttrib, texCoordAttrib);
            TextureLoader.bindTexture(textureUniform, textureIds, sprite.textureId);
            GLES20.glUniform4fv(colorUniform, 1, color, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
    }
}
