/*
 * Shows a full-screen OpenGL ES 2.0 menu where six game options are stepped through fixed choices
 * with left and right arrows, then saved and passed to the game screen. onCreate reads stored
 * values from shared preferences and gives them to SettingsRenderer. On the first surface change,
 * the renderer loads every texture, creates the text sprites and computes all positions, in a
 * space where x runs from -1 to 1 and y from -aspect to aspect. SettingsTouchListener converts
 * each touch into those coordinates on the UI thread, then queues the work onto the GL thread,
 * where the renderer's hit tests pick a control. A press only recolors the control; a release
 * changes a value and rebuilds its label texture, or saves the options and launches the game.
 */
package com.altelix.bomg;


import util.GlUtil;
import math.LayoutUtils;
import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;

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
 * 
 * SettingsActivity.
 * 
 */
public class SettingsActivity extends Activity {

   /**
    * GLSurfaceView.
    */
   public GLSurfaceView glSurfaceView;
   
   /**
    * GLSurfaceView Renderer.
    */
   public SettingsRenderer renderer;
   
   /**
    * OnTouchListener.
    */
   public SettingsTouchListener touchListener;
   
   /**
    * FrameLayout.
    */
   public FrameLayout frameLayout;
   
   /**
    * Ordered choices for the winning score. The arrow handlers step between neighbouring entries
    * and stop at either end, so a left press at 300 and a right press at 500 change nothing.
    */
   public static final int[] winPointOptions = {300, 400, 500};
   
   /**
    * Only two choices for the early-loss score, so the left arrow always selects -300 and the
    * right arrow -200, acting as a direct pick rather than a step.
    */
   public static final int[] losePointOptions = {-300, -200};
   
   /**
    * Two choices for the point difference; as with the loss score, each arrow jumps straight to
    * one end.
    */
   public static final int[] pointDiffOptions = {100, 200};
   
   /**
    * Number of cards passed, stepped 0, 1, 2 with the same clamped neighbour logic as the win
    * score.
    */
   public static final int[] cardOptions = {0, 1, 2};
   
   /**
    * Bonus or penalty choices; the left arrow picks 100 and the right arrow 200.
    */
   public static final int[] bonusOptions = {100, 200};
   
   //whether touch input is accepted
   public boolean active = false;
   
   /**
    * Builds the GL view and reads the saved options before the renderer exists, because the
    * renderer's constructor copies them and onSurfaceChanged turns them into label textures.
    */
   public void onCreate(Bundle savedInstanceState) {
      
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.activity_game);
      
      // The layout only supplies the container; its children are replaced below.
      frameLayout = (FrameLayout) findViewById(R.id.gameFrameLayout);
      
      // setEGLContextClientVersion has to be called before setRenderer, so the context version is
      // set right after the view is constructed.
      glSurfaceView = new GLSurfaceView(this);
      
      //create an OpenGL ES 2.0 context
      glSurfaceView.setEGLContextClientVersion(2);
      
      // Fallback values used when a key has never been written. The start button writes all six
      // keys, so after one game start these numbers stop mattering.
      int level = 3;
      int winPoint = 500;
      int losePoint = -200;
      int pointDiff = 100;
      int cardsToPass = 1;
      int bonus = 100;
      // Same preferences file and keys as the start-button handler in SettingsTouchListener, so a
      // rename must be made in both places or saved choices will no longer load.
      SharedPreferences preferences = SettingsActivity.this.
            getSharedPreferences("sharedPreferences_spades", Context.MODE_PRIVATE);
      
      level = preferences.getInt("sharedPreferences_spades_level", level);
      winPoint = preferences.getInt("sharedPreferences_spades_winPoint", winPoint);
      losePoint = preferences.getInt("sharedPreferences_spades_losePoint", losePoint);
      pointDiff = preferences.getInt("sharedPreferences_spades_pointDifferenceToBlindNil", pointDiff);
      cardsToPass = preferences.getInt("sharedPreferences_spades_numberOfCardsToPassOnBlindNil", cardsToPass);
      bonus = preferences.getInt("sharedPreferences_spades_bonusPenaltyOfBlindNil", bonus);
      
      // The renderer also needs the Activity for its asset manager and for the screen size held by
      // the application object.
      renderer = new SettingsRenderer(this, level, winPoint, losePoint, pointDiff, cardsToPass, bonus);
      
      //assign the renderer
      glSurfaceView.setRenderer(renderer);

      //keep the EGL context while paused
      glSurfaceView.setPreserveEGLContextOnPause(true);
      
      // Clears whatever the layout placed in the frame so the GL view is its only child and fills
      // it.
      frameLayout.removeAllViews();
      frameLayout.addView(glSurfaceView, 
            new FrameLayout.LayoutParams(
               FrameLayout.LayoutParams.MATCH_PARENT, 
               FrameLayout.LayoutParams.MATCH_PARENT));
      
      // Touch events arrive on the UI thread; the listener forwards the real work to the GL thread
      // through queueEvent.
      touchListener = new SettingsTouchListener();
      glSurfaceView.setOnTouchListener(touchListener);
      
   }
   
   /**
    * Pauses the render thread along with the activity. With the preserve flag set in onCreate, the
    * EGL context may survive the pause; if it does not, onSurfaceCreated runs again on resume and
    * the layout is rebuilt.
    */
   public void onPause() {
      
      if (glSurfaceView != null) {
         
         glSurfaceView.onPause();
         
      }
      
      super.onPause();
      
   }
   
   /**
    * Turns touch input back on each time the activity returns to the front. This matters after the
    * statistics button, whose handler clears active and opens another activity without finishing
    * this one.
    */
   public void onResume() {
      
      super.onResume();
      
      active = true;
      
      if (glSurfaceView != null) {
         
         //resume GLSurfaceView
         glSurfaceView.onResume();
         
      }
      
   }
   
   /**
    * Maps difficulty 1, 2 and 3 to the text shown in the level value sprite; any other number
    * gives an empty string. The arrow handlers keep the level within 1 to 3 once it starts there.
    */
   public static String difficultyName(int level) {
      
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
    * Owns all GL state for the menu: the shader program, a table of 32 texture slots, the sprites
    * drawn each frame and their positions, and the option values and button colors that the touch
    * listener changes. Positions are in projection units: the screen width is 2 units and the
    * height is 2 × aspect units, so one unit equals screenWidth / 2 pixels on both axes.
    */
   public static class SettingsRenderer implements GLSurfaceView.Renderer {
      
      /**
       * Activity.
       */
      public Activity activity;
      
      /**
       * Width.
       */
      public int screenWidth;
   
      /**
       * Height.
       */
      public int screenHeight;
      
      /**
       * Screen height divided by width. The projection's vertical range is -aspect to aspect, so a
       * portrait 1080×1920 screen gives 1.778 and a y range of about ±1.78.
       */
      public float aspect = 1.0f;
      
      /**
       * Static like the other layout sizes below. onSurfaceChanged overwrites these from the
       * aspect, and the touch listener reads labelScale and valueWidth through the class when it
       * rebuilds value labels.
       */
      public static float titleScale = 0.20f;
      
      public static float rowGap = 0.05f;
      
      public static float titleGap = 0.05f;
      
      /**
       * Maximum label width in projection units; replaced in onSurfaceChanged by a value derived
       * from the arrow width.
       */
      public static float labelWidth = 1.1f;
      
      /**
       * Maximum label height in projection units, and also the vertical step between option rows
       * in the layout.
       */
      public static float labelScale = 0.20f;
      
      public static float buttonGap = 0.05f;
      
      /**
       * 0.315 units, slightly less than the 0.35-unit slot the layout leaves between the two
       * arrows, so a value label fitted to it cannot reach either arrow.
       */
      public static float valueWidth = 0.90f * 0.35f;
      
      /**
       * Copied from the arrow sprite after loading; the arrow hit tests use half of it as the
       * vertical reach.
       */
      public float arrowHeight;
      
      public float arrowWidth;
      
      /**
       * Width in units of the start and statistics buttons. The layout and hit tests treat their
       * height as half of this width.
       */
      public float buttonScale;
      
      /**
       * The six option values start with these numbers, but the constructor always replaces them
       * with its arguments.
       */
      public int level = 3;
      
      public int winPoint = 500;
      
      public int losePoint = -200;
      
      public int pointDiff = 100;
      
      public int cardsToPass = 1;
      
      public int bonus = 200;
      
      //specifies which texture slots are free
      public boolean[] textureSlotFree = new boolean[32];
      
      /**
       * Indexed by slot number and holds the GL texture name loaded into that slot;
       * TextureLoader.bindTexture receives this array together with a sprite's slot.
       */
      public int[] textureIds = new int[textureSlotFree.length];
      
      /**
       * Full-screen textured quad, drawn first in each frame so that every other sprite lands on
       * top of it.
       */
      public Sprite background;
      
      public Sprite titleSprite;
      
      public Sprite levelLabel;
      
      /**
       * Value sprites are replaced by the touch listener whenever their option changes; label
       * sprites are built once per GL context.
       */
      public Sprite levelValue;
      
      public Sprite winLabel;
      
      public Sprite winValue;
      
      public Sprite loseLabel;
      
      public Sprite loseValue;
      
      public Sprite diffLabel;
      
      public Sprite diffValue;
      
      public Sprite cardsLabel;
      
      public Sprite cardsValue;
      
      public Sprite bonusLabel;
      
      public Sprite bonusValue;
      
      /**
       * One arrow sprite serves all twelve arrows; left arrows are the same quad rotated 180
       * degrees at draw time.
       */
      public Sprite arrowSprite;
      
      public Sprite startSprite;
      
      public Sprite statsSprite;

      /**
       * Each position holds the centre x and y of a sprite in projection units. All are null until
       * the first onSurfaceChanged lays them out, and the hit tests check for that.
       */
      public float[] titlePos;
      
      public float[] levelLabelPos;
      
      public float[] levelValuePos;
      
      public float[] levelLeftArrowPos;
      
      public float[] levelRightArrowPos;
      
      public float[] winLabelPos;
      
      public float[] winValuePos;
      
      public float[] winLeftArrowPos;
      
      public float[] winRightArrowPos;
      
      public float[] loseLabelPos;
      
      public float[] loseValuePos;
      
      public float[] loseLeftArrowPos;
      
      public float[] loseRightArrowPos;
      
      public float[] diffLabelPos;
      
      public float[] diffValuePos;
      
      public float[] diffLeftArrowPos;
      
      public float[] diffRightArrowPos;
      
      public float[] cardsLabelPos;
      
      public float[] cardsValuePos;
      
      public float[] cardsLeftArrowPos;
      
      public float[] cardsRightArrowPos;
      
      public float[] bonusLabelPos;
      
      public float[] bonusValuePos;
      
      public float[] bonusLeftArrowPos;
      
      public float[] bonusRightArrowPos;
      
      public float[] startButtonPos;
      
      public float[] statsButtonPos;

      /**
       * Guards the one-time layout in onSurfaceChanged; onSurfaceCreated clears it so textures are
       * rebuilt for a new context.
       */
      public boolean layoutDone = false;
      
      /**
       * These colors are multiplied with the texture in the fragment shader. WHITE leaves the
       * texture unchanged, and the touch listener swaps in PRESSED for the control under the
       * finger.
       */
      public float[] levelLeftColor = ColorPalette.WHITE;
      
      public float[] levelRightColor = ColorPalette.WHITE;
      
      public float[] winLeftColor = ColorPalette.WHITE;
      
      public float[] winRightColor = ColorPalette.WHITE;
      
      public float[] loseLeftColor = ColorPalette.WHITE;
      
      public float[] loseRightColor = ColorPalette.WHITE;
      
      public float[] diffLeftColor = ColorPalette.WHITE;
      
      public float[] diffRightColor = ColorPalette.WHITE;
      
      public float[] cardsLeftColor = ColorPalette.WHITE;
      
      public float[] cardsRightColor = ColorPalette.WHITE;
      
      public float[] bonusLeftColor = ColorPalette.WHITE;
      
      public float[] bonusRightColor = ColorPalette.WHITE;
      
      public float[] startColor = ColorPalette.WHITE;
      
      public float[] statsColor = ColorPalette.WHITE;
      
      /**
       * Program handle for OpenGL ES program.
       */
      public int program;
      
      /**
       * Handle for matrix uniform in our OpenGL ES program.
       */
      public int uMatrixLocation;
      
      /**
       * Handle for color uniform in OpenGL ES program.
       */
      public int uColorLocation; 
      
      /**
       * Handle for texture uniform in OpenGL ES program.
       */
      public int uTextureLocation;
      
      /**
       * Handle for position attribute in OpenGL ES program.
       */
      public int aPositionLocation;
      
      /**
       * Handle for texture coordinates attribute in OpenGL ES program.
       */
      public int aTexCoordLocation;
      
      /**
       * Stores a copy of the model matrix specifying the position
       * and orientation of the drawn Sprite.
       */
      public final float[] mvpMatrix = new float[16];
      
      /**
       * Identity matrix.
       */
      public final float[] identityMatrix = new float[16];

      /**
       * Orthographic projection set once in the constructor; drawSprite and drawRotatedSprite
       * build each draw's mvpMatrix from it.
       */
      public final float[] projectionMatrix = new float[16];
      
      /**
       * Initialize this renderer.
       * @param activity The Activity; its application provides the screen size.
       * @param level The difficulty level.
       * @param winPoint The score to pass to win.
       * @param losePoint The score below which the game is lost.
       * @param pointDiff The point difference needed to bid blind nil.
       * @param cardsToPass The number of cards passed on blind nil.
       * @param bonus The bonus or penalty of blind nil.
       */     
      public SettingsRenderer(Activity activity, int level,
            int winPoint, int losePoint, int pointDiff, int cardsToPass, int bonus) {
         
         this.activity = activity;
         
         this.level = level;
         
         this.winPoint = winPoint;
         
         this.losePoint = losePoint;
         
         this.pointDiff = pointDiff;
         
         this.cardsToPass = cardsToPass;
         
         this.bonus = bonus;
         
         // The application object is expected to hold the screen size in pixels as {width,
         // height}. The aspect, the label pixel limits and every layout size come from it, not
         // from the surface size later passed to onSurfaceChanged.
         ThisApp app = (ThisApp) activity.getApplicationContext();
         
         this.screenWidth = app.screenSize[0];
         
         this.screenHeight = app.screenSize[1];
         
         // The cast happens before dividing, so 1920 / 1080 gives 1.778 instead of the integer
         // result 1.
         aspect = (float) screenHeight / screenWidth;
         
         // Maps x from -1 to 1 and y from -aspect to aspect onto the viewport. One unit on either
         // axis covers the same number of pixels, so square images stay square.
         Matrix.orthoM(projectionMatrix, 0, -1, 1, -aspect, aspect, -1, 1);
         
         Matrix.setIdentityM(identityMatrix, 0);
         
      }
      
      /**
       * Renders text into a bitmap and shrinks it if it is wider than maxWidthPercentage or taller
       * than maxHeightPercentage projection units. It then uploads the result to a newly claimed
       * texture slot. Both limits are converted to pixels as units × screenWidth / 2; for example,
       * 0.315 units on a 1080-pixel-wide screen allows about 170 pixels. This method has to run on
       * the GL thread because it loads a texture.
       */
      public final Sprite createLabel(String string, float textSize, float maxWidthPercentage, float maxHeightPercentage) {
         
         Sprite sprite = new Sprite();
         
         BitmapFactory.Options options = new BitmapFactory.Options();
         
         options.inScaled = false;
         
         // Black text on a transparent background. The shader multiplies it by WHITE, so the text
         // keeps its color and only its opaque pixels cover what is behind.
         Bitmap textBitmap = GlUtil.createTextBitmap(string, textSize, 
               Color.BLACK, Color.TRANSPARENT, 
               Bitmap.Config.ARGB_8888, screenWidth);
         
         // Height is also compared against screenWidth, because projection units are the same size
         // on both axes.
         if ((textBitmap.getWidth() > screenWidth * maxWidthPercentage / 2.0f) || 
               (textBitmap.getHeight() > screenWidth * maxHeightPercentage / 2.0f)) {
            
            // The helper results act as a divisor: both sides of the bitmap are divided by the
            // final scale below. A scale of 2 halves width and height alike, so the text keeps its
            // proportions.
            float widthScale = LayoutUtils.fitWidth(maxWidthPercentage, screenWidth, 2.0f, textBitmap.getWidth());
            
            float scale = LayoutUtils.fitHeight(maxHeightPercentage, screenWidth, 2.0f, textBitmap.getHeight(), widthScale);
            
            //scale the text bitmap
            Bitmap scaledText = Bitmap.createScaledBitmap(textBitmap, 
                  (int) (textBitmap.getWidth() / scale), 
                  (int) (textBitmap.getHeight() / scale), true);
            
            textBitmap = scaledText;
            
         }
         
         //specify the sprite's width and height
         sprite.width = textBitmap.getWidth() * 2.0f / screenWidth;
         // Pixels are converted to units with the same 2 / screenWidth factor on both axes. A
         // 170×60 pixel bitmap on a 1080-wide screen becomes about 0.315 by 0.111 units.
         sprite.height = textBitmap.getHeight() * 2.0f / screenWidth;
         
         //initialize the Sprite's vertex data: x, y, s, t
         float[] spriteData = {
                 -sprite.width / 2f, -sprite.height / 2f,
                      0.0f, 1.0f,
                  sprite.width / 2f, -sprite.height / 2f,
                      1.0f, 1.0f,
                  sprite.width / 2f,  sprite.height / 2f,
                      1.0f, 0.0f,
                 -sprite.width / 2f, -sprite.height / 2f,
                      0.0f, 1.0f,
                  sprite.width / 2f,  sprite.height / 2f,
                      1.0f, 0.0f,
                 -sprite.width / 2f,  sprite.height / 2f,
                      0.0f, 0.0f,
                  };
       
        //allocate a buffer (4 bytes per float * number of floats in array)
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * spriteData.length);
       
        //wrap the vertex data in a FloatBuffer
        sprite.vertices = LayoutUtils.toFloatBuffer(byteBuffer, spriteData);
        
        //find a texture slot and mark it as used
        sprite.textureId = findFreeTextureSlot();
        
        //load text bitmap and save the texture name
        textureIds[sprite.textureId] = TextureLoader.loadTexture(textBitmap, sprite.textureId);
                
        // The bitmap is not read after the upload above, so recycling it now frees its pixel
        // memory before the next label is made.
        textBitmap.recycle();
        
        return sprite;
        
      }
      
      /** 
       * OpenGL rendering code for this renderer should go here.
       */
      @Override 
      public void onDrawFrame(GL10 glUnused) {
         
         //clear the color buffer to set the background color
         GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

         //draw background
         drawSprite(background, ColorPalette.WHITE, 0.0f, 0.0f);
         
         //draw title
         drawSprite(titleSprite, ColorPalette.WHITE, titlePos[0], titlePos[1]);
         
         //draw level label
         drawSprite(levelLabel, ColorPalette.WHITE, levelLabelPos[0], levelLabelPos[1]);
         
         //draw level value
         drawSprite(levelValue, ColorPalette.WHITE, levelValuePos[0], levelValuePos[1]);
         
         {
            
            //draw left arrow
            drawRotatedSprite(arrowSprite, levelLeftColor, levelLeftArrowPos[0], levelLeftArrowPos[1], 180.0f, 0.0f, 0.0f, 1.0f);
            
            //draw right arrow
            drawSprite(arrowSprite, levelRightColor, levelRightArrowPos[0], levelRightArrowPos[1]);
            
         }
         
         //draw win label
         drawSprite(winLabel, ColorPalette.WHITE, winLabelPos[0], winLabelPos[1]);
         
         //draw win value
         drawSprite(winValue, ColorPalette.WHITE, winValuePos[0], winValuePos[1]);
         
         {
            
            //draw left arrow
            drawRotatedSprite(arrowSprite, winLeftColor, winLeftArrowPos[0], winLeftArrowPos[1], 180.0f, 0.0f, 0.0f, 1.0f);
            
            //draw right arrow
            drawSprite(arrowSprite, winRightColor, winRightArrowPos[0], winRightArrowPos[1]);
            
         }
         
         //draw lose label
         drawSprite(loseLabel, ColorPalette.WHITE, loseLabelPos[0], loseLabelPos[1]);
         
         //draw lose value
         drawSprite(loseValue, ColorPalette.WHITE, loseValuePos[0], loseValuePos[1]);
         
         {
            
            //draw left arrow
            drawRotatedSprite(arrowSprite, loseLeftColor, loseLeftArrowPos[0], loseLeftArrowPos[1], 180.0f, 0.0f, 0.0f, 1.0f);
            
            //draw right arrow
            drawSprite(arrowSprite, loseRightColor, loseRightArrowPos[0], loseRightArrowPos[1]);
            
         }
         
         //draw diff label
         drawSprite(diffLabel, ColorPalette.WHITE, diffLabelPos[0], diffLabelPos[1]);
         
         //draw diff value
         drawSprite(diffValue, ColorPalette.WHITE, diffValuePos[0], diffValuePos[1]);
         
         {
            
            //draw left arrow
            drawRotatedSprite(arrowSprite, diffLeftColor, diffLeftArrowPos[0], diffLeftArrowPos[1], 180.0f, 0.0f, 0.0f, 1.0f);
            
            //draw right arrow
            drawSprite(arrowSprite, diffRightColor, diffRightArrowPos[0], diffRightArrowPos[1]);
            
         }
         
         //draw cards label
         drawSprite(cardsLabel, ColorPalette.WHITE, cardsLabelPos[0], cardsLabelPos[1]);
         
         //draw cards value
         drawSprite(cardsValue, ColorPalette.WHITE, cardsValuePos[0], cardsValuePos[1]);
         
         {
            
            //draw left arrow
            drawRotatedSprite(arrowSprite, cardsLeftColor, cardsLeftArrowPos[0], cardsLeftArrowPos[1], 180.0f, 0.0f, 0.0f, 1.0f);
            
            //draw right arrow
            drawSprite(arrowSprite, cardsRightColor, cardsRightArrowPos[0], cardsRightArrowPos[1]);
            
         }
         
         //draw bonus label
         drawSprite(bonusLabel, ColorPalette.WHITE, bonusLabelPos[0], bonusLabelPos[1]);
         
         //draw bonus value
         drawSprite(bonusValue, ColorPalette.WHITE, bonusValuePos[0], bonusValuePos[1]);
         
         {
            
            //draw left arrow
            drawRotatedSprite(arrowSprite, bonusLeftColor, bonusLeftArrowPos[0], bonusLeftArrowPos[1], 180.0f, 0.0f, 0.0f, 1.0f);
            
            //draw right arrow
            drawSprite(arrowSprite, bonusRightColor, bonusRightArrowPos[0], bonusRightArrowPos[1]);
            
         }
         
         //draw start button
         drawSprite(startSprite, startColor, startButtonPos[0], startButtonPos[1]);
         
         //draw statistics button
         drawSprite(statsSprite, statsColor, statsButtonPos[0], statsButtonPos[1]);
         
      }
      
      /**
       * Called when the surface changes size.
       */
      @Override 
      public void onSurfaceChanged(GL10 glUnused, int width, int height) {
         
         //set the OpenGL viewport to the same size as the surface
         GLES20.glViewport(0, 0, width, height);
         
         // Layout and all texture loading run once per GL context. Later size changes only update
         // the viewport and keep the existing sprites and positions.
         if (!layoutDone) {
            
            // buttonScale grows with the aspect between 1 and 2 and is fixed outside that range.
            // The pieces join up, giving 0.50 at aspect 1 and 0.65 at aspect 2; a 16:9 portrait
            // screen (aspect 1.778) gets 0.35 + 0.15 × 1.778 ≈ 0.617.
            if (aspect <= 1.0f) {
               
               buttonScale = 0.50f;
               
            }
            else {
               
               if (aspect > 2.0f) {
                  
                  buttonScale = 0.65f;
                  
               }
               else {
                  
                  buttonScale = 0.35f + 0.15f * aspect;
                  
               }
               
            }
            
            // With buttonScale 0.617 the arrows are about 0.204 units wide and the title strip
            // about 0.216 units tall.
            arrowWidth = buttonScale * 0.33f;
            
            titleScale = buttonScale * 0.35f;
            
            // Label width budget, derived by LayoutUtils from the arrow width and fixed margins.
            labelWidth = LayoutUtils.remainingWidth(arrowWidth, 2.0f, 1.875f, 0.35f);
            
            // labelScale follows the same shape as buttonScale: 0.175 up to aspect 1, 0.175 ×
            // aspect up to 2, then 0.35. A 16:9 portrait screen gets about 0.311 units per row.
            if (aspect <= 1.0f) {
               
               labelScale = 0.175f;
               
            }
            else {
               
               if (aspect > 2.0f) {
                  
                  labelScale = 0.35f;
                  
               }
               else {
                  
                  labelScale = 0.175f * aspect;
                  
               }
               
            }
            
            //mark all texture slots as free
            for (int i = 0; i < textureSlotFree.length; i++) {
               // Every slot is freed before loading because this block runs again for a new
               // context, where the old texture names no longer exist. Slots are then claimed in
               // load order, so the background takes slot 0, the title slot 1, and so on.
               textureSlotFree[i] = true;
            }
            
            // All three gaps are a quarter of a row height, about 0.078 units at labelScale 0.311.
            rowGap = labelScale * 0.25f;
            
            titleGap = labelScale * 0.25f;
            
            buttonGap = labelScale * 0.25f;
            
            // All three images come from the app's assets; each stream is closed right after its
            // sprite is built from it.
            AssetManager assetManager = activity.getAssets();
            
            InputStream istream;
            
            try {
                             
               istream = assetManager.open("common/wooden-background.jpg");
               background = loadBackground(istream);
               istream.close();
               
               // The title reads titleScale, which was just recalculated, so it has to be created
               // after the scale calculation.
               titleSprite = createTitle();
               
               // Labels start at text size 27 and values at 25 before any shrinking. Each call
               // claims one texture slot, twelve in this block, for 17 in all with the background,
               // title and three buttons.
               levelLabel = createLabel("Level:", 27.0f, labelWidth, labelScale);
               
               levelValue = createLabel(difficultyName(level), 25.0f, valueWidth, labelScale);
               
               winLabel = createLabel("Win by Passing over:", 27.0f, labelWidth, labelScale);
               
               winValue = createLabel(winPoint + "", 25.0f, valueWidth, labelScale);
               
               loseLabel = createLabel("Early Loss by Dropping below:", 27.0f, labelWidth, labelScale);
               
               loseValue = createLabel(losePoint + "", 25.0f, valueWidth, labelScale);
               
               diffLabel = createLabel("Point Difference to Blind Nil:", 27.0f, labelWidth, labelScale);
               
               diffValue = createLabel(pointDiff + "", 25.0f, valueWidth, labelScale);
               
               cardsLabel = createLabel("Cards to Pass on Blind Nil:", 27.0f, labelWidth, labelScale);
               
               cardsValue = createLabel(cardsToPass + "", 25.0f, valueWidth, labelScale);
               
               bonusLabel = createLabel("Bonus/Penalty of Blind Nil:", 27.0f, labelWidth, labelScale);
               
               bonusValue = createLabel(bonus + "", 25.0f, valueWidth, labelScale);
               
               istream = assetManager.open("common/arrow-button.png");
               // The arrow is arrowWidth units wide, and its height follows the image's
               // proportions; it is stored as arrowHeight below.
               arrowSprite = loadButton(istream, arrowWidth);
               istream.close();

               istream = assetManager.open("common/start-button.png");
               // Start and statistics buttons are buttonScale units wide. Their layout spacing and
               // hit tests assume the images are twice as wide as they are tall.
               startSprite = loadButton(istream, buttonScale);
               istream.close();
               
               istream = assetManager.open("common/statistics-button.png");
               statsSprite = loadButton(istream, buttonScale);
               istream.close();
               
            }
            catch (IOException ioex) {
            }
            
            // Layout starts here and reads sprite sizes, so it depends on every load above having
            // produced its sprite.
            arrowHeight = arrowSprite.height;
            
            // Centres the title so its top edge meets the top of the projection at y = aspect.
            titlePos = new float[] {0.0f, aspect - titleSprite.height / 2.0f};
            
            // x places the label's left edge at -0.95, leaving a 0.05 margin. The y centre sits
            // one rowGap below the title plus half a row: with aspect 1.778, title 0.216 and
            // labelScale 0.311, that is about 1.778 - 0.216 - 0.078 - 0.156 = 1.328.
            levelLabelPos = new float[] {levelLabel.width / 2.0f - 0.95f, aspect - titleSprite.height - rowGap - labelScale / 2.0f};
            
            // The right-side column is built from the edge inward: the right arrow is centred at
            // 0.95 - arrowWidth / 2, a 0.35-wide value slot at 0.95 - arrowWidth - 0.175, and the
            // left arrow at 0.95 - 1.5 × arrowWidth - 0.35. With arrowWidth 0.204 these come to
            // about 0.848, 0.571 and 0.294.
            levelLeftArrowPos = new float[] {0.95f - 3.0f * arrowWidth / 2.0f - 0.35f, levelLabelPos[1]};
            
            levelValuePos = new float[] {0.95f - arrowWidth - 0.175f, levelLabelPos[1]};
            
            levelRightArrowPos = new float[] {0.95f - arrowWidth / 2.0f, levelLabelPos[1]};
            
            // Each later row reuses the first row's column x values and moves down by exactly
            // labelScale, so full-height labels touch. rowGap only separates the first row from
            // the title.
            winLabelPos = new float[] {winLabel.width / 2.0f - 0.95f, levelLabelPos[1] - labelScale};
            
            winLeftArrowPos = new float[] {levelLeftArrowPos[0], winLabelPos[1]};
            
            winValuePos = new float[] {levelValuePos[0], winLabelPos[1]};
            
            winRightArrowPos = new float[] {levelRightArrowPos[0], winLabelPos[1]};
            
            loseLabelPos = new float[] {loseLabel.width / 2.0f - 0.95f, winLabelPos[1] - labelScale};
            
            loseLeftArrowPos = new float[] {levelLeftArrowPos[0], loseLabelPos[1]};
            
            loseValuePos = new float[] {levelValuePos[0], loseLabelPos[1]};
            
            loseRightArrowPos = new float[] {levelRightArrowPos[0], loseLabelPos[1]};
            
            diffLabelPos = new float[] {diffLabel.width / 2.0f - 0.95f, loseLabelPos[1] - labelScale};
            
            diffLeftArrowPos = new float[] {levelLeftArrowPos[0], diffLabelPos[1]};
            
            diffValuePos = new float[] {levelValuePos[0], diffLabelPos[1]};
            
            diffRightArrowPos = new float[] {levelRightArrowPos[0], diffLabelPos[1]};
            
            cardsLabelPos = new float[] {cardsLabel.width / 2.0f - 0.95f, diffLabelPos[1] - labelScale};
            
            cardsLeftArrowPos = new float[] {levelLeftArrowPos[0], cardsLabelPos[1]};
            
            cardsValuePos = new float[] {levelValuePos[0], cardsLabelPos[1]};
            
            cardsRightArrowPos = new float[] {levelRightArrowPos[0], cardsLabelPos[1]};
            
            bonusLabelPos = new float[] {bonusLabel.width / 2.0f - 0.95f, cardsLabelPos[1] - labelScale};
            
            bonusLeftArrowPos = new float[] {levelLeftArrowPos[0], bonusLabelPos[1]};
            
            bonusValuePos = new float[] {levelValuePos[0], bonusLabelPos[1]};
            
            bonusRightArrowPos = new float[] {levelRightArrowPos[0], bonusLabelPos[1]};
            
            // The start button's centre sits half a row below the last row's centre, then
            // titleGap, then half of the button's assumed height of buttonScale / 2.
            startButtonPos = new float[] {0.0f, bonusLabelPos[1] - labelScale / 2.0f - titleGap - buttonScale / 4.0f};
            
            // The statistics button goes one assumed button height, plus buttonGap, below the
            // start button's centre.
            statsButtonPos = new float[] {0.0f, startButtonPos[1] - buttonScale / 2.0f - buttonGap};
            
            // Set only after every sprite and position exists, because onDrawFrame reads all
            // positions without null checks.
            layoutDone = true;
            
         }
         
      }
      
      /**
       * Called when the surface is created or recreated.
       */
      @Override
      public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
         
         // A new context has no textures, so the next surface change must load them again.
         layoutDone = false;
         
         //select a color to clear the background
         final float red = 0.0f;
         final float green = 0.0f;
         final float blue = 0.0f;
         final float alpha = 0.0f;
         
         // The vertex shader multiplies each position by u_Matrix, which is the projection times
         // the sprite's translation and any rotation, and passes texture coordinates through
         // unchanged.
         String vertexShaderCode = 
               "uniform mat4 u_Matrix;\n"
               + "\n"
               + "attribute vec4 a_Position;  \n"
               + "attribute vec2 a_TextureCoordinates;\n"
               + "\n"
               + "varying vec2 v_TextureCoordinates;\n"
               + "\n"
               + "void main()                    \n"     
               + "{                            \n"  
               + "    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n"
               + "    gl_Position = u_Matrix * a_Position;    \n"  
               + "}";

         //define a simple fragment shader that multiplies the texture color and a color uniform
         String fragmentShaderCode = 
               "precision mediump float; \n"      
               + "      \t \t\t\t\t\n" 
               + "uniform sampler2D u_TextureUnit;\n"
               + "uniform vec4 u_Color;\n"
               + "\n"
               + "varying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n"   
               + "  \n"
               + "void main() {\n"
               + "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n"
               + "}";

         // Passes the transparent black clear color, three capability constants and the
         // source-alpha blend factors along with both shaders. The returned handle is used by
         // every draw call and by the location lookups below.
         program = LayoutUtils.createProgram(red, green, blue, alpha, 
               GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND,
               GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, 
               vertexShaderCode, fragmentShaderCode);
         
         //find handle for matrix uniform in OpenGL ES program
         uMatrixLocation = GLES20.glGetUniformLocation(program, "u_Matrix");
         
         //find handle for color uniform in OpenGL ES program
         uColorLocation = GLES20.glGetUniformLocation(program, "u_Color");
         
         //find handle for texture uniform in OpenGL ES program
         uTextureLocation = GLES20.glGetUniformLocation(program, "u_TextureUnit");

         //find handle for position attribute in OpenGL ES program
         aPositionLocation = GLES20.glGetAttribLocation(program, "a_Position");
         
         //find handle for texture coordinates attribute in OpenGL ES program
         aTexCoordLocation = GLES20.glGetAttribLocation(program, "a_TextureCoordinates");
         
      }
      
      /**
       * Decodes an image and stretches it over the whole projection area, -1 to 1 by -aspect to
       * aspect, whatever the image's own proportions. Claims one texture slot.
       */
      public final Sprite loadBackground(InputStream istream) {
         
         Sprite sprite = new Sprite();
         
         BitmapFactory.Options options = new BitmapFactory.Options();
         
         //if we don't do this then the bitmap's size may get multiplied when loaded, if display density is e.g. 1.5
         options.inScaled = false;
         
         // Decodes from the stream as given; the caller closes the stream after this method
         // returns.
         Bitmap bitmap = BitmapFactory.decodeStream(istream, null, options);
         
         //initialize the Sprite's vertex data covering the whole screen: x, y, s, t
         float[] spriteData = {
             -1.0f, -aspect,
                   0.0f,          1.0f,
              1.0f, -aspect,
                   1.0f,          1.0f,
              1.0f,  aspect,
                   1.0f,          0.0f,
             -1.0f, -aspect,
                   0.0f,          1.0f,
              1.0f,  aspect,
                   1.0f,          0.0f,
             -1.0f,  aspect,
                   0.0f,          0.0f,
              };
         
         //allocate a buffer (4 bytes per float * number of floats in array)
         ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * spriteData.length);
        
         //wrap the vertex data in a FloatBuffer
         sprite.vertices = LayoutUtils.toFloatBuffer(byteBuffer, spriteData);
         
         //find a texture slot and mark it as used
         sprite.textureId = findFreeTextureSlot();
         
         //load and save the texture name
         textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
                 
         // Not read again after the upload above, so its pixel memory is released here.
         bitmap.recycle();
         
         return sprite;
         
      }
      
      /**
       * Creates a textured square.
       * @param istream The InputStream with the texture to use.
       * @param maxWidth The width of the Sprite.
       * @return A Sprite object.
       */
      public final Sprite loadButton(InputStream istream, float maxWidth) {
         
         Sprite sprite = new Sprite();
         
         BitmapFactory.Options options = new BitmapFactory.Options();
         
         //if we don't do this then the bitmap's size may get multiplied when loaded, if display density is e.g. 1.5
         options.inScaled = false;
         
         Bitmap bitmap = BitmapFactory.decodeStream(istream, null, options);
         
         //specify the sprite's width and height
         sprite.width = maxWidth;
         // Height keeps the image's proportions: a 300×100 pixel image with maxWidth 0.6 becomes
         // 0.6 by 0.2 units.
         sprite.height = bitmap.getHeight() * maxWidth / bitmap.getWidth();
         
         //initialize the Sprite's vertex data: x, y, s, t
         float[] spriteData = {
             -sprite.width / 2f, -sprite.height / 2f,
                   0.0f,             1.0f,
              sprite.width / 2f, -sprite.height / 2f,
                   1.0f,             1.0f,
              sprite.width / 2f,  sprite.height / 2f,
                   1.0f,             0.0f,
             -sprite.width / 2f, -sprite.height / 2f,
                   0.0f,             1.0f,
              sprite.width / 2f,  sprite.height / 2f,
                   1.0f,             0.0f,
             -sprite.width / 2f,  sprite.height / 2f,
                   0.0f,             0.0f,
              };
         
         //allocate a buffer (4 bytes per float * number of floats in array)
         ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * spriteData.length);
        
         //wrap the vertex data in a FloatBuffer
         sprite.vertices = LayoutUtils.toFloatBuffer(byteBuffer, spriteData);
         
         //find a texture slot and mark it as used
         sprite.textureId = findFreeTextureSlot();
         
         //load and save the texture name
         textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
                 
         bitmap.recycle();
         
         return sprite;
         
      }
      
      /**
       * Creates the title Sprite.
       * @return A Sprite with the title.
       */
      public final Sprite createTitle() {
         
         Sprite sprite = new Sprite();
         
         BitmapFactory.Options options = new BitmapFactory.Options();
         
         options.inScaled = false;
         
         // White text at size 20 is later drawn onto a full-width strip screenWidth × titleScale /
         // 2 pixels tall, which converts back to titleScale units.
         Bitmap textBitmap = GlUtil.createTextBitmap("Game Settings", 20.0f, 
               Color.WHITE, Color.TRANSPARENT, 
               Bitmap.Config.ARGB_8888, screenWidth);
         
         //create the full-size background bitmap and composite in the text bitmap
         Bitmap titleBitmap = Bitmap.createBitmap(screenWidth, (int) (screenWidth * titleScale / 2.0f), textBitmap.getConfig());

         //link a canvas and paint to the background bitmap
         Canvas c = new Canvas(titleBitmap);
         // FILTER_BITMAP_FLAG smooths the text bitmap if drawBitmap has to resize it to fit
         // dstRect.
         Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
      
         //fill the background with a nice color
         c.drawColor(0xFF495252);
         
         //find the left position of the centered text
         int x = LayoutUtils.computeX(textBitmap, 2, titleBitmap.getWidth() / 2);

         //find the top position of the centered text
         int y = LayoutUtils.computeY(textBitmap, 2, titleBitmap.getHeight() / 2);
         
         //find the left, top, right, bottom positions for drawing
         Rect dstRect = new Rect(x, 
                                 y, 
                                 textBitmap.getWidth() / 2 + titleBitmap.getWidth() / 2, 
                                 textBitmap.getHeight() / 2 + titleBitmap.getHeight() / 2);
         
         //paint the text bitmap onto the title bitmap
         c.drawBitmap(textBitmap, null, dstRect, paint);
         
         //specify the sprite's width and height
         sprite.width = 1.0f * 2.0f;
         // The title spans the full 2-unit width, and its height converts back to about
         // titleScale. For example, 1080 × 0.216 / 2 ≈ 116 pixels gives 0.215 units, a little
         // under titleScale because of integer truncation.
         sprite.height = titleBitmap.getHeight() * 2.0f / screenWidth;
         
         //initialize the Sprite's vertex data: x, y, s, t
         float[] spriteData = {
                 -sprite.width / 2f, -sprite.height / 2f,
                      0.0f,             1.0f,
                  sprite.width / 2f, -sprite.height / 2f,
                      1.0f,             1.0f,
                  sprite.width / 2f,  sprite.height / 2f,
                      1.0f,             0.0f,
                 -sprite.width / 2f, -sprite.height / 2f,
                      0.0f,             1.0f,
                  sprite.width / 2f,  sprite.height / 2f,
                      1.0f,             0.0f,
                 -sprite.width / 2f,  sprite.height / 2f,
                      0.0f,             0.0f,
                  };
       
        //allocate a buffer (4 bytes per float * number of floats in array)
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * spriteData.length);
       
        //wrap the vertex data in a FloatBuffer
        sprite.vertices = LayoutUtils.toFloatBuffer(byteBuffer, spriteData);
        
        //find a texture slot and mark it as used
        sprite.textureId = findFreeTextureSlot();
        
        //load title bitmap and save the texture name
        textureIds[sprite.textureId] = TextureLoader.loadTexture(titleBitmap, sprite.textureId);
                
        // Only the text bitmap is recycled here; titleBitmap, which holds the uploaded image, is
        // left for garbage collection.
        textBitmap.recycle();
        
        return sprite;
                
      }
      
      /**
       * Attempts to find a free texture slot and marks it as used.
       * @return Either a texture slot number or -1 if no free texture slot is found.
       */
      public final int findFreeTextureSlot() {
              
         // Scans from slot 0 and takes the lowest free slot. After a value label frees its slot,
         // the rebuilt label gets the same index unless a lower slot is also free.
         for (int i = 0; i < textureSlotFree.length; i++) {
                 
            if (textureSlotFree[i]) {
               
               //slot is free, so mark it as used and return the slot number
               textureSlotFree[i] = false;
               
               return i;
            
            }
                 
         }
             
         //slot not free, so return -1 to indicate failure
         return -1;
          
      }
      
      /**
       * Draws a Sprite with the given color.
       * @param sprite The Sprite to draw.
       * @param color The color to use.
       * @param x The x position.
       * @param y The y position.
       */
      public final void drawSprite(Sprite sprite, float[] color, 
            float x, float y) {
         
         // The buffer holds six vertices of x, y, s, t forming two triangles, which is why
         // glDrawArrays below draws exactly 6.
         FloatBuffer vertices = sprite.vertices;
         
         int texture = sprite.textureId;
         
         //add program to OpenGL ES environment
         GLES20.glUseProgram(program);
         
         //copy the translated projection matrix into our model matrix
         Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0.0f);
           
         //pass the projection and view transformation to the shader
         GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mvpMatrix, 0);
         
         //get ready to draw with positions
         //and texture coordinates
         GlUtil.bindVertexAttributes(vertices, aPositionLocation, aTexCoordLocation);
         
         //bind the texture to use
         TextureLoader.bindTexture(uTextureLocation, textureIds, texture);

         //set colors
         GLES20.glUniform4fv(uColorLocation, 1, color, 0);
         
         //draw
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
         
      }
       
      /**
       * Draws a Sprite with the given color and applies a 
       * rotation transformation.
       * @param sprite The Sprite to draw.
       * @param color The color to use.
       * @param x The x position.
       * @param y The y position.
       * @param angleInDegrees The angle of rotation in degrees.
       * @param rx The x component of the rotation vector.
       * @param ry The y component of the rotation vector.
       * @param rz The z component of the rotation vector.
       */
      public final void drawRotatedSprite(Sprite sprite, float[] color,
            float x, float y, float angleInDegrees,
            float rx, float ry, float rz) {
         
         // Same steps as drawSprite, plus one rotation between the translation and the upload of
         // the matrix.
         FloatBuffer vertices = sprite.vertices;
         
         int texture = sprite.textureId;
         
         //add program to OpenGL ES environment
         GLES20.glUseProgram(program);
         
         //copy the translated projection matrix into our model matrix
         Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0.0f);
         
         // The rotation is multiplied in after the translation, so each vertex is turned about the
         // sprite's own centre before being moved to x, y. Turning 180 degrees about z flips the
         // arrow image both ways, so a right-pointing arrow points left.
         Matrix.rotateM(mvpMatrix, 0, angleInDegrees, rx, ry, rz);
 
         //pass the projection and view transformation to the shader
         GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mvpMatrix, 0);
         
         //get ready to draw with positions
         //and texture coordinates
         GlUtil.bindVertexAttributes(vertices, aPositionLocation, aTexCoordLocation);
         
         //bind the texture to use
         TextureLoader.bindTexture(uTextureLocation, textureIds, texture);

         //set colors
         GLES20.glUniform4fv(uColorLocation, 1, color, 0);
         
         //draw
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
         
      }
      
      /**
       * Hit test in projection units: the point must lie strictly within half the arrow's width
       * and half its height of the centre. With arrowWidth 0.204 and a centre x of 0.294, x 0.39
       * hits and 0.40 misses. Returns false before layout, while the sprite or position is still
       * null.
       */
      public boolean isLevelLeftArrow(float nx, float ny) {
         
         if (arrowSprite != null && levelLeftArrowPos != null) {
            
            if (Math.abs(nx - levelLeftArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - levelLeftArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Same test against the level row's right arrow. Both arrows share a row, so x alone decides
       * which one fires.
       */
      public boolean isLevelRightArrow(float nx, float ny) {
         
         if (arrowSprite != null && levelRightArrowPos != null) {
            
            if (Math.abs(nx - levelRightArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - levelRightArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Win row: same box test, centred on the left arrow's position.
       */
      public boolean isWinPointLeftArrow(float nx, float ny) {
         
         if (arrowSprite != null && winLeftArrowPos != null) {
            
            if (Math.abs(nx - winLeftArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - winLeftArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Win row right arrow; its x matches the level row's right arrow.
       */
      public boolean isWinPointRightArrow(float nx, float ny) {
         
         if (arrowSprite != null && winRightArrowPos != null) {
            
            if (Math.abs(nx - winRightArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - winRightArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Loss row, one labelScale below the win row.
       */
      public boolean isLosePointLeftArrow(float nx, float ny) {
         
         if (arrowSprite != null && loseLeftArrowPos != null) {
            
            if (Math.abs(nx - loseLeftArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - loseLeftArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Loss row right arrow.
       */
      public boolean isLosePointRightArrow(float nx, float ny) {
         
         if (arrowSprite != null && loseRightArrowPos != null) {
            
            if (Math.abs(nx - loseRightArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - loseRightArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Point-difference row left arrow.
       */
      public boolean isPointDiffLeftArrow(float nx, float ny) {
         
         if (arrowSprite != null && diffLeftArrowPos != null) {
            
            if (Math.abs(nx - diffLeftArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - diffLeftArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Point-difference row right arrow.
       */
      public boolean isPointDiffRightArrow(float nx, float ny) {
         
         if (arrowSprite != null && diffRightArrowPos != null) {
            
            if (Math.abs(nx - diffRightArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - diffRightArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Cards row left arrow.
       */
      public boolean isCardsLeftArrow(float nx, float ny) {
         
         if (arrowSprite != null && cardsLeftArrowPos != null) {
            
            if (Math.abs(nx - cardsLeftArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - cardsLeftArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Cards row right arrow.
       */
      public boolean isCardsRightArrow(float nx, float ny) {
         
         if (arrowSprite != null && cardsRightArrowPos != null) {
            
            if (Math.abs(nx - cardsRightArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - cardsRightArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Bonus row left arrow, in the lowest option row.
       */
      public boolean isBonusLeftArrow(float nx, float ny) {
         
         if (arrowSprite != null && bonusLeftArrowPos != null) {
            
            if (Math.abs(nx - bonusLeftArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - bonusLeftArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Bonus row right arrow.
       */
      public boolean isBonusRightArrow(float nx, float ny) {
         
         if (arrowSprite != null && bonusRightArrowPos != null) {
            
            if (Math.abs(nx - bonusRightArrowPos[0]) < arrowWidth / 2.0f
                  && Math.abs(ny - bonusRightArrowPos[1]) < arrowHeight / 2.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Uses a half-width of buttonScale / 2 and a half-height of buttonScale / 4. This matches
       * the 2:1 button box assumed in the layout rather than the sprite's measured height.
       */
      public boolean isStartButton(float nx, float ny) {
         
         if (startSprite != null && startButtonPos != null) {
            
            if (Math.abs(nx - startButtonPos[0]) < buttonScale / 2.0f
                  && Math.abs(ny - startButtonPos[1]) < buttonScale / 4.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
      /**
       * Same box as the start button, centred on the statistics button below it.
       */
      public boolean isStatisticsButton(float nx, float ny) {
         
         if (statsSprite != null && statsButtonPos != null) {
            
            if (Math.abs(nx - statsButtonPos[0]) < buttonScale / 2.0f
                  && Math.abs(ny - statsButtonPos[1]) < buttonScale / 4.0f) {
               
               return true;
               
            }
            
         }
         
         return false;
         
      }
      
   }
   
   /**
    * Handles touch events.
    */
   public class SettingsTouchListener implements View.OnTouchListener {
      
      /**
       * Pointer id of the finger that started the current gesture; events from other fingers are
       * consumed without effect.
       */
      public int activePointerId = MotionEvent.INVALID_POINTER_ID;
      
      /**
       * Converts the touch to projection units on the UI thread, then queues the checks and
       * changes onto the GL thread, where renderer updates and texture uploads happen alongside
       * drawing. Returns true for every non-null event so the view keeps delivering the rest of
       * the gesture.
       */
      @Override
      public boolean onTouch(View view, final MotionEvent event) {
         
         // A touch at the top-left pixel maps to about (-1, aspect) and the bottom-right to (1,
         // -aspect). y is negated because screen rows grow downward, then scaled by aspect to
         // match the projection's vertical range.
         if (event != null) {
            
            //get the index of the pointer associated with the action.
            final int pointerIndex = event.getActionIndex();
            
            //access x,y coordinates
            final float x = event.getX(pointerIndex);
            
            //access x,y coordinates
            final float y = event.getY(pointerIndex);
                        
            //width of the drawn image in pixels
            final int w = glSurfaceView.getWidth();
            
            //map to normalized coordinates -1 to 1
            final float normX = LayoutUtils.toNormalized(x, w, 
                  2.0f, 1.0f);
            
            //height of the drawn image in pixels
            final int h = glSurfaceView.getHeight();
            
            //map to normalized coordinates -1 to 1
            final float normY = -LayoutUtils.toNormalized(y, h, 
                  2.0f, 1.0f) * renderer.aspect;
            
            // The masked action drops the pointer index bits, so POINTER_DOWN and POINTER_UP match
            // their constants whichever finger caused them.
            final int action = event.getActionMasked();
                           
            // Only a first-finger DOWN starts tracking; a second finger's POINTER_DOWN does not
            // take over the gesture.
            if (action == MotionEvent.ACTION_DOWN) {
               
               activePointerId = event.getPointerId(event.getActionIndex());
               
            }
            
            // For MOVE events getActionIndex is 0, so moves are handled only while the tracked
            // finger sits at pointer index 0.
            if (event.getPointerId(event.getActionIndex()) != activePointerId) {
               
               //this is not our active pointer, so ignore it
               return true;
               
            }
            
            // The coordinates and action are final locals captured by the Runnable, so the queued
            // code sees this event's values even though it runs later on the GL thread.
            glSurfaceView.queueEvent(new Runnable() {
               
               public void run() {
                  
                  // Checked on the GL thread because the start and statistics handlers clear
                  // active there. Events queued after such a press are dropped until onResume sets
                  // the flag again.
                  if (!outerActivityFinal().active) {
                     
                     //this activity is not active, so ignore the input
                     return;
                     
                  }
                  
                  switch (action) {
                     
                     case MotionEvent.ACTION_DOWN:
                     case MotionEvent.ACTION_POINTER_DOWN:
                     case MotionEvent.ACTION_MOVE:
                        
                        // Clearing first keeps at most one control highlighted. The else-if chain
                        // then colors only the first control whose box contains the point, and
                        // sliding off every control leaves all of them white.
                        resetColors(SettingsTouchListener.this);
                        
                        if (renderer.isLevelLeftArrow(normX, normY)) {
                           
                           renderer.levelLeftColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isLevelRightArrow(normX, normY)) {
                           
                           renderer.levelRightColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isWinPointLeftArrow(normX, normY)) {
                           
                           renderer.winLeftColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isWinPointRightArrow(normX, normY)) {
                           
                           renderer.winRightColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isLosePointLeftArrow(normX, normY)) {
                           
                           renderer.loseLeftColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isLosePointRightArrow(normX, normY)) {
                           
                           renderer.loseRightColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isPointDiffLeftArrow(normX, normY)) {
                           
                           renderer.diffLeftColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isPointDiffRightArrow(normX, normY)) {
                           
                           renderer.diffRightColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isCardsLeftArrow(normX, normY)) {
                           
                           renderer.cardsLeftColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isCardsRightArrow(normX, normY)) {
                           
                           renderer.cardsRightColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isBonusLeftArrow(normX, normY)) {
                           
                           renderer.bonusLeftColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isBonusRightArrow(normX, normY)) {
                           
                           renderer.bonusRightColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isStartButton(normX, normY)) {
                           
                           renderer.startColor = ColorPalette.PRESSED;
                           
                        }
                        else if (renderer.isStatisticsButton(normX, normY)) {
                           
                           renderer.statsColor = ColorPalette.PRESSED;
                           
                        }
                        
                        break;
                     // A release acts on the control under the finger when it lifts, not where the
                     // press began. Sliding from one arrow to another and lifting therefore
                     // triggers the second one.
                     case MotionEvent.ACTION_UP:
                     case MotionEvent.ACTION_POINTER_UP:
                        
                        // The highlight is removed before any value changes, so nothing stays
                        // colored after a release.
                        resetColors(SettingsTouchListener.this);
                        
                        if (renderer.isLevelLeftArrow(normX, normY)) {
                           
                           // Level steps by one within 1 to 3: from 3 the left arrow gives 2, from
                           // 2 it gives 1, and at 1 nothing changes and no texture is rebuilt.
                           if (renderer.level != 1) {
                              
                              if (renderer.level == 2) {
                                 
                                 renderer.level = 1;
                                 
                              }
                              else if (renderer.level == 3) {
                                 
                                 renderer.level = 2;
                                 
                              }
                              
                              if (renderer.levelValue != null) {
                                 // Marks the old label's slot free so createLabel can take it back
                                 // for the new label, which keeps the 32-slot table from filling
                                 // up as values change.
                                 renderer.textureSlotFree[renderer.levelValue.textureId] = true;
                              }
                              
                              // Uses the renderer's current static sizes so the new value label
                              // matches those made during layout; it is drawn at the existing
                              // levelValuePos.
                              renderer.levelValue = renderer.createLabel(difficultyName(renderer.level), 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isLevelRightArrow(normX, normY)) {
                           
                           // Mirror of the left arrow: from 1 the right arrow gives 2, from 2 it
                           // gives 3, and at 3 nothing changes.
                           if (renderer.level != 3) {
                              
                              if (renderer.level == 2) {
                                 
                                 renderer.level = 3;
                                 
                              }
                              else if (renderer.level == 1) {
                                 
                                 renderer.level = 2;
                                 
                              }
                              
                              if (renderer.levelValue != null) {
                                 renderer.textureSlotFree[renderer.levelValue.textureId] = true;
                              }
                              
                              renderer.levelValue = renderer.createLabel(difficultyName(renderer.level), 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isWinPointLeftArrow(normX, normY)) {
                           
                           // Win score steps down one option, 500 → 400 → 300; the label is
                           // rebuilt only when the value was not already 300.
                           if (renderer.winPoint != winPointOptions[0]) {
                              
                              if (renderer.winPoint == winPointOptions[1]) {
                                 
                                 renderer.winPoint = winPointOptions[0];
                                 
                              }
                              else if (renderer.winPoint == winPointOptions[2]) {
                                 
                                 renderer.winPoint = winPointOptions[1];
                                 
                              }
                              
                              if (renderer.winValue != null) {
                                 renderer.textureSlotFree[renderer.winValue.textureId] = true;
                              }
                              
                              // outerActivityFinal().renderer is the same object as renderer here,
                              // so this reads the value just set.
                              renderer.winValue = renderer.createLabel(outerActivityFinal().renderer.winPoint + "", 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isWinPointRightArrow(normX, normY)) {
                           
                           // Steps up, 300 → 400 → 500, and stops at 500.
                           if (renderer.winPoint != winPointOptions[2]) {
                              
                              if (renderer.winPoint == winPointOptions[1]) {
                                 
                                 renderer.winPoint = winPointOptions[2];
                                 
                              }
                              else if (renderer.winPoint == winPointOptions[0]) {
                                 
                                 renderer.winPoint = winPointOptions[1];
                                 
                              }
                              
                              if (renderer.winValue != null) {
                                 renderer.textureSlotFree[renderer.winValue.textureId] = true;
                              }
                              
                              renderer.winValue = renderer.createLabel(outerActivityFinal().renderer.winPoint + "", 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isLosePointLeftArrow(normX, normY)) {
                           
                           // With only two loss options, a left press from -200 always gives -300.
                           if (renderer.losePoint != losePointOptions[0]) {
                              
                              if (renderer.losePoint == losePointOptions[1]) {
                                 
                                 renderer.losePoint = losePointOptions[0];
                                 
                              }
                              
                              if (renderer.loseValue != null) {
                                 renderer.textureSlotFree[renderer.loseValue.textureId] = true;
                              }
                              
                              renderer.loseValue = renderer.createLabel(outerActivityFinal().renderer.losePoint + "", 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isLosePointRightArrow(normX, normY)) {
                           
                           // A right press from -300 gives -200; at -200 it does nothing.
                           if (renderer.losePoint != losePointOptions[1]) {
                              
                              if (renderer.losePoint == losePointOptions[0]) {
                                 
                                 renderer.losePoint = losePointOptions[1];
                                 
                              }
                              
                              if (renderer.loseValue != null) {
                                 renderer.textureSlotFree[renderer.loseValue.textureId] = true;
                              }
                              
                              renderer.loseValue = renderer.createLabel(outerActivityFinal().renderer.losePoint + "", 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isPointDiffLeftArrow(normX, normY)) {
                           
                           // Left selects 100 when the difference is 200; at 100 the press is
                           // ignored.
                           if (renderer.pointDiff != pointDiffOptions[0]) {
                              
                              if (renderer.pointDiff == pointDiffOptions[1]) {
                                 
                                 renderer.pointDiff = pointDiffOptions[0];
                                 
                              }
                              
                              if (renderer.diffValue != null) {
                                 renderer.textureSlotFree[renderer.diffValue.textureId] = true;
                              }
                              
                              renderer.diffValue = renderer.createLabel(outerActivityFinal().renderer.pointDiff + "", 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isPointDiffRightArrow(normX, normY)) {
                           
                           // Right selects 200 from 100.
                           if (renderer.pointDiff != pointDiffOptions[1]) {
                              
                              if (renderer.pointDiff == pointDiffOptions[0]) {
                                 
                                 renderer.pointDiff = pointDiffOptions[1];
                                 
                              }
                              
                              if (renderer.diffValue != null) {
                                 renderer.textureSlotFree[renderer.diffValue.textureId] = true;
                              }
                              
                              renderer.diffValue = renderer.createLabel(outerActivityFinal().renderer.pointDiff + "", 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isCardsLeftArrow(normX, normY)) {
                           
                           // Cards step down 2 → 1 → 0, like the win score.
                           if (renderer.cardsToPass != cardOptions[0]) {
                              
                              if (renderer.cardsToPass == cardOptions[1]) {
                                 
                                 renderer.cardsToPass = cardOptions[0];
                                 
                              }
                              else if (renderer.cardsToPass == cardOptions[2]) {
                                 
                                 renderer.cardsToPass = cardOptions[1];
                                 
                              }
                              
                              if (renderer.cardsValue != null) {
                                 renderer.textureSlotFree[renderer.cardsValue.textureId] = true;
                              }
                              
                              renderer.cardsValue = renderer.createLabel(outerActivityFinal().renderer.cardsToPass + "", 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isCardsRightArrow(normX, normY)) {
                           
                           // Cards step up 0 → 1 → 2 and stop at 2.
                           if (renderer.cardsToPass != cardOptions[2]) {
                              
                              if (renderer.cardsToPass == cardOptions[1]) {
                                 
                                 renderer.cardsToPass = cardOptions[2];
                                 
                              }
                              else if (renderer.cardsToPass == cardOptions[0]) {
                                 
                                 renderer.cardsToPass = cardOptions[1];
                                 
                              }
                              
                              if (renderer.cardsValue != null) {
                                 renderer.textureSlotFree[renderer.cardsValue.textureId] = true;
                              }
                              
                              renderer.cardsValue = renderer.createLabel(outerActivityFinal().renderer.cardsToPass + "", 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isBonusLeftArrow(normX, normY)) {
                           
                           // Left selects a bonus of 100 when it was 200.
                           if (renderer.bonus != bonusOptions[0]) {
                              
                              if (renderer.bonus == bonusOptions[1]) {
                                 
                                 renderer.bonus = bonusOptions[0];
                                 
                              }
                              
                              if (renderer.bonusValue != null) {
                                 renderer.textureSlotFree[renderer.bonusValue.textureId] = true;
                              }
                              
                              renderer.bonusValue = renderer.createLabel(outerActivityFinal().renderer.bonus + "", 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isBonusRightArrow(normX, normY)) {
                           
                           // Right selects a bonus of 200 when it was 100.
                           if (renderer.bonus != bonusOptions[1]) {
                              
                              if (renderer.bonus == bonusOptions[0]) {
                                 
                                 renderer.bonus = bonusOptions[1];
                                 
                              }
                              
                              if (renderer.bonusValue != null) {
                                 renderer.textureSlotFree[renderer.bonusValue.textureId] = true;
                              }
                              
                              renderer.bonusValue = renderer.createLabel(outerActivityFinal().renderer.bonus + "", 25.0f, SettingsRenderer.valueWidth, SettingsRenderer.labelScale);
                              
                           }
                           
                        }
                        else if (renderer.isStartButton(normX, normY)) {
                           
                           // Cleared first, so further queued touches are ignored while the game
                           // activity starts and this one finishes.
                           active = false;
                           
                           // Writes the same six keys that onCreate reads, so the next visit to
                           // this screen starts from these choices. commit writes synchronously
                           // before the game is launched.
                           SharedPreferences.Editor editor = SettingsActivity.this.getSharedPreferences(
                                 "sharedPreferences_spades", Context.MODE_PRIVATE).edit();
                           
                           editor.putInt("sharedPreferences_spades_level", renderer.level);
                           
                           editor.putInt("sharedPreferences_spades_winPoint", renderer.winPoint);
                           
                           editor.putInt("sharedPreferences_spades_losePoint", renderer.losePoint);
                           
                           editor.putInt("sharedPreferences_spades_pointDifferenceToBlindNil", renderer.pointDiff);
                           
                           editor.putInt("sharedPreferences_spades_numberOfCardsToPassOnBlindNil", renderer.cardsToPass);
                           
                           editor.putInt("sharedPreferences_spades_bonusPenaltyOfBlindNil", renderer.bonus);
                           
                           //commit changes
                           editor.commit();
                           
                           // The game also receives the options as intent extras. The extra names
                           // are separate from the preference keys, so renaming one set does not
                           // affect the other.
                           Intent intent = new Intent(SettingsActivity.this, BlindNilGameActivity.class);
                           
                           intent.putExtra("difficultyLevel", renderer.level);
                           
                           intent.putExtra("thresholdForGameOverWin", renderer.winPoint);
                           
                           intent.putExtra("thresholdForGameOverLose", renderer.losePoint);
                           
                           intent.putExtra("pointDifferenceToBeAbleToBlindNil", renderer.pointDiff);
                           
                           intent.putExtra("numberOfCardsToBePassed", renderer.cardsToPass);
                           
                           intent.putExtra("bonusForBlindNil", renderer.bonus);
                           
                           startActivity(intent);
                           
                           // Ends this activity after launching the game, unlike the statistics
                           // button, which leaves it running underneath.
                           finish();
                           
                        }
                        else if (renderer.isStatisticsButton(normX, normY)) {
                           
                           // This screen stays alive underneath the statistics screen; onResume
                           // sets active back to true when the user returns.
                           active = false;
                           
                           Intent intent = new Intent(SettingsActivity.this, SpadesActivity.class);
                           
                           startActivity(intent);
                           
                        }
                        
                        
                        break;
                     // A cancelled gesture changes no option value.
                     case MotionEvent.ACTION_CANCEL:
                        break;
                     
                  }
                  
               }
               
            });
            
            return true;
            
         }
         
         // A null event is reported as not handled.
         return false;
      
      }
      
      /**
       * Used by the static resetColors, which has no enclosing instance of its own and reaches the
       * renderer through the listener it is given.
       */
      private SettingsActivity outerActivity() {
         
         return SettingsActivity.this;
         
      }
      
      /**
       * Returns the same activity as outerActivity but is package-visible; the queued Runnable
       * uses it to read the active flag and the renderer.
       */
      final SettingsActivity outerActivityFinal() {
         
         return SettingsActivity.this;
         
      }
      
      /**
       * Sets every arrow and button color back to WHITE. It is called before each highlight and
       * each release, so a previous press never stays colored into the next event.
       */
      public static void resetColors(SettingsTouchListener t) {
         
         SettingsRenderer r = t.outerActivity().renderer;
         
         r.levelLeftColor = ColorPalette.WHITE;
         
         r.levelRightColor = ColorPalette.WHITE;
         
         r.winLeftColor = ColorPalette.WHITE;
         
         r.winRightColor = ColorPalette.WHITE;
         
         r.loseLeftColor = ColorPalette.WHITE;
         
         r.loseRightColor = ColorPalette.WHITE;
         
         r.diffLeftColor = ColorPalette.WHITE;
         
         r.diffRightColor = ColorPalette.WHITE;
         
         r.cardsLeftColor = ColorPalette.WHITE;
         
         r.cardsRightColor = ColorPalette.WHITE;
         
         r.bonusLeftColor = ColorPalette.WHITE;
         
         r.bonusRightColor = ColorPalette.WHITE;
         
         r.startColor = ColorPalette.WHITE;
         
         r.statsColor = ColorPalette.WHITE;
         
      }
      
   }
   
}
