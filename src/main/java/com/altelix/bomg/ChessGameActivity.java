package com.altelix.bomg;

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
import android.view.ViewGroup;
import android.widget.FrameLayout;

import math.LayoutUtils;
import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ChessGameActivity extends Activity {
    public FrameLayout container;
    public GLSurfaceView glView;
    public ChessRenderer renderer;
    public boolean resumed = false;
    public BoardTouchListener touchListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        container = findViewById(R.id.gameFrameLayout);
        glView = new GLSurfaceView(this);
        // Has to be called before setRenderer, which GLSurfaceView enforces.
        glView.setEGLContextClientVersion(2);

        SharedPreferences sharedPreferences = getSharedPreferences("sharedPreferences_chess",Context.MODE_PRIVATE);
        // The stored colour defaults to 0 (white) when nothing has been saved yet.
        renderer = new ChessRenderer(this,
                sharedPreferences.getInt("sharedPreferences_chess_color_for_pieces",0));
        glView.setRenderer(renderer);
        // Keeps the GL context, and with it the program and textures, across a pause where the
        // device allows.
        glView.setPreserveEGLContextOnPause(true);
        // We need to clear previous content
        container.removeAllViews();
        // Add glView to container
        container.addView(glView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        touchListener = new BoardTouchListener();
        glView.setOnTouchListener(touchListener);
    }

    /**
     * When this activity is sent to the background
     * We need to pause the GLSurfaceView
     */
    @Override
    public void onPause() {
        if (glView != null) {
            glView.onPause();
        }
        super.onPause();
    }

    /**
     * When this activity is returned
     * We need to resume the GLSurfaceView
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if(glView != null) {
            glView.onResume();
        }
    }

    public static class ChessRenderer implements GLSurfaceView.Renderer {
        public Activity activity;
        public final float[] viewMatrix = new float[16];
        public final float[] mvpMatrix = new float[16];
        public final float[] projectionMatrix = new float[16];
        public int viewWidth;
        public int viewHeight;
        /**
         * These statics are overwritten by the first layout in onSurfaceChanged. The initial
         * values hold only until then, and the fields are shared by every renderer instance.
         */
        public static float titleScale = 0.20f;
        public static float buttonPadding = 0.05f;
        public static float labelSize = 0.20f;
        public static float labelHalfWidth = 0.55f;
        public static float baseScale = 0.5f * 0.9f;
        public float buttonSize;
        public float arrowSize;
        // 0 selects the white pieces, 1 the black ones
        public int selectedColor = 0;
        public int program;
        public int positionAttrib;
        public int texCoordAttrib;
        public int matrixUniform;
        public int colorUniform;
        public int textureUniform;
        /**
         * A true entry means the slot is still free to take.
         */
        public boolean[] textureSlotUsed = new boolean[32];
        public int[] textureIds = new int[32];
        public Sprite backgroundSprite;
        public Sprite titleSprite;
        public float[] titlePosition;
        public Sprite colorLabelSprite;
        public float[] colorLabelPosition;
        public Sprite whiteKingSprite;
        public Sprite blackKingSprite;
        public float[] whiteKingPosition;
        public float[] arrowLeftPosition;
        public float[] arrowRightPosition;
        public float[] startButtonPosition;
        public float arrowHeight;
        public Sprite arrowSprite;
        public Sprite startButtonSprite;
        public boolean layoutDone = false;
        public float aspectRatio = 1f;
        public static float labelPadding = 0.05f;
        public float[] blackKingTint = {0.65f, 0.65f, 0.65f, 1f};
        public float[]tintLeft=ColorPalette.WHITE;
        public float[]tintRight=ColorPalette.WHITE;
        public float[]tintStart=ColorPalette.WHITE;

        public ChessRenderer(Activity activity, int color) {
            super();
            this.activity = activity;
            this.selectedColor = color;
            int[] deviceDimensions = ((ThisApp)this.activity.getApplicationContext()).screenSize;
            viewWidth = deviceDimensions[0];
            viewHeight = deviceDimensions[1];
            aspectRatio = (float) viewHeight / viewWidth;
            // x spans -1..1 and y spans -aspectRatio..aspectRatio, so one unit covers the same
            // pixel length on both axes. The size comes from the app's screenSize, not the
            // surface. For a 1080 x 1920 screen, aspectRatio is about 1.78.
            Matrix.orthoM(projectionMatrix, 0, -1, 1, -aspectRatio, aspectRatio, -1, 1);
            Matrix.setIdentityM(viewMatrix, 0);
        }

        /**
         * Check that a tap is inside the left arrow button
         * @param x normalized x coordinate
         * @param y normalized y coordinate
         * @return true if it clicked left arrow button
         */
        public boolean isTapOnArrowLeft(float x, float y) {
            // The arrow is drawn turned by 90 degrees, so its on-screen width is the sprite height
            // (arrowHeight) and its on-screen height is arrowSize. That is why the two extents are
            // swapped here.
            return arrowSprite != null && arrowLeftPosition != null &&
                    Math.abs(x - arrowLeftPosition[0]) < (arrowHeight / 2f) &&
                    (Math.abs(y - arrowLeftPosition[1]) < (arrowSize/2f));
        }

        /**
         * Check that a tap is inside the right arrow button
         * @param x normalized x coordinate
         * @param y normalized y coordinate
         * @return true if it clicked the right arrow button
         */
        public boolean isTapOnArrowRight(float x, float y) {
            // Same swapped extents as the left arrow, since this arrow is drawn turned by -90
            // degrees.
            return arrowSprite != null && arrowRightPosition != null &&
                    Math.abs(x - arrowRightPosition[0]) < (arrowHeight / 2f) &&
                    (Math.abs(y - arrowRightPosition[1]) < (arrowSize / 2f));
        }

        /**
         * Check that a tap is inside the start button
         * @param x normalized x coordinate
         * @param y normalized y coordinate
         * @return true  if it clicked the start button
         */
        public boolean isTapOnStartButton(float x, float y) {
            // The tappable area is buttonSize wide and buttonSize/2 tall around the centre,
            // whatever the image's real height. startButtonPosition spaces the button by the same
            // buttonSize/4.
            return startButtonSprite != null && startButtonPosition != null &&
                    Math.abs(x - startButtonPosition[0]) < (buttonSize/2f) &&
                    (Math.abs(y - startButtonPosition[1]) < (buttonSize/4f));
        }

        /**
         * Given a string, create a Sprite that can be rendered.
         *
         * Scales the text string to fit its container
         * completely, maintaining aspect ratio.
         *
         * @param text          string to render
         * @param textSize      size of the text
         * @param containerWidth maximum allowable width in NDC
         * @param containerHeight maximum allowable height in NDC
         * @return new sprite with text
         */
        public final Sprite createTextSprite(String text, float textSize, float containerWidth,
                                        float containerHeight) {
            Sprite sprite = new Sprite();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = GlUtil.createTextBitmap(text, textSize, Color.BLACK, Color.TRANSPARENT,
                    Bitmap.Config.ARGB_8888, viewWidth);
            // Container sizes are in NDC, where 2 units span viewWidth pixels. The height uses
            // viewWidth too, because both axes share one unit. A container 0.5 wide on a 1080-wide
            // view allows 270 px.
            if (bitmap.getWidth() > (containerWidth*viewWidth/2f) ||
                    bitmap.getHeight() > (containerHeight*viewWidth/2f)) {
                float scale = LayoutUtils.fitWidth(containerWidth, viewWidth, 2,
                        (float)bitmap.getWidth());
                scale = LayoutUtils.fitHeight(containerHeight, viewWidth, 2,
                        (float)bitmap.getHeight(), scale);
                // Dividing by scale shrinks the bitmap. It is only done on overflow, and a small
                // bitmap is never enlarged.
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / scale),
                        (int) (bitmap.getHeight() / scale), true);
            }
            // create a quad with dimensions based on the text bitmap's size.
            float width = 2f * bitmap.getWidth() / viewWidth;
            // Pixels back to NDC with the same viewWidth factor. A 540 x 60 px bitmap on a 1080
            // view becomes a 1.0 x 0.111 quad.
            float height = 2f * bitmap.getHeight() / viewWidth;
            float[] vertices = {
                    // Order of coordinates: X, Y, S, T
                    // Two triangles
                    -width / 2f, -height / 2f, 0, 1,
                    width / 2f, -height / 2f, 1, 1,
                    width / 2f, height / 2f, 1, 0,
                    -width / 2f, -height / 2f, 0, 1,
                    width / 2f, height / 2f, 1, 0,
                    -width / 2f, height / 2f, 0, 0,
            };
            // Six vertices of four floats, four bytes per float: 96 bytes.
            ByteBuffer vbb = ByteBuffer.allocateDirect(24 * 4);
            FloatBuffer mVertices = LayoutUtils.toFloatBuffer(vbb, vertices);
            sprite.width = width;
            sprite.height = height;
            sprite.vertices = mVertices;
            sprite.textureId = allocateTextureSlot();
            textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
            // The bitmap is freed only after loadTexture has been handed its pixels.
            bitmap.recycle();
            return sprite;
        }

        public final Sprite loadBackgroundSprite(InputStream is) {
            Sprite sprite = new Sprite();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            // Fills the whole view, x -1..1 and y -aspectRatio..aspectRatio, whatever the image's
            // own proportions.
            float[] vertices = new float[] {
                    // Order of coordinates: X, Y, S, T
                    // Two triangles
                    -1f, -aspectRatio, 0, 1,
                    1f, -aspectRatio, 1, 1,
                    1f, aspectRatio, 1, 0,
                    -1f, -aspectRatio, 0, 1,
                    1f, aspectRatio, 1, 0,
                    -1f, aspectRatio, 0, 0,
            };
            ByteBuffer vbb = ByteBuffer.allocateDirect(24 * 4);
            FloatBuffer mVertices = LayoutUtils.toFloatBuffer(vbb, vertices);
            sprite.vertices = mVertices;
            sprite.textureId = allocateTextureSlot();
            textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
            bitmap.recycle();
            return sprite;
        }

        /**
         * Given an input stream, create a button Sprite that can be rendered
         * @param is  image input stream
         * @param arrowSize Horizontal size of the button in NDC
         * @return new Sprite with given png
         */
        public final Sprite loadArrowSprite(InputStream is, float arrowSize) {
            Sprite sprite = new Sprite();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            // keep the image's aspect ratio for the given width
            float width = arrowSize;
            // Height follows the image's proportions. A 200 x 100 image at arrowSize 0.2 gives a
            // 0.2 x 0.1 quad.
            float height = bitmap.getHeight() * arrowSize / bitmap.getWidth();

            float[] verticies = new float[] {
                    // Order of coordinates: X, Y, S, T
                    // Two triangles
                    -width/2f, -height/2f, 0, 1,
                    width/2f, -height/2f, 1, 1,
                    width/2f, height/2f, 1, 0,
                    -width/2f, -height/2f, 0, 1,
                    width/2f, height/2f, 1, 0,
                    -width/2f, height/2f, 0, 0,
            };
            ByteBuffer vbb = ByteBuffer.allocateDirect(24 * 4);
            FloatBuffer mVertices = LayoutUtils.toFloatBuffer(vbb, verticies);
            sprite.width = width;
            sprite.height = height;
            sprite.vertices = mVertices;
            sprite.textureId = allocateTextureSlot();
            textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
            bitmap.recycle();
            return sprite;
        }

        public final Sprite createTitleSprite() {
            Sprite sprite = new Sprite();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            // build a text bitmap centered in a width x height bitmap
            float textSize = 20f;

            // render the title text
            Bitmap textBitmap = GlUtil.createTextBitmap("Game Settings", textSize, Color.WHITE,
                    Color.TRANSPARENT, Bitmap.Config.ARGB_8888, viewWidth);

            // center text in a bitmap as wide as the view
            Bitmap titleBitmap = Bitmap.createBitmap(viewWidth, (int)(viewWidth*titleScale / 2),
                    textBitmap.getConfig());

            Canvas canvas = new Canvas(titleBitmap);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Opaque fill, so the title band hides the background behind it.
            canvas.drawColor(0xFF495252);

            // centered text
            int startX = LayoutUtils.computeX(textBitmap, 2, titleBitmap.getWidth()/2);
            int startY = LayoutUtils.computeY(textBitmap, 2, titleBitmap.getHeight()/2);
            canvas.drawBitmap(textBitmap, null,
                    new Rect(startX, startY,
                            textBitmap.getWidth()/2 + titleBitmap.getWidth()/2,
                            textBitmap.getHeight()/2 + titleBitmap.getHeight()/2),
                    paint);

            // create a quad with dimensions based on the text bitmap's size.
            // the width is set to 2 so it fills the view, but the height isn't.
            // the height follows titleBitmap's height relative to the view width.
            float width = 2f;
            // The quad height works out to about titleScale. A 1080 px view and titleScale 0.216
            // give a 116 px bitmap, and 2*116/1080 is about 0.215.
            float height = 2f * titleBitmap.getHeight() / viewWidth;
            float[] vertices = {
                    // Order of coordinates: X, Y, S, T
                    // Two triangles
                    -width/2f, -height/2f, 0, 1,
                    width/2f, -height/2f, 1, 1,
                    width/2f, height/2f, 1, 0,
                    -width/2f, -height/2f, 0, 1,
                    width/2f, height/2f, 1, 0,
                    -width/2f, height/2f, 0, 0,
            };
            ByteBuffer vbb = ByteBuffer.allocateDirect(24 * 4);
            FloatBuffer mVertices = LayoutUtils.toFloatBuffer(vbb, vertices);
            sprite.width = width;
            sprite.height = height;
            sprite.vertices = mVertices;
            sprite.textureId = allocateTextureSlot();
            textureIds[sprite.textureId] = TextureLoader.loadTexture(titleBitmap, sprite.textureId);

            // recycle the text bitmap, it was drawn into titleBitmap.
            textBitmap.recycle();
            return sprite;
        }

        // returns the first free texture slot and marks it taken, or -1 when none is left
        public final int allocateTextureSlot() {
            // A slot is free while its flag is true. onSurfaceChanged sets every flag true before
            // loading, and taking a slot clears it, so slots go out in call order starting at 0.
            for (int i = 0; i < textureSlotUsed.length; i++) {
                if (textureSlotUsed[i]) {
                    textureSlotUsed[i] = false;
                    return i;
                }
            }
            return -1;
        }

        /**
         * Given an input stream, create a Sprite that can be rendered
         * @param is  piece texture input stream
         * @return new Sprite with given piece file
         */
        public Sprite loadPieceSprite(InputStream is) {
            Sprite sprite = new Sprite();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

            // 0.45 * 0.7 = 0.315. Width is 15% more (about 0.362) while height keeps pieceScale
            // against the image's proportions, so the piece is stretched sideways.
            float pieceScale = baseScale*0.7f;
            float height = bitmap.getHeight()*pieceScale/ bitmap.getWidth();
            float width = pieceScale*1.15f;
            float[] verticies = new float[] {
                    // Order of coordinates: X, Y, S, T
                    // Two triangles
                    -width/2f, -height/2f, 0, 1,
                    width/2f, -height/2f, 1, 1,
                    width/2f, height/2f, 1, 0,
                    -width/2f, -height/2f, 0, 1,
                    width/2f, height/2f, 1, 0,
                    -width/2f, height/2f, 0, 0,
            };
            ByteBuffer vbb = ByteBuffer.allocateDirect(24 * 4);
            FloatBuffer mVertices = LayoutUtils.toFloatBuffer(vbb, verticies);
            sprite.width = width;
            sprite.height = height;
            sprite.vertices = mVertices;
            sprite.textureId = allocateTextureSlot();
            textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
            bitmap.recycle();
            return sprite;
        }

        /**
         * Draw a Sprite at a translated position
         *
         * @param sprite         sprite to draw
         * @param x              x offset, in NDC
         * @param y              y offset, in NDC
         */
        public final void drawSprite(Sprite sprite, float[] color, float x, float y) {
            FloatBuffer mVertices = sprite.vertices;
            int textureId = sprite.textureId;
            final int vertexCount = 6;
            GLES20.glUseProgram(program);
            // The result goes into mvpMatrix and projectionMatrix is left as is, so translations
            // from earlier draws never add up.
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0f);

            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);

            GlUtil.bindVertexAttributes(mVertices, positionAttrib, texCoordAttrib);
            TextureLoader.bindTexture(textureUniform, textureIds, textureId);
            GLES20.glUniform4fv(colorUniform, 1, color, 0);
            // Draw the sprite
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        }

        /**
         * Draw a Sprite at a translated and rotated position
         *
         * @param sprite         sprite to draw
         * @param x              x offset, in NDC
         * @param y              y offset, in NDC
         */
        public final void drawRotatedSprite(Sprite sprite, float[] color, float x, float y, float angle,
                                       float v1, float v2,float v3) {
            FloatBuffer mVertices = sprite.vertices;
            int textureId = sprite.textureId;
            final int vertexCount = 6;
            GLES20.glUseProgram(program);
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0f);
            // Rotating after translating turns the sprite about its own centre, not about the view
            // origin.
            Matrix.rotateM(mvpMatrix,  0, angle, v1, v2, v3);

            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);

            GlUtil.bindVertexAttributes(mVertices, positionAttrib, texCoordAttrib);
            TextureLoader.bindTexture(textureUniform, textureIds, textureId);
            GLES20.glUniform4fv(colorUniform, 1, color, 0);

            // Draw the sprite
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
        }

        @Override
        public void onDrawFrame(GL10 glUnused) {
            // Sprites are drawn back to front: the background first, so the rest covers it.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            drawSprite(backgroundSprite, ColorPalette.WHITE, 0, 0);
            drawSprite(titleSprite, ColorPalette.WHITE, titlePosition[0], titlePosition[1]);
            // draw color label
            drawSprite(colorLabelSprite, ColorPalette.WHITE, colorLabelPosition[0], colorLabelPosition[1]);
            // Both kings share whiteKingPosition, and only the selected colour is drawn. The black
            // king gets a grey tint, which the shader multiplies into its texture.
            if(selectedColor == 0) {
                drawSprite(whiteKingSprite, ColorPalette.WHITE, whiteKingPosition[0], whiteKingPosition[1]);
            } else {
                drawSprite(blackKingSprite, blackKingTint, whiteKingPosition[0], whiteKingPosition[1]);
            }
            // One arrow texture serves both buttons, turned 90 degrees one way for the left and 90
            // the other way for the right.
            drawRotatedSprite(arrowSprite, tintLeft, arrowLeftPosition[0], arrowLeftPosition[1],
                    90f, 0, 0, 1);
            drawRotatedSprite(arrowSprite, tintRight, arrowRightPosition[0], arrowRightPosition[1],
                    -90f, 0, 0, 1);
            drawSprite(startButtonSprite, tintStart, startButtonPosition[0], startButtonPosition[1]);
        }

        @Override
        public void onSurfaceChanged(GL10 glUnused, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // onSurfaceChanged runs on every size change. Layout and sprites are built only the
            // first time for this renderer.
            if(!layoutDone) {
                // Continuous at both bends: aspectRatio 1 gives 0.5 and 2 gives 0.65. At 1.78,
                // buttonSize is about 0.617, arrowSize about 0.203 and titleScale about 0.216.
                if(aspectRatio<=1) {
                    buttonSize=0.5f;
                } else if(aspectRatio > 2) {
                    buttonSize = 0.65f;
                } else {
                    buttonSize = 0.35f+0.15f*aspectRatio;
                }
                arrowSize = buttonSize*0.33f;
                // titleScale is static and createTitleSprite reads it, so it must be set here
                // before the title sprite is built below.
                titleScale = buttonSize*0.35f;
                labelHalfWidth = LayoutUtils.remainingWidth(arrowSize, 2, 1.875f, 0.50f);
                // Also continuous: 0.2 at aspectRatio 1 and 0.35 at 2. At 1.78, labelSize is about
                // 0.317 and both paddings about 0.079.
                if(aspectRatio<=1) {
                    labelSize = 0.2f;
                } else if(aspectRatio > 2) {
                    labelSize = 0.35f;
                } else {
                    labelSize = 0.05f + 0.15f*aspectRatio;
                }
                buttonPadding = .25f*labelSize;
                labelPadding = .25f*labelSize;
                // Marks all 32 slots free, so the sprites below take slots 0 to 6 in load order:
                // background, title, label, white king, black king, arrow and start button.
                for (int i = 0; i < textureSlotUsed.length; i++) {
                    textureSlotUsed[i] = true;
                }
                AssetManager assets = activity.getAssets();
                try {
                    // load background
                    InputStream backStream = assets.open("common/wooden-background.jpg");
                    backgroundSprite = loadBackgroundSprite(backStream);
                    backStream.close();

                    // create title sprite
                    titleSprite = createTitleSprite();

                    // create color label sprite
                    colorLabelSprite = createTextSprite("Your Color:",
                            23, labelHalfWidth, labelSize);

                    //load white king sprite
                    InputStream is = assets.open("chess/white-king.png");
                    whiteKingSprite = loadPieceSprite(is);
                    is.close();

                    //load black king sprite
                    is = assets.open("chess/black-king.png");
                    blackKingSprite = loadPieceSprite(is);
                    is.close();

                    //load arrow sprite
                    is = assets.open("common/arrow-button.png");
                    arrowSprite = loadArrowSprite(is, arrowSize);
                    is.close();

                    //load start button sprite
                    is = assets.open("common/start-button.png");
                    startButtonSprite = loadArrowSprite(is, buttonSize);
                    is.close();
                } catch (IOException e) {
                }
                // The arrow hit tests read arrowHeight, so it is copied from the loaded arrow
                // sprite before any tap is handled.
                arrowHeight = arrowSprite.height;
                // Puts the title's top edge on the top of the view at y = aspectRatio.
                titlePosition = new float[] {0, (aspectRatio-titleSprite.height/2f)};
                // The label's left edge sits at x = -0.95. Its row lies half a label,
                // buttonPadding and half a king below the title centre.
                colorLabelPosition = new float[] {
                        (-0.95f+colorLabelSprite.width/2f), titlePosition[1]-labelSize/2f-buttonPadding-
                        whiteKingSprite.height/2f};
                // The king's x, .95-arrowSize-.25, is exactly midway between this centre,
                // .95-1.5*arrowSize-.5, and the right arrow's .95-arrowSize/2. At arrowSize 0.2
                // they are 0.15, 0.5 and 0.85.
                arrowLeftPosition = new float[] {(.95f -3f*arrowSize/2f -0.5f),
                    colorLabelPosition[1]};
                // Raised by an eighth of the king's height above the arrows' line.
                whiteKingPosition = new float[] {(.95f-arrowSize-.25f), colorLabelPosition[1]+
                        whiteKingSprite.height/8f};
                // The right arrow's right edge touches x = 0.95.
                arrowRightPosition = new float[] {(.95f-arrowSize/2f), colorLabelPosition[1]};
                // The gap below the label row is half a king, then labelPadding, then half the
                // button's tappable height.
                startButtonPosition = new float[] {0, colorLabelPosition[1]-
                        whiteKingSprite.height/2f-labelPadding-(buttonSize/4f)};
                layoutDone = true;
            }
        }

        @Override
        public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
            // A new context holds no textures, so the sprites are rebuilt in onSurfaceChanged.
            layoutDone = false;
            program = LayoutUtils.createProgram(0f, 0f, 0f, 0f,
                    GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND,
                    GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    "uniform mat4 u_Matrix;\n\nattribute vec4 a_Position;  \nattribute vec2 a_TextureCoordinates;\n\nvarying vec2 v_TextureCoordinates;\n\nvoid main()                    \n{                            \n    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n    gl_Position = u_Matrix * a_Position;    \n}",
                    "precision mediump float; \n      \t \t\t\t\t\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\n\nvarying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n  \nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");
            // These names must match the ones declared in the shader sources passed above.
            matrixUniform = GLES20.glGetUniformLocation(program, "u_Matrix");
            colorUniform = GLES20.glGetUniformLocation(program, "u_Color");
            textureUniform = GLES20.glGetUniformLocation(program, "u_TextureUnit");
            positionAttrib = GLES20.glGetAttribLocation(program, "a_Position");
            texCoordAttrib = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
        }
    }

    /**
     * Class to normalize coordinates for motion events.
     */
    public class BoardTouchListener implements View.OnTouchListener {
        public int activePointerId = MotionEvent.INVALID_POINTER_ID;

        @Override
        public boolean onTouch(View view, MotionEvent e) {
            if (e == null)
                return false;
            final int pointerIndex = e.getActionIndex();
            // convert to normalized device coordinates, with y scaled by the aspect ratio
            final float x = LayoutUtils.toNormalized(e.getX(pointerIndex),
                    glView.getWidth(), 2, 1);
            // Screen y grows downward while GL y grows upward, hence the minus. Multiplying by
            // aspectRatio puts y in the projection's -aspectRatio..aspectRatio range, which all
            // sprite positions use.
            final float y = -LayoutUtils.toNormalized(e.getY(pointerIndex),
                    glView.getHeight(), 2, 1)*renderer.aspectRatio;
            final int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // For ACTION_MOVE the action index is 0, so moves are followed only while the
                // first pointer is the one tracked here.
                activePointerId = e.getPointerId(e.getActionIndex());
            }
            // queue the touch events so they're executed in GLSurfaceView's thread.
            if (e.getPointerId(e.getActionIndex()) == activePointerId) {
                // onDrawFrame reads the renderer fields on the GL thread. The coordinates are
                // computed here and captured, so every write to the renderer happens on that
                // thread too.
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared when the start button is handled, so taps still queued after it
                        // neither toggle the colour nor launch the next activity a second time.
                        if(!resumed) {
                            return;
                        }
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_POINTER_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                //reset background tint
                                renderer.tintLeft = ColorPalette.WHITE;
                                renderer.tintRight = ColorPalette.WHITE;
                                renderer.tintStart = ColorPalette.WHITE;
                                if(renderer.isTapOnArrowLeft(x, y)) {
                                    renderer.tintLeft=ColorPalette.PRESSED;
                                }
                                else if(renderer.isTapOnArrowRight(x, y)) {
                                    renderer.tintRight=ColorPalette.PRESSED;
                                }
                                else if(renderer.isTapOnStartButton(x, y)) {
                                    renderer.tintStart=ColorPalette.PRESSED;
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                //reset background tint
                                renderer.tintLeft = ColorPalette.WHITE;
                                renderer.tintRight = ColorPalette.WHITE;
                                renderer.tintStart = ColorPalette.WHITE;
                                if(renderer.isTapOnArrowLeft(x, y)) {
                                    // With only two colours, both arrows just flip between 0 and
                                    // 1.
                                    if (renderer.selectedColor == 0)
                                        renderer.selectedColor = 1;
                                    else
                                        renderer.selectedColor = 0;
                                } else if(renderer.isTapOnArrowRight(x, y)) {
                                    if (renderer.selectedColor == 0)
                                        renderer.selectedColor = 1;
                                    else
                                        renderer.selectedColor = 0;
                                } else if(renderer.isTapOnStartButton(x, y)) {
                                    resumed = false;
                                    SharedPreferences sharedPreferences =
                                            getSharedPreferences(
                                                    "sharedPreferences_chess",
                                                    Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    // File name and key must match the ones read in onCreate, so
                                    // the choice comes back as the default next time.
                                    editor.putInt("sharedPreferences_chess_color_for_pieces",
                                            renderer.selectedColor);
                                    // commit() writes synchronously, and here it runs on the GL
                                    // thread.
                                    editor.commit();
                                    Intent i = new Intent(ChessGameActivity.this,
                                            BluetoothGameActivity.class);
                                    i.putExtra("isThisTheGroupOwner", true);
                                    i.putExtra("color_for_pieces", renderer.selectedColor);
                                    ChessGameActivity.this.startActivity(i);
                                    ChessGameActivity.this.finish();
                                }
                                break;
                        }
                    }
                });
                // Returning true for ACTION_DOWN is what keeps later MOVE and UP events coming to
                // this listener.
                return true;
            } else
                // events of other pointers are consumed but ignored
                return true;
        }
    }
}
