/*
 * Shows a menu of a full-screen background and two image buttons drawn with OpenGL ES 2.0, and
 * opens the privacy settings or the about screen when a touch is released on a button. The
 * activity puts a GLSurfaceView into the game frame. MenuRenderer builds the shader program in
 * onSurfaceCreated, loads the three textures and button positions in the first onSurfaceChanged,
 * and draws them every frame. MenuTouchListener converts touches into the renderer's coordinates
 * and queues the hit tests onto the GL thread, where they change the button colors that
 * onDrawFrame reads.
 */
package com.altelix.bomg;


import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainMenuActivity extends Activity {
    public GLSurfaceView surfaceView;
    public MenuRenderer renderer;
    public MenuTouchListener touchListener;

    public FrameLayout frameLayout;
    
    /**
     * Set in onResume and cleared just before another activity is started, so touch runnables
     * queued after a button release do nothing.
     */
    public boolean resumed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        frameLayout = (FrameLayout) findViewById(R.id.gameFrameLayout);

        surfaceView = new GLSurfaceView(this);
        // The client version must be set before setRenderer, and 2 matches the GLES20 calls and
        // shaders used by the renderer.
        surfaceView.setEGLContextClientVersion(2);
        renderer = new MenuRenderer(this);
        surfaceView.setRenderer(renderer);
        // This asks to keep the GL context across pause, because textures are loaded only when
        // the surface is created (see surfaceReady).
        surfaceView.setPreserveEGLContextOnPause(true);

        // Clears whatever activity_game placed in the frame, so the GL surface is the frame's only
        // child.
        frameLayout.removeAllViews();
        frameLayout.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Touches on the surface go to MenuTouchListener, which forwards them to the GL thread.
        touchListener = new MenuTouchListener();
        surfaceView.setOnTouchListener(touchListener);
    }

    @Override
    public void onPause() {
        if (surfaceView != null) {
            surfaceView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (surfaceView != null) {
            surfaceView.onResume();
        }
    }
    
    /**
     * Renders in a space where x spans -1 to +1 and y spans -aspectRatio to +aspectRatio; every
     * sprite size, button position and hit test uses these units. The touch runnables change the
     * button colors only on the GL thread.
     */
    public static class MenuRenderer implements GLSurfaceView.Renderer {
        public Activity activity;

        /**
         * Width divided by height from the stored screen size; for example, height 1200 and width
         * 1800 give 1.5 and a y range of ±1.5.
         */
        public float aspectRatio = 1.0f;
        public int width;
        public int height;
    
        public Sprite backgroundSprite;
    
        public Sprite privacySprite;
        public float[] privacyPosition;
        /**
         * Passed to the fragment shader as u_Color to tint the button texture; the touch code
         * switches it between WHITE and PRESSED.
         */
        public float[] privacyColor = ColorPalette.WHITE;
    
        public Sprite aboutSprite;
        public float[] aboutPosition;
        public float[] aboutColor = ColorPalette.WHITE;
    
        /**
         * Width of each button in projection units; it also sets the size of the hit boxes and the
         * buttons' distance from the center.
         */
        public float buttonScale;
    
        /**
         * Java starts every entry as false; onSurfaceChanged marks all 32 free,
         * findFreeTextureSlot takes them, and nothing here frees one again.
         */
        public boolean[] textureSlotFree = new boolean[32];
        //used to address specific textures and each Sprite references particular slot
        public int[] textureIds = new int[32];
    
        /**
         * Cleared in onSurfaceCreated and set at the end of the first onSurfaceChanged, so the
         * assets are loaded once per GL surface.
         */
        public boolean surfaceReady = false;
    
        public final float[] identityMatrix = new float[16];
        public final float[] mvpMatrix = new float[16];
        public final float[] projectionMatrix = new float[16];
    
        public int program;
        public int matrixLocation;
        public int textureUnitLocation;
        public int positionLocation;
        public int texCoordLocation;
        public int colorLocation;
    
        public MenuRenderer(Activity activity) {
            this.activity = activity;
            int[] dims = ((ThisApp) activity.getApplicationContext()).screenSize;
            // dims[0] is treated as the height and dims[1] as the width.
            height = dims[0];
            width = dims[1];
            aspectRatio = (float) width / (float) height;
            // Maps x to ±1 and y to ±aspectRatio, the range that the background quad and the touch
            // conversion also use.
            Matrix.orthoM(projectionMatrix, 0, -1, +1, -aspectRatio, +aspectRatio, -1, +1);
            Matrix.setIdentityM(identityMatrix, 0);
        }
            
        /**
         * The hit box is a rectangle centered on aboutPosition, buttonScale wide and buttonScale/2
         * tall, independent of the bitmap's real height. With buttonScale 0.775, a point counts
         * when |dx| < 0.3875 and |dy| < 0.19375. Returns false until the sprite and its position
         * exist.
         */
        public boolean hitsAboutButton(float x, float y) {
            if (aboutSprite != null && aboutPosition != null) {
                if (Math.abs(x - aboutPosition[0]) < buttonScale / 2 && Math.abs(y - aboutPosition[1]) < buttonScale / 4) {
                    return true;
                }
            }
            return false;
        }
            
        /**
         * Same rectangle test, around privacyPosition.
         */
        public boolean hitsPrivacyButton(float x, float y) {
            if (privacySprite != null && privacyPosition != null) {
                if (Math.abs(x - privacyPosition[0]) < buttonScale / 2 && Math.abs(y - privacyPosition[1]) < buttonScale / 4) {
                    return true;
                }
            }
            return false;
        }
    
        /**
         * Builds a quad covering the whole projection (x ±1, y ±aspectRatio) as two triangles of
         * X, Y, S, T vertices. T is 1 on the bottom edge and 0 on the top edge.
         */
        public final Sprite loadBackground(InputStream stream) {
            Sprite sprite = new Sprite();
        
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled set to false decodes the asset at its stored pixel size, without density
            // scaling.
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        
            final float[] vertices = new float[24];
        
            // X, Y, S, T
            vertices[0] = -1.0f;
            vertices[1] = -aspectRatio;
            vertices[2] = 0.0f;
            vertices[3] = 1.0f;
            
            vertices[4] = 1.0f;
            vertices[5] = -aspectRatio;
            vertices[6] = 1.0f;
            vertices[7] = 1.0f;
    
            vertices[8] = 1.0f;
            vertices[9] = aspectRatio;
            vertices[10] = 1.0f;
            vertices[11] = 0.0f;
            
            vertices[12] = -1.0f;
            vertices[13] = -aspectRatio;
            vertices[14] = 0.0f;
            vertices[15] = 1.0f;
        
            vertices[16] = 1.0f;
            vertices[17] = aspectRatio;
            vertices[18] = 1.0f;
            vertices[19] = 0.0f;
            
            vertices[20] = -1.0f;
            vertices[21] = aspectRatio;
            vertices[22] = 0.0f;
            vertices[23] = 0.0f;
        
            // A direct buffer of 4 bytes per float, which is 96 bytes for the 24 values.
            ByteBuffer bb = ByteBuffer.allocateDirect(4 * vertices.length);
            sprite.vertices = LayoutUtils.toFloatBuffer(bb, vertices);
        
            int textureId = findFreeTextureSlot();
            sprite.textureId = textureId;
            textureIds[textureId] = TextureLoader.loadTexture(bitmap, textureId);
            // The bitmap is recycled only after loadTexture has received it and the slot has been
            // recorded.
            bitmap.recycle();
        
            return sprite;
        }
    
        /**
         * Builds a quad centered on the origin, width units wide, with its height scaled by the
         * bitmap's height-to-width ratio so the image keeps its proportions. For example, a
         * 400x100 bitmap at width 0.775 gives h = 0.19375, so the corners sit at ±0.3875,
         * ±0.096875. The button's position is applied later by drawSprite's translation.
         */
        public final Sprite loadButton(InputStream stream, float width) {
            Sprite sprite = new Sprite();
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
    
            // These locals use the bitmap's pixel size, while width is the requested size in
            // projection units.
            float height = bitmap.getHeight();
            float w = bitmap.getWidth();
            float h = width * height / w;
    
            final float[] vertices = new float[24];
    
            // X, Y, S, T
            vertices[0] = -width / 2;
            vertices[1] = -h / 2;
            vertices[2] = 0.0f;
            vertices[3] = 1.0f;
        
            vertices[4] = width / 2;
            vertices[5] = -h / 2;
            vertices[6] = 1.0f;
            vertices[7] = 1.0f;
    
            vertices[8] = width / 2;
            vertices[9] = h / 2;
            vertices[10] = 1.0f;
            vertices[11] = 0.0f;
        
            vertices[12] = -width / 2;
            vertices[13] = -h / 2;
            vertices[14] = 0.0f;
            vertices[15] = 1.0f;
    
            vertices[16] = width / 2;
            vertices[17] = h / 2;
            vertices[18] = 1.0f;
            vertices[19] = 0.0f;
    
            vertices[20] = -width / 2;
            vertices[21] = h / 2;
            vertices[22] = 0.0f;
            vertices[23] = 0.0f;
    
            ByteBuffer bb = ByteBuffer.allocateDirect(4 * vertices.length);
            sprite.vertices = LayoutUtils.toFloatBuffer(bb, vertices);
            
            int textureId = findFreeTextureSlot();
            sprite.textureId = textureId;
            textureIds[textureId] = TextureLoader.loadTexture(bitmap, textureId);
            bitmap.recycle();
            
            return sprite;
        }
    
        /**
         * A linear scan returns the lowest free slot and marks it taken, or returns -1 when all 32
         * are taken. After onSurfaceChanged resets the table, the background, privacy and about
         * sprites get slots 0, 1 and 2.
         */
        public final int findFreeTextureSlot() {
            for (int i = 0; i < textureSlotFree.length; i++) {
                if (textureSlotFree[i]) {
                    textureSlotFree[i] = false;
                    return i;
                }
            }
            return -1;
        }
    
        /**
         * translateM writes projection times translation into mvpMatrix and leaves
         * projectionMatrix unchanged, so each sprite's offset is applied per draw without editing
         * its vertices. The six vertices drawn match the two triangles in every quad built above.
         */
        public final void drawSprite(Sprite sprite, float[] color, float deltaX, float deltaY) {
        
            FloatBuffer vertexBuffer = sprite.vertices;
            int textureId = sprite.textureId;
    
            // Tell OpenGL to use this program when rendering
            GLES20.glUseProgram(program);
        
            // computing movement
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, deltaX, deltaY, 0.0f);
        
            // assign the correct matrix to the Matrix Uniform
            GLES20.glUniformMatrix4fv(matrixLocation, 1, false, mvpMatrix, 0);
    
            // get positionLocation and texCoordLocation pointers updated by buffer
            GlUtil.bindVertexAttributes(vertexBuffer, positionLocation, texCoordLocation);
    
            TextureLoader.bindTexture(textureUnitLocation, textureIds, textureId);
        
            // change color
            GLES20.glUniform4fv(colorLocation, 1, color, 0);
        
            // Draw the square
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        
        }
    
        /**
         * The background is drawn first so that the two buttons are blended on top of it.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    
            //draw background
            drawSprite(backgroundSprite, ColorPalette.WHITE, 0, 0);
    
            //draw privacy
            drawSprite(privacySprite, privacyColor, privacyPosition[0], privacyPosition[1]);
    
            //draw about
            drawSprite(aboutSprite, aboutColor, aboutPosition[0], aboutPosition[1]);
        }
    
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // Textures and sprites are built only on the first call after the surface is created.
            // Later size changes update only the viewport.
            if (!surfaceReady) {
                // buttonScale is 0.7 up to aspect 1, 0.85 above aspect 2, and a line in between
                // that meets both ends (0.55 + 0.15 = 0.7 and 0.55 + 0.30 = 0.85); aspect 1.5
                // gives 0.775.
                if (aspectRatio <= 1.0f) {
                    buttonScale = 0.7f;
                } else if (aspectRatio > 2.0f) {
                    buttonScale = 0.85f;
                } else {
                    buttonScale = 0.55f + 0.15f * aspectRatio;
                }
    
                // Every slot is reset on each new surface, so the three loads reuse slots 0 to 2
                // instead of moving further along the table.
                for (int i = 0; i < textureSlotFree.length; i++)
                    textureSlotFree[i] = true;
                AssetManager am = activity.getAssets();
                // try-with-resources closes all three asset streams; an IOException leaves any
                // sprite not yet built unchanged.
                try (InputStream backgroundStream = am.open("common/wooden-background.jpg");
                     InputStream privacyStream = am.open("common/privacy-policy.png");
                     InputStream aboutStream = am.open("common/about-chess-engine.png")) {
                    backgroundSprite = loadBackground(backgroundStream);
                    privacySprite = loadButton(privacyStream, buttonScale);
                    aboutSprite = loadButton(aboutStream, buttonScale);
                } catch (IOException e) {
                }
                
                // The buttons sit symmetrically above and below the center, 0.3 times buttonScale
                // away; with 0.775 that is y = ±0.2325.
                privacyPosition = new float[]{0, +0.3f * buttonScale};
                aboutPosition = new float[]{0, -0.3f * buttonScale};
    
                // Set last, so a later onSurfaceChanged for the same surface only updates the
                // viewport.
                surfaceReady = true;
            }
        }
    
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // A new surface has a new GL context, so textures must be loaded again.
            surfaceReady = false;
    
            //create OpenGL program (container for our shaders)
            program = LayoutUtils.createProgram(ColorPalette.CLEAR[0], ColorPalette.CLEAR[1], ColorPalette.CLEAR[2], ColorPalette.CLEAR[3],
                    GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    vertexShader, fragmentShader
            );
    
            // These strings must match the uniform and attribute names in the shader sources
            // below; an unmatched name gives location -1.
            matrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");
            colorLocation = GLES20.glGetUniformLocation(program, "u_Color");
    
            textureUnitLocation = GLES20.glGetUniformLocation(program, "u_TextureUnit");
    
            positionLocation = GLES20.glGetAttribLocation(program, "a_Position");
    
            texCoordLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
    
        }
    
        /**
         * Multiplies each position by u_Matrix and passes the texture coordinates on to the
         * fragment stage.
         */
        private final static String vertexShader =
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
    
        /**
         * Multiplies each texel by u_Color, so the color given to drawSprite tints the whole
         * sprite.
         */
        private final static String fragmentShader =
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

    }
    
    /**
     * An inner, non-static class, so it can reach surfaceView, renderer, resumed, and the
     * activity's startActivity and finish.
     */
    public class MenuTouchListener implements View.OnTouchListener {
    
        /**
         * The pointer that began the current gesture; events from other pointers are ignored.
         */
        public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    
        @Override
        public boolean onTouch(View v, MotionEvent event) {
    
            if (event != null) {
                int pointerIndex = event.getActionIndex();
                // The coordinates are computed on the UI thread while the event is valid, and the
                // runnable captures the plain floats rather than the MotionEvent.
                float x = LayoutUtils.toNormalized(event.getX(pointerIndex), surfaceView.getWidth(), 2f, 1f);
                // y is scaled by aspectRatio to fit the projection's ±aspectRatio range and
                // negated because touch y grows downward while the projection's y grows upward.
                float y = -LayoutUtils.toNormalized(event.getY(pointerIndex), surfaceView.getHeight(), 2f, 1f) * renderer.aspectRatio;
    
                final int action = event.getActionMasked();
    
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        // ACTION_DOWN starts a new gesture, so its pointer becomes the tracked
                        // one.
                        activePointerId = event.getPointerId(event.getActionIndex());
                        break;
                    }
                }
    
                int pointerId = event.getPointerId(event.getActionIndex());
                if (pointerId == activePointerId) {
    
                    // Runs on the GL thread, the same thread on which onDrawFrame reads the button
                    // colors.
                    surfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            if (resumed) {
                                switch (action) {
                                    case MotionEvent.ACTION_DOWN:
                                    case MotionEvent.ACTION_POINTER_DOWN:
                                    case MotionEvent.ACTION_MOVE:
                                        // While a touch presses or moves, at most one button is
                                        // highlighted: the one under the touch.
                                        if (renderer.hitsPrivacyButton(x, y)) {
                                            renderer.privacyColor = ColorPalette.PRESSED;
                                            renderer.aboutColor = ColorPalette.WHITE;
                                        } else if (renderer.hitsAboutButton(x, y)) {
                                            renderer.privacyColor = ColorPalette.WHITE;
                                            renderer.aboutColor = ColorPalette.PRESSED;
                                        } else {
                                            renderer.privacyColor = renderer.aboutColor = ColorPalette.WHITE;
                                        }
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_POINTER_UP:
                                        // On release both colors reset, and only the release point
                                        // decides whether a screen opens. resumed is cleared first
                                        // so that later queued runnables cannot start a second
                                        // activity.
                                        renderer.privacyColor = renderer.aboutColor = ColorPalette.WHITE;
                                        if (renderer.hitsPrivacyButton(x, y)) {
                                            resumed = false;
                                            startActivity(new Intent(MainMenuActivity.this, AdsPrivacySettingsActivity.class));
                                            finish();
                                        } else if (renderer.hitsAboutButton(x, y)) {
                                            resumed = false;
                                            startActivity(new Intent(MainMenuActivity.this, AboutChessEngineActivity.class));
                                            finish();
                                        }
                                }
                            }
                        }
                    });
                }
                // Returning true consumes the event, so the rest of the gesture keeps arriving at
                // this listener.
                return true;
            }
            
            // Only a null event is left unconsumed.
            return false;
        }
    
    }
}
