/*
 * Shows a settings screen, drawn with OpenGL ES 2.0, where the player picks a piece color and a
 * board type and then starts a game. The activity reads the last choices from shared preferences,
 * hands them to BoardRenderer and attaches BoardTouchListener to the GL view. Touches are
 * converted into the renderer's coordinate space and queued onto the GL thread, where they change
 * the button tints or the two choice fields that onDrawFrame reads each frame. The renderer
 * compiles its shader in onSurfaceCreated and loads every sprite and position once in
 * onSurfaceChanged; onDrawFrame and the hit tests depend on that load. Tapping the start button
 * saves the choices and launches GroupOwnerActivity.
 */
package com.altelix.bomg;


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

import math.LayoutUtils;
import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;
import util.GlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.GL_BLEND;
import static android.opengl.GLES20.GL_CULL_FACE;
import static android.opengl.GLES20.GL_DEPTH_TEST;
import static android.opengl.GLES20.GL_ONE_MINUS_SRC_ALPHA;
import static android.opengl.GLES20.GL_SRC_ALPHA;
import static android.opengl.GLES20.GL_TRIANGLES;
import static android.opengl.GLES20.glClear;
import static android.opengl.GLES20.glUniform4fv;
import static android.opengl.GLES20.glUniformMatrix4fv;
import static android.opengl.GLES20.glUseProgram;
import static android.opengl.GLES20.glViewport;

public class GameActivity2 extends Activity {

    public FrameLayout container;
    public GLSurfaceView glView;
    public BoardRenderer renderer;
    public BoardTouchListener touchListener;

    /**
     * Set on every onResume and cleared only when the start button is tapped. Queued touch work
     * returns early while it is false, so taps are ignored before the first resume and after the
     * next screen has been started.
     */
    public boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        container = findViewById(R.id.gameFrameLayout);
        glView = new GLSurfaceView(this);
        // Must be set before setRenderer, which starts the GL thread; the shaders in
        // onSurfaceCreated are written for ES 2.0.
        glView.setEGLContextClientVersion(2);
        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences_morris", Context.MODE_PRIVATE);
        // On first run these defaults apply: piece color 1 and board type 2, the same values the
        // renderer's fields start with.
        int colorForPieces = sharedPreferences.getInt("sharedPreferences_morris_color_for_pieces", 1);
        int boardType = sharedPreferences.getInt("sharedPreferences_morris_board_type", 2);
        // The renderer starts from the saved choices. After that, the on-screen toggles change
        // only the renderer's fields until Start writes them back.
        renderer = new BoardRenderer(this, colorForPieces, boardType);
        glView.setRenderer(renderer);
        // Keeps the GL context, and so the loaded textures, across pauses. Sprites are loaded once
        // per context, because layoutDone blocks reloading on later surface changes.
        glView.setPreserveEGLContextOnPause(true);
        // Clears whatever the layout put in the frame, so the GL view becomes its only child and
        // fills it.
        container.removeAllViews();
        container.addView(glView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        touchListener = new BoardTouchListener();
        glView.setOnTouchListener(touchListener);
    }

    @Override
    public void onPause() {
        // GLSurfaceView has to be told about pause and resume so that its render thread stops and
        // restarts with the activity.
        if (glView != null) glView.onPause();
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Set before the GL view resumes, so touches queued once rendering restarts are accepted.
        resumed = true;
        if (glView != null) glView.onResume();
    }

    /**
     * Converts raw touch events to layout coordinates and runs their effect on the GL thread, so
     * the renderer's tint and choice fields change on the thread that reads them in onDrawFrame.
     */
    public class BoardTouchListener implements View.OnTouchListener {
        /**
         * Id of the pointer that began the current gesture. Events about any other finger are
         * consumed and ignored.
         */
        public int activePointerId = MotionEvent.INVALID_POINTER_ID;
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            MotionEvent event = e;

            if (event == null) return false;

            // Index of the pointer this event is about. For ACTION_MOVE the platform reports index
            // 0, so a move is judged by the first pointer in the event.
            int pointerIndex = event.getActionIndex();
            // convert the touch coordinates to normalized device coordinates,
            // keep in mind that Android's Y coordinates are inverted.
            final float normalizedX = LayoutUtils.toNormalized(
                    event.getX(pointerIndex), glView.getWidth(), 2f, 1f);
            float normalizedY = LayoutUtils.toNormalized(
                    event.getY(pointerIndex), glView.getHeight(), 2f, 1f);
            // Negating turns Android's downward Y into GL's upward Y. The factor stretches it to
            // the projection's vertical range of -aspectRatio..aspectRatio, built in the renderer
            // constructor; on a 1080x1920 screen a value v becomes about -1.78·v.
            normalizedY *= -renderer.aspectRatio;

            // Final copies, so the runnable can capture them after this method returns.
            final float xTouch = normalizedX;
            final float yTouch = normalizedY;
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                activePointerId = event.getPointerId(event.getActionIndex());
            }

            // The variable now holds a pointer id rather than an index, so it can be compared with
            // activePointerId.
            pointerIndex = event.getPointerId(event.getActionIndex());
            if (pointerIndex != activePointerId) {
                return true;
            }

            // queue tap event on the GL thread
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Drops events queued before the first resume or after the start button has
                    // launched the next activity, so a second tap cannot start it again.
                    if (!resumed) return;

                    switch (action) {
                        // Down and move both give pressed feedback. Every tint is reset to white,
                        // then the first control hit in the order of the tests below turns
                        // pressed, so at most one control is highlighted.
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            renderer.tint1 = ColorPalette.WHITE;
                            renderer.tint2 = ColorPalette.WHITE;
                            renderer.tint3 = ColorPalette.WHITE;
                            renderer.tint4 = ColorPalette.WHITE;
                            renderer.tint5 = ColorPalette.WHITE;
                            if (renderer.hitTestBlackLeft(xTouch, yTouch)) {
                                renderer.tint1 = ColorPalette.PRESSED;
                            } else if (renderer.hitTestBlackRight(xTouch, yTouch)) {
                                renderer.tint2 = ColorPalette.PRESSED;
                            } else if (renderer.hitTestWhiteLeft(xTouch, yTouch)) {
                                renderer.tint3 = ColorPalette.PRESSED;
                            } else if (renderer.hitTestWhiteRight(xTouch, yTouch)) {
                                renderer.tint4 = ColorPalette.PRESSED;
                            } else if (renderer.hitTestStart(xTouch, yTouch)) {
                                renderer.tint5 = ColorPalette.PRESSED;
                            }
                            break;
                        // On release every tint returns to white and the control under the finger
                        // acts. Both arrows of a row toggle the same field, because each choice
                        // has only the values 1 and 2; any value other than 1 becomes 1.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            renderer.tint1 = ColorPalette.WHITE;
                            renderer.tint2 = ColorPalette.WHITE;
                            renderer.tint3 = ColorPalette.WHITE;
                            renderer.tint4 = ColorPalette.WHITE;
                            renderer.tint5 = ColorPalette.WHITE;
                            if (renderer.hitTestBlackLeft(xTouch, yTouch)) {
                                if (renderer.pieceColorChoice == 1) renderer.pieceColorChoice = 2;
                                else renderer.pieceColorChoice = 1;
                            } else if (renderer.hitTestBlackRight(xTouch, yTouch)) {
                                if (renderer.pieceColorChoice == 1) renderer.pieceColorChoice = 2;
                                else renderer.pieceColorChoice = 1;
                            } else if (renderer.hitTestWhiteLeft(xTouch, yTouch)) {
                                if (renderer.boardTypeChoice == 1) renderer.boardTypeChoice = 2;
                                else renderer.boardTypeChoice = 1;
                            } else if (renderer.hitTestWhiteRight(xTouch, yTouch)) {
                                if (renderer.boardTypeChoice == 1) renderer.boardTypeChoice = 2;
                                else renderer.boardTypeChoice = 1;
                            } else if (renderer.hitTestStart(xTouch, yTouch)) {
                                // Start Game as Group Owner
                                resumed = false;

                                SharedPreferences prefs = getSharedPreferences("sharedPreferences_morris", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putInt("sharedPreferences_morris_color_for_pieces", renderer.pieceColorChoice);
                                edit.putInt("sharedPreferences_morris_board_type", renderer.boardTypeChoice);
                                // commit writes synchronously on this GL thread, so the choices
                                // are stored before the next activity is started.
                                edit.commit();

                                Intent i = new Intent(GameActivity2.this, GroupOwnerActivity.class);
                                i.putExtra("isThisTheGroupOwner", true);
                                // board_type is sent as a boolean: true for the 12-disk board
                                // (choice 2), false otherwise.
                                i.putExtra("board_type", renderer.boardTypeChoice == 2);
                                i.putExtra("color_for_pieces", renderer.pieceColorChoice);
                                startActivity(i);
                                // Closes this settings screen, so going back from the next
                                // activity does not return here.
                                finish();
                            }
                            break;
                    }
                }
            });
            // Every event is consumed, used or not, so the view keeps receiving the rest of the
            // gesture.
            return true;
        }
    }

    /**
     * Renders in an orthographic space where x runs -1..1 and y runs -aspectRatio..aspectRatio, so
     * one unit is screenWidth/2 pixels on both axes. Every sprite is a textured quad of six
     * vertices centered on the origin. Its texture sits in a numbered slot, and the slot's GL id
     * is kept in textureIds.
     */
    public static class BoardRenderer implements GLSurfaceView.Renderer {

        public Activity activity;
        /**
         * Read from the application's stored screen size, not from the surface. Every
         * pixel-to-unit conversion below divides by screenWidth, for heights as well.
         */
        public int screenWidth, screenHeight;

        public final float[] identityMatrix = new float[16];
        /**
         * Scratch matrix that every draw call rebuilds from projectionMatrix. It is shared, so
         * draws must run one after another on the GL thread.
         */
        public final float[] mvpMatrix = new float[16];
        public final float[] projectionMatrix = new float[16];

        /**
         * Screen height over width, for example 1920/1080 ≈ 1.78. It is the half-height of the
         * projection and the factor applied to touch Y.
         */
        public float aspectRatio = 1f;

        // Piece color: 1 is white, 2 is black. Board type: 1 is the 9-disk board, 2 the 12-disk board.
        public int pieceColorChoice = 1;
        public int boardTypeChoice = 2;

        /**
         * Layout measurements, in normalized screen units.
         */
        public static float titleHeight = 0.2f;
        /**
         * These sizes are static. onSurfaceChanged overwrites them and createBoardSprite
         * overwrites boardHeight, so a new renderer starts from the values the previous one
         * computed.
         */
        public static float gapAbove = 0.05f;
        public static float gapBelow = 0.05f;
        public static float buttonHeight = 0.2f;
        public float arrowSize; // calculated at onSurfaceChanged()
        public float startButtonSize; // calculated at onSurfaceChanged()
        public static float labelWidth = 0.55f;
        public static float boardWidth = 0.9f * 0.75f;
        /**
         * Initial value only. createBoardSprite replaces it with the proportional height of the
         * board image plus its label, and the layout uses the value from the last board loaded,
         * the 12-disk one.
         */
        public static float boardHeight = boardWidth * 0.50f;

        /**
         * Layout positions, set in onSurfaceChanged().
         */
        public float startButtonPos[], arrowRightPos[], boardPos[], startArrowPos[],
                boardLabelPos[], blackPiecePos[], whitePiecePos[], arrowLeftPos[],
                colorLabelPos[], titlePos[];

        /**
         * Sprite descriptors.
         */
        public Sprite title;
        public Sprite colorLabel;
        public Sprite whitePiece, blackPiece;
        public Sprite arrowButton;
        public float arrowHeight; // set once the arrow texture is loaded.
        public Sprite boardLabel;
        public Sprite board9, board12;
        public Sprite startButton;
        public Sprite background;

        /**
         * HIT testing for user actions.
         */
        public boolean hitTestBlackLeft(float x, float y) {
            // return true if x,y is near the arrowLeftPos position.
            if (arrowButton != null && arrowLeftPos != null)
                if (Math.abs(x - arrowLeftPos[0]) < arrowHeight / 2 && Math.abs(y - arrowLeftPos[1]) < arrowSize / 2)
                    return true;
            return false;
        }
        /**
         * Each arrow test checks a box centered on the arrow's position. The arrows are drawn
         * turned by 90 degrees, so the on-screen width is the texture's height (arrowHeight) and
         * the on-screen height is arrowSize. blackPiecePos is where the color row's right arrow is
         * drawn. Every test returns false until the layout exists.
         */
        public boolean hitTestBlackRight(float x, float y) {
            if (arrowButton != null && blackPiecePos != null)
                if (Math.abs(x - blackPiecePos[0]) < arrowHeight / 2 && Math.abs(y - blackPiecePos[1]) < arrowSize / 2)
                    return true;
            return false;
        }
        /**
         * startArrowPos is the position of the board row's left arrow.
         */
        public boolean hitTestWhiteLeft(float x, float y) {
            if (arrowButton != null && startArrowPos != null)
                if (Math.abs(x - startArrowPos[0]) < arrowHeight / 2 && Math.abs(y - startArrowPos[1]) < arrowSize / 2)
                    return true;
            return false;
        }
        /**
         * arrowRightPos is the position of the board row's right arrow.
         */
        public boolean hitTestWhiteRight(float x, float y) {
            if (arrowButton != null && arrowRightPos != null)
                if (Math.abs(x - arrowRightPos[0]) < arrowHeight / 2 && Math.abs(y - arrowRightPos[1]) < arrowSize / 2)
                    return true;
            return false;
        }
        /**
         * The start box is startButtonSize wide and half that high, for example 0.62 by 0.31
         * units. startButtonPos is placed using the same quarter-size offset.
         */
        public boolean hitTestStart(float x, float y) {
            if (startButton != null && startButtonPos != null)
                if (Math.abs(x - startButtonPos[0]) < startButtonSize / 2 && Math.abs(y - startButtonPos[1]) < startButtonSize / 4)
                    return true;
            return false;
        }

        // Texture slot usage and the texture ids loaded into each slot.
        public boolean textureSlotFree[] = new boolean[32];
        /**
         * Indexed by slot. Sprite.textureId stores the slot, and this array maps it to the GL
         * texture name that TextureLoader returned.
         */
        public int[]  textureIds = new int[32];

        // OpenGL ids. to be initialized in onSurfaceCreated()
        public int program;
        public int aPositionLocation;
        public int aTexCoordLocation;
        public int uTextureUnitLocation;
        public int uColorLocation;
        public int uMatrixLocation;


        /**
         * Guards the one-time loading in onSurfaceChanged. The hit tests and onDrawFrame rely on
         * the sprites and positions that the load creates.
         */
        public boolean layoutDone = false;

        /**
         * Tint multipliers for, in order, the left and right color arrows, the left and right
         * board arrows, and the start button. The touch listener switches them between WHITE and
         * PRESSED.
         */
        public float tint1[] = ColorPalette.WHITE;
        public float tint2[] = ColorPalette.WHITE;
        public float tint3[] = ColorPalette.WHITE;
        public float tint4[] = ColorPalette.WHITE;
        public float tint5[] = ColorPalette.WHITE;

        /**
         * The projection is built from the application's stored screen size, not from the surface
         * size that onSurfaceChanged receives.
         */
        public BoardRenderer(Activity activity, int pieceColorChoice, int boardTypeChoice) {
            this.activity = activity;
            this.pieceColorChoice = pieceColorChoice;
            this.boardTypeChoice = boardTypeChoice;
            screenWidth = ((ThisApp) activity.getApplicationContext()).screenSize[0];
            screenHeight = ((ThisApp) activity.getApplicationContext()).screenSize[1];
            aspectRatio = (float) screenHeight / screenWidth;
            // Orthographic projection with x in -1..1 and y in -aspectRatio..aspectRatio, so a
            // unit spans the same number of pixels on both axes.
            Matrix.orthoM(projectionMatrix, 0, -1, 1, -aspectRatio, aspectRatio, -1, 1);
            Matrix.setIdentityM(identityMatrix, 0);
        }

        /**
         * Creates a sprite with text on it.
         *
         * @param text Text to be displayed on the sprite.
         * @param textPixelSize Original size in pixels of the display text.
         * @param w Maximum sprite width on the layout.
         * @param h Maximum sprite height on the layout.
         *
         * @return Sprite text
         */
        public final Sprite createTextSprite(String text, float textPixelSize, float w, float h) {

            // The w-by-h box converts to pixels at screenWidth/2 per unit. Text larger than the
            // box is shrunk; smaller text keeps its size.
            Sprite sprite = new Sprite();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Do not apply any automatic scaling because of the device pixel density.
            options.inScaled = false;
            Bitmap bitmapOriginal = GlUtil.createTextBitmap(text, textPixelSize, Color.BLACK, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);

            Bitmap bitmap;
            // Example: w = 0.5 on a 1080-pixel-wide screen allows 270 pixels. A 400-pixel-wide
            // text bitmap is scaled down, while a 200-pixel one is kept as it is.
            if (bitmapOriginal.getWidth() > screenWidth *  w / 2 || bitmapOriginal.getHeight() > screenWidth * h / 2) {
                // resize it to fit into the available width/height.
                float scale = LayoutUtils.fitWidth(w, screenWidth, 2f, bitmapOriginal.getWidth());
                scale = LayoutUtils.fitHeight(h, screenWidth, 2f, bitmapOriginal.getHeight(), scale);
                // Both dimensions are divided by the same scale, so the text keeps its
                // proportions.
                bitmap = Bitmap.createScaledBitmap(bitmapOriginal, (int) (bitmapOriginal.getWidth() / scale), (int) (bitmapOriginal.getHeight() / scale), true);
            } else
                bitmap = bitmapOriginal;
            // The original is released only when a scaled copy has replaced it. Otherwise the two
            // names refer to one bitmap, which is recycled after the upload below.
            if (bitmap != bitmapOriginal) bitmapOriginal.recycle();

            sprite.width = bitmap.getWidth() * 2f / screenWidth; // total width 2 because normalized screen coords go from -1..+1
            // Height also divides by screenWidth rather than screenHeight, because the projection
            // uses the same pixels per unit vertically.
            sprite.height = bitmap.getHeight() * 2f / screenWidth;

            float[] tableVerticesWithTriangles;
            // The quad is centered on the origin, so the translation in drawSprite places the
            // sprite's center at the given point.
            tableVerticesWithTriangles = new float[]{
                    // X, Y, S, T
                    // Two triangles
                    -sprite.width/2, -sprite.height / 2, 0f, 1f,
                    sprite.width/2, -sprite.height / 2, 1f, 1f,
                    sprite.width/2, sprite.height / 2, 1f, 0f,

                    -sprite.width/2, -sprite.height / 2, 0f, 1f,
                    sprite.width/2, sprite.height / 2, 1f, 0f,
                    -sprite.width/2, sprite.height / 2, 0f, 0f
            };

            final int FLOAT_SIZE_BYTES = 4;

            /*
             * Each float is 4 bytes; six vertices of four floats each.
             */
            int numElements = tableVerticesWithTriangles.length;
            int size = numElements * FLOAT_SIZE_BYTES;
            // Direct memory, which GL can read vertex data from: 6 vertices × 4 floats × 4 bytes =
            // 96 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);

            sprite.vertices = LayoutUtils.toFloatBuffer(byteBuffer, tableVerticesWithTriangles);
            // The sprite keeps only the slot. The GL id goes into textureIds, where bindTexture
            // looks it up by slot.
            int slot = allocateTextureSlot();
            sprite.textureId = slot;
            textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);

            // The pixels are now in the GL texture, so the bitmap is released.
            bitmap.recycle();

            return sprite;
        }

        /**
         * Load a background sprite. The bitmap is stretched to occupy the whole screen.
         *
         * @param is Input stream for the background image.
         * @return Sprite stretched to occupy the whole screen.
         */
        public final Sprite loadBackgroundSprite(InputStream is) {
            Sprite sprite = new Sprite();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Do not apply any automatic scaling because of the device pixel density.
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            float[] tableVerticesWithTriangles;
            {
                // The quad spans the whole projection, x -1..1 and y ±aspectRatio, so the image is
                // stretched over the screen whatever its own proportions.
                tableVerticesWithTriangles = new float[]{
                        // X, Y, S, T
                        // Triangles
                        -1f, -aspectRatio, 0f, 1f,
                        1f, -aspectRatio, 1f, 1f,
                        1f, aspectRatio, 1f, 0f,
                        -1f, -aspectRatio, 0f, 1f,
                        1f, aspectRatio, 1f, 0f,
                        -1f, aspectRatio, 0f, 0f
                };
            }
            final int FLOAT_SIZE_BYTES = 4;

            /*
             * Each float is 4 bytes; six vertices of four floats each.
             */
            int numElements = tableVerticesWithTriangles.length;
            int size = numElements * FLOAT_SIZE_BYTES;
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);

            sprite.vertices = LayoutUtils.toFloatBuffer(byteBuffer, tableVerticesWithTriangles);
            int slot = allocateTextureSlot();
            sprite.textureId = slot;
            textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);

            bitmap.recycle();

            return sprite;
        }

        /**
         * Create a sprite with a bitmap scaled to the given width,
         * keeping its aspect ratio.
         *
         * @param is Input stream for the image.
         * @param w Target width on the layout.
         * @return Sprite with scaled image.
         */
        public final Sprite loadScaledSprite(InputStream is, float w) {
            Sprite sprite = new Sprite();
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // Do not apply any automatic scaling because of the device pixel density.
            options.inScaled = false;

            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            // Height keeps the image's proportions: a 200×100-pixel image at w = 0.2 gives h =
            // 0.1.
            float h = bitmap.getHeight() * w / bitmap.getWidth();
            float[] tableVerticesWithTriangles = new float[]{
                    // X, Y, S, T
                    // Two triangles
                    -w / 2, -h / 2, 0f, 1f,
                    w / 2, -h / 2, 1f, 1f,
                    w / 2, h / 2, 1f, 0f,

                    -w / 2, -h / 2, 0f, 1f,
                    w / 2, h / 2, 1f, 0f,
                    -w / 2, h / 2, 0f, 0f
            };
            final int FLOAT_SIZE_BYTES = 4;

            /*
             * Each float is 4 bytes; six vertices of four floats each.
             */
            int numElements = tableVerticesWithTriangles.length;
            int size = numElements * FLOAT_SIZE_BYTES;
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);

            sprite.width = w;
            sprite.height = h;
            sprite.vertices = LayoutUtils.toFloatBuffer(byteBuffer, tableVerticesWithTriangles);
            int slot = allocateTextureSlot();
            sprite.textureId = slot;
            textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
            bitmap.recycle();

            return sprite;
        }

        /**
         * Create the title sprite 'Game Settings by Group Owner'.
         *
         * @return Title sprite with dedicated background color.
         */
        public final Sprite createTitleSprite() {
            Sprite sprite = new Sprite();

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Do not apply any automatic scaling because of the device pixel density.
            options.inScaled = false;
            float[] tableVerticesWithTriangles;

            Bitmap titleBitmap = GlUtil.createTextBitmap(
                    "Game Settings by Group Owner",
                    20f,
                    Color.WHITE,
                    Color.TRANSPARENT,
                    Bitmap.Config.ARGB_8888,
                    screenWidth);

            // As wide as the screen and titleHeight units high in pixels, so titleHeight must
            // already be computed. For example, titleHeight 0.216 on a 1080-pixel-wide screen
            // gives (int)(1080·0.216/2) = 116 pixels.
            Bitmap bitmap = Bitmap.createBitmap(screenWidth, (int) (screenWidth * titleHeight / 2), titleBitmap.getConfig());
            Canvas c = new Canvas(bitmap);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);

            // draw a background
            int gray = 0xFF495252;
            // Fills the whole band, so an opaque gray strip lies behind the text.
            c.drawColor(gray);

            // The right and bottom edges are the band's center plus half the text size; computeX
            // and computeY supply the matching left and top edges.
            Rect dest = new Rect(
                    LayoutUtils.computeX(titleBitmap, 2, bitmap.getWidth() / 2), // dx
                    LayoutUtils.computeY(titleBitmap, 2, bitmap.getHeight() / 2), // dy
                    bitmap.getWidth() / 2 + titleBitmap.getWidth() / 2,
                    bitmap.getHeight() / 2 + titleBitmap.getHeight() / 2);

            c.drawBitmap(titleBitmap, null, dest, p);

            // A width of 2 spans the whole screen horizontally.
            sprite.width = 2;
            // Converting the band's pixel height back to units gives about titleHeight again, less
            // the integer truncation.
            sprite.height = bitmap.getHeight() * 2f / screenWidth;
            tableVerticesWithTriangles = new float[]{
                    // X, Y, S, T
                    // Two triangles
                    -sprite.width/2, -sprite.height / 2, 0f, 1f,
                    sprite.width/2, -sprite.height / 2, 1f, 1f,
                    sprite.width/2, sprite.height / 2, 1f, 0f,

                    -sprite.width/2, -sprite.height / 2, 0f, 1f,
                    sprite.width/2, sprite.height / 2, 1f, 0f,
                    -sprite.width/2, sprite.height / 2, 0f, 0f
            };

            final int FLOAT_SIZE_BYTES = 4;

            /*
             * Each float is 4 bytes; six vertices of four floats each.
             */
            int numElements = tableVerticesWithTriangles.length;
            int size = numElements * FLOAT_SIZE_BYTES;
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);

            sprite.vertices = LayoutUtils.toFloatBuffer(byteBuffer, tableVerticesWithTriangles);
            int slot = allocateTextureSlot();
            sprite.textureId = slot;
            textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);

            // The text has been drawn into the band, so its own bitmap is no longer needed.
            titleBitmap.recycle();

            return sprite;
        }

        /**
         * Allocate and return an unused texture slot.
         * @return Texture slot, or -1 if none is free
         */
        public final int allocateTextureSlot() {
            // Linear scan for the first free slot, which is then marked used. Slots are freed only
            // all at once in onSurfaceChanged, and its load takes 10 of the 32 slots, 0 through 9
            // in load order. Before that reset every slot reads as used, so the result is -1.
            for (int i = 0; i < textureSlotFree.length; i++)
                if (textureSlotFree[i]) {
                    textureSlotFree[i] = false;
                    return i;
                }

            return -1;
        }

        /**
         * Composes the board image with a label below it into one bitmap, then builds a quad
         * boardWidth wide whose height keeps that bitmap's proportions. It also writes the static
         * boardHeight, which the layout reads later.
         */
        public Sprite createBoardSprite(boolean is9, InputStream is) {
            Sprite sprite = new Sprite();
            Bitmap bitmapOriginal, text, bitmap;
            float[] tableVerticesWithTriangles;

            final BitmapFactory.Options options = new BitmapFactory.Options();

            // Do not apply any automatic scaling because of the device pixel density.
            options.inScaled = false;

            bitmapOriginal = BitmapFactory.decodeStream(is, null, options);
            if (is9) {
                // The last argument is the pixel width the full layout would have at the board
                // image's scale, taking the role screenWidth plays in the other createTextBitmap
                // calls. For example, a 540-pixel image gives (int)(540·2/0.675) = 1600.
                text = GlUtil.createTextBitmap("9 Disks", 25f, Color.BLACK, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, (int) (bitmapOriginal.getWidth() * 2 / boardWidth));
                // The height adds 1.5 label heights below the image. Example: a 540×540 image with
                // a 40-pixel label gives 540 + 60 = 600 pixels, so boardHeight = 0.675·600/540 =
                // 0.75.
                boardHeight = boardWidth * (bitmapOriginal.getHeight() + (int) (text.getHeight() * 3.00 / 2)) / bitmapOriginal.getWidth();
            } else {
                text = GlUtil.createTextBitmap("12 Disks", 25f, Color.BLACK, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, (int) (bitmapOriginal.getWidth() * 2 / boardWidth));
                boardHeight = boardWidth * (bitmapOriginal.getHeight() + (int) (text.getHeight() * 3.00 / 2)) / bitmapOriginal.getWidth();
            }

            bitmap = Bitmap.createBitmap(bitmapOriginal.getWidth(), (int) (bitmapOriginal.getHeight() + (int) (text.getHeight() * 3.00 / 2)), bitmapOriginal.getConfig());
            Canvas c = new Canvas(bitmap);
            Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);

            Rect dest = new Rect(0, 0, bitmapOriginal.getWidth(), bitmapOriginal.getHeight());
            c.drawBitmap(bitmapOriginal, null, dest, p);
            // label centered below the board image
            c.drawBitmap(text, LayoutUtils.computeX(text, 2, bitmapOriginal.getWidth() / 2), bitmapOriginal.getHeight() + text.getHeight() * 0.25f, p);
            bitmapOriginal.recycle();
            text.recycle();

            tableVerticesWithTriangles = new float[]{
                    // X, Y, S, T
                    // Two triangles
                    -boardWidth / 2, -boardHeight / 2, 0f, 1f,
                    boardWidth / 2, -boardHeight / 2, 1f, 1f,
                    boardWidth / 2, boardHeight / 2, 1f, 0f,

                    -boardWidth / 2, -boardHeight / 2, 0f, 1f,
                    boardWidth / 2, boardHeight / 2, 1f, 0f,
                    -boardWidth / 2, boardHeight / 2, 0f, 0f
            };

            final int FLOAT_SIZE_BYTES = 4;

            /*
             * Each float is 4 bytes; six vertices of four floats each.
             */
            int numElements = tableVerticesWithTriangles.length;
            int size = numElements * FLOAT_SIZE_BYTES;
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);

            // Each board sprite keeps the height computed for its own image, while the static
            // field ends up holding the value for whichever board was created last.
            sprite.width = boardWidth;
            sprite.height = boardHeight;
            sprite.vertices = LayoutUtils.toFloatBuffer(byteBuffer, tableVerticesWithTriangles);
            int slot = allocateTextureSlot();
            sprite.textureId = slot;
            textureIds[slot] = TextureLoader.loadTexture(bitmap, slot);
            bitmap.recycle();

            return sprite;
        }

        /**
         * Create a Piece square sprite.
         *
         * @return Sprite.
         */
        public Sprite createPieceSprite(InputStream is) {
            Sprite sprite = new Sprite();

            float[] piece;
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // Do not apply any automatic scaling because of the device pixel density.
            options.inScaled = false;
            Bitmap bitmapOriginal = BitmapFactory.decodeStream(is, null, options);
            // The square's side is 30% of startButtonSize, so onSurfaceChanged must set
            // startButtonSize first; 0.617 gives about 0.185 units. The image is stretched to fill
            // the square.
            float w = startButtonSize * 0.3f;
            {
                    piece = new float[]{
                            // X, Y, S, T
                            // Triangles
                            -w / 2f, -w / 2f, 0f, 1f,
                            w / 2f, -w / 2f, 1f, 1f,
                            w / 2f, w / 2f, 1f, 0f,
                            -w / 2f, -w / 2f, 0f, 1f,
                            w / 2f, w / 2f, 1f, 0f,
                            -w / 2f, w / 2f, 0f, 0f
                    };
            }


            final int FLOAT_SIZE_BYTES = 4;

            /*
             * Each float is 4 bytes; six vertices of four floats each.
             */
            int numElements = piece.length;
            int size = numElements * FLOAT_SIZE_BYTES;
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);

            sprite.width = w;
            sprite.height = w;
            sprite.vertices = LayoutUtils.toFloatBuffer(byteBuffer, piece);
            int slot = allocateTextureSlot();
            sprite.textureId = slot;
            textureIds[slot] = TextureLoader.loadTexture(bitmapOriginal, slot);
            bitmapOriginal.recycle();

            return sprite;
        }

        /**
         * mvpMatrix = projection × translation, so the origin-centered quad is drawn centered at
         * (x, y). The fragment shader multiplies each texel by the given color.
         */
        public final void drawSprite(Sprite sprite, float color[], float x, float y) {
            FloatBuffer vertices = sprite.vertices;
            int textureId = sprite.textureId;

            glUseProgram(program);

            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0.0f);
            glUniformMatrix4fv(uMatrixLocation, 1, false, mvpMatrix, 0);
            GlUtil.bindVertexAttributes(vertices, aPositionLocation, aTexCoordLocation);
            TextureLoader.bindTexture(uTextureUnitLocation, textureIds, textureId);
            glUniform4fv(uColorLocation, 1, color, 0);
            // Six vertices: the two triangles that every sprite builder writes.
            GLES20.glDrawArrays(GL_TRIANGLES, 0, 6);
        }

        public final void drawRotatedSprite(Sprite sprite, float color[], float x, float y, float angle, float axisX, float axisY, float axisZ) {
            FloatBuffer vertices = sprite.vertices;
            int textureId = sprite.textureId;

            glUseProgram(program);
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0.0f);
            // The rotation follows the translation in matrix order, so the quad turns about its
            // own center rather than the screen origin.
            Matrix.rotateM(mvpMatrix, 0, angle, axisX, axisY, axisZ);
            glUniformMatrix4fv(uMatrixLocation, 1, false, mvpMatrix, 0);
            GlUtil.bindVertexAttributes(vertices, aPositionLocation, aTexCoordLocation);
            TextureLoader.bindTexture(uTextureUnitLocation, textureIds, textureId);
            glUniform4fv(uColorLocation, 1, color, 0);
            GLES20.glDrawArrays(GL_TRIANGLES, 0, 6);
        }

        @Override
        public void onDrawFrame(GL10 gl10) {

            // Only the color buffer is cleared. The background quad covers the whole view, and
            // every later sprite is drawn over it in call order.
            glClear(GLES20.GL_COLOR_BUFFER_BIT);

            drawSprite(background, ColorPalette.WHITE, 0f, 0f);

            drawSprite(title, ColorPalette.WHITE, titlePos[0], titlePos[1]);

            drawSprite(colorLabel, ColorPalette.WHITE, colorLabelPos[0], colorLabelPos[1]);

            // chosen piece color
            if (pieceColorChoice == 1)
                drawSprite(whitePiece, ColorPalette.WHITE, whitePiecePos[0], whitePiecePos[1]);
            else
                drawSprite(blackPiece, ColorPalette.WHITE, whitePiecePos[0], whitePiecePos[1]);

            // The color row's two arrows share one sprite, turned 90 and -90 degrees so they face
            // opposite ways. Their tints show which one is pressed.
            drawRotatedSprite(arrowButton, tint1, arrowLeftPos[0], arrowLeftPos[1], 90f, 0f, 0f, 1f);
            drawRotatedSprite(arrowButton, tint2, blackPiecePos[0], blackPiecePos[1], -90f, 0f, 0f, 1f);
            drawSprite(boardLabel, ColorPalette.WHITE, boardLabelPos[0], boardLabelPos[1]);
            // chosen board type
            if (boardTypeChoice == 1)
                drawSprite(board9, ColorPalette.WHITE, boardPos[0], boardPos[1]);
            else
                drawSprite(board12, ColorPalette.WHITE, boardPos[0], boardPos[1]);

            // Same arrow pair for the board row, tinted by tint3 and tint4.
            drawRotatedSprite(arrowButton, tint3, startArrowPos[0], startArrowPos[1], 90f, 0f, 0f, 1f);
            drawRotatedSprite(arrowButton, tint4, arrowRightPos[0], arrowRightPos[1], -90f, 0f, 0f, 1f);

            drawSprite(startButton, tint5, startButtonPos[0], startButtonPos[1]);
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            // The viewport follows the surface, but the layout below is computed only once per GL
            // context, from the screen size read in the constructor.
            glViewport(0, 0, width, height);

            // Order matters inside this block. Sizes come first, then the slot reset, then the
            // sprites: createTitleSprite reads titleHeight, createPieceSprite reads
            // startButtonSize, and createTextSprite reads labelWidth and buttonHeight. Positions
            // come last, because they read sprite sizes and the final boardHeight.
            if (!layoutDone) {
                // Calculate size of screen elements and positions,
                // for this target screen.
                if (aspectRatio <= 1) {
                    buttonHeight = 0.2f;
                    startButtonSize = 0.50f;
                } else if (aspectRatio > 2) {
                    buttonHeight = 0.35f;
                    startButtonSize = 0.65f;
                } else {
                    // Linear between the fixed ends: at aspectRatio 1 this gives 0.2 and 0.5, at 2
                    // it gives 0.35 and 0.65. For 1.78 it gives buttonHeight ≈ 0.317 and
                    // startButtonSize ≈ 0.617.
                    buttonHeight = 0.05f + 0.15f * aspectRatio;
                    startButtonSize = 0.35f + 0.15f * aspectRatio;
                }
                // With startButtonSize 0.617: arrowSize ≈ 0.204, titleHeight ≈ 0.216, and both
                // gaps are a quarter of buttonHeight, ≈ 0.079.
                arrowSize = startButtonSize * 0.33f;
                titleHeight = startButtonSize * 0.35f;

                gapAbove = buttonHeight * 0.25f;
                labelWidth = LayoutUtils.remainingWidth(arrowSize, 2f, 1.875f, 0.75f);
                gapBelow = buttonHeight * 0.25f;

                // Mark all texture slots free.
                for (int i = 0; i < textureSlotFree.length; i++)
                    textureSlotFree[i] = true;

                // Each stream is closed after its sprite is built. If an asset fails to open,
                // loading stops at that point and the sprites after it remain unset.
                AssetManager am = activity.getAssets();
                InputStream is;
                try {
                    is = am.open("common/wooden-background.jpg");
                    background = loadBackgroundSprite(is);
                    is.close();

                    title = createTitleSprite();

                    colorLabel = createTextSprite(
                            "Your Color:",
                            27f, labelWidth, buttonHeight);

                    is = am.open("morris/white-piece.png");
                    whitePiece = createPieceSprite(is);
                    is.close();

                    is = am.open("morris/black-piece.png");
                    blackPiece = createPieceSprite(is);
                    is.close();

                    boardLabel = createTextSprite("Board:", 27f, labelWidth, buttonHeight);
                    is = am.open("morris/morris-9-lite.jpg");
                    board9 = createBoardSprite(true, is);
                    is.close();

                    is = am.open("morris/morris-12-lite.jpg");
                    board12 = createBoardSprite(false, is);
                    is.close();

                    is = am.open("common/arrow-button.png");
                    arrowButton = loadScaledSprite(is, arrowSize);
                    is.close();

                    is = am.open("common/start-button.png");
                    startButton = loadScaledSprite(is, startButtonSize);
                    is.close();

                } catch (IOException e) {
                    // ignored
                }

                arrowHeight = arrowButton.height;
                // The layout is built from the top down, starting at the projection's top edge y =
                // aspectRatio. The x positions hang from the right margin 0.95, with a 0.75-wide
                // middle column for the piece and the board.
                float y = aspectRatio;
                titlePos = new float[]{0f, y-title.height/2};
                y = y - title.height - gapAbove;
                // Labels are left-aligned at the margin -0.95 and vertically centered in a row
                // buttonHeight tall.
                colorLabelPos = new float[]{-0.95f + colorLabel.width/2,   y-buttonHeight/2};
                // The color row from the right: the right arrow centered arrowSize/2 inside the
                // margin, the 0.75 column to its left, and the left arrow beyond that. With
                // arrowSize 0.204 the x values are ≈ 0.848, 0.371 and -0.106.
                arrowLeftPos = new float[]{0.95f - arrowSize*3f/2f-0.75f, colorLabelPos[1]};
                whitePiecePos = new float[]{0.95f - arrowSize-0.75f/2, colorLabelPos[1]};
                blackPiecePos = new float[]{0.95f - arrowSize/2, colorLabelPos[1]};
                // The board row's center lies three quarters of a row below the color row, plus
                // half the board's height, so the board hangs below the color row.
                boardLabelPos = new float[]{-0.95f + boardLabel.width/2,   colorLabelPos[1]-buttonHeight*3/4-boardHeight/2};
                // The board row reuses the color row's x columns for its arrows and the board.
                startArrowPos = new float[]{arrowLeftPos[0],  boardLabelPos[1]};
                boardPos = new float[]{whitePiecePos[0],  boardLabelPos[1]};
                arrowRightPos = new float[]{blackPiecePos[0],  boardLabelPos[1]};
                // The start button goes below the board and gapBelow, offset by a quarter of
                // startButtonSize, which is the half-height that hitTestStart checks.
                startButtonPos = new float[]{0f,  boardLabelPos[1]-boardHeight/2-gapBelow-startButtonSize/4};

                layoutDone = true;
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            // A new context holds none of the textures, so onSurfaceChanged loads them again.
            layoutDone = false;
            // The vertex shader only applies u_Matrix; texture coordinates pass through unchanged.
            final String vertexShaderSource =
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
            // The fragment color is the texel times u_Color, which is how the tints and pressed
            // feedback appear.
            final String fragmentShaderSource =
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

            // Four zero components, the cull, depth and blend enums, and the source-alpha /
            // one-minus-source-alpha factors go to LayoutUtils.createProgram together with both
            // sources.
            program = LayoutUtils.createProgram(
                    0f, 0f, 0f, 0f,
                    GL_CULL_FACE, GL_DEPTH_TEST, GL_BLEND, GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA,
                    vertexShaderSource, fragmentShaderSource);
            // These names must match the shader sources above; drawSprite binds the resulting
            // locations on every draw.
            uMatrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");
            uColorLocation = GLES20.glGetUniformLocation(program, "u_Color");
            uTextureUnitLocation = GLES20.glGetUniformLocation(program, "u_TextureUnit");
            aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
            aTexCoordLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
        }
    }
}
