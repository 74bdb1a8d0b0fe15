/*
 * Shows a mode-selection screen for the game chosen by SELECTED_GAME_INDEX. An OpenGL ES 2.0
 * surface draws a background, a title strip and a single-player and a multi-player button.
 * GameModeRenderer builds these sprites once per GL context in onSurfaceChanged and draws them
 * every frame in a space where x runs from -1 to 1 and y from -aspectRatio to aspectRatio.
 * GameModeTouchListener converts each touch into that space on the UI thread and queues the rest
 * onto the GL thread. There it highlights the button under the finger and, on release over a
 * button, starts the next activity with the same game index and finishes this one.
 */
package com.altelix.bomg;


import android.app.Activity;
import android.content.Intent;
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
import android.view.ViewGroup;
import android.widget.FrameLayout;

import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;
import math.LayoutUtils;
import util.GlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameModeActivity extends Activity {

    public GLSurfaceView glSurfaceView;
    public FrameLayout gameLayout;
    public GameModeRenderer renderer;
    public GameModeTouchListener touchListener;
    /**
     * Read from the intent, defaulting to 0, and passed unchanged to whichever activity a button
     * starts.
     */
    public int gameIndex = 0;
    /**
     * Set on each onResume and cleared just before a button starts another activity. Queued touch
     * work does nothing while it is false, so touches already queued cannot start a second
     * activity.
     */
    public boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        gameLayout = findViewById(R.id.gameFrameLayout);

        Intent intent = getIntent();

        gameIndex = intent.getIntExtra("SELECTED_GAME_INDEX", 0);

        glSurfaceView = new GLSurfaceView(this);

        // Requests an OpenGL ES 2.0 context, which the GLES20 calls and shaders in
        // GameModeRenderer need. It must be called before setRenderer.
        glSurfaceView.setEGLContextClientVersion(2);

        // The renderer takes its screen size and aspect ratio from ThisApp.screenSize when it is
        // built, not from the surface, so its layout follows that stored size.
        renderer = new GameModeRenderer(this, gameIndex, GameActivity3.getGameName(gameIndex));
        glSurfaceView.setRenderer(renderer);

        // Textures are created only on the first onSurfaceChanged of each context (see
        // initialized), so keeping the context across a pause saves loading them again.
        glSurfaceView.setPreserveEGLContextOnPause(true);

        // Clears whatever the layout put in the frame, so the full-size GL surface added next is
        // its only child.
        gameLayout.removeAllViews();
        gameLayout.addView(glSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        touchListener = new GameModeTouchListener();
        glSurfaceView.setOnTouchListener(touchListener);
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

        // Turns touch handling back on after a button press turned it off before leaving this
        // screen.
        resumed = true;

        if (glSurfaceView != null) {
            glSurfaceView.onResume();
        }
    }

    public class GameModeTouchListener implements View.OnTouchListener {
        /**
         * Id of the pointer that began the current gesture. Events from any other pointer are
         * consumed without effect, so a second finger cannot press or release a button.
         */
        public int activePointerId = MotionEvent.INVALID_POINTER_ID;

        @Override
        public boolean onTouch(View v, final MotionEvent event) {
            if (event != null) {
                final int pointerIndex = event.getActionIndex();
                // Convert touch coordinates into normalized device coordinates;
                // Android's Y coordinates are inverted.
                final float touchedX = LayoutUtils.toNormalized(event.getX(pointerIndex),
                        glSurfaceView.getWidth(),
                        2, 1);
                // Y is also scaled by aspectRatio because the projection spans -aspectRatio to
                // aspectRatio vertically; this puts touches and sprite positions in one space.
                // With aspectRatio 1.5, a normalized -1 at the top becomes 1.5.
                final float touchedY = -LayoutUtils.toNormalized(event.getY(pointerIndex),
                        glSurfaceView.getHeight(),
                        2, 1) * renderer.aspectRatio;

                final int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    // Save the ID of this pointer
                    activePointerId = event.getPointerId(event.getActionIndex());
                }
                // The pointer of this particular event, which is compared with the pointer that
                // pressed first.
                int pointerID = event.getPointerId(event.getActionIndex());

                if (pointerID != activePointerId) {
                    return true;
                }

                // The renderer reads these fields while drawing on the GL thread, so the changes
                // are queued onto that thread rather than made here. touchedX, touchedY and action
                // are final locals captured for that later run.
                glSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if (resumed) {
                            switch (action) {
                                case MotionEvent.ACTION_DOWN:
                                case MotionEvent.ACTION_MOVE:
                                case MotionEvent.ACTION_POINTER_DOWN:
                                    // While the finger is down or moving, the button under it is
                                    // highlighted. Both reset to WHITE once it moves off, so
                                    // dragging away undoes the visual press.
                                    if (renderer.isTouchingSinglePlayerButton(touchedX, touchedY)) {
                                        renderer.singlePlayerColor = ColorPalette.PRESSED;
                                        renderer.multiPlayerColor = ColorPalette.WHITE;
                                    } else if (renderer.isTouchingMultiPlayerButton(touchedX, touchedY)) {
                                        renderer.singlePlayerColor = ColorPalette.WHITE;
                                        renderer.multiPlayerColor = ColorPalette.PRESSED;
                                    } else {
                                        renderer.singlePlayerColor = ColorPalette.WHITE;
                                        renderer.multiPlayerColor = ColorPalette.WHITE;
                                    }
                                    break;
                                // A release always clears both highlights. An activity is started
                                // only if the finger lifts inside a button's hit box, so a press
                                // dragged off the button does nothing.
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_POINTER_UP:
                                    renderer.singlePlayerColor = ColorPalette.WHITE;
                                    renderer.multiPlayerColor = ColorPalette.WHITE;

                                    if (renderer.isTouchingSinglePlayerButton(touchedX, touchedY)) {
                                        // Cleared before starting the activity, so touch events
                                        // queued behind this one are ignored.
                                        resumed = false;

                                        // Start a new activity
                                        Intent intent = null;
                                        // Each of indexes 0 to 4 picks its own target class, and
                                        // the index is forwarded in the intent as well.
                                        switch (gameIndex) {
                                            case 0:
                                                intent = new Intent(GameModeActivity.this, GameOneActivity.class);
                                                break;
                                            case 1:
                                                intent = new Intent(GameModeActivity.this, GameTwoActivity.class);
                                                break;
                                            case 2:
                                                intent = new Intent(GameModeActivity.this, SettingsActivity.class);
                                                break;
                                            case 3:
                                                intent = new Intent(GameModeActivity.this, GameFourActivity.class);
                                                break;
                                            case 4:
                                                intent = new Intent(GameModeActivity.this, MorrisActivity.class);
                                                break;
                                        }

                                        intent.putExtra("SELECTED_GAME_INDEX", gameIndex);
                                        startActivity(intent);

                                        // finish() takes this screen off the back stack, so
                                        // backing out of the next activity does not return here.
                                        finish();
                                    } else if (renderer.isTouchingMultiPlayerButton(touchedX, touchedY)) {
                                        resumed = false;

                                        // Start a new activity
                                        Intent intent = new Intent(GameModeActivity.this, MultiPlayerActivity.class);

                                        // Multi-player always opens the same activity, and the
                                        // forwarded index tells it which game was chosen.
                                        intent.putExtra("SELECTED_GAME_INDEX", gameIndex);
                                        startActivity(intent);

                                        finish();
                                    }
                                    break;
                            }
                        }
                    }
                });

                // Every non-null event is reported as handled, even from an ignored pointer, so
                // the view gets no default touch handling; only a null event returns false.
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * This class implements our custom renderer.
     */
    public static class GameModeRenderer implements GLSurfaceView.Renderer {

        /**
         * Width of each button in projection units, set once per context from aspectRatio. It also
         * sizes each hit box (buttonSize wide, buttonSize / 2 tall), the title's text size and the
         * padding of the title strip.
         */
        public float buttonSize;

        /**
         * Button centers stay null until the first onSurfaceChanged; the hit tests check for null,
         * so touches that arrive earlier match nothing.
         */
        public float[] singlePlayerPosition;
        public float[] multiPlayerPosition;

        public Sprite background;

        public Sprite titleText;

        public Sprite singlePlayerButton;
        public Sprite multiPlayerButton;

        /**
         * Center of the title strip, set so the strip touches the top edge.
         */
        public float[] titlePosition;

        /**
         * Multiplied into each button's texture by the fragment shader. The touch listener swaps
         * these between WHITE and PRESSED on the GL thread.
         */
        public float[] singlePlayerColor = ColorPalette.WHITE;
        public float[] multiPlayerColor = ColorPalette.WHITE;

        public final float[] modelMatrix = new float[16];
        /**
         * Scratch matrix that every drawSprite call rewrites as the projection translated to that
         * sprite's position.
         */
        public final float[] mvpMatrix = new float[16];

        /**
         * Built once in the constructor from aspectRatio and reused for every sprite.
         */
        public final float[] projectionMatrix = new float[16];

        /**
         * Handles looked up by name in onSurfaceCreated. The names must match those in the shader
         * sources, and a new context needs them looked up again.
         */
        public int shaderProgram;
        public int matrixUniform;
        public int colorUniform;
        public int textureUniform;

        public int positionAttrib;
        public int texCoordAttrib;

        /**
         * Height over width of the stored screen size. The projection spans -1 to 1 horizontally
         * and ±aspectRatio vertically, so one unit has the same length on both axes.
         */
        public float aspectRatio = 1;

        public int screenWidth;
        public int screenHeight;

        /**
         * Thirty-two texture slots. allocateTextureSlot hands out the lowest free one, and
         * onSurfaceChanged marks all of them free before creating the sprites.
         */
        public boolean[] textureSlotsFree = new boolean[32];
        /**
         * GL texture ids indexed by slot, filled by TextureLoader.loadTexture as each sprite is
         * created.
         */
        public int[] textureIds = new int[32];

        /**
         * Used to reach the application's ThisApp and the asset manager.
         */
        public Activity activity;

        /**
         * Text rendered into the title strip by createTitleText.
         */
        public String title;

        public GameModeRenderer(Activity activity, int gameIndex, String title) {
            this.activity = activity;

            this.title = title;

            ThisApp app = (ThisApp) activity.getApplicationContext();

            screenWidth = app.screenSize[0];
            screenHeight = app.screenSize[1];

            // For example, a 1080x1920 size gives about 1.78, so y runs from -1.78 to 1.78.
            aspectRatio = (float) screenHeight / screenWidth;
            // An orthographic projection, so sprite coordinates map straight onto the view; the
            // near and far planes at -1 and 1 contain the sprites drawn at z = 0.
            Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -aspectRatio, aspectRatio, -1f, 1f);

            Matrix.setIdentityM(modelMatrix, 0);

        }

        /**
         * onSurfaceChanged runs again on every resize; this flag limits asset and layout setup to
         * the first call after the surface is created.
         */
        public boolean initialized = false;

        /**
         * The hit box is centered on the button, buttonSize wide and buttonSize / 2 tall. The
         * buttons sit at ±0.3 × buttonSize with a half-height of 0.25 × buttonSize, so the two
         * boxes never overlap. For example, with buttonSize 0.7 they cover 0.035..0.385 and
         * -0.385..-0.035.
         */
        public boolean isTouchingMultiPlayerButton(float touchedX, float touchedY) {
            return multiPlayerButton != null && multiPlayerPosition != null && Math.abs(touchedX - multiPlayerPosition[0]) < buttonSize / 2 && Math.abs(touchedY - multiPlayerPosition[1]) < buttonSize / 4;
        }

        /**
         * Same test for the single-player button, which the touch listener checks first.
         */
        public boolean isTouchingSinglePlayerButton(float touchedX, float touchedY) {
            return singlePlayerButton != null && singlePlayerPosition != null && Math.abs(touchedX - singlePlayerPosition[0]) < buttonSize / 2 && Math.abs(touchedY - singlePlayerPosition[1]) < buttonSize / 4;
        }

        @Override
        public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
            // A new context holds none of the textures, so onSurfaceChanged loads them again.
            initialized = false;

            // Builds the program from the vertex and fragment sources, handing the
            // ColorPalette.CLEAR color and the capability and blend-factor constants to
            // LayoutUtils.createProgram. The fragment shader multiplies the texture sample by
            // u_Color, which is how the button highlights appear.
            shaderProgram = LayoutUtils.createProgram(
                    ColorPalette.CLEAR[0],
                    ColorPalette.CLEAR[1],
                    ColorPalette.CLEAR[2],
                    ColorPalette.CLEAR[3],
                    GLES20.GL_CULL_FACE,
                    GLES20.GL_DEPTH_TEST,
                    GLES20.GL_BLEND,
                    GLES20.GL_SRC_ALPHA,
                    GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    "uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}",
                    "precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");

            // Find the handles to our shader uniforms

            // Set program handles. These will later be used to pass in values
            // to the program.
            matrixUniform = GLES20.glGetUniformLocation(shaderProgram, "u_Matrix");

            colorUniform = GLES20.glGetUniformLocation(shaderProgram, "u_Color");
            textureUniform = GLES20.glGetUniformLocation(shaderProgram, "u_TextureUnit");

            positionAttrib = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
            texCoordAttrib = GLES20.glGetAttribLocation(shaderProgram, "a_TextureCoordinates");
        }

        @Override
        public void onSurfaceChanged(GL10 glUnused, int width, int height) {
            // Set the OpenGL viewport to fill the entire surface.
            GLES20.glViewport(0, 0, width, height);

            if (!initialized) {
                // Set the size of the button.
                if (aspectRatio <= 1) {
                    buttonSize = 0.6f;
                } else if (aspectRatio > 2) {
                    buttonSize = 0.8f;
                } else {
                    // Between ratios 1 and 2 the size grows linearly and meets the fixed values at
                    // both ends: ratio 1 gives 0.6, ratio 1.5 gives 0.7 and ratio 2 gives 0.8.
                    buttonSize = 0.4f + 0.2f * (aspectRatio);
                }

                // Set up the texture slots for this renderer:
                for(int i = 0; i < textureSlotsFree.length; i++){
                    // With all slots freed first, the sprites below get slots 0 to 3 in creation
                    // order: background, title, single-player, then multi-player.
                    textureSlotsFree[i] = true;
                }

                // Set up the assets:
                AssetManager assetManager = activity.getAssets();

                // Each asset stream is closed by its own try-with-resources. An IOException from
                // any of them ends the loading here and is dropped, so the sprites after it stay
                // null.
                try {
                    try (InputStream inputStream = assetManager.open("common/wooden-background.jpg")) {
                        background = createBackground(inputStream);
                    }

                    // The title is built between the background and the buttons, and it needs
                    // buttonSize, which is set above.
                    titleText = createTitleText();

                    try (InputStream inputStream = assetManager.open("common/single-player-button.png")) {
                        singlePlayerButton = createButton(inputStream, buttonSize);
                    }

                    try (InputStream inputStream = assetManager.open("common/multi-player-button.png")) {
                        multiPlayerButton = createButton(inputStream, buttonSize);
                    }

                } catch(IOException ignored){
                }

                // Places the strip's center half its height below the top edge at aspectRatio, so
                // the strip touches the top of the view.
                titlePosition = new float[]{0, aspectRatio - titleText.height / 2f};

                // Both buttons are centered horizontally, 0.3 × buttonSize above and below the
                // middle.
                singlePlayerPosition = new float[]{0, buttonSize * 0.3f};
                multiPlayerPosition = new float[]{0, -buttonSize * 0.3f};

                // Set only after every sprite and position exists; the next onSurfaceCreated
                // resets it to false.
                initialized = true;
            }
        }

        @Override
        public void onDrawFrame(GL10 glUnused) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Drawn back to front: the background at the origin fills the whole projection, and
            // the title and buttons are drawn over it each frame.
            drawSprite(background, ColorPalette.WHITE, 0, 0);
            drawSprite(titleText, ColorPalette.WHITE, titlePosition[0], titlePosition[1]);

            drawSprite(singlePlayerButton, singlePlayerColor, singlePlayerPosition[0], singlePlayerPosition[1]);
            drawSprite(multiPlayerButton, multiPlayerColor, multiPlayerPosition[0], multiPlayerPosition[1]);
        }

        /**
         * The texture slot for newly allocated resources.
         * @return  The texture slot or -1 when no texture slot is free.
         */
        public final int allocateTextureSlot(){
            for(int i = 0; i < textureSlotsFree.length; i++){
                if(textureSlotsFree[i]){
                    textureSlotsFree[i] = false;
                    return i;
                }
            }

            return -1;
        }

        public final Sprite createBackground(InputStream inputStream){
            Sprite background = new Sprite();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inScaled false the image keeps its pixel size instead of being scaled for
            // screen density.
            options.inScaled = false;

            Bitmap backgroundBitmap = BitmapFactory.decodeStream(inputStream, null, options);

            // The quad spans the full projection. t runs from 0 at the top to 1 at the bottom, so
            // the bitmap is drawn upright.
            float[] backgroundPositionData =
                    { // Order of coordinates: x, y, s, t

                            // Triangle 1
                            -1f, -aspectRatio, 0f, 1f,
                            1f, -aspectRatio, 1f, 1f,
                            1f,  aspectRatio, 1f, 0f,

                            // Triangle 2
                            -1f, -aspectRatio, 0f, 1f,
                            1f,  aspectRatio, 1f, 0f,
                            -1f,  aspectRatio, 0f, 0f
                    };

            // Six vertices of four floats at four bytes each: 6 × 4 × 4 = 96 bytes.
            background.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), backgroundPositionData);

            background.textureId = allocateTextureSlot();

            // Reserves the lowest free slot and stores the new GL texture id there; drawSprite
            // later binds the texture by this slot.
            textureIds[background.textureId] = TextureLoader.loadTexture(backgroundBitmap, background.textureId);

            // The bitmap is recycled once its pixels have been uploaded to the texture.
            backgroundBitmap.recycle();

            return background;
        }

        public final Sprite createButton(InputStream inputStream, float buttonSize){
            Sprite button = new Sprite();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            Bitmap buttonBitmap = BitmapFactory.decodeStream(inputStream, null, options);

            float buttonWidth = buttonSize;
            // The height keeps the image's shape at width buttonSize; for example, a 400x100 image
            // with buttonSize 0.7 gives a height of 0.175.
            float buttonHeight = buttonBitmap.getHeight() * buttonWidth / buttonBitmap.getWidth();

            float[] buttonPositionData =
                    { // Order of coordinates: x, y, s, t

                            // Triangle 1
                            -buttonWidth/2, -buttonHeight/2, 0f, 1f,
                            buttonWidth/2, -buttonHeight/2, 1f, 1f,
                            buttonWidth/2,  buttonHeight/2, 1f, 0f,

                            // Triangle 2
                            -buttonWidth/2, -buttonHeight/2, 0f, 1f,
                            buttonWidth/2,  buttonHeight/2, 1f, 0f,
                            -buttonWidth/2,  buttonHeight/2, 0f, 0f
                    };

            // Same 96-byte layout of six x, y, s, t vertices as the background.
            button.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), buttonPositionData);

            button.textureId = allocateTextureSlot();

            textureIds[button.textureId] = TextureLoader.loadTexture(buttonBitmap, button.textureId);

            buttonBitmap.recycle();

            return button;
        }

        public final Sprite createTitleText(){
            Sprite titleText = new Sprite();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            // Renders the title in white on a transparent background at size 14 / buttonSize,
            // which is 20 for buttonSize 0.7.
            Bitmap titleTextBitmap = GlUtil.createTextBitmap(title, 14f / buttonSize, Color.WHITE, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);

            // The strip is the full screen width and as tall as the text plus padding of
            // screenWidth / 2 × buttonSize × 0.1. screenWidth / 2 is integer division: 1080 and
            // 0.7 give 540 × 0.07 = 37.8, and the cast after adding it to the text height keeps
            // 37.
            Bitmap bitmap = Bitmap.createBitmap(screenWidth, (int)(titleTextBitmap.getHeight() + screenWidth / 2 * buttonSize * .1f), titleTextBitmap.getConfig());
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Fills the whole strip with one solid color before the text is drawn on top.
            canvas.drawColor(0xFF495252);

            int x = LayoutUtils.computeX(titleTextBitmap, 2, bitmap.getWidth() / 2);
            int y = LayoutUtils.computeY(titleTextBitmap, 2, bitmap.getHeight() / 2);

            // The right and bottom edges are the strip's center plus half the text bitmap's size,
            // so the text ends the same distance past the center as it begins before it.
            canvas.drawBitmap(titleTextBitmap, null, new Rect(x, y, bitmap.getWidth() / 2 + titleTextBitmap.getWidth() / 2, bitmap.getHeight() / 2 + titleTextBitmap.getHeight() / 2), paint);

            // This local aspectRatio shadows the field: it is the strip's own height over width,
            // not the screen's.
            float aspectRatio = bitmap.getHeight() / (float) bitmap.getWidth();

            // A width of 2 covers the projection's full -1..1 range, and the height keeps the
            // strip's shape; for example, a 1080x117 strip gives about 0.217.
            float buttonWidth = 2;
            float buttonHeight = buttonWidth * aspectRatio;

            // Stored so onSurfaceChanged can place the strip against the top edge.
            titleText.height = buttonHeight;

            float[] buttonPositionData =
                    { // Order of coordinates: x, y, s, t

                            // Triangle 1
                            -buttonWidth/2, -buttonHeight/2, 0f, 1f,
                            buttonWidth/2, -buttonHeight/2, 1f, 1f,
                            buttonWidth/2,  buttonHeight/2, 1f, 0f,

                            // Triangle 2
                            -buttonWidth/2, -buttonHeight/2, 0f, 1f,
                            buttonWidth/2,  buttonHeight/2, 1f, 0f,
                            -buttonWidth/2,  buttonHeight/2, 0f, 0f
                    };

            titleText.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), buttonPositionData);

            titleText.textureId = allocateTextureSlot();
            textureIds[titleText.textureId] = TextureLoader.loadTexture(bitmap, titleText.textureId);

            titleTextBitmap.recycle();

            return titleText;
        }

        /**
         * Writes the projection translated to (x, y) into mvpMatrix, leaving projectionMatrix
         * unchanged. Every call then sets the program, matrix, vertex attributes, texture and
         * color again before drawing the six vertices as two triangles, so sprites can be drawn in
         * any order.
         */
        public final void drawSprite(Sprite sprite, float[] color, float x, float y){
            FloatBuffer vertices = sprite.vertices;
            int textureSlot = sprite.textureId;

            // Set our texture program.
            GLES20.glUseProgram(shaderProgram);

            // Set the position of the sprite:
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0);

            // Pass in the combined matrix:
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);

            // Pass in a pointer to the data buffer:
            GlUtil.bindVertexAttributes(vertices, positionAttrib, texCoordAttrib);

            // Prepare the texture unit:
            TextureLoader.bindTexture(textureUniform, textureIds, textureSlot);

            // Pass in the color:
            GLES20.glUniform4fv(colorUniform, 1, color, 0);

            // Draw the triangle facets:
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
    }

}
