/*
 * Shows the Hearts settings screen on an OpenGL ES 2.0 surface and turns taps on it into a chosen
 * level and a move to another screen. onCreate reads the saved level and hands it to
 * SettingsRenderer. The renderer builds its shader in onSurfaceCreated, loads sprites and fixes
 * positions once in onSurfaceChanged, and draws them in onDrawFrame. SettingsTouchListener
 * converts each touch to the renderer's units on the UI thread and queues the work on the GL
 * thread. There it tints the pressed control, steps renderer.level, or saves the level and starts
 * another activity. The active flag, set in onResume and cleared before leaving, gates that queued
 * work.
 */
package com.altelix.bomg;


import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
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
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hearts against the computer, settings: the level row, Start and Statistics, drawn like the Spades
 * settings screen. Start opens LevelGameActivity with the level; Statistics opens HeartsActivity.
 */
public class GameTwoActivity extends Activity {

   public GLSurfaceView glSurfaceView;

   /**
    * Built in onCreate with the saved level; the touch listener reads its layout and hit tests and
    * writes its level and tint fields.
    */
   public SettingsRenderer renderer;

   public SettingsTouchListener touchListener;

   public FrameLayout frameLayout;

   //whether touch input is accepted
   public boolean active = false;

   public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      // The layout only supplies the frame that the GL view is placed in.
      setContentView(R.layout.activity_game);

      frameLayout = (FrameLayout) findViewById(R.id.gameFrameLayout);

      glSurfaceView = new GLSurfaceView(this);

      //create an OpenGL ES 2.0 context
      glSurfaceView.setEGLContextClientVersion(2);

      // Level 3 until a level has been saved by Start.
      SharedPreferences preferences = getSharedPreferences("sharedPreferences_hearts", Context.MODE_PRIVATE);
      int level = preferences.getInt("sharedPreferences_hearts_level", 3);

      // The level is handed over before setRenderer starts the GL thread, so the first frame
      // already shows it.
      renderer = new SettingsRenderer(this, level);

      // From here on onSurfaceCreated, onSurfaceChanged and onDrawFrame run on the GL thread, not
      // the UI thread.
      glSurfaceView.setRenderer(renderer);

      //keep the EGL context while paused
      glSurfaceView.setPreserveEGLContextOnPause(true);

      // Empties the frame so the GL view, filling it, is its only child.
      frameLayout.removeAllViews();
      frameLayout.addView(glSurfaceView,
            new FrameLayout.LayoutParams(
               FrameLayout.LayoutParams.MATCH_PARENT,
               FrameLayout.LayoutParams.MATCH_PARENT));

      touchListener = new SettingsTouchListener();
      glSurfaceView.setOnTouchListener(touchListener);

   }

   /**
    * Pauses the GL thread before the activity pauses; onResume restarts it.
    */
   public void onPause() {

      if (glSurfaceView != null) {
         glSurfaceView.onPause();
      }

      super.onPause();

   }

   public void onResume() {

      super.onResume();

      // Also undoes the active = false set when Statistics was released.
      active = true;

      if (glSurfaceView != null) {
         glSurfaceView.onResume();
      }

   }

   /**
    * x runs -1 to 1 across the width and y runs -aspect to aspect; sprites, positions and hit
    * tests all use these units.
    */
   public static class SettingsRenderer implements GLSurfaceView.Renderer {

      /**
       * Source of the assets opened in onSurfaceChanged.
       */
      public final Activity activity;

      /**
       * Kept between 1 and 3 by the touch listener; onDrawFrame uses it directly as an index into
       * levelValues.
       */
      public int level;

      public int screenWidth;

      public int screenHeight;

      /**
       * Height over width, e.g. 1920 / 1080 ≈ 1.78, so the visible y range is about -1.78 to 1.78.
       */
      public float aspect;

      /**
       * Sizes set in onSurfaceChanged; each is both a sprite's drawn size and its hit box size.
       */
      public float arrowWidth;

      public float buttonWidth;

      public float buttonHeight;

      public Sprite background;

      public Sprite titleSprite;

      public Sprite levelLabel;

      // One label per level, so a step only switches sprites.
      public Sprite[] levelValues = new Sprite[4];

      public Sprite arrowSprite;

      public Sprite startButton;

      public Sprite statsButton;

      /**
       * Positions stay null until onSurfaceChanged, which hits relies on to reject touches that
       * arrive first.
       */
      public float[] titlePos;

      public float[] levelLabelPos;

      public float[] levelValuePos;

      public float[] levelLeftArrowPos;

      public float[] levelRightArrowPos;

      public float[] startPos;

      public float[] statsPos;

      /**
       * Tint multiplied into the texture by the fragment shader; the touch listener swaps in
       * PRESSED and back to WHITE.
       */
      public float[] levelLeftColor = ColorPalette.WHITE;

      public float[] levelRightColor = ColorPalette.WHITE;

      public float[] startColor = ColorPalette.WHITE;

      public float[] statsColor = ColorPalette.WHITE;

      /**
       * Fixed in the constructor; drawSprite builds each sprite's matrix from it into mvpMatrix,
       * which is reused for every draw.
       */
      public final float[] projectionMatrix = new float[16];

      public final float[] mvpMatrix = new float[16];

      public int program;

      public int uMatrixLocation;

      public int uColorLocation;

      public int uTextureLocation;

      public int aPositionLocation;

      public int aTexCoordLocation;

      /**
       * A slot is taken while false; allocTextureSlot claims slots and callers free them by
       * writing true.
       */
      public boolean[] textureFree = new boolean[32];

      /**
       * GL texture name per slot, as returned by TextureLoader.loadTexture.
       */
      public int[] textureIds = new int[32];

      public boolean initialized = false;

      public SettingsRenderer(Activity activity, int level) {

         this.activity = activity;
         this.level = level;

         // Screen size comes from the application object, not the surface, so aspect and text
         // scaling are fixed at construction.
         ThisApp app = (ThisApp) activity.getApplicationContext();
         screenWidth = app.screenSize[0];
         screenHeight = app.screenSize[1];

         aspect = (float) screenHeight / screenWidth;
         // Maps x -1..1 and y -aspect..aspect onto the viewport, so a unit has the same length on
         // both axes.
         Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -aspect, aspect, -1f, 1f);

         for (int i = 0; i < textureFree.length; i++) {
            textureFree[i] = true;
         }

      }

      /**
       * With arrowWidth 0.2 and the left arrow at (0.05, 0.4), a touch counts when x is between
       * -0.05 and 0.15 and y between 0.3 and 0.5.
       */
      public boolean isLevelLeftArrow(float x, float y) {
         return hits(levelLeftArrowPos, arrowWidth, arrowWidth, x, y);
      }

      public boolean isLevelRightArrow(float x, float y) {
         return hits(levelRightArrowPos, arrowWidth, arrowWidth, x, y);
      }

      public boolean isStartButton(float x, float y) {
         return hits(startPos, buttonWidth, buttonHeight, x, y);
      }

      public boolean isStatisticsButton(float x, float y) {
         return hits(statsPos, buttonWidth, buttonHeight, x, y);
      }

      /** False until the surface has laid the control out. */
      static boolean hits(float[] pos, float width, float height, float x, float y) {
         // Strict comparisons, so a point exactly on an edge misses.
         return pos != null && Math.abs(x - pos[0]) < width / 2 && Math.abs(y - pos[1]) < height / 2;
      }

      @Override
      public void onSurfaceCreated(GL10 unused, EGLConfig config) {
         // A new context has no textures, so every slot is free and the next surface change
         // must load them again.
         initialized = false;
         java.util.Arrays.fill(textureFree, true);

         // The fragment shader multiplies the texel by u_Color, which is how the WHITE and PRESSED
         // tints reach the screen; source-alpha blending is requested for the transparent parts of
         // text and images.
         program = LayoutUtils.createProgram(ColorPalette.CLEAR[0], ColorPalette.CLEAR[1], ColorPalette.CLEAR[2], ColorPalette.CLEAR[3],
               GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND, GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
               "uniform mat4 u_Matrix;\nattribute vec4 a_Position;\nattribute vec2 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    v_TextureCoordinates = a_TextureCoordinates;\n    gl_Position = u_Matrix * a_Position;\n}",
               "precision mediump float;\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");

         // Looked up once per program and used by every drawSprite call.
         uMatrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");
         uColorLocation = GLES20.glGetUniformLocation(program, "u_Color");
         uTextureLocation = GLES20.glGetUniformLocation(program, "u_TextureUnit");
         aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
         aTexCoordLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");

      }

      @Override
      public void onSurfaceChanged(GL10 unused, int width, int height) {

         // The viewport follows every change, even when the sprites are kept.
         GLES20.glViewport(0, 0, width, height);

         // Sprites and layout depend only on values fixed in the constructor, so a later change
         // with the same context keeps them.
         if (initialized) {
            return;
         }

         // In GL units: 0.2 is a tenth of the screen width and 0.8 two fifths.
         arrowWidth = 0.2f;
         buttonWidth = 0.8f;
         buttonHeight = 0.2f;

         AssetManager assets = activity.getAssets();
         try {
            // 2 by 2 × aspect covers the whole visible area, so the background fills the screen.
            background = createSprite(assets.open("common/wooden-background.jpg"), 2f, 2f * aspect);
            arrowSprite = createSprite(assets.open("common/arrow-button.png"), arrowWidth, arrowWidth);
            startButton = createSprite(assets.open("common/start-button.png"), buttonWidth, buttonHeight);
            statsButton = createSprite(assets.open("common/statistics-button.png"), buttonWidth, buttonHeight);
         } catch (IOException ignored) {
         }

         // Text glyphs are white; the title has an opaque background colour, the other labels a
         // transparent one.
         titleSprite = createText("Game Settings", 20f, 0xFF495252);
         levelLabel = createText("Level:", 16f, Color.TRANSPARENT);
         // Index 0 is left unused so that levelValues[level] works directly for levels 1 to 3.
         for (int l = 1; l <= 3; l++) {
            levelValues[l] = createText(difficultyName(l), 16f, Color.TRANSPARENT);
         }

         // Title at the top edge; the level row, then the buttons, down the middle.
         titlePos = new float[] {0f, aspect - titleSprite.height / 2f};
         // Left arrow, value and right arrow sit 0.35 apart on one row: the value at x 0.4 lies
         // midway between the arrows at 0.05 and 0.75.
         levelLabelPos = new float[] {-0.55f, 0.4f};
         levelLeftArrowPos = new float[] {0.05f, 0.4f};
         levelValuePos = new float[] {0.4f, 0.4f};
         levelRightArrowPos = new float[] {0.75f, 0.4f};
         // Start and Statistics share x 0 and are 0.3 apart, leaving 0.1 between their 0.2-high
         // boxes.
         startPos = new float[] {0f, -0.1f};
         statsPos = new float[] {0f, -0.4f};

         initialized = true;

      }

      @Override
      public void onDrawFrame(GL10 unused) {

         GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

         // Background first, so the other sprites are drawn over it.
         drawSprite(background, ColorPalette.WHITE, 0f, 0f, 0f);
         drawSprite(titleSprite, ColorPalette.WHITE, titlePos[0], titlePos[1], 0f);
         drawSprite(levelLabel, ColorPalette.WHITE, levelLabelPos[0], levelLabelPos[1], 0f);
         // level is written by the queued touch runnable, which runs on this same GL thread, so
         // each frame sees a finished step.
         drawSprite(levelValues[level], ColorPalette.WHITE, levelValuePos[0], levelValuePos[1], 0f);

         //the left arrow is the right one turned half round
         drawSprite(arrowSprite, levelLeftColor, levelLeftArrowPos[0], levelLeftArrowPos[1], 180f);
         drawSprite(arrowSprite, levelRightColor, levelRightArrowPos[0], levelRightArrowPos[1], 0f);

         drawSprite(startButton, startColor, startPos[0], startPos[1], 0f);
         drawSprite(statsButton, statsColor, statsPos[0], statsPos[1], 0f);

      }

      /**
       * Linear search for the lowest free slot, which is then marked taken; the slot number is
       * both the sprite's textureId and its index in textureIds.
       */
      public final int allocTextureSlot() {
         for (int slot = 0; slot < textureFree.length; slot++) {
            if (textureFree[slot]) {
               textureFree[slot] = false;
               return slot;
            }
         }
         return -1;
      }

      /** A quad of the given size centred on the origin, textured with the whole bitmap. */
      public final Sprite createSprite(Bitmap bitmap, float width, float height) {

         Sprite sprite = new Sprite();
         sprite.width = width;
         sprite.height = height;

         // Two triangles, six vertices of x, y, u, v; v is 1 on the bottom edge and 0 on the top
         // because bitmap rows run top to bottom.
         float[] spriteData = {
               -width / 2, -height / 2, 0f, 1f,
               width / 2, -height / 2, 1f, 1f,
               width / 2, height / 2, 1f, 0f,
               -width / 2, -height / 2, 0f, 1f,
               width / 2, height / 2, 1f, 0f,
               -width / 2, height / 2, 0f, 0f
         };
         // 6 vertices × 4 floats × 4 bytes = 96 bytes of direct memory, the kind GL vertex
         // pointers read.
         sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), spriteData);

         sprite.textureId = allocTextureSlot();
         textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
         // Recycled once uploaded, so callers must not use the bitmap afterwards.
         bitmap.recycle();

         return sprite;

      }

      /**
       * Decodes without density scaling, so the image keeps its pixel size, and closes the stream
       * even when decoding throws.
       */
      public final Sprite createSprite(java.io.InputStream stream, float width, float height) {
         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inScaled = false;
         try {
            return createSprite(BitmapFactory.decodeStream(stream, null, options), width, height);
         } finally {
            TextureLoader.closeQuietly(stream);
         }
      }

      /** A line of text at its own proportions: one screen pixel is 2 / screenWidth units. */
      public final Sprite createText(String text, float size, int background) {
         Bitmap bitmap = GlUtil.createTextBitmap(text, size, Color.WHITE, background, Bitmap.Config.ARGB_8888, screenWidth);
         // Both sides are divided by screenWidth to keep the text's proportions: a 270 × 60 pixel
         // bitmap on a 1080-wide screen becomes 0.5 × about 0.11 units.
         float width = 2f * bitmap.getWidth() / screenWidth;
         float height = 2f * bitmap.getHeight() / screenWidth;
         return createSprite(bitmap, width, height);
      }

      public final void drawSprite(Sprite sprite, float[] color, float x, float y, float angle) {

         FloatBuffer vertices = sprite.vertices;

         GLES20.glUseProgram(program);

         // Writes projection × translation into mvpMatrix on each call, so nothing carries over
         // between sprites; the z rotation turns the quad about its own centre.
         Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0f);
         if (angle != 0f) {
            Matrix.rotateM(mvpMatrix, 0, angle, 0f, 0f, 1f);
         }
         GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mvpMatrix, 0);

         GlUtil.bindVertexAttributes(vertices, aPositionLocation, aTexCoordLocation);
         TextureLoader.bindTexture(uTextureLocation, textureIds, sprite.textureId);
         GLES20.glUniform4fv(uColorLocation, 1, color, 0);

         // The six vertices of the two triangles made in createSprite.
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

      }

   }

   /**
    * Maps levels 1, 2 and 3 to the shown names.
    */
   public static String difficultyName(int level) {
      // Any other level gives an empty string.
      switch (level) {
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
    * Converts on the UI thread and acts on the GL thread, where the renderer reads the values.
    * DOWN and MOVE tint the control under the finger; UP acts on it.
    */
   public class SettingsTouchListener implements View.OnTouchListener {

      /**
       * Pointer that began the gesture; events of other fingers are swallowed so a second finger
       * cannot press controls.
       */
      public int activePointerId = MotionEvent.INVALID_POINTER_ID;

      @Override
      public boolean onTouch(View v, MotionEvent event) {

         if (event == null) {
            return false;
         }

         // For MOVE this index is 0, the first pointer.
         final int pointerIndex = event.getActionIndex();
         // Converted now on the UI thread and captured as finals, because the runnable runs later
         // on the GL thread, after the event may have been recycled.
         final float normX = LayoutUtils.toNormalized(event.getX(pointerIndex), glSurfaceView.getWidth(), 2, 1);
         // Negated because screen y grows downward while GL y grows upward, then scaled to the
         // renderer's -aspect..aspect range.
         final float normY = -LayoutUtils.toNormalized(event.getY(pointerIndex), glSurfaceView.getHeight(), 2, 1) * renderer.aspect;

         final int action = event.getActionMasked();
         if (action == MotionEvent.ACTION_DOWN) {
            activePointerId = event.getPointerId(pointerIndex);
         }
         if (event.getPointerId(pointerIndex) != activePointerId) {
            return true;
         }

         glSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {

               // Checked on the GL thread so that events queued before Start or Statistics was
               // released do nothing afterwards.
               if (!active) {
                  return;
               }

               SettingsRenderer r = renderer;
               // Every event first clears all tints, so only the control under the finger stays
               // pressed and a release or any other action leaves all white.
               resetColors();

               switch (action) {
                  case MotionEvent.ACTION_DOWN:
                  case MotionEvent.ACTION_MOVE:
                  case MotionEvent.ACTION_POINTER_DOWN:
                     if (r.isLevelLeftArrow(normX, normY)) {
                        r.levelLeftColor = ColorPalette.PRESSED;
                     } else if (r.isLevelRightArrow(normX, normY)) {
                        r.levelRightColor = ColorPalette.PRESSED;
                     } else if (r.isStartButton(normX, normY)) {
                        r.startColor = ColorPalette.PRESSED;
                     } else if (r.isStatisticsButton(normX, normY)) {
                        r.statsColor = ColorPalette.PRESSED;
                     }
                     break;
                  case MotionEvent.ACTION_UP:
                  case MotionEvent.ACTION_POINTER_UP:
                     // The arrows step one level and stop at Easy and Hard.
                     if (r.isLevelLeftArrow(normX, normY)) {
                        if (r.level > 1) {
                           r.level--;
                        }
                     } else if (r.isLevelRightArrow(normX, normY)) {
                        if (r.level < 3) {
                           r.level++;
                        }
                     } else if (r.isStartButton(normX, normY)) {

                        // Set first, so touches still queued before finish takes effect are
                        // ignored.
                        active = false;

                        SharedPreferences.Editor editor = getSharedPreferences(
                              "sharedPreferences_hearts", Context.MODE_PRIVATE).edit();
                        editor.putInt("sharedPreferences_hearts_level", r.level);
                        // commit writes synchronously, so the level is stored before the game
                        // starts and onCreate reads it on the next visit.
                        editor.commit();

                        Intent intent = new Intent(GameTwoActivity.this, LevelGameActivity.class);
                        // The game gets the level directly as an extra, independent of the saved
                        // value.
                        intent.putExtra("difficultyLevel", r.level);
                        startActivity(intent);

                        // Back from the game does not return here.
                        finish();

                     } else if (r.isStatisticsButton(normX, normY)) {

                        // Not finished: onResume sets active again on the way back.
                        active = false;

                        startActivity(new Intent(GameTwoActivity.this, HeartsActivity.class));

                     }
                     break;
               }

            }
         });

         // Consumed even when ignored, so the view keeps receiving the rest of the gesture.
         return true;

      }

      /**
       * Runs on the GL thread inside the queued runnable, like the draws that read these fields.
       */
      public void resetColors() {
         renderer.levelLeftColor = ColorPalette.WHITE;
         renderer.levelRightColor = ColorPalette.WHITE;
         renderer.startColor = ColorPalette.WHITE;
         renderer.statsColor = ColorPalette.WHITE;
      }

   }

}
