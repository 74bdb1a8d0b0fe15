/*
 * Shows a start screen that draws five game buttons and a menu button with OpenGL ES 2.0 and lets
 * the user pick one by touch. onCreate sizes the game area, ranks the five games by a
 * recency-weighted count of rows in the play-history table, and passes that ranking to
 * GameRenderer, so screen slot i shows game buttonIndices.get(i). GameRenderer builds its shader
 * program and textures on the GL thread, then each frame draws the background, the buttons in
 * ranked order and the menu button. TouchListener sends each touch to the GL thread, where it
 * hit-tests the slots, darkens the pressed button through its tint, and on release turns off input
 * and posts GameHistoryOpener or GameIndexSaver to the main-thread handler. The inputEnabled flag
 * gates all of this: onSurfaceChanged sets it, onResume sets it when resumePending is set, and a
 * completed press clears it.
 */
package com.altelix.bomg;


import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.games.main.consent.ConsentErrorListener;
import app.games.main.consent.ConsentUpdateListener;
import app.stats.DoubleValueComparator;
import app.stats.GameHistoryOpener;
import app.stats.GameIndexSaver;
import app.stats.PlayedGamesHelper;
import b.c.b.a.h.e.a1;
import b.c.b.a.h.e.a2;
import b.c.b.a.h.e.d2;
import b.c.b.a.h.e.w1;
import b.c.b.c.c;

import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;
import math.LayoutUtils;
import util.GlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// This class draws the game selection buttons and the menu button, and handles user input.
public class GameActivity3 extends Activity {

    /**
     * Frame that holds glView; on screens that are not tall enough, onCreate narrows its width to
     * height / 1.6.
     */
    public FrameLayout container;

    /**
     * Created in onCreate with an ES 2.0 context; onPause and onResume pass the activity lifecycle
     * on to it.
     */
    public GLSurfaceView glView;

    /**
     * Its tints, positions and initialized flag are read and written by touch handling only inside
     * queueEvent runnables, so always on the GL thread.
     */
    public GameRenderer renderer;

    public TouchListener touchListener;

    /**
     * Source of the play history used to order the buttons; its table is reset when reading it
     * fails.
     */
    public PlayedGamesHelper dbHelper;

    public static final int DEFAULT_VALUE = 0;

    /**
     * Built in onCreate on the main thread, so runnables posted from the GL thread run back on the
     * main thread.
     */
    public Handler handler;

    /**
     * inputEnabled stays false until onSurfaceChanged runs, and a completed press clears it so a
     * second tap cannot start another action; resumePending lets onResume turn input back on once.
     */
    public boolean inputEnabled = false, resumePending = false;

    /**
     * Tracks a single pointer and turns its touches into button presses; all hit-testing and tint
     * changes run later on the GL thread.
     */
    public class TouchListener implements View.OnTouchListener {

        /**
         * -1 until the first ACTION_DOWN; reset on every new gesture.
         */
        public int activePointerId = -1;

        /**
         * Returns true for every non-null event, including ignored pointers, so the view keeps
         * delivering the rest of the gesture.
         */
        @Override public boolean onTouch(View v, final MotionEvent event) {

            if(event != null) {

                final int pointerIndex = event.getActionIndex();

                // Both coordinates are taken here on the UI thread and captured as finals, because
                // the MotionEvent is not used inside the queued runnable; y is negated so up is
                // positive, and scaled by aspectRatio to match the projection's vertical range of
                // -aspectRatio to aspectRatio.
                final float x = LayoutUtils.toNormalized(event.getX(pointerIndex), glView.getWidth(), 2.0f, 1);
                final float y = LayoutUtils.toNormalized(event.getY(pointerIndex), glView.getHeight(), 2.0f, 1) * -1.0f * renderer.aspectRatio;

                final int action = event.getActionMasked();

                // remember the pointer that went down (ignore all others)
                if(action == MotionEvent.ACTION_DOWN)
                    activePointerId = event.getPointerId(event.getActionIndex());

                // ignore all pointers except the active one
                if(event.getPointerId(event.getActionIndex()) != activePointerId)
                    return true;

                // Queued to the GL thread so the touch code changes button tints in the same
                // thread that onDrawFrame reads them.
                glView.queueEvent(new Runnable() {
                    @Override public void run() {

                        // ignore touch events while input is disabled
                        if(!outerActivity().inputEnabled)
                            return;

                        // -1 means nothing was hit, 0 to 4 are game indices (the order of
                        // renderer.buttons), and 5 is the menu button.
                        int touchedButtonIndex = -1;

                        // reset all buttons to their original colour
                        for(GameRenderer.ButtonSprite buttonSprite : outerActivity().renderer.buttons)
                            buttonSprite.tint[0] = buttonSprite.tint[1] = buttonSprite.tint[2] = 1.0f; // white (the button's original colour)
                        // Every event clears all highlights first, so only the button under the
                        // current touch stays dark.
                        outerActivity().renderer.menuButton.tint[0] = outerActivity().renderer.menuButton.tint[1] = outerActivity().renderer.menuButton.tint[2] = 1.0f;

                        // find which button(if any) was clicked
                        if(renderer.initialized) {

                            // Stops the menu button from being tested once a game button has
                            // matched.
                            boolean touchedSomething = false;

                            // Loops over screen slots, not games; buttonPositions[i] is null until
                            // onSurfaceChanged has loaded the assets.
                            for(int i = 0; i < renderer.buttonIndices.size(); i++) {

                                if(renderer.buttonPositions[i] != null) {

                                    // Box test around the slot centre: with slot 1 at (0, 0.46), a
                                    // touch at (0.5, 0.6) gives |0.14| < 0.2625 and |0.5| < 0.875,
                                    // so it hits.
                                    if (Math.abs(y - renderer.buttonPositions[i][1]) < renderer.buttonHeight / 2.0f && Math.abs(x - renderer.buttonPositions[i][0]) < renderer.buttonWidth / 2.0f) {

                                        touchedSomething = true;

                                        // position i shows the button renderer.buttonIndices.get(i)
                                        touchedButtonIndex = renderer.buttonIndices.get(i);

                                        break;

                                    }

                                }

                            }

                            // Menu button is tested only when no game button matched.
                            if(!touchedSomething && renderer.menuButtonPosition != null) {

                                // Square test of half-size 0.1 around the top-left corner, for
                                // example (-0.9, 1.5) when aspectRatio is 1.6.
                                if(Math.abs(y - renderer.menuButtonPosition[1]) < renderer.menuButtonSize / 2.0f && Math.abs(x - renderer.menuButtonPosition[0]) < renderer.menuButtonSize / 2.0f) {

                                    // 5 is one past the last game index, so it cannot clash with a
                                    // game button.
                                    touchedButtonIndex = 5;

                                }

                            }

                        }

                        // Press and drag darken the button under the finger; moving off it leaves
                        // everything white, because of the reset above.
                        if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) {

                            // this button will be shown darker
                            if(touchedButtonIndex != -1) {
                                // A tint of 0.7 multiplies the texture's RGB in the fragment
                                // shader, which darkens it by 30%.
                                if(touchedButtonIndex == 5) {
                                    outerActivity().renderer.menuButton.tint[0] = outerActivity().renderer.menuButton.tint[1] = outerActivity().renderer.menuButton.tint[2] = 0.7f;
                                }
                                else {
                                    // touchedButtonIndex is a game index, so it indexes
                                    // renderer.buttons directly, whatever slot that button is in.
                                    outerActivity().renderer.buttons.get(touchedButtonIndex).tint[0] = outerActivity().renderer.buttons.get(touchedButtonIndex).tint[1] = outerActivity().renderer.buttons.get(touchedButtonIndex).tint[2] = 0.7f;
                                }
                            }

                        }
                        else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {

                            // Release over a button triggers its action; the reset above has
                            // already turned it white again. Other actions, such as ACTION_CANCEL,
                            // only clear the highlights.
                            if(touchedButtonIndex != -1) {

                                // disable further input
                                outerActivity().inputEnabled = false;

                                // The action runs on the main thread through handler, not on the
                                // GL thread.
                                if(touchedButtonIndex == 5)
                                    outerActivity().handler.post(new GameHistoryOpener(outerActivity()));
                                else
                                    outerActivity().handler.post(new GameIndexSaver(outerActivity(), touchedButtonIndex));

                            }

                        }

                    }
                });

                // Touch is consumed even when input is disabled; the runnable checks the flag
                // later.
                return true;
            }

            // Only a null event is left unhandled.
            return false;
        }

        /**
         * Inside the anonymous Runnable, this refers to the Runnable, so this method gives access
         * to the enclosing activity.
         */
        final GameActivity3 outerActivity() {
            return GameActivity3.this;
        }

    }

    /**
     * Renders the start screen in a y-up orthographic space where x runs from -1 to 1 and y from
     * -aspectRatio to aspectRatio, and keeps the button geometry that the touch handler tests
     * against.
     */
    public class GameRenderer implements GLSurfaceView.Renderer {

        /**
         * A sprite together with the per-button RGBA colour that drawButton passes to u_Color.
         */
        public class ButtonSprite {
            public Sprite sprite;
            /**
             * Only the RGB parts are changed by touch handling; alpha stays 1.0.
             */
            public float[] tint = {1.0f, 1.0f, 1.0f, 1.0f}; // white, default tint color
            public ButtonSprite(Sprite sprite) { this.sprite = sprite; }
        }

        /**
         * Centre (x, y) of each screen slot from top to bottom, indexed by slot, not by game.
         */
        public float[][] buttonPositions = new float[5][];

        /**
         * Game button sprites in asset order: chess 0, hearts 1, spades 2, backgammon 3, morris 4,
         * the same indices as getGameName.
         */
        public List<ButtonSprite> buttons = new ArrayList<>();

        public Activity activity;

        /**
         * Sizes in projection units: 1.75 of the full width 2.0 is 87.5% of the game-area width.
         */
        public float buttonWidth = 1.75f, buttonHeight = 0.52500004f;

        /**
         * Maps slot to game: buttonIndices.get(i) is the game shown in slot i.
         */
        public List<Integer> buttonIndices;

        /**
         * One tenth of the game-area width.
         */
        public float menuButtonSize = 0.2f;

        /**
         * Moves the whole button stack down by this amount.
         */
        public float buttonMargin = 0.1f;

        public ButtonSprite menuButton;

        /**
         * Null until onSurfaceChanged loads the assets; drawing and touch code check for this.
         */
        public float[] menuButtonPosition;

        /**
         * Covers the whole viewport because it is drawn with viewMatrix rather than the
         * projection.
         */
        public Sprite backgroundSprite;

        /**
         * viewMatrix stays identity, so vertices go straight to clip space; mvpMatrix is rebuilt
         * for each button draw.
         */
        public final float[] viewMatrix = new float[16];
        public final float[] mvpMatrix = new float[16];
        public final float[] projectionMatrix = new float[16];

        /**
         * Slot i in textureIds holds the GL texture id for a sprite whose textureId is i; 7 of the
         * 32 slots are used.
         */
        public boolean[] slotFree = new boolean[32];
        public int[] textureIds = new int[32];

        /**
         * True only after every asset has loaded for the current GL context.
         */
        public boolean initialized = false;

        /**
         * Looked up once in onSurfaceCreated and reused for every draw call.
         */
        public int program;
        public int uniformMatrixLocation;
        public int uniformColorLocation;
        public int uniformTextureLocation;
        public int attribPositionLocation;
        public int attribTexCoordLocation;

        /**
         * Pixel size of the game area, not of the full display.
         */
        public int screenWidth, screenHeight;

        /**
         * Height over width, for example 1080 / 675 = 1.6; onCreate keeps the area at least 1.6
         * times as tall as wide, so the five slots, which span y from about -1.48 to 1.28, stay
         * inside.
         */
        public float aspectRatio;

        /**
         * onCreate calls setGameAreaSize before building the renderer, so the size read here is
         * the narrowed game area.
         */
        public GameRenderer(Activity activity, List<Integer> buttonIndices) {
            super();

            this.activity = activity;
            this.buttonIndices = buttonIndices;

            int[] size = ((ThisApp)activity.getApplicationContext()).gameAreaSize;
            screenWidth = size[0];
            screenHeight = size[1];

            aspectRatio = screenHeight / (float)screenWidth;

            // Width maps to -1..1 and height to -aspectRatio..aspectRatio, so one unit has the
            // same pixel length on both axes and squares stay square.
            Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -aspectRatio, aspectRatio, -1.0f, 1.0f);
            Matrix.setIdentityM(viewMatrix, 0);
        }

        /**
         * Returns the first free slot and marks it used, or -1 when all 32 slots are taken;
         * onSurfaceChanged frees every slot before loading.
         */
        public final int allocateTextureSlot() {

            for(int i = 0;i < slotFree.length;i++) {

                if(slotFree[i]) {
                    slotFree[i] = false;
                    return i;
                }

            }

            return -1;
        }

        /**
         * Builds a quad from -1 to 1 on both axes, with 4 floats per vertex (x, y, u, v) and 6
         * vertices, so 24 floats in 96 bytes; v runs from 1 at the bottom to 0 at the top, so the
         * bitmap's top row appears at the top.
         */
        public final Sprite loadFullScreenTexture(InputStream assetInputStream) {

            Sprite sprite = new Sprite();

            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // Decodes at the asset's own pixel size, without density scaling.
            bitmapOptions.inScaled = false;

            // decode the bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(assetInputStream, null, bitmapOptions);

            // prepare vertex information
            sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(24 * 4), new float[] {
                    -1, -1, 0, 1,
                    1, -1, 1, 1,
                    1, 1, 1, 0,

                    -1, -1, 0, 1,
                    1, 1, 1, 0,
                    -1, 1, 0, 0
            });

            // load the bitmap into OpenGL
            sprite.textureId = allocateTextureSlot();
            // sprite.textureId holds the slot index; the GL name returned by TextureLoader goes
            // into textureIds, where bindTexture looks it up.
            textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
            // The bitmap's pixel memory is released once the texture has been loaded into OpenGL.
            bitmap.recycle();

            return sprite;
        }

        /**
         * Same as loadFullScreenTexture, but the quad is a menuButtonSize square centred on the
         * origin; drawButton moves it into place.
         */
        public final Sprite loadSquareTexture(InputStream assetInputStream) {

            Sprite sprite = new Sprite();

            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inScaled = false;

            // decode the bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(assetInputStream, null, bitmapOptions);

            // prepare vertex information
            sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(24 * 4), new float[] {
                    -menuButtonSize / 2.0f, -menuButtonSize / 2.0f, 0, 1,
                    menuButtonSize / 2.0f, -menuButtonSize / 2.0f, 1, 1,
                    menuButtonSize / 2.0f, menuButtonSize / 2.0f, 1, 0,

                    -menuButtonSize / 2.0f, -menuButtonSize / 2.0f, 0, 1,
                    menuButtonSize / 2.0f, menuButtonSize / 2.0f, 1, 0,
                    -menuButtonSize / 2.0f, menuButtonSize / 2.0f, 0, 0
            });

            // Records the quad's size in projection units.
            sprite.width = menuButtonSize;
            sprite.height = menuButtonSize;

            // load the bitmap into OpenGL
            sprite.textureId = allocateTextureSlot();
            textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
            bitmap.recycle();

            return sprite;
        }

        /**
         * Quad of buttonWidth by buttonHeight centred on the origin, moved to its slot by
         * drawButton.
         */
        public final Sprite loadButtonTexture(InputStream assetInputStream) {

            Sprite sprite = new Sprite();

            final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inScaled = false;

            // decode the bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(assetInputStream, null, bitmapOptions);

            // prepare vertex information
            sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(24 * 4), new float[] {
                    -buttonWidth / 2.0f, -buttonHeight / 2.0f, 0, 1,
                    buttonWidth / 2.0f, -buttonHeight / 2.0f, 1, 1,
                    buttonWidth / 2.0f, buttonHeight / 2.0f, 1, 0,

                    -buttonWidth / 2.0f, -buttonHeight / 2.0f, 0, 1,
                    buttonWidth / 2.0f, buttonHeight / 2.0f, 1, 0,
                    -buttonWidth / 2.0f, buttonHeight / 2.0f, 0, 0
            });

            // Records the quad's size in projection units.
            sprite.width = buttonWidth;
            sprite.height = buttonHeight;

            // load the bitmap into OpenGL
            sprite.textureId = allocateTextureSlot();
            textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
            bitmap.recycle();

            return sprite;
        }

        /**
         * Runs for every new EGL context, and builds the shader whose fragment colour is the
         * texture sample times u_Color, which is how tints take effect.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            // A new context holds none of the textures, so onSurfaceChanged loads them again.
            initialized = false;
            buttons.clear();

            // set up culling, depth testing and alpha blending, and build the texture shader program
            program = LayoutUtils.createProgram(1.0f, 1.0f, 1.0f, 1.0f, GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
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
                            "}",
                    "precision mediump float; \n" +
                            "      \t \t\t\t\t\n" +
                            "uniform sampler2D u_TextureUnit;\n" +
                            "uniform vec4 u_Color;\n" +
                            "\n" +
                            "varying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n" +
                            "  \n" +
                            "void main() {\n" +
                            "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n" +
                            "}"
            );

            // Uniform and attribute locations depend on the linked program, so they are fetched
            // again for each new program.
            uniformMatrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");
            uniformColorLocation = GLES20.glGetUniformLocation(program, "u_Color");
            uniformTextureLocation = GLES20.glGetUniformLocation(program, "u_TextureUnit");

            attribPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
            attribTexCoordLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");

        }

        /**
         * Draws one sprite moved by (translateX, translateY) in projection space, with its tint;
         * it is used for both the game buttons and the menu button.
         */
        public final void drawButton(GameRenderer.ButtonSprite buttonSprite, float translateX, float translateY) {

            FloatBuffer vertexData = buttonSprite.sprite.vertices;

            int texture = buttonSprite.sprite.textureId;

            GLES20.glUseProgram(program);

            // mvpMatrix = projection × translation, written to a separate array so
            // projectionMatrix stays unchanged for the next button.
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, translateX, translateY, 0);

            // remember the model, view and projection matrix in a uniform so that the shader can read it
            GLES20.glUniformMatrix4fv(uniformMatrixLocation, 1, false, mvpMatrix, 0);

            // bind buffer projecting vertices and texture coordinates
            GlUtil.bindVertexAttributes(vertexData, attribPositionLocation, attribTexCoordLocation);

            // bind texture specifying the rendered image
            TextureLoader.bindTexture(uniformTextureLocation, textureIds, texture);

            // Tint colour multiplies the texture colour in the fragment shader.
            GLES20.glUniform4fv(uniformColorLocation, 1, buttonSprite.tint, 0);

            // draw the sprite as two triangles (1 quad)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        }

        /**
         * The viewport follows every size change, but the assets are loaded only once per context,
         * guarded by initialized.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

            // Runs on every size change, before the initialized check.
            GLES20.glViewport(0, 0, width, height);

            // Assets are already loaded for this context; a failed load leaves initialized false,
            // so the next size change tries again.
            if(initialized) {
                return;
            }

            // Frees every slot so this load takes slots 0 to 6 in order: background, menu button,
            // then the five game buttons.
            for(int i = 0;i < slotFree.length;i++)
                slotFree[i] = true;

            AssetManager assets = activity.getAssets();

            // Any IOException skips the rest of the loading and initialized stays false.
            try {

                InputStream assetInputStream;

                // Each stream is closed straight after its texture is loaded.
                assetInputStream = assets.open("common/wooden-background.jpg");
                backgroundSprite = loadFullScreenTexture(assetInputStream);
                assetInputStream.close();

                assetInputStream = assets.open("common/menu-button.png");
                menuButton = new ButtonSprite(loadSquareTexture(assetInputStream));
                assetInputStream.close();

                // Places the square's edges exactly on the left edge (-1) and the top edge
                // (aspectRatio) of the game area.
                menuButtonPosition = new float[] {-1 + menuButtonSize / 2.0f, aspectRatio - menuButtonSize / 2.0f};

                // draw buttons, save their positions
                int i = 0;
                float yPos;

                // Slot centres are 0.56 apart (buttonHeight plus a 0.035 gap) and shifted down by
                // the margin: 1.02, 0.46, -0.1, -0.66, -1.22.
                yPos = 2.0f * buttonHeight + 0.07f - buttonMargin;
                assetInputStream = assets.open("first_page_buttons/chess-button.png");
                // The order of these add calls sets the game index of each button, which must
                // match getGameName and the stored history.
                buttons.add(new ButtonSprite(loadButtonTexture(assetInputStream)));
                assetInputStream.close();
                buttonPositions[i++] = new float[] {0, yPos};

                yPos = buttonHeight + 0.035f - buttonMargin;
                assetInputStream = assets.open("first_page_buttons/hearts-button.png");
                buttons.add(new ButtonSprite(loadButtonTexture(assetInputStream)));
                assetInputStream.close();
                buttonPositions[i++] = new float[] {0, yPos};

                yPos = -buttonMargin;
                assetInputStream = assets.open("first_page_buttons/spades-button.png");
                buttons.add(new ButtonSprite(loadButtonTexture(assetInputStream)));
                assetInputStream.close();
                buttonPositions[i++] = new float[] {0, yPos};

                yPos = -0.035f - buttonHeight - buttonMargin;
                assetInputStream = assets.open("first_page_buttons/backgammon-button.png");
                buttons.add(new ButtonSprite(loadButtonTexture(assetInputStream)));
                assetInputStream.close();
                buttonPositions[i++] = new float[] {0, yPos};

                yPos = -0.07f - 2.0f * buttonHeight - buttonMargin;
                assetInputStream = assets.open("first_page_buttons/morris-button.png");
                buttons.add(new ButtonSprite(loadButtonTexture(assetInputStream)));
                assetInputStream.close();
                buttonPositions[i++] = new float[] {0, yPos};

                // Set only after all seven textures and positions are in place.
                initialized = true;

            } catch (IOException ignored) { }

            // Turned on even when loading failed; the touch handler then resets tints but finds no
            // hit, because initialized is false.
            inputEnabled = true;

        }

        /**
         * Draws the background first, then each slot's button, then the menu button on top.
         */
        @Override
        public void onDrawFrame(GL10 gl) {

            // clear the rendering surface
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // drawing background
            Sprite sprite = backgroundSprite;
            // sprite.textureId is a slot index into textureIds.
            FloatBuffer vertexData = sprite.vertices;
            int texture = sprite.textureId;

            GLES20.glUseProgram(program);

            // Identity matrix leaves the -1..1 quad in clip space, so it fills the viewport
            // whatever the aspect ratio.
            GLES20.glUniformMatrix4fv(uniformMatrixLocation, 1, false, viewMatrix, 0);

            // bind buffer projecting vertices and texture coordinates
            GlUtil.bindVertexAttributes(vertexData, attribPositionLocation, attribTexCoordLocation);

            // bind texture specifying the rendered image
            TextureLoader.bindTexture(uniformTextureLocation, textureIds, texture);

            // White leaves the background's texture colours unchanged.
            GLES20.glUniform4fv(uniformColorLocation, 1, ColorPalette.WHITE, 0);

            // draw the sprite as two triangles (1 quad)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

            // draw buttons
            for(int i = 0;i < buttonIndices.size();i++) {

                // Game shown in slot i; its sprite comes from buttons, and its position from the
                // slot.
                int buttonIndex = buttonIndices.get(i);

                if(buttonPositions[i] != null) {
                    // Null positions are skipped, so nothing is drawn before loading has finished.
                    drawButton(buttons.get(buttonIndex), buttonPositions[i][0], buttonPositions[i][1]);
                }

            }

            // draw menu button
            if(menuButtonPosition != null) {
                // Drawn last, so it appears above everything else.
                drawButton(menuButton, menuButtonPosition[0], menuButtonPosition[1]);
            }

        }

    }

    /**
     * Only passes the change to the superclass; the layout and renderer are not rebuilt here.
     */
    @Override public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
    }

    /**
     * Sets up the consent request and the game-area size, ranks the games from the history, then
     * creates the GL view and renderer and attaches the touch listener.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        // c.a, c and the types below are used only as arguments in the consent request.
        c.a builder = new c.a();

        // Filled either with the ranking from the history or with the default order 0 to 4.
        List<Integer> order = null;

        c config = new c(builder, null);

        // request an update of the consent information
        w1 _config = a1.a(this).b();
        // These listeners are handed to the queued request together with this activity.
        ConsentUpdateListener initConfig = new ConsentUpdateListener(_config, this);
        ConsentErrorListener initConfigCallback = new ConsentErrorListener();
        a2 a2 = _config.b;
        a2.c.execute(new d2(a2, this, config, initConfig, initConfigCallback));

        //get the display dimensions
        ThisApp thisApp = (ThisApp)getApplicationContext();
        // Full display size in pixels; width may be narrowed below.
        int width = thisApp.screenSize[0]; int height = thisApp.screenSize[1];

        if(height >= width * 1.6f) { // long and narrow: use the full screen width
            setContentView(R.layout.activity_game);

            this.container = findViewById(R.id.gameFrameLayout);
        }
        else { // otherwise limit the game area width to height / 1.6
            setContentView(R.layout.activity_game2);

            float sizeProportion = 1.6f;
            // For example 1080 / 1.6 = 675, truncated to an int.
            int gameLayoutWidth = (int)(height / sizeProportion);

            this.container = findViewById(R.id.gameFrameLayout);
            this.container.getLayoutParams().width = gameLayoutWidth;

            // Later sizing uses the narrowed width, so the renderer sees about a 1.6 ratio.
            width = gameLayoutWidth;
        }

        // Must be called before the renderer is constructed, because its constructor reads the
        // game-area size.
        thisApp.setGameAreaSize(new int[]{width, height});

        this.dbHelper = new PlayedGamesHelper(this);

        // No-argument constructor binds to the main looper, since onCreate runs on the main
        // thread.
        this.handler = new Handler();

        this.glView = new GLSurfaceView(this);
        // Must be set before setRenderer, to get an ES 2.0 context for the GLES20 shaders.
        this.glView.setEGLContextClientVersion(2);

        // order the games by their play history, recent games weighing more
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // Any failure from here on, such as a missing table or a game value outside 0 to 4,
            // falls to the catch block.
            db = this.dbHelper.getWritableDatabase();
            List<Integer> gameOrder = new ArrayList<>();
            // Tiny starting scores break ties in favour of lower game indices; any single play
            // (weight at least 0.00004 up to row 299) outweighs them.
            double[] scores = new double[] {0.0005, 0.0004, 0.0003, 0.0002, 0.0001};
            // Limits the loop so it cannot go past the number of rows.
            int rowCount = (int) DatabaseUtils.queryNumEntries(db, this.dbHelper.tableName);
            cursor = db.rawQuery("SELECT * FROM " + this.dbHelper.tableName, null);

            // Walks from the newest row (last) toward the oldest, so i counts how many plays ago a
            // row is.
            if(cursor.moveToLast()) {
                int i = 0;
                while(i < rowCount) {
                    // Column 1 holds the game index used to index scores.
                    int game = cursor.getInt(1);
                    double weight = 0.0;

                    // Weight falls with age: 0.8, 0.5, 0.34, 0.25, 0.2 for the last five plays,
                    // then linear parts, for example i=5 gives 0.183, i=10 gives 0.1, i=50 gives
                    // 0.01, and i=299 gives 0.00004; rows from 300 on add 0.
                    if(i < 5) {
                        if(i == 0)
                            weight = 0.8;
                        else if(i == 1)
                            weight = 0.5;
                        else if(i == 2)
                            weight = 0.34;
                        else if(i == 3)
                            weight = 0.25;
                        else if(i == 4)
                            weight = 0.2;
                    }
                    else if(i < 11)
                        weight = i * -0.0166666667 + 0.2666666667;
                    else if(i < 51)
                        weight = -0.00225 * i + 0.1225;
                    else if(i < 300)
                        weight = i * -4e-05 + 0.012;

                    // For example, history chess, spades, chess (newest last) gives chess
                    // 0.0005+0.8+0.34=1.1405 and spades 0.0003+0.5=0.5003.
                    scores[game] = scores[game] + weight;

                    // Stops at the first row.
                    if(!cursor.moveToPrevious())
                        break;
                    i++;
                }
            }

            // Pairs each game index 0 to 4 with its score so the sort keeps track of which game
            // each score belongs to.
            Map<Integer, Double> scoresByGame = new HashMap<>();
            for(int i = 0; i < 5; i++)
                scoresByGame.put(i, scores[i]);

            List<Map.Entry<Integer, Double>> entries = new ArrayList<>(scoresByGame.entrySet());
            // The comparator sets the ranking order; the keys then become slot-to-game indices.
            Collections.sort(entries, new DoubleValueComparator());
            for(int i = 0; i < 5; i++)
                gameOrder.add(entries.get(i).getKey());

            // Closed on success here and in the catch block on failure.
            cursor.close();
            db.close();
            order = gameOrder;
        } catch (Exception e) {
            if(cursor != null)
                cursor.close();
            if(db != null)
                db.close();
            // Clears the history and falls back to the asset order chess, hearts, spades,
            // backgammon, morris.
            this.dbHelper.resetTable();
            order = new ArrayList<>();
            for(int i = 0; i < 5; i++)
                order.add(i);
        }

        // order decides which game appears in each slot.
        this.renderer = new GameRenderer(this, order);

        // Starts the GL thread, which will call onSurfaceCreated and then onSurfaceChanged.
        this.glView.setRenderer(this.renderer);

        // This asks GLSurfaceView to keep the textures and program across pauses, so that
        // onSurfaceChanged need not reload them.
        this.glView.setPreserveEGLContextOnPause(true);

        // Removes whatever the layout placed there, so glView is the only child and fills the
        // frame.
        this.container.removeAllViews();
        this.container.addView(this.glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Touches that arrive before onSurfaceChanged are dropped by the inputEnabled check.
        this.touchListener = new TouchListener();
        this.glView.setOnTouchListener(this.touchListener);

    }

    /**
     * Pauses the GL thread before the activity itself pauses.
     */
    @Override
    public void onPause() {
        if(this.glView != null) {
            this.glView.onPause();
        }

        super.onPause();
    }

    /**
     * Resumes the GL thread after the activity resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(this.glView != null) {
            this.glView.onResume();

            // Turns input back on only when resumePending was set, and clears the flag so this
            // happens once.
            if(resumePending) {
                inputEnabled = true;
                resumePending = false;
            }
        }
    }

    /**
     * Names follow the asset order of renderer.buttons, 0 to 4.
     */
    public static String getGameName(int game) {

        switch (game) {

            case 0: {
                return "Chess";
            }
            case 1: {
                return "Hearts";
            }
            case 2: {
                return "Spades";
            }
            case 3: {
                return "Backgammon";
            }
            case 4: {
                return "Morris";
            }

        }

        // Any other index, including 5 for the menu button, gives an empty string.
        return "";
    }

}
