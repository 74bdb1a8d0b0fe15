/*
 * Shows the settings screen for a morris game with OpenGL ES 2.0, where the player picks a
 * difficulty, a piece color and a board before the game starts. The activity reads the three saved
 * choices from SharedPreferences and passes them to MorrisRenderer. It puts a GLSurfaceView on
 * screen and attaches a TouchHandler to it. The touch handler turns each touch into the renderer's
 * coordinate space and follows one finger only. It then posts the work to the GL thread, which
 * highlights pressed arrows, steps the chosen values, and on Start saves them and launches
 * PracticeGameActivity. The renderer builds the shader program in onSurfaceCreated, loads textures
 * and computes the layout in onSurfaceChanged, and draws every sprite in onDrawFrame from the
 * public fields the touch code changes.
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
 * Hosts the GL view for the settings screen; the renderer and touch handler reach each other
 * through the public fields below.
 */
public class MorrisActivity extends Activity {

    /**
     * Created in onCreate; onPause and onResume forward to it only when it is set.
     */
    public GLSurfaceView glSurfaceView;
    public FrameLayout frameLayout;
    public MorrisRenderer renderer;
    public TouchHandler touchListener;

    /**
     * Reads the saved settings before building the renderer, so the first frame already shows the
     * stored choices.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        frameLayout = (FrameLayout) findViewById(R.id.gameFrameLayout);

        glSurfaceView = new GLSurfaceView(this);

        // Must be called before setRenderer, because the version is fixed when the render thread
        // starts; the renderer relies on GLES20 shaders.
        glSurfaceView.setEGLContextClientVersion(2);

        // The Start handler writes the same file name and key suffixes, so a change here must be
        // made there too or saved choices will not be found.
        String sharedPrefKey = "sharedPreferences_morris";
        SharedPreferences sharedPref = getSharedPreferences(sharedPrefKey, Context.MODE_PRIVATE);

        int difficulty, colorForPieces, boardType;

        String levelKey = sharedPrefKey + "_level";
        // Defaults when nothing is saved: difficulty 2 ("Medium"), color 1 (white piece), board 2
        // (twelve-disk board).
        difficulty = sharedPref.getInt(levelKey, 2);
        String colorForPiecesKey = sharedPrefKey + "_color_for_pieces";
        colorForPieces = sharedPref.getInt(colorForPiecesKey, 1);
        String boardTypeKey = sharedPrefKey + "_board_type";
        boardType = sharedPref.getInt(boardTypeKey, 2);

        // The renderer is built on the UI thread and holds this activity only to reach assets and
        // the application object; its GL callbacks run later on the render thread.
        renderer = new MorrisRenderer(this, difficulty, colorForPieces, boardType);
        glSurfaceView.setRenderer(renderer);

        // Preserve OpenGL state across pauses
        glSurfaceView.setPreserveEGLContextOnPause(true);

        // Place the GLSurfaceView in the FrameLayout container
        frameLayout.removeAllViews();
        frameLayout.addView(glSurfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Register Touch Listener
        touchListener = new TouchHandler();
        glSurfaceView.setOnTouchListener(touchListener);
    }

    /**
     * Pauses the render thread before the activity pauses; the resumed flag is left unchanged
     * here.
     */
    @Override
    public void onPause() {
        if(glSurfaceView != null) {
            glSurfaceView.onPause();
        }
        super.onPause();
    }

    /**
     * Gates every queued touch action; it becomes true in onResume and false when Start is
     * pressed, so events queued after Start do nothing while the activity finishes.
     */
    public boolean resumed = false;

    /**
     * Calls super first, then sets the flag and resumes the render thread, so touch work posted
     * after this point is handled.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if(glSurfaceView != null) {
            glSurfaceView.onResume();
        }
    }

    /**
     * Maps difficulty 1, 2 and 3 to their labels; any other value gives an empty string, which
     * createTextSprite then renders as the label.
     */
    public static String difficultyName(int difficulty) {
        switch(difficulty) {
            case 1:
                return "Easy";
            case 2:
                return "Medium";
            case 3:
                return "Hard";
            default:
                return "";
        }
    }

    /**
     * Inner class so its runnables can reach the activity's renderer, resumed flag and
     * preferences.
     */
    public class TouchHandler implements View.OnTouchListener {
        // Use -1 as default value because there's no pointer 0 onwards that has -1 as its id.
        public int activePointerId = -1;

        /**
         * Every tint field holds a reference to a palette array; this only swaps references and
         * never writes into the arrays, so one shared WHITE array can back all seven tints.
         */
        public void resetTints() {
            MorrisRenderer morrisRenderer = renderer;
            float[] tint = ColorPalette.WHITE;
            morrisRenderer.leftArrowTint = tint;
            morrisRenderer.rightArrowTint = tint;
            morrisRenderer.leftColorArrowTint = tint;
            morrisRenderer.rightColorArrowTint = tint;
            morrisRenderer.leftBoardArrowTint = tint;
            morrisRenderer.rightBoardArrowTint = tint;
            morrisRenderer.startButtonTint = tint;
        }

        /**
         * Converts the touch to layout coordinates on the UI thread and then hands a runnable to
         * the GL thread. The coordinates and action are copied into final locals because the
         * MotionEvent object may be reused once onTouch returns.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A null event is not consumed, so the view falls back to its default handling.
            if(event != null) {
                final int pointerIndex = event.getActionIndex();
                final float xClip = LayoutUtils.toNormalized(event.getX(pointerIndex), glSurfaceView.getWidth(), 2.0f, 1.0f);
                // The y value is negated because screen y grows downward while layout y grows
                // upward. It is scaled by aspectRatio because the projection spans -aspectRatio to
                // aspectRatio vertically.
                final float yClip = -LayoutUtils.toNormalized(event.getY(pointerIndex), glSurfaceView.getHeight(), 2.0f, 1.0f)
                        * renderer.aspectRatio;

                final int actionMasked = event.getActionMasked();
                // Only the first finger down starts tracking; a second finger's
                // ACTION_POINTER_DOWN carries a different id and is dropped by the check below.
                if(actionMasked == MotionEvent.ACTION_DOWN) {
                    // Remember this pointer id, so that touches from other
                    // fingers touching simultaneously are ignored.
                    activePointerId = event.getPointerId(event.getActionIndex());
                }
                // ignore event from fingers other than the active one.
                final int pointerId = event.getPointerId(event.getActionIndex());
                // Events from other fingers are still consumed (true) so the view keeps sending
                // this gesture. For ACTION_MOVE getActionIndex is 0, so moves count only while the
                // tracked finger is at index 0.
                if(pointerId != activePointerId) {
                    return true;
                }
                // Runs on the GL thread, where onDrawFrame reads the same fields and where
                // createTextSprite has the GL context it needs to upload a texture.
                glSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the action if Start has already been handled or the activity has
                        // not been resumed.
                        if(resumed) {
                            switch(actionMasked) {
                                case MotionEvent.ACTION_DOWN:
                                case MotionEvent.ACTION_POINTER_DOWN:
                                // While the finger is down or moving, only the highlight changes.
                                // The first control in this chain that contains the point is
                                // tinted, so at most one appears pressed.
                                case MotionEvent.ACTION_MOVE: {
                                    resetTints();
                                    if(renderer.hitsDifficultyDown(xClip, yClip)) {
                                        renderer.leftArrowTint = ColorPalette.PRESSED;
                                    }
                                    else if(renderer.hitsDifficultyUp(xClip, yClip)) {
                                        renderer.rightArrowTint = ColorPalette.PRESSED;
                                    }
                                    else if(renderer.hitsLeftColorArrow(xClip, yClip)) {
                                        renderer.leftColorArrowTint = ColorPalette.PRESSED;
                                    }
                                    else if(renderer.hitsRightColorArrow(xClip, yClip)) {
                                        renderer.rightColorArrowTint = ColorPalette.PRESSED;
                                    }
                                    else if(renderer.hitsLeftBoardArrow(xClip, yClip)) {
                                        renderer.leftBoardArrowTint = ColorPalette.PRESSED;
                                    }
                                    else if(renderer.hitsRightBoardArrow(xClip, yClip)) {
                                        renderer.rightBoardArrowTint = ColorPalette.PRESSED;
                                    }
                                    else if(renderer.hitsStart(xClip, yClip)) {
                                        renderer.startButtonTint = ColorPalette.PRESSED;
                                    }
                                    break;
                                }
                                // Values change only on release, and only for the control under
                                // the finger at that moment. Sliding off a control before lifting
                                // just clears the highlight.
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_POINTER_UP: {
                                    resetTints();
                                    if(renderer.hitsDifficultyDown(xClip, yClip)) {
                                        // Steps down one level, 3 to 2 or 2 to 1; at 1 nothing
                                        // changes and the label is not rebuilt.
                                        if(renderer.difficulty != 1) {
                                            switch(renderer.difficulty) {
                                                case 2:
                                                    renderer.difficulty = 1;
                                                    break;
                                                case 3:
                                                    renderer.difficulty = 2;
                                                    break;
                                            }
                                            // Marks the old label's slot free before allocating a
                                            // new one. allocateTextureSlot returns the lowest free
                                            // index, so the new label normally takes over the same
                                            // slot instead of using up the 32 available.
                                            if(renderer.difficultyValue != null) {
                                                renderer.slotFree[renderer.difficultyValue.textureId] = true;
                                            }
                                            // Uses the same font size and box as the first label
                                            // built in onSurfaceChanged, so the new label has the
                                            // same size.
                                            renderer.difficultyValue = renderer.createTextSprite(
                                                    difficultyName(renderer.difficulty),
                                                    25.0f, MorrisRenderer.valueWidth, MorrisRenderer.textHeight);
                                        }
                                    }
                                    else if(renderer.hitsDifficultyUp(xClip, yClip)) {
                                        // Steps up one level, 1 to 2 or 2 to 3; at 3 nothing
                                        // changes.
                                        if(renderer.difficulty != 3) {
                                            switch(renderer.difficulty) {
                                                case 2:
                                                    renderer.difficulty = 3;
                                                    break;
                                                case 1:
                                                    renderer.difficulty = 2;
                                                    break;
                                            }
                                            if(renderer.difficultyValue != null) {
                                                renderer.slotFree[renderer.difficultyValue.textureId] = true;
                                            }
                                            renderer.difficultyValue = renderer.createTextSprite(
                                                    difficultyName(renderer.difficulty),
                                                    25.0f, MorrisRenderer.valueWidth, MorrisRenderer.textHeight);
                                        }
                                    }
                                    else if(renderer.hitsLeftColorArrow(xClip, yClip)) {
                                        // With only two colors, both arrows toggle: 1 becomes 2,
                                        // and any other value becomes 1.
                                        if(renderer.colorForPieces == 1) {
                                            renderer.colorForPieces = 2;
                                        }
                                        else {
                                            renderer.colorForPieces = 1;
                                        }
                                    }
                                    else if(renderer.hitsRightColorArrow(xClip, yClip)) {
                                        if(renderer.colorForPieces == 1) {
                                            renderer.colorForPieces = 2;
                                        }
                                        else {
                                            renderer.colorForPieces = 1;
                                        }
                                    }
                                    else if(renderer.hitsLeftBoardArrow(xClip, yClip)) {
                                        // Board type toggles the same way; onDrawFrame shows the
                                        // nine-disk board for 1 and the twelve-disk board
                                        // otherwise.
                                        if(renderer.boardType == 1) {
                                            renderer.boardType = 2;
                                        }
                                        else {
                                            renderer.boardType = 1;
                                        }
                                    }
                                    else if(renderer.hitsRightBoardArrow(xClip, yClip)) {
                                        if(renderer.boardType == 1) {
                                            renderer.boardType = 2;
                                        }
                                        else {
                                            renderer.boardType = 1;
                                        }
                                    }
                                    else if(renderer.hitsStart(xClip, yClip)) {
                                        // Cleared first so that any touch runnables already queued
                                        // behind this one are ignored while the next activity
                                        // starts.
                                        resumed = false;

                                        // Same file and keys that onCreate reads, so the next
                                        // visit starts with these choices.
                                        String sharedPrefKey = "sharedPreferences_morris";
                                        SharedPreferences sharedPref = getSharedPreferences(
                                                sharedPrefKey, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPref.edit();

                                        String levelKey = sharedPrefKey + "_level";
                                        editor.putInt(levelKey, renderer.difficulty);

                                        String colorForPiecesKey = sharedPrefKey + "_color_for_pieces";
                                        editor.putInt(colorForPiecesKey, renderer.colorForPieces);

                                        String boardTypeKey = sharedPrefKey + "_board_type";
                                        editor.putInt(boardTypeKey, renderer.boardType);

                                        // commit writes synchronously and returns only after the
                                        // write, so the values are stored before the game activity
                                        // starts.
                                        editor.commit();

                                        Intent intent = new Intent(MorrisActivity.this, PracticeGameActivity.class);
                                        // The board is sent as a boolean that is true for type 2,
                                        // the twelve-disk board; difficulty and color are sent as
                                        // their int codes.
                                        intent.putExtra("board_type", renderer.boardType == 2);
                                        intent.putExtra("difficulty_level", renderer.difficulty);
                                        intent.putExtra("color_for_pieces", renderer.colorForPieces);
                                        startActivity(intent);
                                        // Removes this settings screen, so leaving the game does
                                        // not return to it.
                                        finish();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                });
                // Every non-null event is consumed, whether or not it hit a control.
                return true;
            }
            return false;
        }
    }

    /**
     * Static nested class, so it holds the activity only through the field set in its constructor.
     * Layout values are in projection units, where x runs from -1 to 1 and y from -aspectRatio to
     * aspectRatio.
     */
    public static class MorrisRenderer implements GLSurfaceView.Renderer {

        // Sizes and positions are in normalized device coordinates.
        public float buttonScale;
        /**
         * Width of an unrotated arrow, set in onSurfaceChanged to buttonScale * 0.33.
         */
        public float arrowSize;

        /**
         * These static values are overwritten in onSurfaceChanged and createTextSprite reads them.
         * Being static, they are shared by all renderer instances in the process.
         */
        public static float titleHeightRatio = 0.2f;

        public static float labelGap = 0.05f;
        public static float buttonGap = 0.05f;

        /**
         * Height of the arrow sprite. For arrows rotated 90 degrees it becomes the horizontal
         * half-extent in the hit tests.
         */
        public float buttonHeight;

        /**
         * Overwritten from aspectRatio in onSurfaceChanged. labelWidth is also replaced there,
         * while valueWidth stays at 0.675.
         */
        public static float textHeight = 0.2f;
        public static float labelWidth = 0.55f;
        public static float valueWidth = 0.75f * 0.9f;
        /**
         * Start value only; each loadBoardSprite call replaces it with the height that keeps the
         * board image's proportions.
         */
        public static float boardHeight = 0.5f * valueWidth;

        public int screenWidth;
        public int screenHeight;
        /**
         * Screen height divided by width, for example 1920 / 1080 = 1.78. It sets the projection's
         * vertical half-range and scales touch y.
         */
        public float aspectRatio = 1.0f;

        /**
         * Difficulty is 1 to 3; colorForPieces and boardType each take 1 or 2. All three are
         * changed only by touch runnables on the GL thread.
         */
        public int difficulty = 2;

        public int colorForPieces = 1;

        public int boardType = 2;

        public final float[] identityMatrix = new float[16];
        /**
         * Scratch matrix rebuilt from projectionMatrix for every draw call, so no transform
         * carries over from one sprite to the next.
         */
        public final float[] mvpMatrix = new float[16];
        public final float[] projectionMatrix = new float[16];

        public Sprite background;
        public Sprite titleSprite;
        /**
         * Each position pair is the sprite's center (x, y), because every quad is built around the
         * origin.
         */
        public float[] titlePos;

        public Sprite levelLabel;
        public float[] levelLabelPos;
        public Sprite difficultyValue;
        public float[] difficultyPos;
        public Sprite arrowButton;
        public float[] leftArrowPos;
        public float[] leftArrowTint;
        public float[] rightArrowPos;
        public float[] rightArrowTint;

        public Sprite colorLabel;
        public float[] colorLabelPos;
        public Sprite whitePiece;
        public Sprite blackPiece;
        public float[] leftColorArrowPos;
        public float[] leftColorArrowTint;
        public float[] rightColorArrowPos;
        public float[] rightColorArrowTint;
        public float[] colorPiecePos;

        public Sprite boardLabel;
        public float[] boardLabelPos;
        public Sprite nineDiskBoard;
        public Sprite twelveDiskBoard;
        public float[] boardPos;
        public float[] leftBoardArrowPos;
        public float[] leftBoardArrowTint;
        public float[] rightBoardArrowPos;
        public float[] rightBoardArrowTint;

        public Sprite startButton;
        public float[] startButtonPos;
        public float[] startButtonTint;

        /**
         * Used for assets and the application object in the constructor and onSurfaceChanged.
         */
        public Activity activity;

        /**
         * Set in onSurfaceCreated; a new EGL context gives a new program and new locations.
         */
        public int shaderProgram;

        // attributes
        public int positionLocation;
        public int texCoordLocation;

        // uniform locations
        public int mvpLocation;
        public int colorLocation;
        public int textureLocation;

        /**
         * Texture slot bookkeeping. A sprite's textureId is a slot index, slotFree marks which
         * indexes are in use, and textureIds maps each slot to the GL texture name returned by
         * TextureLoader.loadTexture.
         */
        public boolean[] slotFree = new boolean[32];
        // OpenGL texture ids, indexed by texture slot.
        public int[] textureIds = new int[32];

        /**
         * Cleared in onSurfaceCreated and set at the end of the layout block in onSurfaceChanged.
         */
        public boolean layoutDone = false;

        /**
         * Only CPU-side state is set here, because no GL context exists yet; textures and the
         * program wait for the surface callbacks.
         */
        public MorrisRenderer(Activity theActivity, int theDifficulty, int theColorForPieces, int theBoardType) {
            float[] tint = ColorPalette.WHITE;
            leftArrowTint = tint;
            rightArrowTint = tint;
            leftColorArrowTint = tint;
            rightColorArrowTint = tint;
            leftBoardArrowTint = tint;
            rightBoardArrowTint = tint;
            startButtonTint = tint;
            this.activity = theActivity;
            this.difficulty = theDifficulty;
            this.colorForPieces = theColorForPieces;
            this.boardType = theBoardType;
            // Retrieve screen width and height.
            ThisApp thisApp = (ThisApp) activity.getApplicationContext();
            // The screen size comes from the application object, not from the surface, so layout
            // and touch scaling use it even if the surface size differs.
            int[] screenSize = thisApp.screenSize;
            screenWidth = screenSize[0];
            screenHeight = screenSize[1];
            // The cast avoids integer division: 1920 / 1080 would give 1, while the float division
            // gives 1.78.
            aspectRatio = screenHeight / ((float) screenWidth);

            // Orthographic box of width 2 and height 2 * aspectRatio. One unit then covers
            // screenWidth / 2 pixels on both axes, so sprites keep their proportions.
            Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -aspectRatio, aspectRatio, -1, 1);
            Matrix.setIdentityM(identityMatrix, 0);
        }

        /**
         * Sprites are drawn back to front with alpha blending, the background first, so each later
         * sprite covers what is under it.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            float[] tint = ColorPalette.WHITE;

            drawSprite(background, tint, 0.0f, 0.0f);
            drawSprite(titleSprite, tint, titlePos[0], titlePos[1]);
            drawSprite(levelLabel, tint, levelLabelPos[0], levelLabelPos[1]);
            drawSprite(difficultyValue, tint, difficultyPos[0], difficultyPos[1]);
            // The arrow image drawn as is serves as the right arrow, and rotated 180 degrees as
            // the left one. The color and board rows rotate it by 90 and -90 degrees, so one
            // texture serves all six arrows.
            drawRotatedSprite(arrowButton, leftArrowTint, leftArrowPos[0], leftArrowPos[1],
                    180.0f, 0.0f, 0.0f, 1.0f);
            drawSprite(arrowButton, rightArrowTint, rightArrowPos[0], rightArrowPos[1]);

            drawSprite(colorLabel, tint, colorLabelPos[0], colorLabelPos[1]);
            // Color 1 shows the white piece; any other value shows the black one.
            if(colorForPieces == 1) {
                drawSprite(whitePiece, tint, colorPiecePos[0], colorPiecePos[1]);
            }
            else {
                drawSprite(blackPiece, tint, colorPiecePos[0], colorPiecePos[1]);
            }
            drawRotatedSprite(arrowButton, leftColorArrowTint, leftColorArrowPos[0], leftColorArrowPos[1],
                    90.0f, 0.0f, 0.0f, 1.0f);
            drawRotatedSprite(arrowButton, rightColorArrowTint, rightColorArrowPos[0], rightColorArrowPos[1],
                    -90.0f, 0.0f, 0.0f, 1.0f);

            drawSprite(boardLabel, tint, boardLabelPos[0], boardLabelPos[1]);
            if(boardType == 1) {
                drawSprite(nineDiskBoard, tint, boardPos[0], boardPos[1]);
            }
            else {
                drawSprite(twelveDiskBoard, tint, boardPos[0], boardPos[1]);
            }
            drawRotatedSprite(arrowButton, leftBoardArrowTint, leftBoardArrowPos[0], leftBoardArrowPos[1],
                    90.0f, 0.0f, 0.0f, 1.0f);
            drawRotatedSprite(arrowButton, rightBoardArrowTint, rightBoardArrowPos[0], rightBoardArrowPos[1],
                    -90.0f, 0.0f, 0.0f, 1.0f);

            drawSprite(startButton, startButtonTint, startButtonPos[0], startButtonPos[1]);
        }

        /**
         * Runs on the GL thread after onSurfaceCreated. The layout below depends on aspectRatio
         * from the constructor, not on width and height.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);

            // onSurfaceChanged can run more than once, for example after a rotation or a resume;
            // the flag keeps sprites and slots from being created again in the same EGL context.
            // A new context clears it in onSurfaceCreated, so the textures are loaded again.
            if(!layoutDone) {
                //
                // Lay out the main layout.
                //
                if(aspectRatio <= 1.0f) {
                    // buttonScale is 0.5 up to aspect 1, 0.65 above aspect 2, and linear in
                    // between: 0.35 + 0.15 * 1 = 0.5 and 0.35 + 0.15 * 2 = 0.65, so it has no
                    // jumps. For aspect 1.78 it is 0.617, giving arrowSize 0.204.
                    buttonScale = 0.5f;
                }
                else if(aspectRatio > 2.0f) {
                    buttonScale = 0.65f;
                }
                else {
                    buttonScale = 0.35f + 0.15f*aspectRatio;
                }
                arrowSize = buttonScale * 0.33f;

                titleHeightRatio = buttonScale * 0.35f;

                labelWidth = LayoutUtils.remainingWidth(arrowSize, 2.0f, 30.0f/16, 3.0f / 4);

                if(aspectRatio <= 1.0f) {
                    // Same kind of clamped ramp, from 0.2 at aspect 1 to 0.35 at aspect 2. For
                    // aspect 1.78, textHeight is 0.317 and both gaps are 0.079.
                    textHeight = 0.2f;
                } else if(aspectRatio > 2.0f) {
                    textHeight = 0.35f;
                } else {
                    textHeight = 0.05f + 0.15f*aspectRatio;
                }

                labelGap = textHeight * 0.25f;
                buttonGap = textHeight * 0.25f;

                // Initially every slot is free.
                for(int i = 0; i < slotFree.length; i++) {
                    // Every slot is freed because the textures of any earlier context are no
                    // longer valid in this one.
                    slotFree[i] = true;
                }

                // The order matters: buttonScale, arrowSize and textHeight must be set before
                // these loaders read them. The twelve-disk board is loaded last, so its
                // boardHeight is the one the layout uses.
                AssetManager assetManager = activity.getAssets();
                try {
                    // If opening any asset throws, the sprites after that point stay null and the
                    // layout below reads them anyway.
                    background = loadBackgroundSprite(assetManager.open("common/wooden-background.jpg"));

                    titleSprite = createTitleSprite();

                    levelLabel = createTextSprite("Level:", 27.0f, labelWidth, textHeight);
                    difficultyValue = createTextSprite(difficultyName(difficulty),
                            25.0f, valueWidth, textHeight);
                    colorLabel = createTextSprite("Your Color:", 27.0f, labelWidth, textHeight);
                    whitePiece = loadPieceSprite(assetManager.open("morris/white-piece.png"));
                    blackPiece = loadPieceSprite(assetManager.open("morris/black-piece.png"));
                    boardLabel = createTextSprite("Board:", 27.0f, labelWidth, textHeight);
                    nineDiskBoard = loadBoardSprite(true, assetManager.open("morris/morris-9-lite.jpg"));
                    twelveDiskBoard = loadBoardSprite(false, assetManager.open("morris/morris-12-lite.jpg"));
                    arrowButton = loadButtonSprite(assetManager.open("common/arrow-button.png"), arrowSize);
                    startButton = loadButtonSprite(assetManager.open("common/start-button.png"), buttonScale);
                }
                catch(IOException e) {
                }

                // cursorY starts at the top edge (y = aspectRatio) and moves down past each block.
                buttonHeight = arrowButton.height;
                float cursorY = aspectRatio;
                float titleHeight = titleSprite.height;
                titlePos = new float[2];
                titlePos[0] = 0.0f;
                // The title's top edge meets the top of the screen.
                titlePos[1] = cursorY - titleHeight / 2;

                levelLabelPos = new float[2];
                // Labels are left-aligned at x = -0.95 by placing each center half its width to
                // the right of that edge.
                levelLabelPos[0] = -0.95f + levelLabel.width / 2;
                cursorY -= titleHeight;
                cursorY -= labelGap;
                levelLabelPos[1] = cursorY - textHeight / 2;

                leftArrowPos = new float[2];
                // The right column ends at x = 0.95. From right to left it holds the right arrow,
                // a 0.75-wide value box and the left arrow. With arrowSize 0.204 the centers are
                // 0.848, 0.372 and -0.106.
                leftArrowPos[0] = 0.95f - arrowSize * 3.0f / 2.0f - 0.75f;
                leftArrowPos[1] = levelLabelPos[1];

                difficultyPos = new float[2];
                // 0.375 is half of the 0.75 value box, which places the value in the middle
                // between the two arrows.
                difficultyPos[0] = 0.95f - arrowSize - 0.375f;
                difficultyPos[1] = levelLabelPos[1];

                rightArrowPos = new float[2];
                rightArrowPos[0] = 0.95f - arrowSize/2;
                rightArrowPos[1] = levelLabelPos[1];

                colorLabelPos = new float[2];
                colorLabelPos[0] = -0.95f + colorLabel.width / 2;
                // Each row sits one textHeight below the one above; the color row reuses the arrow
                // and value x positions of the level row.
                colorLabelPos[1] = levelLabelPos[1] - textHeight;

                leftColorArrowPos = new float[2];
                leftColorArrowPos[0] = leftArrowPos[0];
                leftColorArrowPos[1] = colorLabelPos[1];

                colorPiecePos = new float[2];
                colorPiecePos[0] = difficultyPos[0];
                colorPiecePos[1] = colorLabelPos[1];

                rightColorArrowPos = new float[2];
                rightColorArrowPos[0] = rightArrowPos[0];
                rightColorArrowPos[1] = colorLabelPos[1];

                boardLabelPos = new float[2];
                boardLabelPos[0] = -0.95f + boardLabel.width / 2;
                // The board's top edge sits 3/4 of textHeight below the color row's center, and
                // its center a further half boardHeight down.
                boardLabelPos[1] = colorLabelPos[1] - textHeight * 3.0f / 4.0f - boardHeight/2;

                leftBoardArrowPos = new float[2];
                leftBoardArrowPos[0] = leftArrowPos[0];
                leftBoardArrowPos[1] = boardLabelPos[1];

                boardPos = new float[2];
                boardPos[0] = difficultyPos[0];
                boardPos[1] = boardLabelPos[1];

                rightBoardArrowPos = new float[2];
                rightBoardArrowPos[0] = rightArrowPos[0];
                rightBoardArrowPos[1] = boardLabelPos[1];

                startButtonPos = new float[2];
                startButtonPos[0] = 0.0f;
                // The start button's top is buttonGap below the board's bottom. Both this layout
                // and hitsStart take its half-height as buttonScale / 4, a quarter of its width.
                startButtonPos[1] = boardLabelPos[1] - boardHeight/2 - buttonGap - buttonScale/4;

                // Lay out done.
                layoutDone = true;
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A new context holds none of the textures, so onSurfaceChanged loads them again.
            layoutDone = false;
            // The vertex shader only transforms the position by u_Matrix; the texture coordinate
            // passes through unchanged.
            String vertexShader =
                    "uniform mat4 u_Matrix;\n" +
                            "\n" +
                            "attribute vec4 a_Position;  \n" +
                            "attribute vec2 a_TextureCoordinates;\n" +
                            "\n" +
                            "varying vec2 v_TextureCoordinates;\n" +
                            "\n" +
                            "void main()                    \n" +
                            "{                            \n" +
                            /* Pass through the texture coordinate. */
                            "    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n" +
                            "    gl_Position = u_Matrix * a_Position;    \n" +
                            "}";

            // The texture color is multiplied by u_Color, so a white tint draws the image
            // unchanged and the PRESSED tint changes its colors.
            String fragmentShader =
                    "precision mediump float; \n      \t \t\t\t\t\n" +
                            "uniform sampler2D u_TextureUnit;\n" +
                            "uniform vec4 u_Color;\n" +
                            "\n" +
                            "varying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \n" +
                            "void main() {\n" +
                            "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n" +
                            "}";

            // Sets up the GL state (culling, depth test, blending) and builds the program.
            shaderProgram = LayoutUtils.createProgram(0.0f, 0.0f, 0.0f, 0.0f, GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST,
                    GLES20.GL_BLEND, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, vertexShader, fragmentShader);

            // Locations are looked up by name, so these strings must match the shader sources
            // above.
            mvpLocation = GLES20.glGetUniformLocation(shaderProgram, "u_Matrix");
            colorLocation = GLES20.glGetUniformLocation(shaderProgram, "u_Color");
            textureLocation = GLES20.glGetUniformLocation(shaderProgram, "u_TextureUnit");

            positionLocation = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
            texCoordLocation = GLES20.glGetAttribLocation(shaderProgram, "a_TextureCoordinates");
        }

        /**
         * Draws one untextured-transform quad: the buffer holds six x, y, u, v vertices. The
         * matrix is projection × translation, so each vertex moves by (x, y) before projection.
         * The texture is bound by slot index through textureIds.
         */
        public final void drawSprite(Sprite sprite, float[] color, float x, float y) {
            FloatBuffer colorBuffer = sprite.vertices;
            int textureId = sprite.textureId;

            GLES20.glUseProgram(shaderProgram);

            // Move the sprite to its position in the projection.
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0.0f);

            GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

            GlUtil.bindVertexAttributes(colorBuffer, positionLocation, texCoordLocation);

            TextureLoader.bindTexture(textureLocation, textureIds, textureId);

            GLES20.glUniform4fv(colorLocation, 1, color, 0);

            // Draw the two triangles of the quad
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        /**
         * The matrix is projection × translation × rotation. Each vertex is first rotated about
         * the sprite's own center (the origin of its quad) and then moved to (x, y), so the arrow
         * turns in place.
         */
        public final void drawRotatedSprite(Sprite sprite, float[] color, float x, float y, float angleInDegrees, float p, float q, float r) {
            FloatBuffer colorBuffer = sprite.vertices;
            int textureId = sprite.textureId;

            GLES20.glUseProgram(shaderProgram);

            // Move the sprite to its position, then rotate it about the given axis.
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0.0f);
            Matrix.rotateM(mvpMatrix, 0, angleInDegrees, p, q, r);

            GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

            GlUtil.bindVertexAttributes(colorBuffer, positionLocation, texCoordLocation);

            TextureLoader.bindTexture(textureLocation, textureIds, textureId);

            GLES20.glUniform4fv(colorLocation, 1, color, 0);

            // Draw the two triangles of the quad
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        /**
         * Returns the lowest free slot and marks it used, or -1 when all 32 are taken.
         */
        public final int allocateTextureSlot() {
            for(int i = 0; i < slotFree.length; i++) {
                if(slotFree[i]) {
                    slotFree[i] = false;
                    return i;
                }
            }
            return -1;
        }

        /**
         * inScaled = false keeps the image at its pixel size, without density scaling. The quad
         * covers the whole projection, x from -1 to 1 and y from -aspectRatio to aspectRatio.
         */
        public final Sprite loadBackgroundSprite(InputStream stream) {
            Sprite sprite = new Sprite();

            // Load the texture from file
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(stream,null, options);
            TextureLoader.closeQuietly(stream);

            float[] vertexData = {
                    // x, y, u, v of two triangles
                    -1.0f, -aspectRatio,
                    0.0f, 1.0f,
                    1.0f, -aspectRatio,
                    1.0f, 1.0f,
                    1.0f, aspectRatio,
                    1.0f, 0.0f,

                    -1.0f, -aspectRatio,
                    0.0f, 1.0f,
                    1.0f, aspectRatio,
                    1.0f, 0.0f,
                    -1.0f, aspectRatio,
                    0.0f, 0.0f,
            };

            // 96 bytes is 24 floats of 4 bytes each: six vertices of x, y, u, v.
            FloatBuffer vertexDataBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), vertexData);
            sprite.vertices = vertexDataBuffer;

            int loadTextureSlot = allocateTextureSlot();
            sprite.textureId = loadTextureSlot;
            // The slot is used both as the sprite's textureId and as the key for the GL name.
            textureIds[loadTextureSlot] = TextureLoader.loadTexture(bitmap, loadTextureSlot);

            // Recycle the bitmap, since its data has been
            // loaded into OpenGL.
            bitmap.recycle();

            return sprite;
        }

        /**
         * Keeps the image's proportions at the given width. For example a 200×100 pixel image at
         * width 0.6 becomes 0.6 wide and 0.3 tall.
         */
        public final Sprite loadButtonSprite(InputStream stream, float width) {
            Sprite sprite = new Sprite();

            // Load the texture from file
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(stream,null, options);
            TextureLoader.closeQuietly(stream);
            float height = bitmap.getHeight() * width / bitmap.getWidth();
            float[] vertexData = {
                    // x, y, u, v of two triangles
                    -width/2, -height/2,
                    0.0f, 1.0f,
                    width/2, -height/2,
                    1.0f, 1.0f,
                    width/2, height/2,
                    1.0f, 0.0f,

                    -width/2, -height/2,
                    0.0f, 1.0f,
                    width/2, height/2,
                    1.0f, 0.0f,
                    -width/2, height/2,
                    0.0f, 0.0f,
            };
            FloatBuffer vertexDataBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), vertexData);

            sprite.width = width;
            sprite.height = height;
            sprite.vertices = vertexDataBuffer;

            int loadTextureSlot = allocateTextureSlot();
            sprite.textureId = loadTextureSlot;
            textureIds[loadTextureSlot] = TextureLoader.loadTexture(bitmap, loadTextureSlot);

            // Recycle the bitmap, since its data has been
            // loaded into OpenGL.
            bitmap.recycle();

            return sprite;
        }

        /**
         * Pieces are always square, 0.3 * buttonScale on each side, whatever the image size.
         */
        public Sprite loadPieceSprite(InputStream stream) {
            Sprite sprite = new Sprite();

            // Load the texture from file
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(stream,null, options);
            TextureLoader.closeQuietly(stream);
            float width = buttonScale * 0.3f;
            float height = width;
            float[] vertexData = {
                    // x, y, u, v of two triangles
                    -width/2, -height/2,
                    0.0f, 1.0f,
                    width/2, -height/2,
                    1.0f, 1.0f,
                    width/2, height/2,
                    1.0f, 0.0f,

                    -width/2, -height/2,
                    0.0f, 1.0f,
                    width/2, height/2,
                    1.0f, 0.0f,
                    -width/2, height/2,
                    0.0f, 0.0f,
            };

            FloatBuffer vertexDataBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), vertexData);

            sprite.width = width;
            sprite.height = height;
            sprite.vertices = vertexDataBuffer;

            int loadTextureSlot = allocateTextureSlot();
            sprite.textureId = loadTextureSlot;
            textureIds[loadTextureSlot] = TextureLoader.loadTexture(bitmap, loadTextureSlot);

            // Recycle the bitmap, since its data has been
            // loaded into OpenGL.
            bitmap.recycle();

            return sprite;
        }

        // The side arrows are rotated by 90 degrees, so their width and height swap.
        public boolean hitsLeftBoardArrow(float xClip, float yClip) {
            if(arrowButton != null && leftBoardArrowPos != null
                    && Math.abs(xClip - leftBoardArrowPos[0]) < buttonHeight/2
                    && Math.abs(yClip - leftBoardArrowPos[1]) < arrowSize / 2) {
                return true;
            }
            return false;
        }

        /**
         * Same test as the left board arrow: horizontal half-extent buttonHeight / 2, vertical
         * half-extent arrowSize / 2.
         */
        public boolean hitsRightBoardArrow(float xClip, float yClip) {
            if(arrowButton != null && rightBoardArrowPos != null
                    && Math.abs(xClip - rightBoardArrowPos[0]) < buttonHeight / 2
                    && Math.abs(yClip - rightBoardArrowPos[1]) < arrowSize / 2) {
                return true;
            }
            return false;
        }

        /**
         * The color arrows are turned by ±90 degrees like the board arrows, so they use the same
         * swapped extents.
         */
        public boolean hitsLeftColorArrow(float xClip, float yClip) {
            if(arrowButton != null && leftColorArrowPos != null
                    && Math.abs(xClip - leftColorArrowPos[0]) < buttonHeight/2
                    && Math.abs(yClip - leftColorArrowPos[1]) < arrowSize / 2) {
                return true;
            }
            return false;
        }

        public boolean hitsRightColorArrow(float xClip, float yClip) {
            if(arrowButton != null && rightColorArrowPos != null
                    && Math.abs(xClip - rightColorArrowPos[0]) < buttonHeight / 2
                    && Math.abs(yClip - rightColorArrowPos[1]) < arrowSize / 2) {
                return true;
            }
            return false;
        }

        /**
         * The left arrow is turned by 180 degrees, which keeps its axes, so this test uses
         * arrowSize across and buttonHeight down. It returns false until the arrow and its
         * position exist.
         */
        public boolean hitsDifficultyDown(float xClip, float yClip) {
            if(arrowButton != null && leftArrowPos != null
                    && Math.abs(xClip - leftArrowPos[0]) < arrowSize / 2
                    && Math.abs(yClip - leftArrowPos[1]) < buttonHeight / 2) {
                return true;
            }
            return false;
        }

        public boolean hitsDifficultyUp(float xClip, float yClip) {
            if(arrowButton != null && rightArrowPos != null
                    && Math.abs(xClip - rightArrowPos[0]) < arrowSize / 2
                    && Math.abs(yClip - rightArrowPos[1]) < buttonHeight / 2) {
                return true;
            }
            return false;
        }

        /**
         * The start box is buttonScale wide and buttonScale / 2 tall around its center.
         */
        public boolean hitsStart(float xClip, float yClip) {
            if(startButton != null && startButtonPos != null
                    && Math.abs(xClip - startButtonPos[0]) < buttonScale / 2
                    && Math.abs(yClip - startButtonPos[1]) < buttonScale / 4) {
                return true;
            }
            return false;
        }

        /**
         * Draws the title text onto a gray panel the full screen width wide and titleHeightRatio *
         * screenWidth / 2 pixels tall. For width 1080 and ratio 0.216 the panel is 116 pixels
         * tall, which becomes a quad 2.0 wide and 116 * 2 / 1080 = 0.215 tall.
         */
        public final Sprite createTitleSprite() {
            Sprite sprite = new Sprite();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            Bitmap gameTitle = GlUtil.createTextBitmap("Game Settings",
                    20.0f, Color.WHITE, Color.TRANSPARENT,
                    Bitmap.Config.ARGB_8888, screenWidth);

            // The panel takes the text bitmap's pixel config.
            Bitmap bitmap = Bitmap.createBitmap(screenWidth, (int) (titleHeightRatio*screenWidth / 2), gameTitle.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            canvas.drawColor(0xff495252);

            // Draw the title text centered on the panel.
            canvas.drawBitmap(gameTitle, null, new Rect(
                    LayoutUtils.computeX(gameTitle, 2, bitmap.getWidth() / 2),
                    LayoutUtils.computeY(gameTitle, 2, bitmap.getHeight() / 2),
                    bitmap.getWidth() / 2 + gameTitle.getWidth() / 2,
                    bitmap.getHeight() / 2 + gameTitle.getHeight() / 2), paint);

            float width = 2.0f;
            // Pixels become units at 2 / screenWidth per pixel, which matches the projection on
            // both axes.
            float height = bitmap.getHeight() * width / screenWidth;

            float[] vertexData = {
                    // x, y, u, v of two triangles
                    -width/2, -height/2,
                    0.0f, 1.0f,
                    width/2, -height/2,
                    1.0f, 1.0f,
                    width/2, height/2,
                    1.0f, 0.0f,

                    -width/2, -height/2,
                    0.0f, 1.0f,
                    width/2, height/2,
                    1.0f, 0.0f,
                    -width/2, height/2,
                    0.0f, 0.0f,
            };

            FloatBuffer vertexDataBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), vertexData);

            sprite.width = width;
            sprite.height = height;
            sprite.vertices = vertexDataBuffer;

            int loadTextureSlot = allocateTextureSlot();
            sprite.textureId = loadTextureSlot;
            textureIds[loadTextureSlot] = TextureLoader.loadTexture(bitmap, loadTextureSlot);

            // The title text has been drawn onto the panel bitmap.
            gameTitle.recycle();

            return sprite;
        }

        /**
         * Inside this method the parameter textHeight is the size passed to createTextBitmap (25
         * or 27 here), not the static layout field. The two box parameters are in projection
         * units.
         */
        public final Sprite createTextSprite(String text, float textHeight, float textureImageWidth, float textureImageRelativeHeight) {
            Sprite sprite = new Sprite();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            Bitmap bitmap = GlUtil.createTextBitmap(text, textHeight, Color.BLACK,
                    Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);
            // Scale the text down to fit the given box, keeping its aspect ratio.
            if(bitmap.getWidth() > screenWidth*textureImageWidth / 2
                    || bitmap.getHeight() > screenWidth*textureImageRelativeHeight / 2) {
                float scaleFactor = LayoutUtils.fitWidth(textureImageWidth, screenWidth, 2.0f, bitmap.getWidth());
                scaleFactor = LayoutUtils.fitHeight(textureImageRelativeHeight, screenWidth, 2.0f, bitmap.getHeight(), scaleFactor);
                Bitmap original = bitmap;
                // Both sides are divided by the same factor, so the text keeps its proportions.
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scaleFactor), (int) (bitmap.getHeight() / scaleFactor), true);
                // createScaledBitmap can return the source bitmap itself, so it is recycled only
                // when a new bitmap was made.
                if (original != bitmap) original.recycle();
            }

            // The sprite's size comes from the final bitmap's pixels, so short text gives a
            // narrower quad than the box.
            float width = bitmap.getWidth() * 2.0f / screenWidth;
            float height = bitmap.getHeight() * 2.0f / screenWidth;

            float[] vertexData = {
                    // x, y, u, v of two triangles
                    -width/2, -height/2,
                    0.0f, 1.0f,
                    width/2, -height/2,
                    1.0f, 1.0f,
                    width/2, height/2,
                    1.0f, 0.0f,

                    -width/2, -height/2,
                    0.0f, 1.0f,
                    width/2, height/2,
                    1.0f, 0.0f,
                    -width/2, height/2,
                    0.0f, 0.0f,
            };

            FloatBuffer vertexDataBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), vertexData);

            sprite.width = width;
            sprite.height = height;
            sprite.vertices = vertexDataBuffer;

            int loadTextureSlot = allocateTextureSlot();
            sprite.textureId = loadTextureSlot;
            textureIds[loadTextureSlot] = TextureLoader.loadTexture(bitmap, loadTextureSlot);

            // Recycle the bitmap, since its data has been
            // loaded into OpenGL.
            bitmap.recycle();

            return sprite;
        }

        /**
         * Builds one texture from the board image with its caption placed underneath, and sizes
         * the quad valueWidth wide.
         */
        public Sprite loadBoardSprite(boolean nineDisks, InputStream stream) {
            Sprite sprite = new Sprite();

            // Load the texture from file
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            TextureLoader.closeQuietly(stream);

            Bitmap text = null;
            if(nineDisks) {
                // The width passed here is 2 * imageWidth / valueWidth, where the other text calls
                // pass screenWidth. For a 500-pixel image this is 1481.
                text = GlUtil.createTextBitmap("9 Disks", 25.0f, Color.BLACK, Color.TRANSPARENT, Bitmap.Config.ARGB_8888,
                        (int) (2 * bitmap.getWidth() / valueWidth));
            } else {
                text = GlUtil.createTextBitmap("12 Disks", 25.0f, Color.BLACK, Color.TRANSPARENT, Bitmap.Config.ARGB_8888,
                        (int) (2 * bitmap.getWidth() / valueWidth));
            }

            int maxWidth = bitmap.getWidth();
            // The caption gets 1.5 times its own height: 0.25 above it, its own height, and 0.25
            // below.
            int totalHeight = (int) (bitmap.getHeight() + 1.5*text.getHeight());
            // The board's height follows the aspect ratio of board plus caption.
            boardHeight = valueWidth * totalHeight / maxWidth;
            Bitmap boardPlusText = Bitmap.createBitmap(maxWidth, totalHeight, bitmap.getConfig());
            Canvas canvas = new Canvas(boardPlusText);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            canvas.drawBitmap(bitmap, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
            // The caption is drawn a quarter of its height below the board image.
            canvas.drawBitmap(text,
                    LayoutUtils.computeX(text, 2, bitmap.getWidth() / 2),
                    bitmap.getHeight() + 0.25f*text.getHeight(), paint);
            bitmap.recycle();
            text.recycle();

            // The quad uses valueWidth and the boardHeight just computed, so the texture appears
            // with its proportions.
            float[] vertexData = {
                    // x, y, u, v of two triangles
                    -valueWidth/2, -boardHeight/2,
                    0.0f, 1.0f,
                    valueWidth/2, -boardHeight/2,
                    1.0f, 1.0f,
                    valueWidth/2, boardHeight/2,
                    1.0f, 0.0f,

                    -valueWidth/2, -boardHeight/2,
                    0.0f, 1.0f,
                    valueWidth/2, boardHeight/2,
                    1.0f, 0.0f,
                    -valueWidth/2, boardHeight/2,
                    0.0f, 0.0f,
            };

            FloatBuffer vertexDataBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), vertexData);
            sprite.width = valueWidth;
            sprite.height = boardHeight;
            sprite.vertices = vertexDataBuffer;

            int loadTextureSlot = allocateTextureSlot();
            sprite.textureId = loadTextureSlot;
            // The combined bitmap is uploaded; the separate board and caption bitmaps were
            // recycled after being drawn into it.
            textureIds[loadTextureSlot] = TextureLoader.loadTexture(boardPlusText, loadTextureSlot);

            // Recycle the bitmap, since its data has been
            // loaded into OpenGL.
            boardPlusText.recycle();

            return sprite;
        }
    }

}
