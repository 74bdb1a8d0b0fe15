/*
 * A chess settings screen drawn entirely with OpenGL ES 2.0. onCreate reads the saved level and
 * piece color and hands them to RefreshTask, which runs on the GL thread and builds its sprites
 * and layout once per EGL context. TouchHandler turns each touch into projection units on the UI
 * thread, then queues a Runnable to the GL thread. That Runnable changes the renderer's public
 * tint, difficulty and color fields that onDrawFrame reads, so those fields are only written on
 * the GL thread. The start button saves both values, launches AiGameActivity with them as extras
 * and finishes. The resumed flag gates every queued touch.
 */
package com.altelix.bomg;

import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;
import math.LayoutUtils;
import util.GlUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The activity owns the GL view, its renderer and its touch listener, and wires them together in
 * onCreate; nothing is drawn with ordinary Android views.
 */
public class GameOneActivity extends Activity {

    /**
     * Created in onCreate and placed as the only child of the frame layout; TouchHandler reads its
     * width and height to scale touch positions.
     */
    public GLSurfaceView surfaceView;
    public RefreshTask renderer;
    public FrameLayout frameLayout;
    public TouchHandler touchHandler;

    /**
     * Only onResume sets this true, and only a start-button release sets it false; queued touch
     * Runnables return at once while it is false, so taps that arrive before the first resume, or
     * after start, change nothing.
     */
    public boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Always the plain layout, with no frame resizing; RefreshTask takes its aspect ratio from
        // app.screenSize rather than from this view.
        setContentView(R.layout.activity_game);

        frameLayout = findViewById(R.id.gameFrameLayout);

        surfaceView = new GLSurfaceView(this);
        // The renderer compiles GLES20 shaders, so a version 2 context is required, and it must be
        // requested before setRenderer.
        surfaceView.setEGLContextClientVersion(2);

        SharedPreferences preferences = getSharedPreferences(
                "sharedPreferences_chess", Context.MODE_PRIVATE);

        // With nothing saved, the level defaults to 1 (Easy) and the color to 0, which draws the
        // white king.
        int difficultyLevel = preferences.getInt("sharedPreferences_chess_level", 1);

        int colorForPieces = preferences.getInt("sharedPreferences_chess_color_for_pieces", 0);

        renderer = new RefreshTask(this, difficultyLevel, colorForPieces);

        // setRenderer starts the GL thread, so the renderer must be fully constructed first; its
        // constructor already has the projection matrix ready.
        surfaceView.setRenderer(renderer);

        // Asks to keep the EGL context across a pause; if the context is lost anyway,
        // onSurfaceCreated runs again, clears layoutReady and every texture is loaded again.
        surfaceView.setPreserveEGLContextOnPause(true);

        // Empties the frame first, so the GL view is its only child and fills it.
        frameLayout.removeAllViews();
        frameLayout.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        touchHandler = new TouchHandler();
        surfaceView.setOnTouchListener(touchHandler);
    }

    @Override
    public void onPause() {
        // The null check keeps a pause before onCreate has built the view from throwing.
        if (surfaceView != null) {
            surfaceView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Set after super.onResume, so the queued touch work is accepted from now on.
        resumed = true;

        if (surfaceView != null) {
            surfaceView.onResume();
        }
    }

    /**
     * The renderer owns all GL state: the shader program, the sprites with their texture slots and
     * the layout positions in projection units. Its fields are read by onDrawFrame and changed by
     * TouchHandler's queued Runnables, and all of these run on the GL thread.
     */
    public static class RefreshTask implements GLSurfaceView.Renderer {

        /**
         * These static sizes are shared by every instance. onSurfaceChanged overwrites
         * titleHeight, rowGap, buttonGap, rowHeight and labelWidth, so the initial values apply
         * only before the first layout. valueWidth is never reassigned, so it stays 0.45.
         */
        public static float titleHeight = 0.2f;
        public static float rowGap = 0.05f;
        public static float buttonGap = 0.05f;
        public static float rowHeight = 0.2f;
        public static float labelWidth = 0.55f;
        public static float valueWidth = 0.90f * 0.50f;

        /**
         * These sizes are in projection units and are set on the first onSurfaceChanged; the hit
         * tests read them.
         */
        public float arrowWidth;
        public float arrowHeight;
        public float startButtonWidth;

        public Activity activity;
        public int screenWidth;
        public int screenHeight;
        public float aspectRatio = 1.0f;

        public Sprite background;
        public Sprite title;
        public Sprite levelLabel;
        public Sprite levelValue;
        public Sprite colorLabel;
        public Sprite whiteKing;
        public Sprite blackKing;
        public Sprite arrowButton;
        public Sprite startButton;

        /**
         * Each array holds a sprite's centre (x, y) in projection units. They stay null until the
         * first layout, which is why every hit test checks for null.
         */
        public float[] titlePos;
        public float[] startButtonPos;
        public float[] levelLabelPos;
        public float[] levelValuePos;
        public float[] levelLeftArrowPos;
        public float[] levelRightArrowPos;
        public float[] colorLabelPos;
        public float[] kingPos;
        public float[] colorLeftArrowPos;
        public float[] colorRightArrowPos;

        /**
         * Each tint is multiplied into its texture by the fragment shader. The touch Runnable
         * swaps in ColorPalette.WHITE or ColorPalette.PRESSED by reference.
         */
        public float[] levelLeftArrowTint = ColorPalette.WHITE;
        public float[] levelRightArrowTint = ColorPalette.WHITE;
        /**
         * The black king is drawn at 65% grey on every channel, with full alpha.
         */
        public float[] blackKingTint = {0.65f, 0.65f, 0.65f, 1.0f};
        public float[] colorLeftArrowTint = ColorPalette.WHITE;
        public float[] colorRightArrowTint = ColorPalette.WHITE;
        public float[] startButtonTint = ColorPalette.WHITE;

        public final float[] identityMatrix = new float[16];
        /**
         * mvpMatrix is scratch space: each draw call rebuilds it from projectionMatrix before it
         * uploads the matrix.
         */
        public final float[] mvpMatrix = new float[16];
        public final float[] projectionMatrix = new float[16];

        /**
         * difficulty steps within 1..3 (Easy, Medium, Hard). colorForPieces 0 draws the white
         * king, and any other value draws the black one.
         */
        public int difficulty = 1;
        public int colorForPieces = 0;

        /**
         * The program handle and the shader locations are filled in onSurfaceCreated and used by
         * both draw methods.
         */
        public int program;
        public int matrixLocation;
        public int colorLocation;
        public int textureLocation;
        public int positionLocation;
        public int texCoordLocation;

        // Texture slot allocator
        public boolean[] freeTextureSlots = new boolean[32];
        /**
         * A sprite's textureId is the slot index, not a GL texture name; the drawing code looks up
         * the GL name in textureIds[slot].
         */
        public int[] textureIds = new int[32];

        /**
         * Cleared by onSurfaceCreated and set at the end of a successful layout, so layout and
         * textures are rebuilt only once per EGL context.
         */
        public boolean layoutReady = false;

        public RefreshTask(Activity activity, int difficultyLevel,
                int colorForPieces) {

            this.activity = activity;
            this.difficulty = difficultyLevel;
            this.colorForPieces = colorForPieces;

            ThisApp app = (ThisApp) activity.getApplicationContext();

            // Index 0 is used as the width and index 1 as the height.
            int[] displaySize = app.screenSize;

            screenWidth = displaySize[0];

            screenHeight = displaySize[1];

            // In projection units, x spans -1..1 across the width and y spans
            // -aspectRatio..aspectRatio, so one unit is screenWidth/2 pixels on both axes. A
            // 1080x2160 display gives aspectRatio 2 and y in -2..2. This ratio comes from
            // app.screenSize, not from the surface size passed to onSurfaceChanged.
            aspectRatio = ((float) screenHeight) / screenWidth;

            // Near and far are -1 and 1, so sprites drawn at z = 0 fall inside the volume.
            Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f,
                    -aspectRatio, aspectRatio, -1.0f, 1.0f);

            Matrix.setIdentityM(identityMatrix, 0);
        }

        @Override
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {

            // A new context holds none of the earlier textures, so the layout is built again.
            layoutReady = false;

            // The vertex shader passes the texture coordinates through and places each vertex with
            // u_Matrix, which is projection times translation, plus rotation when a sprite is
            // rotated.
            String vertexString =
                "uniform mat4 u_Matrix;\n" +
                "\n" +
                "attribute vec4 a_Position;  \n" +
                "attribute vec2 a_TextureCoordinates;\n" +
                "\n" +
                "varying vec2 v_TextureCoordinates;\n" +
                "\n" +
                "void main()                    \n" +
                "{                            \n" +
                "    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n" +
                "    gl_Position = u_Matrix * a_Position;    \n" +
                "}";

            // The fragment colour is the texel times u_Color, so a WHITE tint leaves the texture
            // unchanged and other tints darken or recolour it.
            String fragmentString =
                "precision mediump float; \n" +
                "      \t \t\t\t\t\n" +
                "uniform sampler2D u_TextureUnit;\n" +
                "uniform vec4 u_Color;\n" +
                "\n" +
                "varying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n" +
                "  \n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n" +
                "}";

            // Builds the program from the two shader sources; the other arguments are a clear
            // colour plus GLES20 capability and blend-factor constants, which LayoutUtils applies.
            program = LayoutUtils.createProgram(0.0f, 0.0f, 0.0f, 0.0f,
                    GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND,
                    GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    vertexString, fragmentString);

            // These lookups need the linked program, and the strings must match the identifiers in
            // the shader sources above.
            matrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");

            colorLocation = GLES20.glGetUniformLocation(program, "u_Color");

            textureLocation = GLES20.glGetUniformLocation(program, "u_TextureUnit");

            positionLocation = GLES20.glGetAttribLocation(program, "a_Position");

            texCoordLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
        }

        @Override
        public void onSurfaceChanged(GL10 unused, int width, int height) {

            // The viewport is reset on every call, including the early return below.
            GLES20.glViewport(0, 0, width, height);

            // Layout and textures are built only on the first call for each EGL context. Later
            // calls only reset the viewport, so the textures loaded below must survive in the
            // kept EGL context.
            if (layoutReady) {
                return;
            }

            // startButtonWidth follows the screen shape: 0.5 up to a ratio of 1, then 0.15 × ratio
            // + 0.35, which meets both ends continuously (0.5 at 1, 0.65 at 2), and 0.65 beyond 2.
            // A ratio of 1.5 gives 0.575.
            if (aspectRatio <= 1.0f) {
                startButtonWidth = 0.5f;
            } else {
                if (aspectRatio > 2.0f) {
                    startButtonWidth = 0.65f;
                } else {
                    startButtonWidth = aspectRatio * 0.15f + 0.35f;
                }
            }

            // The arrow and title sizes scale with the start button: for 0.575, arrowWidth is
            // 0.18975 and titleHeight is 0.20125.
            arrowWidth = 0.33f * startButtonWidth;

            titleHeight = 0.35f * startButtonWidth;

            labelWidth = LayoutUtils.remainingWidth(arrowWidth, 2.0f, 0.9375f * 2.0f, 0.5f);

            // rowHeight uses the same piecewise scheme, from 0.2 at a ratio of 1 to 0.35 at 2; a
            // ratio of 1.5 gives 0.275, and so a rowGap and buttonGap of 0.06875 each.
            if (aspectRatio <= 1.0f) {
                rowHeight = 0.2f;
            } else {
                if (aspectRatio > 2.0f) {
                    rowHeight = 0.35f;
                } else {
                    rowHeight = aspectRatio * 0.15f + 0.05f;
                }
            }

            rowGap = 0.25f * rowHeight;
            buttonGap = 0.25f * rowHeight;

            // Every slot is marked free before loading, so the lowest-first allocator hands out
            // slots in load order: background 0, title 1, level label 2, level value 3, color
            // label 4, white king 5, black king 6, arrow 7, start button 8.
            for (int i = 0; i < freeTextureSlots.length; ++i) {
                freeTextureSlots[i] = true;
            }

            AssetManager assetManager = activity.getAssets();

            InputStream openImage = null;

            // A single stream variable serves each asset in turn: each stream is closed before the
            // next is opened, and finally closes the last one. An IOException ends loading at the
            // failing asset with no message, and the sprites after it are not loaded in this pass.
            try {
                openImage = assetManager.open("common/wooden-background.jpg");
                background = loadBackground(openImage);

                title = createTitleSprite();

                levelLabel = createTextSprite("Level:", 23, labelWidth, rowHeight);

                levelValue = createTextSprite(difficultyName(difficulty), 22, valueWidth, rowHeight);

                colorLabel = createTextSprite("Your Color:", 23, labelWidth, rowHeight);

                TextureLoader.closeQuietly(openImage);
                openImage = assetManager.open("chess/white-king.png");
                whiteKing = loadKingSprite(openImage);

                TextureLoader.closeQuietly(openImage);
                openImage = assetManager.open("chess/black-king.png");
                blackKing = loadKingSprite(openImage);

                TextureLoader.closeQuietly(openImage);
                openImage = assetManager.open("common/arrow-button.png");
                arrowButton = loadImageSprite(openImage, arrowWidth);

                TextureLoader.closeQuietly(openImage);
                openImage = assetManager.open("common/start-button.png");
                startButton = loadImageSprite(openImage, startButtonWidth);
            } catch (IOException e) {
                /* ignore */
            } finally {
                TextureLoader.closeQuietly(openImage);
            }

            // The arrow's height follows from its image's aspect ratio in loadImageSprite; the hit
            // tests use it.
            arrowHeight = arrowButton.height;

            float xPos, yPos;

            xPos = 0;
            // The y values are built downward from the top edge at +aspectRatio; the title's
            // centre is half its height below the top, so it touches the edge.
            yPos = aspectRatio - (title.height / 2);
            titlePos = new float[]{ xPos, yPos };

            // The left column starts at x = -0.95, leaving a 0.05 margin, and each label is
            // centred half its width in from there.
            xPos = -0.95f + levelLabel.width / 2;
            yPos = aspectRatio - title.height - rowGap - rowHeight / 2;
            levelLabelPos = new float[]{ xPos, yPos };

            // The level row is packed from the right margin at 0.95. The right arrow's centre is
            // half an arrow in, and the value's centre is 0.25 left of the right arrow's left
            // edge. The left arrow sits a further 0.5 and half an arrow left. With arrowWidth 0.19
            // the centres are 0.165, 0.51 and 0.855.
            xPos = 0.95f - 3 * arrowWidth / 2 - 0.5f;
            yPos = levelLabelPos[1];
            levelLeftArrowPos = new float[]{ xPos, yPos };

            xPos = 0.95f - arrowWidth - 0.25f;
            yPos = levelLabelPos[1];
            levelValuePos = new float[]{ xPos, yPos };

            xPos = 0.95f - arrowWidth / 2;
            yPos = levelLabelPos[1];
            levelRightArrowPos = new float[]{ xPos, yPos };

            xPos = -0.95f + colorLabel.width / 2;
            // The color row sits 0.05 below the level row's bottom edge and is centred on the
            // king's height, since the king is its tallest item.
            yPos = levelLabelPos[1] - rowHeight / 2 - 0.05f - whiteKing.height / 2;
            colorLabelPos = new float[]{ xPos, yPos };

            xPos = levelLeftArrowPos[0];
            yPos = colorLabelPos[1];
            colorLeftArrowPos = new float[]{ xPos, yPos };

            xPos = levelValuePos[0];
            // The king is raised by an eighth of its height relative to the color label and its
            // arrows.
            yPos = colorLabelPos[1] + whiteKing.height / 8;
            kingPos = new float[]{ xPos, yPos };

            xPos = levelRightArrowPos[0];
            yPos = colorLabelPos[1];
            colorRightArrowPos = new float[]{ xPos, yPos };

            xPos = 0;
            // startButtonWidth / 4 is taken as half the button's height, here and in
            // hitStartButton. This matches the drawn sprite only when the start image is twice as
            // wide as it is tall.
            yPos = colorLabelPos[1] - whiteKing.height / 2 - buttonGap - startButtonWidth / 4;
            startButtonPos = new float[]{ xPos, yPos };

            // Set last, so an exception above leaves it false and the next onSurfaceChanged tries
            // the whole layout again.
            layoutReady = true;
        }

        @Override
        public void onDrawFrame(GL10 unused) {

            // Every frame redraws everything back to front, so the background goes first and the
            // later sprites blend over it.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            drawSprite(background, ColorPalette.WHITE, 0, 0);

            drawSprite(title, ColorPalette.WHITE, titlePos[0], titlePos[1]);

            drawSprite(levelLabel, ColorPalette.WHITE, levelLabelPos[0], levelLabelPos[1]);

            drawSprite(levelValue, ColorPalette.WHITE, levelValuePos[0], levelValuePos[1]);

            // The one arrow texture serves all four arrows: rotated 180° for the left level arrow,
            // and ±90° for the color arrows.
            drawRotatedSprite(arrowButton, levelLeftArrowTint, levelLeftArrowPos[0],
                    levelLeftArrowPos[1], 180, 0, 0, 1);

            drawSprite(arrowButton, levelRightArrowTint, levelRightArrowPos[0],
                    levelRightArrowPos[1]);

            drawSprite(colorLabel, ColorPalette.WHITE, colorLabelPos[0], colorLabelPos[1]);

            // Only the king for the current color is drawn; both textures stay loaded, so toggling
            // needs no GL work.
            if (colorForPieces == 0) {
                drawSprite(whiteKing, ColorPalette.WHITE, kingPos[0], kingPos[1]);
            } else {
                drawSprite(blackKing, blackKingTint, kingPos[0], kingPos[1]);
            }

            drawRotatedSprite(arrowButton, colorLeftArrowTint, colorLeftArrowPos[0],
                    colorLeftArrowPos[1], 90, 0, 0, 1);

            drawRotatedSprite(arrowButton, colorRightArrowTint, colorRightArrowPos[0],
                    colorRightArrowPos[1], -90, 0, 0, 1);

            drawSprite(startButton, startButtonTint, startButtonPos[0], startButtonPos[1]);
        }

        /**
         * Each hit test is a strict box around the sprite centre in projection units, so a point
         * exactly on an edge misses. Before the layout exists, every test returns false.
         */
        public boolean hitLevelLeftArrow(float x, float y) {

            if (arrowButton == null || levelLeftArrowPos == null) {
                return false;
            }

            if (Math.abs(x - levelLeftArrowPos[0]) < arrowWidth / 2 &&
                    Math.abs(y - levelLeftArrowPos[1]) < arrowHeight / 2) {

                return true;
            }

            return false;
        }

        public boolean hitLevelRightArrow(float x, float y) {

            if (arrowButton == null || levelRightArrowPos == null) {
                return false;
            }

            if (Math.abs(x - levelRightArrowPos[0]) < arrowWidth / 2 &&
                    Math.abs(y - levelRightArrowPos[1]) < arrowHeight / 2) {

                return true;
            }

            return false;
        }

        public boolean hitColorLeftArrow(float x, float y) {

            if (arrowButton == null || colorLeftArrowPos == null) {
                return false;
            }

            // The color arrows are drawn rotated 90°, so their on-screen box has width and height
            // swapped: arrowHeight bounds x and arrowWidth bounds y.
            if (Math.abs(x - colorLeftArrowPos[0]) < arrowHeight / 2 &&
                    Math.abs(y - colorLeftArrowPos[1]) < arrowWidth / 2) {

                return true;
            }

            return false;
        }

        public boolean hitColorRightArrow(float x, float y) {

            if (arrowButton == null || colorRightArrowPos == null) {
                return false;
            }

            if (Math.abs(x - colorRightArrowPos[0]) < arrowHeight / 2 &&
                    Math.abs(y - colorRightArrowPos[1]) < arrowWidth / 2) {

                return true;
            }

            return false;
        }

        public boolean hitStartButton(float x, float y) {

            if (startButton == null || startButtonPos == null) {
                return false;
            }

            if (Math.abs(x - startButtonPos[0]) < startButtonWidth / 2 &&
                    Math.abs(y - startButtonPos[1]) < startButtonWidth / 4) {

                return true;
            }

            return false;
        }

        /**
         * translateM then rotateM gives projection × T × R, so the sprite turns about its own
         * centre before it is moved to (x, y). The draw reads six vertices, which is two
         * triangles.
         */
        public final void drawRotatedSprite(Sprite sprite, float[] color, float x, float y,
                float angle, float rotX, float rotY, float rotZ) {

            FloatBuffer FV = sprite.vertices;
            int textureId = sprite.textureId;

            GLES20.glUseProgram(program);

            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0);

            Matrix.rotateM(mvpMatrix, 0, angle, rotX, rotY, rotZ);

            GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);

            // Each sprite buffer holds four floats per vertex: x and y in projection units, then
            // the texture coordinates s and t.
            GlUtil.bindVertexAttributes(FV, positionLocation, texCoordLocation);

            TextureLoader.bindTexture(textureLocation, textureIds, textureId);

            GLES20.glUniform4fv(colorLocation, 1, color, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        /**
         * The same steps as drawRotatedSprite, without the rotation.
         */
        public final void drawSprite(Sprite sprite, float[] color, float x, float y) {

            FloatBuffer FV = sprite.vertices;
            int textureId = sprite.textureId;

            GLES20.glUseProgram(program);

            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0);

            GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);

            GlUtil.bindVertexAttributes(FV, positionLocation, texCoordLocation);

            TextureLoader.bindTexture(textureLocation, textureIds, textureId);

            GLES20.glUniform4fv(colorLocation, 1, color, 0);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        /**
         * Renders the text to a bitmap and shrinks it if it overflows the widthUnits × heightUnits
         * box, then converts pixels to units at 2 / screenWidth on both axes. On a 1080-pixel
         * width, a 0.5-unit box is 270 pixels wide, and a 300-pixel bitmap would be 0.556 units
         * before shrinking.
         */
        public final Sprite createTextSprite(String text, float textSizeDips, float widthUnits, float heightUnits) {

            Sprite sprite = new Sprite();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            Bitmap orig = GlUtil.createTextBitmap(text, textSizeDips, Color.BLACK, 0,
                    Bitmap.Config.ARGB_8888, screenWidth);

            Bitmap resized = orig;

            if (orig.getWidth() > widthUnits * screenWidth / 2 ||
                    orig.getHeight() > heightUnits * screenWidth / 2) {

                float xFactor = LayoutUtils.fitWidth(widthUnits, screenWidth, 2,
                        orig.getWidth());

                float yFactor = LayoutUtils.fitHeight(heightUnits, screenWidth, 2,
                        orig.getHeight(), xFactor);

                // Both dimensions are divided by the same yFactor, so the text keeps its
                // proportions.
                resized = Bitmap.createScaledBitmap(orig,
                        (int) (orig.getWidth() / yFactor),
                        (int) (orig.getHeight() / yFactor), true);
            }

            float width = 2.0f * resized.getWidth() / screenWidth;
            float height = 2.0f * resized.getHeight() / screenWidth;

            // Two triangles, bottom-left → bottom-right → top-right and bottom-left → top-right →
            // top-left. Bottom corners get t = 1, so a bitmap whose first row is its top appears
            // upright.
            float[] FV = new float[]{
                    -width / 2, -height / 2, 0, 1,
                    width / 2, -height / 2, 1, 1,
                    width / 2, height / 2, 1, 0,
                    -width / 2, -height / 2, 0, 1,
                    width / 2, height / 2, 1, 0,
                    -width / 2, height / 2, 0, 0
            };

            FloatBuffer FB = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(FV.length * 4), FV);
            sprite.vertices = FB;
            sprite.width = width;
            sprite.height = height;

            int slot = allocateTextureSlot();
            sprite.textureId = slot;

            textureIds[slot] = TextureLoader.loadTexture(resized, slot);
            // The bitmap is recycled as soon as loadTexture returns, so loadTexture must be done
            // with the pixels by then.
            resized.recycle();

            return sprite;
        }

        /**
         * Draws the white title text centred on a band coloured 0xff495252 that spans the full
         * screen width. The band is screenWidth × titleHeight / 2 pixels tall, which is
         * titleHeight units; 1080 pixels with a titleHeight of 0.20125 gives 108 pixels.
         */
        public final Sprite createTitleSprite() {

            Sprite sprite = new Sprite();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            Bitmap orig = GlUtil.createTextBitmap("Game Settings", 20,
                    Color.WHITE, 0, Bitmap.Config.ARGB_8888, screenWidth);

            Bitmap merged = Bitmap.createBitmap(screenWidth, (int) (screenWidth * titleHeight / 2), orig.getConfig());
            Canvas canvas = new Canvas(merged);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawColor(0xff495252);

            Rect origRect = new Rect(LayoutUtils.computeX(orig, 2, merged.getWidth() / 2),
                    LayoutUtils.computeY(orig, 2, merged.getHeight() / 2),
                    merged.getWidth() / 2 + orig.getWidth() / 2,
                    merged.getHeight() / 2 + orig.getHeight() / 2);
            canvas.drawBitmap(orig, null, origRect, paint);

            // A width of 2 spans the whole -1..1 x range.
            float width = 2.0f;
            float height = 2.0f * merged.getHeight() / screenWidth;

            float[] FV = new float[]{
                    -1, -height / 2, 0, 1,
                    1, -height / 2, 1, 1,
                    1, height / 2, 1, 0,
                    -1, -height / 2, 0, 1,
                    1, height / 2, 1, 0,
                    -1, height / 2, 0, 0
            };

            FloatBuffer FB = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(FV.length * 4), FV);
            sprite.vertices = FB;
            sprite.width = width;
            sprite.height = height;

            int slot = allocateTextureSlot();
            sprite.textureId = slot;

            textureIds[slot] = TextureLoader.loadTexture(merged, slot);
            orig.recycle();

            return sprite;
        }

        /**
         * The quad is 2 by 2 × aspectRatio units and is drawn at the origin, so it covers the
         * whole projection and stretches the image to the screen whatever its own shape. The
         * sprite's width and height fields are not set.
         */
        public final Sprite loadBackground(InputStream inStream) {

            Sprite sprite = new Sprite();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, options);

            float width = 2.0f;
            float height = 2.0f * aspectRatio;

            float[] FV = new float[]{
                    -width / 2, -height / 2, 0, 1,
                    width / 2, -height / 2, 1, 1,
                    width / 2, height / 2, 1, 0,
                    -width / 2, -height / 2, 0, 1,
                    width / 2, height / 2, 1, 0,
                    -width / 2, height / 2, 0, 0
            };

            FloatBuffer FB = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(FV.length * 4), FV);
            sprite.vertices = FB;

            int slot = allocateTextureSlot();
            sprite.textureId = slot;

            textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
            bitmap.recycle();

            return sprite;
        }

        /**
         * The height keeps the image's aspect ratio: a 200×100 image at a width of 0.5 gives 0.25.
         */
        public final Sprite loadImageSprite(InputStream inStream, float width) {

            Sprite sprite = new Sprite();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, options);

            float height = width * bitmap.getHeight() / bitmap.getWidth();

            float[] FV = new float[]{
                    -width / 2, -height / 2, 0, 1,
                    width / 2, -height / 2, 1, 1,
                    width / 2, height / 2, 1, 0,
                    -width / 2, -height / 2, 0, 1,
                    width / 2, height / 2, 1, 0,
                    -width / 2, height / 2, 0, 0
            };

            FloatBuffer FB = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(FV.length * 4), FV);
            sprite.vertices = FB;
            sprite.width = width;
            sprite.height = height;

            int slot = allocateTextureSlot();
            sprite.textureId = slot;

            textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
            bitmap.recycle();

            return sprite;
        }

        /**
         * The king's height comes from 70% of valueWidth (0.315) at the image's aspect ratio; the
         * width is then widened by 15% to 0.36225. A square image is therefore drawn slightly
         * wider than tall.
         */
        public Sprite loadKingSprite(InputStream inStream) {

            Sprite sprite = new Sprite();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            Bitmap bitmap = BitmapFactory.decodeStream(inStream, null, options);

            float width = 0.70f * valueWidth;
            float height = width * bitmap.getHeight() / bitmap.getWidth();

            width *= 1.15f;

            float[] FV = new float[]{
                    -width / 2, -height / 2, 0, 1,
                    width / 2, -height / 2, 1, 1,
                    width / 2, height / 2, 1, 0,
                    -width / 2, -height / 2, 0, 1,
                    width / 2, height / 2, 1, 0,
                    -width / 2, height / 2, 0, 0
            };

            FloatBuffer FB = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(FV.length * 4), FV);
            sprite.vertices = FB;
            sprite.width = width;
            sprite.height = height;

            int slot = allocateTextureSlot();
            sprite.textureId = slot;

            textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
            bitmap.recycle();

            return sprite;
        }

        /**
         * Returns the lowest free slot and marks it taken. With all 32 slots taken it returns -1,
         * and the callers' textureIds[slot] then throws ArrayIndexOutOfBoundsException.
         */
        public final int allocateTextureSlot() {

            for (int i = 0; i < freeTextureSlots.length; ++i) {
                if (freeTextureSlots[i]) {
                    freeTextureSlots[i] = false;
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * An inner class, so the queued work can read resumed and call the activity's
     * getSharedPreferences, startActivity and finish.
     */
    public class TouchHandler implements View.OnTouchListener {

        /**
         * Set from the pointer that starts each gesture (ACTION_DOWN); events whose action pointer
         * is another finger are consumed but ignored.
         */
        public int activePointerId = -1;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event == null) {
                return false;
            }

            int pointerIndex;
            float xUnits, yUnits;
            int action;

            pointerIndex = event.getActionIndex();

            // Convert the touch position to the renderer's normalized coordinates
            xUnits = LayoutUtils.toNormalized(event.getX(pointerIndex),
                    surfaceView.getWidth(), 2f, 1f);
            // Screen y grows downward while projection y grows upward, hence the negation; the
            // aspectRatio factor stretches y to the renderer's -aspectRatio..aspectRatio range.
            yUnits = -LayoutUtils.toNormalized(event.getY(pointerIndex),
                    surfaceView.getHeight(), 2f, 1f) * renderer.aspectRatio;
            // xUnits, yUnits and action are captured by the Runnable below, so each queued task
            // keeps this event's values.
            action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                activePointerId =
                        event.getPointerId(event.getActionIndex());
            }

            pointerIndex = event.getActionIndex();
            if (event.getPointerId(pointerIndex) != activePointerId) {
                return true;
            }

            // Queued to the GL thread because renderer state is read there and createTextSprite
            // makes GL calls that need that thread's context.
            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {

                    if (!resumed) {
                        return;
                    }

                    switch (action) {

                        // On press or drag, all highlights are cleared and only the first control
                        // hit, in this order, is marked pressed, so at most one control is
                        // highlighted.
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            renderer.levelLeftArrowTint = ColorPalette.WHITE;
                            renderer.levelRightArrowTint = ColorPalette.WHITE;
                            renderer.colorLeftArrowTint = ColorPalette.WHITE;
                            renderer.colorRightArrowTint = ColorPalette.WHITE;
                            renderer.startButtonTint = ColorPalette.WHITE;

                            if (renderer.hitLevelLeftArrow(xUnits, yUnits)) {
                                renderer.levelLeftArrowTint = ColorPalette.PRESSED;
                            } else
                            if (renderer.hitLevelRightArrow(xUnits, yUnits)) {
                                renderer.levelRightArrowTint = ColorPalette.PRESSED;
                            } else
                            if (renderer.hitColorLeftArrow(xUnits, yUnits)) {
                                renderer.colorLeftArrowTint = ColorPalette.PRESSED;
                            } else
                            if (renderer.hitColorRightArrow(xUnits, yUnits)) {
                                renderer.colorRightArrowTint = ColorPalette.PRESSED;
                            } else
                            if (renderer.hitStartButton(xUnits, yUnits)) {
                                renderer.startButtonTint = ColorPalette.PRESSED;
                            }
                            break;

                        // On release, the highlight is cleared and the action goes to whatever
                        // control lies under the release point, which may differ from the one that
                        // was pressed.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            renderer.levelLeftArrowTint = ColorPalette.WHITE;
                            renderer.levelRightArrowTint = ColorPalette.WHITE;
                            renderer.colorLeftArrowTint = ColorPalette.WHITE;
                            renderer.colorRightArrowTint = ColorPalette.WHITE;
                            renderer.startButtonTint = ColorPalette.WHITE;

                            if (renderer.hitLevelLeftArrow(xUnits, yUnits)) {
                                // already at easiest level -- nothing to do
                                if (renderer.difficulty != 1) {
                                    // The level moves one step within 1..3. A stored value outside
                                    // that range is left unchanged, yet its label is still
                                    // rebuilt, with the empty name from difficultyName.
                                    if (renderer.difficulty == 2) {
                                        renderer.difficulty = 1;
                                    } else if (renderer.difficulty == 3) {
                                        renderer.difficulty = 2;
                                    }
                                    if (renderer.levelValue != null) {
                                        // Freeing the old slot first lets createTextSprite take
                                        // that same lowest free slot (3 in the startup order),
                                        // overwriting its entry in textureIds.
                                        renderer.freeTextureSlots[renderer.levelValue.textureId] = true;
                                    }
                                    // The static RefreshTask sizes used here hold the values from
                                    // the most recent layout.
                                    renderer.levelValue = renderer.createTextSprite(
                                            difficultyName(renderer.difficulty), 22,
                                            RefreshTask.valueWidth, RefreshTask.rowHeight);
                                }
                            } else if (renderer.hitLevelRightArrow(xUnits, yUnits)) {
                                // already at hardest level -- nothing to do
                                if (renderer.difficulty != 3) {
                                    if (renderer.difficulty == 2) {
                                        renderer.difficulty = 3;
                                    } else if (renderer.difficulty == 1) {
                                        renderer.difficulty = 2;
                                    }
                                    if (renderer.levelValue != null) {
                                        renderer.freeTextureSlots[renderer.levelValue.textureId] = true;
                                    }
                                    renderer.levelValue = renderer.createTextSprite(
                                            difficultyName(renderer.difficulty), 22,
                                            RefreshTask.valueWidth, RefreshTask.rowHeight);
                                }
                            } else if (renderer.hitColorLeftArrow(xUnits, yUnits)) {
                                // Both color arrows do the same thing: 0 becomes 1, and any other
                                // value becomes 0.
                                if (renderer.colorForPieces == 0) {
                                    renderer.colorForPieces = 1;
                                } else {
                                    renderer.colorForPieces = 0;
                                }
                            } else if (renderer.hitColorRightArrow(xUnits, yUnits)) {
                                if (renderer.colorForPieces == 0) {
                                    renderer.colorForPieces = 1;
                                } else {
                                    renderer.colorForPieces = 0;
                                }
                            } else if (renderer.hitStartButton(xUnits, yUnits)) {

                                // Cleared before saving and starting the next screen, so taps
                                // still queued behind this one are dropped.
                                resumed = false;

                                SharedPreferences sharedPreferences = getSharedPreferences(
                                        "sharedPreferences_chess",
                                        Context.MODE_PRIVATE);

                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                editor.putInt("sharedPreferences_chess_level", renderer.difficulty);

                                editor.putInt("sharedPreferences_chess_color_for_pieces", renderer.colorForPieces);

                                // commit writes synchronously, so the values are stored before
                                // AiGameActivity starts; the same values also travel as intent
                                // extras.
                                editor.commit();

                                Intent intent = new Intent(GameOneActivity.this,
                                        AiGameActivity.class);

                                intent.putExtra("difficulty_level", renderer.difficulty);

                                intent.putExtra("color_for_pieces", renderer.colorForPieces);

                                startActivity(intent);

                                // finish removes this settings screen, so BACK from the game does
                                // not return to it.
                                finish();
                            }
                            break;
                    }
                }
            });

            // Every event is consumed, including ignored pointers, so the rest of each gesture
            // still reaches this listener.
            return true;
        }
    }

    /**
     * Maps levels 1..3 to label text; any other value gives an empty string, which
     * createTextSprite still renders as a label.
     */
    public static String difficultyName(int difficulty) {

        switch (difficulty) {
            case 3:
                return "Hard";
            case 2:
                return "Medium";
            case 1:
                return "Easy";
            default:
                return "";
        }
    }

}
