/*
 * Shows a settings screen drawn entirely with OpenGL ES 2.0. On it the group owner picks a partner
 * and five scoring thresholds with arrow buttons, then saves them and starts SpadesGameActivity
 * with them as intent extras. onCreate reads the saved thresholds and the connected player names
 * and passes them to GameRenderer, which builds every sprite and its layout once per GL context in
 * onSurfaceChanged and redraws them each frame. GameTouchListener turns touches into the
 * renderer's GL coordinates on the UI thread and queues the rest of the work onto the GL thread.
 * There it hit-tests the renderer's buttons, tints the pressed one and, on release, steps a
 * setting and rebuilds that setting's text sprite. The renderer's public fields are the state both
 * sides share: settings, sprites, positions, tints and a 32-slot texture table that sprite
 * creation fills and the touch handler frees.
 */
package com.altelix.bomg;

import util.GlUtil;
import math.LayoutUtils;
import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;
import app.bluetooth.game.BtConnection;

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
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameActivity extends Activity {

    // Threshold Values
    public static final int[] winPointOptions = {300, 400, 500};
    /**
     * -300 and -200 are the two early-loss choices. Like the other option arrays, this one is in
     * ascending order: in the touch handler a "right" arrow steps a setting toward index 0 and a
     * "left" arrow steps it toward the last index.
     */
    public static final int[] losePointOptions = {-300, -200};
    public static final int[] pointDiffOptions = {100, 200};
    /**
     * Three choices, so the cards arrows move one step at a time through 0, 1 and 2 and stop at
     * either end.
     */
    public static final int[] cardsToPassOptions = {0, 1, 2};
    public static final int[] bonusPenaltyOptions = {100, 200};

    /**
     * Frame from the inflated layout; onCreate empties it and puts the GL view in as its only
     * child.
     */
    public FrameLayout rootLayout;
    public GLSurfaceView glView;
    /**
     * Created in onCreate before the view has a GL context; all of its GL work happens later on
     * the GL thread.
     */
    public GameRenderer renderer;
    public GameTouchListener touchListener;
    /**
     * Set in onResume. Queued touch work is dropped until it is true, so touches queued before the
     * first resume have no effect.
     */
    public boolean resumed = false;

    /**
     * Shared connection list held by the application object. Its order decides which name lands at
     * which partnerNames index.
     */
    public List<BtConnection> players;

    /**
     * Reads the stored settings and player names, builds the renderer and installs the GL view and
     * touch listener. The renderer and the listener must both exist before the first touch reaches
     * the queued handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        rootLayout = (FrameLayout) findViewById(R.id.gameFrameLayout);

        // OpenGL
        glView = new GLSurfaceView(this);
        // Must be called before setRenderer. It asks for an OpenGL ES 2.0 context, which the
        // GLES20 calls and shaders in the renderer require.
        glView.setEGLContextClientVersion(2);

        // Threshold Values
        int[] thresholds = new int[6];
        // The Start button writes back to these same file and keys, so the last saved choices
        // become the next defaults. The second argument to each getInt is used only when nothing
        // has been saved yet. thresholds[1..5] go to the renderer constructor in the order win,
        // lose, point difference, cards to pass, bonus/penalty.
        SharedPreferences sharedPref = getSharedPreferences("sharedPreferences_spades", Context.MODE_PRIVATE);
        thresholds[1] = sharedPref.getInt("sharedPreferences_spades_winPoint", 500);
        thresholds[2] = sharedPref.getInt("sharedPreferences_spades_losePoint", -200);
        thresholds[3] = sharedPref.getInt("sharedPreferences_spades_pointDifferenceToBlindNil", 100);
        thresholds[4] = sharedPref.getInt("sharedPreferences_spades_numberOfCardsToPassOnBlindNil", 1);
        thresholds[5] = sharedPref.getInt("sharedPreferences_spades_bonusPenaltyOfBlindNil", 100);

        String[] newPlayerNames;
        // The names become partnerNames[0..2], the entries partnerIndex selects. With one
        // connection they are {first connection, CPU-1, CPU-2}; with two, CPU sits in the middle
        // at index 1; with three or more, only the first three are used. Every branch calls
        // get(0), so the list must hold at least one connection.
        players = ((ThisApp) getApplicationContext())
                .connections;
        if ( players.size() == 1 ) {
            newPlayerNames = new String[] {
                    players.get( 0).name, "CPU-1", "CPU-2"
            };
        } else if ( players.size() == 2 ) {
            newPlayerNames = new String[]{
                    players.get(0).name, "CPU", players.get(1).name
            };
        } else {
            newPlayerNames = new String[]{
                    players.get(0).name, players.get(1).name, players.get(2).name
            };
        }
        // The constructor only stores values and computes matrices, so it is safe to call here,
        // before any GL context exists.
        renderer = new GameRenderer(this, newPlayerNames, thresholds[1], thresholds[2], thresholds[3], thresholds[4], thresholds[5]);
        glView.setRenderer(renderer);
        // Asks GLSurfaceView to keep the context, so the program and textures can outlive a pause.
        // If the context is lost anyway, onSurfaceCreated runs again and forces a fresh layout.
        glView.setPreserveEGLContextOnPause(true);

        // Removes the inflated children so the GL view alone fills the frame with MATCH_PARENT in
        // both directions.
        rootLayout.removeAllViews();
        rootLayout.addView(glView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Touch
        touchListener = new GameTouchListener();
        // Attached to the GL view itself, so event coordinates are relative to the surface that is
        // drawn, which the listener's conversion depends on.
        glView.setOnTouchListener(touchListener);

    }

    /**
     * The GL view is paused before the activity's own onPause so that its render thread stops
     * along with the activity.
     */
    @Override
    public void onPause() {
        if (glView != null) {
            glView.onPause();
        }
        super.onPause();
    }

    /**
     * resumed is raised before the GL view restarts, so work queued after this point is allowed to
     * run.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (glView != null) {
            glView.onResume();
        }
    }

    // -------------------------------------------------------------------------
    // Touch Listener
    // -------------------------------------------------------------------------

    public class GameTouchListener implements View.OnTouchListener {

        // Pointer that started the current gesture
        public int activePointerId = -1;

        /**
         * Consumes every non-null event, even ones it ignores, so the view keeps receiving the
         * rest of the gesture (move and up events) after the initial down.
         */
        @Override
        public boolean onTouch(View view, final MotionEvent event) {

            if (event == null) return false;

            // Map raw pixel coordinates directly to OpenGL Context coordinates.
            final float x, y;
            // Index of the pointer this action is about. For move events it is 0, so the first
            // pointer's coordinates are used.
            int pointerIndex = event.getActionIndex();
            // The result is used in the renderer's units, whose projection spans x from -1 to 1. y
            // is negated because screen pixels grow downward while GL y grows upward. It is then
            // scaled by aspectRatio to match the projection's vertical range of -aspectRatio to
            // aspectRatio.
            x = LayoutUtils.toNormalized(event.getX(pointerIndex), glView.getWidth(), 2f, 1f);
            y = -LayoutUtils.toNormalized(event.getY(pointerIndex), glView.getHeight(), 2f, 1f) * renderer.aspectRatio;

            final int action;
            action = event.getActionMasked();

            // Remembers which finger began the gesture; every later event is compared against it.
            if ( action == MotionEvent.ACTION_DOWN ) {
                activePointerId = event.getPointerId(event.getActionIndex());
            }

            // Events about any other finger are consumed but do nothing, so a second finger cannot
            // press or release buttons during a gesture.
            if ( event.getPointerId( event.getActionIndex()) != activePointerId ) {
                return true;
            }

            // Runs the handler on the GL thread, which is the thread onDrawFrame uses, so renderer
            // fields never change in the middle of a frame. The GL context is current there, which
            // createTextSprite needs to upload textures. x, y and action are final so the Runnable
            // can capture them.
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (!resumed) {
                        return;
                    }

                    // Down and move events only change tints, giving press feedback. Up events
                    // apply the change, so a setting steps only when the finger is lifted over an
                    // arrow.
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_MOVE: {
                            // Clearing all tints first means at most one button is highlighted,
                            // and sliding off a button removes its highlight. In each else-if
                            // chain the first hit test that matches wins.
                            resetColors();
                            if ( renderer.hitPartnerLeftArrow(x, y) ) {
                                renderer.partnerLeftArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitPartnerRightArrow(x, y) ) {
                                renderer.partnerRightArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitWinRightArrow(x, y) ) {
                                renderer.winRightArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitWinLeftArrow(x, y) ) {
                                renderer.winLeftArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitLoseRightArrow(x, y) ) {
                                renderer.loseRightArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitLoseLeftArrow(x, y) ) {
                                renderer.loseLeftArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitPointDiffRightArrow(x, y) ) {
                                renderer.pointDiffRightArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitPointDiffLeftArrow(x, y) ) {
                                renderer.pointDiffLeftArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitCardsRightArrow(x, y) ) {
                                renderer.cardsRightArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitCardsLeftArrow(x, y) ) {
                                renderer.cardsLeftArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitBonusRightArrow(x, y) ) {
                                renderer.penaltyRightArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitBonusLeftArrow(x, y) ) {
                                renderer.penaltyLeftArrowColor = ColorPalette.PRESSED;
                            } else if ( renderer.hitStartButton(x, y) ) {
                                renderer.startButtonColor = ColorPalette.PRESSED;
                            }
                            break;
                        }

                        // The action depends only on where the finger is lifted, not on where the
                        // press began.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP: {
                            // The release clears the pressed tint whether or not anything was hit.
                            resetColors();
                            // Cycles partnerIndex 2 → 1 → 0 → 2 over the three names. A value
                            // outside 0..2 matches no branch and stays as it is.
                            if ( renderer.hitPartnerLeftArrow(x, y) ) {
                                if (renderer.partnerIndex == 2) { renderer.partnerIndex = 1; }
                                else if (renderer.partnerIndex == 1) { renderer.partnerIndex = 0; }
                                else if (renderer.partnerIndex == 0) { renderer.partnerIndex = 2; }

                                // The old sprite's slot is freed before the new one is created.
                                // After layout, the 16 sprites hold slots 0–15 in creation order,
                                // so freeing partnerValue's slot 3 makes it the lowest free slot
                                // and the new sprite takes it again. Without this, each tap would
                                // use up one of the 32 slots.
                                if (renderer.partnerValue != null) {
                                    renderer.textureSlotFree[renderer.partnerValue.textureId] = true;
                                }
                                // Partner names may be as wide as valueWidthWide (0.765 units),
                                // wider than the numeric values' 0.315.
                                renderer.partnerValue = renderer.createTextSprite(renderer.partnerNames[renderer.partnerIndex],
                                        renderer.valueFontSize, renderer.valueWidthWide, renderer.labelHeight);

                                // Repeats the placement rule from onSurfaceChanged. A narrow name
                                // goes in the standard 0.35-wide value column. A wider one is
                                // centred so that its right edge sits buttonOffset left of the
                                // right-hand arrow, and the left arrow moves outward.
                                // partnerRightArrowPos stays fixed.
                                if ( renderer.partnerValue.width < renderer.valueWidth ) {
                                    renderer.partnerLeftArrowPos[0] = LayoutUtils.remainingWidth(renderer.arrowWidth, 1.5f, (0.95f), 0.35f );
                                    renderer.partnerValuePos[0] = (0.95f ) - renderer.arrowWidth - 0.175f;
                                } else {
                                    renderer.partnerLeftArrowPos[0] = LayoutUtils.remainingWidth( renderer.buttonOffset, 2.0f, (0.95f) - 1.5f * renderer.arrowWidth, renderer.partnerValue.width );
                                    renderer.partnerValuePos[0] = (0.95f) - renderer.arrowWidth - renderer.buttonOffset - renderer.partnerValue.width / 2f;
                                }
                            } else if ( renderer.hitPartnerRightArrow(x, y) ) {
                                // Cycles partnerIndex 0 → 1 → 2 → 0; the rebuild and placement
                                // that follow match the left-arrow branch.
                                if (renderer.partnerIndex == 0) { renderer.partnerIndex = 1; }
                                else if (renderer.partnerIndex == 1) { renderer.partnerIndex = 2; }
                                else if (renderer.partnerIndex == 2) { renderer.partnerIndex = 0; }

                                if (renderer.partnerValue != null) {
                                    renderer.textureSlotFree[renderer.partnerValue.textureId] = true;
                                }
                                renderer.partnerValue = renderer.createTextSprite(renderer.partnerNames[renderer.partnerIndex],
                                        renderer.valueFontSize, renderer.valueWidthWide, renderer.labelHeight);

                                if ( renderer.partnerValue.width < renderer.valueWidth ) {
                                    renderer.partnerLeftArrowPos[0] = LayoutUtils.remainingWidth(renderer.arrowWidth, 1.5f, (0.95f), 0.35f );
                                    renderer.partnerValuePos[0] = (0.95f ) - renderer.arrowWidth - 0.175f;
                                } else {
                                    renderer.partnerLeftArrowPos[0] = LayoutUtils.remainingWidth( renderer.buttonOffset, 2.0f, (0.95f) - 1.5f * renderer.arrowWidth, renderer.partnerValue.width );
                                    renderer.partnerValuePos[0] = (0.95f) - renderer.arrowWidth - renderer.buttonOffset - renderer.partnerValue.width / 2f;
                                }
                            } else if ( renderer.hitWinRightArrow(x, y) ) {
                                // Steps the win threshold down: 500 → 400 → 300. At 300 nothing
                                // happens and no sprite is rebuilt. A stored value that is not an
                                // option passes the guard, matches neither branch, and only has
                                // its sprite rebuilt with the same number.
                                if (renderer.winPoint != winPointOptions[0]) {
                                    if (renderer.winPoint == winPointOptions[1]) {
                                        renderer.winPoint = winPointOptions[0];
                                    } else if (renderer.winPoint == winPointOptions[2]) {
                                        renderer.winPoint = winPointOptions[1];
                                    }
                                    if (renderer.winValue != null) {
                                        renderer.textureSlotFree[renderer.winValue.textureId] = true;
                                    }
                                    // Appending the int yields its decimal text, e.g. "400", which
                                    // is rendered into a fresh texture.
                                    renderer.winValue = renderer.createTextSprite(LayoutUtils.startBuilder("")
                                            .append(renderer.winPoint).toString(), renderer.valueFontSize, renderer.valueWidth, renderer.labelHeight);
                                }
                            } else if ( renderer.hitWinLeftArrow(x, y) ) {
                                // Steps the win threshold up: 300 → 400 → 500, and stops at 500.
                                if (renderer.winPoint != winPointOptions[2]) {
                                    if (renderer.winPoint == winPointOptions[1]) {
                                        renderer.winPoint = winPointOptions[2];
                                    } else if (renderer.winPoint == winPointOptions[0]) {
                                        renderer.winPoint = winPointOptions[1];
                                    }
                                    if (renderer.winValue != null) {
                                        renderer.textureSlotFree[renderer.winValue.textureId] = true;
                                    }
                                    renderer.winValue = renderer.createTextSprite(LayoutUtils.startBuilder("")
                                            .append(renderer.winPoint).toString(), renderer.valueFontSize, renderer.valueWidth, renderer.labelHeight);
                                }
                            } else if ( renderer.hitLoseRightArrow(x, y) ) {
                                // Moves the early-loss threshold from -200 to -300; at -300 the
                                // guard skips everything.
                                if (renderer.losePoint != losePointOptions[0]) {
                                    if (renderer.losePoint == losePointOptions[1]) {
                                        renderer.losePoint = losePointOptions[0];
                                    }
                                    if (renderer.loseValue != null) {
                                        renderer.textureSlotFree[renderer.loseValue.textureId] = true;
                                    }
                                    renderer.loseValue = renderer.createTextSprite(LayoutUtils.startBuilder("")
                                            .append(renderer.losePoint).toString(), renderer.valueFontSize, renderer.valueWidth, renderer.labelHeight);
                                }
                            } else if ( renderer.hitLoseLeftArrow(x, y) ) {
                                // Moves the early-loss threshold from -300 back to -200.
                                if (renderer.losePoint != losePointOptions[1]) {
                                    if (renderer.losePoint == losePointOptions[0]) {
                                        renderer.losePoint = losePointOptions[1];
                                    }
                                    if (renderer.loseValue != null) {
                                        renderer.textureSlotFree[renderer.loseValue.textureId] = true;
                                    }
                                    renderer.loseValue = renderer.createTextSprite(LayoutUtils.startBuilder("")
                                            .append(renderer.losePoint).toString(), renderer.valueFontSize, renderer.valueWidth, renderer.labelHeight);
                                }
                            } else if ( renderer.hitPointDiffRightArrow(x, y) ) {
                                // Point difference goes from 200 down to 100, with 100 as the
                                // floor.
                                if (renderer.pointDifference != pointDiffOptions[0]) {
                                    if (renderer.pointDifference == pointDiffOptions[1]) {
                                        renderer.pointDifference = pointDiffOptions[0];
                                    }
                                    if (renderer.pointDiffValue != null) {
                                        renderer.textureSlotFree[renderer.pointDiffValue.textureId] = true;
                                    }
                                    renderer.pointDiffValue = renderer.createTextSprite(LayoutUtils.startBuilder("")
                                            .append(renderer.pointDifference).toString(), renderer.valueFontSize, renderer.valueWidth, renderer.labelHeight);
                                }
                            } else if ( renderer.hitPointDiffLeftArrow(x, y) ) {
                                // Point difference goes from 100 up to 200, with 200 as the
                                // ceiling.
                                if (renderer.pointDifference != pointDiffOptions[1]) {
                                    if (renderer.pointDifference == pointDiffOptions[0]) {
                                        renderer.pointDifference = pointDiffOptions[1];
                                    }
                                    if (renderer.pointDiffValue != null) {
                                        renderer.textureSlotFree[renderer.pointDiffValue.textureId] = true;
                                    }
                                    renderer.pointDiffValue = renderer.createTextSprite(LayoutUtils.startBuilder("")
                                            .append(renderer.pointDifference).toString(), renderer.valueFontSize, renderer.valueWidth, renderer.labelHeight);
                                }
                            } else if ( renderer.hitCardsRightArrow(x, y) ) {
                                // Cards to pass step down 2 → 1 → 0.
                                if (renderer.cardsToPass != cardsToPassOptions[0]) {
                                    if (renderer.cardsToPass == cardsToPassOptions[1]) {
                                        renderer.cardsToPass = cardsToPassOptions[0];
                                    } else if (renderer.cardsToPass == cardsToPassOptions[2]) {
                                        renderer.cardsToPass = cardsToPassOptions[1];
                                    }
                                    if (renderer.cardsValue != null) {
                                        renderer.textureSlotFree[renderer.cardsValue.textureId] = true;
                                    }
                                    renderer.cardsValue = renderer.createTextSprite(LayoutUtils.startBuilder("")
                                            .append(renderer.cardsToPass).toString(), renderer.valueFontSize, renderer.valueWidth, renderer.labelHeight);
                                }
                            } else if ( renderer.hitCardsLeftArrow(x, y) ) {
                                // Cards to pass step up 0 → 1 → 2.
                                if (renderer.cardsToPass != cardsToPassOptions[2]) {
                                    if (renderer.cardsToPass == cardsToPassOptions[1]) {
                                        renderer.cardsToPass = cardsToPassOptions[2];
                                    } else if (renderer.cardsToPass == cardsToPassOptions[0]) {
                                        renderer.cardsToPass = cardsToPassOptions[1];
                                    }
                                    if (renderer.cardsValue != null) {
                                        renderer.textureSlotFree[renderer.cardsValue.textureId] = true;
                                    }
                                    renderer.cardsValue = renderer.createTextSprite(LayoutUtils.startBuilder("")
                                            .append(renderer.cardsToPass).toString(), renderer.valueFontSize, renderer.valueWidth, renderer.labelHeight);
                                }
                            } else if ( renderer.hitBonusRightArrow(x, y) ) {
                                // Bonus/penalty goes from 200 down to 100.
                                if (renderer.bonusPenalty != bonusPenaltyOptions[0]) {
                                    if (renderer.bonusPenalty == bonusPenaltyOptions[1]) {
                                        renderer.bonusPenalty = bonusPenaltyOptions[0];
                                    }
                                    if (renderer.bonusValue != null) {
                                        renderer.textureSlotFree[renderer.bonusValue.textureId] = true;
                                    }
                                    renderer.bonusValue = renderer.createTextSprite(LayoutUtils.startBuilder("")
                                            .append(renderer.bonusPenalty).toString(), renderer.valueFontSize, renderer.valueWidth, renderer.labelHeight);
                                }
                            } else if ( renderer.hitBonusLeftArrow(x, y) ) {
                                // Bonus/penalty goes from 100 up to 200.
                                if (renderer.bonusPenalty != bonusPenaltyOptions[1]) {
                                    if (renderer.bonusPenalty == bonusPenaltyOptions[0]) {
                                        renderer.bonusPenalty = bonusPenaltyOptions[1];
                                    }
                                    if (renderer.bonusValue != null) {
                                        renderer.textureSlotFree[renderer.bonusValue.textureId] = true;
                                    }
                                    renderer.bonusValue = renderer.createTextSprite(LayoutUtils.startBuilder("")
                                            .append(renderer.bonusPenalty).toString(), renderer.valueFontSize, renderer.valueWidth, renderer.labelHeight);
                                }
                            } else if ( renderer.hitStartButton(x, y) ) {
                                // Save Threshold Settings
                                SharedPreferences sharedPref = getSharedPreferences("sharedPreferences_spades", Context.MODE_PRIVATE);
                                // Uses the keys onCreate reads, so these choices become the next
                                // defaults. commit writes synchronously, so the values are stored
                                // before this screen finishes.
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putInt("sharedPreferences_spades_winPoint", renderer.winPoint);
                                editor.putInt("sharedPreferences_spades_losePoint", renderer.losePoint);
                                editor.putInt("sharedPreferences_spades_pointDifferenceToBlindNil", renderer.pointDifference);
                                editor.putInt("sharedPreferences_spades_numberOfCardsToPassOnBlindNil", renderer.cardsToPass);
                                editor.putInt("sharedPreferences_spades_bonusPenaltyOfBlindNil", renderer.bonusPenalty);
                                editor.commit();

                                // Start the game with the chosen settings
                                Intent intent = new Intent(GameActivity.this, SpadesGameActivity.class);
                                // partnerOfGroupOwner is the index into partnerNames (0..2), not
                                // the name itself.
                                intent.putExtra("isThisTheGroupOwner", true);
                                intent.putExtra("partnerOfGroupOwner", renderer.partnerIndex);
                                intent.putExtra("thresholdForGameOverWin", renderer.winPoint);
                                intent.putExtra("thresholdForGameOverLose", renderer.losePoint);
                                intent.putExtra("pointDifferenceToBeAbleToBlindNil", renderer.pointDifference);
                                intent.putExtra("numberOfCardsToBePassed", renderer.cardsToPass);
                                intent.putExtra("bonusForBlindNil", renderer.bonusPenalty);
                                startActivity(intent);
                                // Closing this screen means Back from the game does not return to
                                // the settings.
                                finish();
                            }
                            break;
                        }
                    }
                }
            });

            return true;
        }

        /**
         * Restores the tint of all thirteen buttons. It is called at the start of every down, move
         * and up event, before at most one button is tinted as pressed again.
         */
        private void resetColors() {
            renderer.partnerLeftArrowColor = ColorPalette.WHITE;
            renderer.partnerRightArrowColor = ColorPalette.WHITE;
            renderer.winRightArrowColor = ColorPalette.WHITE;
            renderer.winLeftArrowColor = ColorPalette.WHITE;
            renderer.loseRightArrowColor = ColorPalette.WHITE;
            renderer.loseLeftArrowColor = ColorPalette.WHITE;
            renderer.pointDiffRightArrowColor = ColorPalette.WHITE;
            renderer.pointDiffLeftArrowColor = ColorPalette.WHITE;
            renderer.cardsRightArrowColor = ColorPalette.WHITE;
            renderer.cardsLeftArrowColor = ColorPalette.WHITE;
            renderer.penaltyRightArrowColor = ColorPalette.WHITE;
            renderer.penaltyLeftArrowColor = ColorPalette.WHITE;
            renderer.startButtonColor = ColorPalette.WHITE;
        }
    }

    // -------------------------------------------------------------------------
    // Renderer
    // -------------------------------------------------------------------------

    public static class GameRenderer implements GLSurfaceView.Renderer {

        // Static
        public static float headerScale = 0.2f;                          // Header Scale
        /**
         * rowGap, footerGap, headerScale, labelHeight and labelWidth hold only starting values:
         * onSurfaceChanged overwrites all five from the aspect ratio. Because they are static,
         * every renderer instance shares them.
         */
        public static float rowGap = 0.05f;                              // row gap
        public static float footerGap = 0.05f;                           // footer gap
        public static float labelHeight = 0.2f;                          // Label Height
        public static float labelWidth = 1.1f;                           // Max width of Settings Labels
        /**
         * 0.315 units, 90% of the 0.35-unit slot that the layout leaves for each value between its
         * two arrows.
         */
        public static float valueWidth = 0.9f * 0.35f;                   // Max width of Settings Values
        /**
         * (0.35 - 0.315) / 2 = 0.0175 units of margin on each side of a value inside its slot.
         */
        public static float buttonOffset = (0.35f - valueWidth) / 2f;    // Gap between buttons and values
        /**
         * 0.8 - 2 × 0.0175 = 0.765 units, the width a partner name may take before its text is
         * scaled down.
         */
        public static float valueWidthWide = 0.8f - buttonOffset * 2f;   // Max width of Partner's Name
        /**
         * Values use 25 while labels are created at 27 in onSurfaceChanged.
         */
        private static float valueFontSize = 25.0f;                      // Font Size for Settings Values

        /**
         * Each sprite owns one texture slot from textureSlotFree, taken when it is created. A
         * replaced sprite must give its slot back, as the touch handler does.
         */
        public Sprite backgroundSprite;
        public Sprite titleSprite;
        public Sprite partnerLabel;
        public Sprite partnerValue;
        public Sprite winLabel;
        public Sprite winValue;
        public Sprite loseLabel;
        public Sprite loseValue;
        public Sprite pointDiffLabel;
        public Sprite pointDiffValue;
        public Sprite cardsLabel;
        public Sprite cardsValue;
        public Sprite bonusLabel;
        public Sprite bonusValue;
        /**
         * One arrow texture is drawn at all twelve arrow positions, with a rotation chosen per
         * position in onDrawFrame.
         */
        public Sprite arrowButton;
        public Sprite startButton;

        // Init
        public float aspectRatio = 1.0f;

        // Button sizes
        public float arrowWidth;
        /**
         * Copied from the arrow sprite once it is loaded; the hit tests use it for the arrows'
         * vertical extent.
         */
        public float arrowHeight;
        /**
         * Set from the aspect ratio in onSurfaceChanged. It sizes the start button image and,
         * through fixed ratios, the arrow width and the header height.
         */
        public float startButtonWidth;

        // -------------------------------------------------------------------------
        // Fields
        // -------------------------------------------------------------------------

        // GL Common Interface
        public final float[] modelMatrix = new float[16];
        /**
         * Scratch matrix that each draw call overwrites with projection × translation (× rotation)
         * before uploading it.
         */
        public final float[] mvpMatrix = new float[16];
        /**
         * Fixed orthographic projection built in the constructor from aspectRatio.
         */
        public final float[] projectionMatrix = new float[16];
        /**
         * Program built in onSurfaceCreated. The uniform and attribute locations below belong to
         * it and are looked up again with each new context.
         */
        public int shaderProgram;
        public int uMatrixLocation;
        public int uColorLocation;
        public int uTextureLocation;
        public int aPositionLocation;
        public int aTexCoordLocation;
        /**
         * true means free. allocateTextureSlot hands out the lowest free index, and textureIds
         * maps that index to the GL texture TextureLoader returns.
         */
        public boolean[] textureSlotFree = new boolean[32];
        public int[] textureIds = new int[32];

        // Colors
        public float[] partnerLeftArrowColor = ColorPalette.WHITE;
        /**
         * These hold references to the palette arrays. The touch handler swaps references and
         * never writes elements, so writing into an element here would change the shared palette
         * array itself.
         */
        public float[] partnerRightArrowColor = ColorPalette.WHITE;
        public float[] winRightArrowColor = ColorPalette.WHITE;
        public float[] winLeftArrowColor = ColorPalette.WHITE;
        public float[] loseRightArrowColor = ColorPalette.WHITE;
        public float[] loseLeftArrowColor = ColorPalette.WHITE;
        public float[] pointDiffRightArrowColor = ColorPalette.WHITE;
        public float[] pointDiffLeftArrowColor = ColorPalette.WHITE;
        public float[] cardsRightArrowColor = ColorPalette.WHITE;
        public float[] cardsLeftArrowColor = ColorPalette.WHITE;
        public float[] penaltyRightArrowColor = ColorPalette.WHITE;
        public float[] penaltyLeftArrowColor = ColorPalette.WHITE;
        public float[] startButtonColor = ColorPalette.WHITE;

        // Threshold Values
        public int partnerIndex = 1;
        /**
         * Placeholders: the constructor overwrites the five thresholds with the values onCreate
         * read. partnerIndex starts at 1, the middle name.
         */
        public int winPoint = 500;
        public int losePoint = -200;
        public int pointDifference = 100;
        public int cardsToPass = 1;
        public int bonusPenalty = 200;
        /**
         * Sprite centres in GL units, [0] for x and [1] for y. They stay null until
         * onSurfaceChanged runs, and the hit tests return false while they are null.
         */
        public float[] partnerLeftArrowPos;
        public float[] partnerRightArrowPos;
        public float[] partnerValuePos;
        public float[] partnerLabelPos;
        public float[] winRightArrowPos;
        public float[] winLeftArrowPos;
        public float[] winValuePos;
        public float[] winLabelPos;
        public float[] loseRightArrowPos;
        public float[] loseLeftArrowPos;
        public float[] loseValuePos;
        public float[] loseLabelPos;
        public float[] pointDiffRightArrowPos;
        public float[] pointDiffLeftArrowPos;
        public float[] pointDiffValuePos;
        public float[] pointDiffLabelPos;
        public float[] cardsRightArrowPos;
        public float[] cardsLeftArrowPos;
        public float[] cardsValuePos;
        public float[] cardsLabelPos;
        public float[] penaltyRightArrowPos;
        public float[] penaltyLeftArrowPos;
        public float[] bonusValuePos;
        public float[] bonusLabelPos;
        public float[] startButtonPos;
        public float[] titlePos;

        // Activity
        public Activity activity;

        // Viewport
        public int screenWidth;
        /**
         * Taken from the application's stored screen size, not from the surface. createTextSprite
         * uses screenWidth to convert pixels to GL units.
         */
        public int screenHeight;

        // Partner
        public String[] partnerNames;

        // Layout
        public boolean layoutDone = false;

        // -------------------------------------------------------------------------
        // Constructor
        // -------------------------------------------------------------------------

        public GameRenderer(Activity activity, String[] names, int wpo, int lpo, int pdo, int cpo, int bpo) {
            // Stores the names and thresholds and fixes the projection. No GL call happens here,
            // since this runs on the UI thread before a context exists.
            this.activity = activity;
            partnerNames = names;
            winPoint = wpo;
            losePoint = lpo;
            pointDifference = pdo;
            cardsToPass = cpo;
            bonusPenalty = bpo;

            // The array must hold at least width at [0] and height at [1].
            int[] dim = ((ThisApp) activity.getApplicationContext()).screenSize;
            screenWidth  = dim[0];
            screenHeight = dim[1];
            // Example: a 1080×1920 screen gives 1.7778. The projection then maps x from -1 to 1
            // and y from -1.7778 to 1.7778, so one GL unit covers the same number of pixels on
            // both axes.
            aspectRatio = (float) screenHeight / (float) screenWidth;

            // Projection and identity model matrices
            Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -aspectRatio, aspectRatio, -1.0f, 1.0f);
            // modelMatrix is reset to identity here. The draw methods build their matrix from
            // projectionMatrix directly.
            Matrix.setIdentityM(modelMatrix, 0);

        }

        // -------------------------------------------------------------------------
        // Main Render
        // -------------------------------------------------------------------------

        @Override
        public void onDrawFrame(GL10 glUnused) {

            // Clear the Rendering Surface
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Drawn in order, background first and the start button last, so each later sprite
            // covers earlier ones where they overlap. Every sprite and position below comes from
            // onSurfaceChanged, which GLSurfaceView runs before the first frame.
            drawSprite(backgroundSprite, ColorPalette.WHITE, 0.0f, 0.0f);
            drawSprite(titleSprite, ColorPalette.WHITE, titlePos[0], titlePos[1]);
            drawSprite(partnerLabel, ColorPalette.WHITE, partnerLabelPos[0], partnerLabelPos[1]);
            drawSprite(partnerValue, ColorPalette.WHITE, partnerValuePos[0], partnerValuePos[1]);
            // The partner arrows are turned ±90°, so the partner hit tests swap arrowWidth and
            // arrowHeight.
            drawRotatedSprite(arrowButton, partnerLeftArrowColor, partnerLeftArrowPos[0], partnerLeftArrowPos[1], 90.0f, 0f, 0f, 1f);
            drawRotatedSprite(arrowButton, partnerRightArrowColor, partnerRightArrowPos[0], partnerRightArrowPos[1], -90.0f, 0f, 0f, 1f);
            drawSprite(winLabel, ColorPalette.WHITE, winLabelPos[0], winLabelPos[1]);
            drawSprite(winValue, ColorPalette.WHITE, winValuePos[0], winValuePos[1]);
            // In every threshold row the "right" arrow is turned 180° and the "left" arrow is
            // drawn as loaded. Both reuse the single arrowButton texture.
            drawRotatedSprite(arrowButton, winRightArrowColor, winRightArrowPos[0], winRightArrowPos[1], 180.0f, 0f, 0f, 1f);
            drawSprite(arrowButton, winLeftArrowColor, winLeftArrowPos[0], winLeftArrowPos[1]);
            drawSprite(loseLabel, ColorPalette.WHITE, loseLabelPos[0], loseLabelPos[1]);
            drawSprite(loseValue, ColorPalette.WHITE, loseValuePos[0], loseValuePos[1]);
            drawRotatedSprite(arrowButton, loseRightArrowColor, loseRightArrowPos[0], loseRightArrowPos[1], 180.0f, 0f, 0f, 1f);
            drawSprite(arrowButton, loseLeftArrowColor, loseLeftArrowPos[0], loseLeftArrowPos[1]);
            drawSprite(pointDiffLabel, ColorPalette.WHITE, pointDiffLabelPos[0], pointDiffLabelPos[1]);
            drawSprite(pointDiffValue, ColorPalette.WHITE, pointDiffValuePos[0], pointDiffValuePos[1]);
            drawRotatedSprite(arrowButton, pointDiffRightArrowColor, pointDiffRightArrowPos[0], pointDiffRightArrowPos[1], 180.0f, 0f, 0f, 1f);
            drawSprite(arrowButton, pointDiffLeftArrowColor, pointDiffLeftArrowPos[0], pointDiffLeftArrowPos[1]);
            drawSprite(cardsLabel, ColorPalette.WHITE, cardsLabelPos[0], cardsLabelPos[1]);
            drawSprite(cardsValue, ColorPalette.WHITE, cardsValuePos[0], cardsValuePos[1]);
            drawRotatedSprite(arrowButton, cardsRightArrowColor, cardsRightArrowPos[0], cardsRightArrowPos[1], 180.0f, 0f, 0f, 1f);
            drawSprite(arrowButton, cardsLeftArrowColor, cardsLeftArrowPos[0], cardsLeftArrowPos[1]);
            drawSprite(bonusLabel, ColorPalette.WHITE, bonusLabelPos[0], bonusLabelPos[1]);
            drawSprite(bonusValue, ColorPalette.WHITE, bonusValuePos[0], bonusValuePos[1]);
            drawRotatedSprite(arrowButton, penaltyRightArrowColor, penaltyRightArrowPos[0], penaltyRightArrowPos[1], 180.0f, 0f, 0f, 1f);
            drawSprite(arrowButton, penaltyLeftArrowColor, penaltyLeftArrowPos[0], penaltyLeftArrowPos[1]);
            // The start button's tint is the only non-arrow tint the touch handler changes.
            drawSprite(startButton, startButtonColor, startButtonPos[0], startButtonPos[1]);

        }

        /**
         * Sets the viewport on every call. The layout and texture work below runs once per GL
         * context, guarded by layoutDone.
         */
        @Override
        public void onSurfaceChanged(GL10 glUnused, int width, int height) {

            // Set Viewport Rect
            GLES20.glViewport(0, 0, width, height);

            // Later surface changes within the same context keep the existing sprites, slots and
            // positions.
            if ( layoutDone ) { return; }

            // Button Width and Label Width
            if (aspectRatio <= 1.0f) {
                startButtonWidth = 0.5f;
            } else if (aspectRatio > 2.0f) {
                startButtonWidth = 0.65f;
            } else {
                startButtonWidth = 0.35f + (aspectRatio * 0.15f);
            }
            // Example with aspectRatio 1.7778: startButtonWidth = 0.35 + 0.2667 = 0.6167,
            // arrowWidth = 0.2035, headerScale = 0.2158. The middle formula meets the fixed values
            // at both ends (0.5 at 1.0, 0.65 at 2.0).
            arrowWidth = startButtonWidth * 0.33f;
            headerScale = startButtonWidth * 0.35f;
            labelWidth = LayoutUtils.remainingWidth( arrowWidth, 2f, 1.875f, 0.35f );
            // Same pattern for row height: 0.175 at ratio 1 up to 0.35 at ratio 2. For example,
            // 1.7778 gives 0.3111, and so rowGap and footerGap are 0.0778.
            if (aspectRatio <= 1.0f) {
                labelHeight = 0.175f;
            } else if (aspectRatio > 2.0f) {
                labelHeight = 0.35f;
            } else {
                labelHeight = 0.175f * aspectRatio;
            }
            rowGap = labelHeight * 0.25f;
            footerGap = labelHeight * 0.25f;

            // Init Texture Slots
            for (int i = 0; i < textureSlotFree.length; i++) {
                // Frees all 32 slots before the sprites below claim slots 0–15 in creation order.
                // A new context has no live textures, so earlier claims no longer hold.
                textureSlotFree[i] = true;
            }

            // Each asset stream is closed right after its sprite is decoded from it.
            AssetManager am = activity.getAssets();
            InputStream istr;
            try {
                // Static Sprites
                istr = am.open("common/wooden-background.jpg");
                // The background takes slot 0 and the title slot 1; labels and values alternate
                // after them in the order listed.
                backgroundSprite = createBackgroundSprite(istr);
                istr.close();
                titleSprite = createTitleSprite();
                // Labels are limited to labelWidth and values to valueWidth (partner names to
                // valueWidthWide). All are limited to labelHeight; text larger than that is scaled
                // down to fit.
                partnerLabel = createTextSprite("Your Partner:", 27.0f, labelWidth, labelHeight);
                partnerValue = createTextSprite(partnerNames[partnerIndex], valueFontSize, valueWidthWide, labelHeight);
                winLabel = createTextSprite("Win by Passing over:", 27.0f, labelWidth, labelHeight);
                winValue = createTextSprite("" + winPoint, valueFontSize, valueWidth, labelHeight);
                loseLabel = createTextSprite("Early Loss by Dropping below:", 27.0f, labelWidth, labelHeight);
                loseValue = createTextSprite("" + losePoint, valueFontSize, valueWidth, labelHeight);
                pointDiffLabel = createTextSprite("Point Difference to Blind Nil:", 27.0f, labelWidth, labelHeight);
                pointDiffValue = createTextSprite("" + pointDifference, valueFontSize, valueWidth, labelHeight);
                cardsLabel = createTextSprite("Cards to Pass on Blind Nil:", 27.0f, labelWidth, labelHeight);
                cardsValue = createTextSprite("" + cardsToPass, valueFontSize, valueWidth, labelHeight);
                bonusLabel = createTextSprite("Bonus/Penalty of Blind Nil:", 27.0f, labelWidth, labelHeight);
                bonusValue = createTextSprite("" + bonusPenalty, valueFontSize, valueWidth, labelHeight);
                istr = am.open("common/arrow-button.png");
                // The arrow's height follows the image's proportions at arrowWidth; arrowHeight is
                // then read from it.
                arrowButton = createImageSprite(istr, arrowWidth);
                istr.close();
                istr = am.open("common/start-button.png");
                startButton = createImageSprite(istr, startButtonWidth);
                istr.close();
            } catch (IOException e) {
            }
            arrowHeight = arrowButton.height;

            titlePos = new float[2];
            titlePos[0] = 0.0f;
            // Puts the banner's top edge exactly at the top of the projection (y = aspectRatio).
            titlePos[1] = (aspectRatio) - (titleSprite.height / 2f);
            partnerLabelPos = new float[2];
            // Each label is left-aligned: its centre is half its width to the right of x = -0.95.
            partnerLabelPos[0] = (-0.95f) + (partnerLabel.width / 2f);
            // The first row's centre sits below the banner by rowGap plus half a row.
            partnerLabelPos[1] = (aspectRatio - titleSprite.height - rowGap) - (labelHeight / 2f);
            // A partner name no wider than valueWidth uses the same value column as the numbers. A
            // wider one is placed by its own width so that it clears the right-hand arrow.
            if ( partnerValue.width <= valueWidth ) {
                partnerLeftArrowPos = new float[2];
                partnerLeftArrowPos[0] = LayoutUtils.remainingWidth(arrowWidth, 1.5f, (0.95f), 0.35f );
                partnerLeftArrowPos[1] = partnerLabelPos[1];
                partnerValuePos = new float[2];
                partnerValuePos[0] = (0.95f ) - arrowWidth - 0.175f;
                partnerValuePos[1] = partnerLabelPos[1];
            } else {
                partnerLeftArrowPos = new float[2];
                partnerLeftArrowPos[0] = LayoutUtils.remainingWidth( buttonOffset, 2.0f, (0.95f) - 1.5f * arrowWidth, partnerValue.width );
                partnerLeftArrowPos[1] = partnerLabelPos[1];
                partnerValuePos = new float[2];
                partnerValuePos[0] = (0.95f) - arrowWidth - buttonOffset - partnerValue.width / 2f;
                partnerValuePos[1] = partnerLabelPos[1];
            }
            partnerRightArrowPos = new float[2];
            // The right edge of the rightmost arrow lies on x = 0.95, the mirror of the labels'
            // left margin.
            partnerRightArrowPos[0] = (0.95f) - (arrowWidth / 2f);
            partnerRightArrowPos[1] = partnerLabelPos[1];
            winLabelPos = new float[2];
            winLabelPos[0] = (-0.95f) + (winLabel.width / 2f);
            // Rows are exactly labelHeight apart, with no extra gap between rows.
            winLabelPos[1] = partnerLabelPos[1] - labelHeight;
            winRightArrowPos = new float[2];
            // Lays out the arrow–value–arrow group from the right. With arrowWidth 0.2035: the
            // left arrow is at 0.8483, the value at 0.5715 and this arrow at 0.95 - 0.3053 - 0.35
            // = 0.2947. That leaves a 0.35-wide slot from 0.3965 to 0.7465 centred on the value.
            winRightArrowPos[0] = (0.95f) - (3f * arrowWidth / 2f) - 0.35f;
            winRightArrowPos[1] = winLabelPos[1];
            winValuePos = new float[2];
            winValuePos[0] = (0.95f) - arrowWidth - 0.175f;
            winValuePos[1] = winLabelPos[1];
            winLeftArrowPos = new float[2];
            winLeftArrowPos[0] = (0.95f) - (arrowWidth / 2f);
            winLeftArrowPos[1] = winLabelPos[1];
            loseLabelPos = new float[2];
            loseLabelPos[0] = (-0.95f) + (loseLabel.width / 2f);
            loseLabelPos[1] = winLabelPos[1] - labelHeight;
            loseRightArrowPos = new float[2];
            // The lower rows copy the win row's x positions, so all arrows and values line up in
            // columns.
            loseRightArrowPos[0] = winRightArrowPos[0];
            loseRightArrowPos[1] = loseLabelPos[1];
            loseValuePos = new float[2];
            loseValuePos[0] = winValuePos[0];
            loseValuePos[1] = loseLabelPos[1];
            loseLeftArrowPos = new float[2];
            loseLeftArrowPos[0] = winLeftArrowPos[0];
            loseLeftArrowPos[1] = loseLabelPos[1];
            pointDiffLabelPos = new float[2];
            pointDiffLabelPos[0] = (-0.95f) + (pointDiffLabel.width / 2f);
            pointDiffLabelPos[1] = loseLabelPos[1] - labelHeight;
            pointDiffRightArrowPos = new float[2];
            pointDiffRightArrowPos[0] = winRightArrowPos[0];
            pointDiffRightArrowPos[1] = pointDiffLabelPos[1];
            pointDiffValuePos = new float[2];
            pointDiffValuePos[0] = winValuePos[0];
            pointDiffValuePos[1] = pointDiffLabelPos[1];
            pointDiffLeftArrowPos = new float[2];
            pointDiffLeftArrowPos[0] = winLeftArrowPos[0];
            pointDiffLeftArrowPos[1] = pointDiffLabelPos[1];
            cardsLabelPos = new float[2];
            cardsLabelPos[0] = (-0.95f) + (cardsLabel.width / 2f);
            cardsLabelPos[1] = pointDiffLabelPos[1] - labelHeight;
            cardsRightArrowPos = new float[2];
            cardsRightArrowPos[0] = winRightArrowPos[0];
            cardsRightArrowPos[1] = cardsLabelPos[1];
            cardsValuePos = new float[2];
            cardsValuePos[0] = winValuePos[0];
            cardsValuePos[1] = cardsLabelPos[1];
            cardsLeftArrowPos = new float[2];
            cardsLeftArrowPos[0] = winLeftArrowPos[0];
            cardsLeftArrowPos[1] = cardsLabelPos[1];
            bonusLabelPos = new float[2];
            bonusLabelPos[0] = (-0.95f) + (bonusLabel.width / 2f);
            bonusLabelPos[1] = cardsLabelPos[1] - labelHeight;
            penaltyRightArrowPos = new float[2];
            penaltyRightArrowPos[0] = winRightArrowPos[0];
            penaltyRightArrowPos[1] = bonusLabelPos[1];
            bonusValuePos = new float[2];
            bonusValuePos[0] = winValuePos[0];
            bonusValuePos[1] = bonusLabelPos[1];
            penaltyLeftArrowPos = new float[2];
            penaltyLeftArrowPos[0] = winLeftArrowPos[0];
            penaltyLeftArrowPos[1] = bonusLabelPos[1];
            startButtonPos = new float[2];
            startButtonPos[0] = 0.0f;
            // The bonus row's bottom edge, minus footerGap, minus startButtonWidth / 4. That last
            // term is half of a button assumed to be half as tall as it is wide, the same extent
            // hitStartButton uses.
            startButtonPos[1] = (bonusLabelPos[1] - (labelHeight / 2f)) - footerGap - (startButtonWidth / 4f);

            // Set last, so the layout is redone on the next call if anything above throws.
            layoutDone = true;
        }

        /**
         * Runs on the GL thread for each new context, before onSurfaceChanged. Everything it sets
         * is reset because GL objects from an earlier context are gone.
         */
        @Override
        public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
            // A new context has no textures, so the next surface change must load them again.
            layoutDone = false;

            // Each vertex's position is multiplied by u_Matrix, and its texture coordinate passes
            // through unchanged to the fragment stage.
            final String vertexShader =
                    "uniform mat4 u_Matrix;\n\n" +
                            "attribute vec4 a_Position;  \n" +
                            "attribute vec2 a_TextureCoordinates;\n\n" +
                            "varying vec2 v_TextureCoordinates;\n\n" +
                            "void main()                    \n" +
                            "{                            \n" +
                            "    v_TextureCoordinates = a_TextureCoordinates;\t  \t  \n" +
                            "    gl_Position = u_Matrix * a_Position;    \n" +
                            "}";

            // The texel is multiplied by u_Color, which is how the tint arrays such as the pressed
            // colour change a button's look.
            final String fragmentShader =
                    "precision mediump float; \n" +
                            "      \t \t\t\t\t\n" +
                            "uniform sampler2D u_TextureUnit;\n" +
                            "uniform vec4 u_Color;\n\n" +
                            "varying vec2 v_TextureCoordinates;      \t   \t\t\t\t\t\t\t\t\n" +
                            "  \n" +
                            "void main() {\n" +
                            "    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n" +
                            "}";

            // Set up the GL state (cull face, depth test, blending) and compile the shader program
            shaderProgram = LayoutUtils.createProgram(0f, 0f, 0f, 0f, 2884, 2929, 3042, 770, 771, vertexShader, fragmentShader);
            // These names must match the identifiers in the shader sources above. Renaming one
            // side without the other gives -1 locations.
            uMatrixLocation = GLES20.glGetUniformLocation(shaderProgram, "u_Matrix");
            uColorLocation = GLES20.glGetUniformLocation(shaderProgram, "u_Color");
            uTextureLocation = GLES20.glGetUniformLocation(shaderProgram, "u_TextureUnit");
            aPositionLocation = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
            aTexCoordLocation = GLES20.glGetAttribLocation(shaderProgram, "a_TextureCoordinates");

        }

        // Used to handle hit detection for Bonus Right Arrow
        public boolean hitBonusRightArrow(float x, float y) {
            // Positions are null and the arrow sprite is unset until onSurfaceChanged, so touches
            // arriving before layout miss every arrow instead of failing.
            if (arrowButton == null || penaltyRightArrowPos == null) {
                return false;
            }
            // Box test centred on the arrow: half-widths arrowWidth/2 across and arrowHeight/2
            // down. The strict < means a touch exactly on an edge misses.
            return (Math.abs(x - penaltyRightArrowPos[0]) < (arrowWidth / 2f) && Math.abs(y - penaltyRightArrowPos[1]) < (arrowHeight / 2f));
        }

        // Used to handle hit detection for Bonus Left Arrow
        public boolean hitBonusLeftArrow(float x, float y) {
            if (arrowButton == null || penaltyLeftArrowPos == null) {
                return false;
            }
            return (Math.abs(x - penaltyLeftArrowPos[0]) < (arrowWidth / 2f) && Math.abs(y - penaltyLeftArrowPos[1]) < (arrowHeight / 2f));
        }

        // Used to handle hit detection for losePoint Right Arrow
        public boolean hitLoseRightArrow(float x, float y) {
            if (arrowButton == null || loseRightArrowPos == null) {
                return false;
            }
            // Same box as the other upright arrows, centred on the lose row's arrow that is drawn
            // left of the value.
            return (Math.abs(x - loseRightArrowPos[0]) < (arrowWidth / 2f) && Math.abs(y - loseRightArrowPos[1]) < (arrowHeight / 2f));
        }

        // Used to handle hit detection for loseLeft Arrow
        public boolean hitLoseLeftArrow(float x, float y) {
            if (arrowButton == null || loseLeftArrowPos == null) {
                return false;
            }
            return (Math.abs(x - loseLeftArrowPos[0]) < (arrowWidth / 2f) && Math.abs(y - loseLeftArrowPos[1]) < (arrowHeight / 2f));
        }

        // Used to handle hit detection for Cards Right Arrow
        public boolean hitCardsRightArrow(float x, float y) {
            if (arrowButton == null || cardsRightArrowPos == null) {
                return false;
            }
            // The cards row shares its x positions with the win row, so only the y of the box
            // differs.
            return (Math.abs(x - cardsRightArrowPos[0]) < (arrowWidth / 2f) && Math.abs(y - cardsRightArrowPos[1]) < (arrowHeight / 2f));
        }

        // Used to handle hit detection for cardsLeft Arrow
        public boolean hitCardsLeftArrow(float x, float y) {
            if (arrowButton == null || cardsLeftArrowPos == null) {
                return false;
            }
            return (Math.abs(x - cardsLeftArrowPos[0]) < (arrowWidth / 2f) && Math.abs(y - cardsLeftArrowPos[1]) < (arrowHeight / 2f));
        }

        // Used to handle hit detection for partner Left Arrow (rotated, so width and height swap)
        public boolean hitPartnerLeftArrow(float x, float y) {
            if (arrowButton == null || partnerLeftArrowPos == null) {
                return false;
            }
            // The arrow is drawn turned 90°, so its horizontal extent is arrowHeight and its
            // vertical extent is arrowWidth.
            return (Math.abs(x - partnerLeftArrowPos[0]) < (arrowHeight / 2f) && Math.abs(y - partnerLeftArrowPos[1]) < (arrowWidth / 2f));
        }

        // Used to handle hit detection for partner Right Arrow (rotated, so width and height swap)
        public boolean hitPartnerRightArrow(float x, float y) {
            if (arrowButton == null || partnerRightArrowPos == null) {
                return false;
            }
            return (Math.abs(x - partnerRightArrowPos[0]) < (arrowHeight / 2f) && Math.abs(y - partnerRightArrowPos[1]) < (arrowWidth / 2f));
        }
        // Used to handle hit detection for pointDiff Right Arrow
        public boolean hitPointDiffRightArrow(float x, float y) {
            if (arrowButton == null || pointDiffRightArrowPos == null) {
                return false;
            }
            // Uses the same upright-arrow box as the win, lose, cards and bonus rows.
            return (Math.abs(x - pointDiffRightArrowPos[0]) < (arrowWidth / 2f) && Math.abs(y - pointDiffRightArrowPos[1]) < (arrowHeight / 2f));
        }

        // Used to handle hit detection for pointDiff Left Arrow
        public boolean hitPointDiffLeftArrow(float x, float y) {
            if (arrowButton == null || pointDiffLeftArrowPos == null) {
                return false;
            }
            return (Math.abs(x - pointDiffLeftArrowPos[0]) < (arrowWidth / 2f) && Math.abs(y - pointDiffLeftArrowPos[1]) < (arrowHeight / 2f));
        }

        // Used to handle hit detection for Start Button
        public boolean hitStartButton(float x, float y) {
            if (startButton == null || startButtonPos == null) {
                return false;
            }
            // Half-height is startButtonWidth / 4. This treats the button as twice as wide as
            // tall, matching how onSurfaceChanged spaces it, whatever the image's actual
            // proportions.
            return (Math.abs(x - startButtonPos[0]) < (startButtonWidth / 2f) && Math.abs(y - startButtonPos[1]) < (startButtonWidth / 4f));
        }

        // Used to handle hit detection for winRight Arrow
        public boolean hitWinRightArrow(float x, float y) {
            if (arrowButton == null || winRightArrowPos == null) {
                return false;
            }
            // Checked third in the touch handler's chains, after the two partner arrows.
            return (Math.abs(x - winRightArrowPos[0]) < (arrowWidth / 2f) && Math.abs(y - winRightArrowPos[1]) < (arrowHeight / 2f));
        }

        // Used to handle hit detection for winLeft Arrow
        public boolean hitWinLeftArrow(float x, float y) {
            if (arrowButton == null || winLeftArrowPos == null) {
                return false;
            }
            return (Math.abs(x - winLeftArrowPos[0]) < (arrowWidth / 2f) && Math.abs(y - winLeftArrowPos[1]) < (arrowHeight / 2f));
        }

        // -------------------------------------------------------------------------
        // Sprite Creation
        // -------------------------------------------------------------------------

        public final Sprite createBackgroundSprite(InputStream istr) {

            // Builds a quad that covers the whole projection, x from -1 to 1 and y from
            // -aspectRatio to aspectRatio. It is drawn at (0, 0), so the image is stretched to
            // fill the screen whatever its own proportions.
            Sprite s = new Sprite();

            // Create bitmap
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Turning off density scaling keeps the decoded bitmap at the asset's pixel size.
            opts.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(istr, null, opts);

            // Assign Vertices
            float backVertexData[] = new float[24];
            // 24 floats make 6 vertices of (x, y, s, t), forming two triangles: bottom-left,
            // bottom-right, top-right and bottom-left, top-right, top-left. t is 1 at the bottom
            // and 0 at the top because bitmap row 0 is the image's top.
            backVertexData[0] = -1.0f;
            backVertexData[1] = 0.0f - (aspectRatio);
            backVertexData[2] = 0.0f;
            backVertexData[3] = 1.0f;
            backVertexData[4] = 1.0f;
            backVertexData[5] = 0.0f - (aspectRatio);
            backVertexData[6] = 1.0f;
            backVertexData[7] = 1.0f;
            backVertexData[8] = 1.0f;
            backVertexData[9] = (aspectRatio);
            backVertexData[10] = 1.0f;
            backVertexData[11] = 0.0f;
            backVertexData[12] = -1.0f;
            backVertexData[13] = 0.0f - (aspectRatio);
            backVertexData[14] = 0.0f;
            backVertexData[15] = 1.0f;
            backVertexData[16] = 1.0f;
            backVertexData[17] = (aspectRatio);
            backVertexData[18] = 1.0f;
            backVertexData[19] = 0.0f;
            backVertexData[20] = -1.0f;
            backVertexData[21] = (aspectRatio);
            backVertexData[22] = 0.0f;
            backVertexData[23] = 0.0f;
            // 96 bytes = 24 floats × 4 bytes.
            FloatBuffer bgBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), backVertexData);

            // Find empty slot for texture and create; then, give access to its slot in the shader
            int index = allocateTextureSlot();
            // The slot index, not the GL texture name, is stored in the sprite. Drawing looks the
            // name up through textureIds.
            s.textureId = index;
            int texture_id = TextureLoader.loadTexture(bitmap, index);
            textureIds[index] = texture_id;
            // The bitmap is not used again after upload.
            bitmap.recycle();

            // Assign buffer
            s.vertices = bgBuffer;
            return s;
        }

        public final Sprite createImageSprite(InputStream istr, float wid) {

            Sprite s = new Sprite();

            // Create bitmap
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeStream(istr, null, opts);
            // Keeps the image's proportions at the requested width. For example, a 200×100 px
            // image at width 0.6167 gets height 0.3083.
            float h = (float) bitmap.getHeight() * wid / (float)bitmap.getWidth();

            // Assign Vertices
            float txtVertexData[] = new float[24];
            txtVertexData[0] = -wid/2f;
            txtVertexData[1] = -h/2f;
            txtVertexData[2] = 0.0f;
            txtVertexData[3] = 1.0f;
            txtVertexData[4] = wid/2f;
            txtVertexData[5] = -h/2f;
            txtVertexData[6] = 1.0f;
            txtVertexData[7] = 1.0f;
            txtVertexData[8] = wid/2f;
            txtVertexData[9] = h/2f;
            txtVertexData[10] = 1.0f;
            txtVertexData[11] = 0.0f;
            txtVertexData[12] = -wid/2f;
            txtVertexData[13] = -h/2f;
            txtVertexData[14] = 0.0f;
            txtVertexData[15] = 1.0f;
            txtVertexData[16] = wid/2f;
            txtVertexData[17] = h/2f;
            txtVertexData[18] = 1.0f;
            txtVertexData[19] = 0.0f;
            txtVertexData[20] = -wid/2f;
            txtVertexData[21] = h/2f;
            txtVertexData[22] = 0.0f;
            txtVertexData[23] = 0.0f;
            FloatBuffer heroBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), txtVertexData);

            // Width and height in GL units. Layout and hit tests read them, e.g. arrowHeight.
            s.width = wid;
            s.height = h;

            // Find empty slot for texture and create; then, give access to its slot in the shader
            int txtIndex = allocateTextureSlot();
            s.textureId = txtIndex;
            int texture_id = TextureLoader.loadTexture(bitmap, txtIndex);
            textureIds[txtIndex] = texture_id;
            bitmap.recycle();

            // Assign buffer
            s.vertices = heroBuffer;
            return s;
        }

        public final Sprite createTextSprite(String txt, float fontSize, float maxWidth, float maxHeight) {

            Sprite s = new Sprite();

            // Create bitmap
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            // Renders black text on a transparent background; screenWidth is passed along to the
            // text renderer.
            Bitmap bitmap = GlUtil.createTextBitmap(txt, fontSize, Color.BLACK, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);

            // fit bitmap to the label size
            if (    bitmap.getWidth() > screenWidth * maxWidth / 2f ||
                    bitmap.getHeight() > screenWidth * maxHeight / 2f ) {
                // One GL unit is screenWidth / 2 pixels, so a limit of maxWidth units is maxWidth
                // × screenWidth / 2 px. For example, valueWidth 0.315 on a 1080-px screen allows
                // 170.1 px. The height limit also uses screenWidth because both axes share that
                // scale. Both dimensions are divided by the same factor, so the text keeps its
                // proportions.
                float scale1 = LayoutUtils.fitWidth( maxWidth, screenWidth, 2f, (float)bitmap.getWidth() );
                float scale2 = LayoutUtils.fitHeight( maxHeight, screenWidth, 2f, (float)bitmap.getHeight(), scale1);
                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth()/scale2), (int)(bitmap.getHeight()/scale2), true);
            }
            // Converts pixels back to GL units; for example, 150 px on a 1080-px screen is 0.2778
            // units.
            float w = (float)bitmap.getWidth() * 2.0f / (float)screenWidth;
            float h = (float)bitmap.getHeight() * 2.0f / (float)screenWidth;

            // Assign Vertices
            float backVertexData[] = new float[24];
            backVertexData[0]  = -w/2f;
            backVertexData[1]  = -h/2f;
            backVertexData[2]  = 0.0f;
            backVertexData[3]  = 1.0f;
            backVertexData[4]  = w/2f;
            backVertexData[5]  = -h/2f;
            backVertexData[6]  = 1.0f;
            backVertexData[7]  = 1.0f;
            backVertexData[8]  = w/2f;
            backVertexData[9]  = h/2f;
            backVertexData[10] = 1.0f;
            backVertexData[11] = 0.0f;
            backVertexData[12] = -w/2f;
            backVertexData[13] = -h/2f;
            backVertexData[14] = 0.0f;
            backVertexData[15] = 1.0f;
            backVertexData[16] = w/2f;
            backVertexData[17] = h/2f;
            backVertexData[18] = 1.0f;
            backVertexData[19] = 0.0f;
            backVertexData[20] = -w/2f;
            backVertexData[21] = h/2f;
            backVertexData[22] = 0.0f;
            backVertexData[23] = 0.0f;
            FloatBuffer bgBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), backVertexData);

            // partnerValue.width is compared with valueWidth to choose the partner row's layout.
            s.width = w;
            s.height = h;

            // Find empty slot for texture and create; then, give access to its slot in the shader
            int index = allocateTextureSlot();
            s.textureId = index;
            int texture_id = TextureLoader.loadTexture(bitmap, index);
            textureIds[index] = texture_id;
            bitmap.recycle();

            // Assign buffer
            s.vertices = bgBuffer;

            return s;
        }

        /**
         * Produces a full-width banner: the title text centred on a solid strip screenWidth pixels
         * wide and headerScale units tall.
         */
        public final Sprite createTitleSprite() {

            Sprite s = new Sprite();

            // Determine Text Label
            String txt = "Game Settings by Group Owner";
            float fontSize = 20.0f;

            // Create bitmap
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            // White text, unlike the black setting labels, so it stands out on the filled banner.
            Bitmap bitmap = GlUtil.createTextBitmap(txt, fontSize, Color.WHITE, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);

            // Create a banner bitmap as wide as the screen and fill it with the header color
            Bitmap transparent = Bitmap.createBitmap(screenWidth, (int)(screenWidth * headerScale / 2f), bitmap.getConfig());
            // Drawing through this canvas writes into the banner bitmap, which is what gets
            // uploaded below.
            Canvas canvas = new Canvas(transparent);
            Paint frontPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawColor(0xFF495252);

            // Figure out center of the banner bitmap to place text
            Rect src = null, dst = null;
            // Left and top come from LayoutUtils; right and bottom add half the text's size to the
            // banner's centre.
            int l = LayoutUtils.computeX(bitmap, 2, transparent.getWidth()/2);
            int t = LayoutUtils.computeY(bitmap, 2, transparent.getHeight()/2);
            int r = transparent.getWidth()/2 + (bitmap.getWidth()/2);
            int b = transparent.getHeight()/2 + (bitmap.getHeight()/2);
            src = null;
            dst = new Rect(l, t, r, b);
            canvas.drawBitmap(bitmap, src, dst, frontPaint);

            // Size of the banner in GL units
            float w = 2.0f;
            // Equals headerScale apart from pixel truncation. For example, headerScale 0.2158 on a
            // 1080-px screen gives 116 px, so h = 0.2148.
            float h = (float) transparent.getHeight() * 2f / (float) screenWidth;

            // Assign Vertices
            float backVertexData[] = new float[24];
            backVertexData[0]  = -w/2f;
            backVertexData[1]  = -h/2f;
            backVertexData[2]  = 0.0f;
            backVertexData[3]  = 1.0f;
            backVertexData[4]  = w/2f;
            backVertexData[5]  = -h/2f;
            backVertexData[6]  = 1.0f;
            backVertexData[7]  = 1.0f;
            backVertexData[8]  = w/2f;
            backVertexData[9]  = h/2f;
            backVertexData[10] = 1.0f;
            backVertexData[11] = 0.0f;
            backVertexData[12] = -w/2f;
            backVertexData[13] = -h/2f;
            backVertexData[14] = 0.0f;
            backVertexData[15] = 1.0f;
            backVertexData[16] = w/2f;
            backVertexData[17] = h/2f;
            backVertexData[18] = 1.0f;
            backVertexData[19] = 0.0f;
            backVertexData[20] = -w/2f;
            backVertexData[21] = h/2f;
            backVertexData[22] = 0.0f;
            backVertexData[23] = 0.0f;
            FloatBuffer bgBuffer = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), backVertexData);

            // A width of 2 spans the projection from x = -1 to 1, so the banner covers the
            // screen's full width at x = 0.
            s.width = w;
            s.height = h;

            // Find empty slot for texture and create; then, give access to its slot in the shader
            int index = allocateTextureSlot();
            s.textureId = index;
            // The banner, not the text bitmap, is uploaded.
            int texture_id = TextureLoader.loadTexture(transparent, index);
            textureIds[index] = texture_id;
            // Only the text bitmap is recycled here, since its pixels have already been copied
            // onto the banner.
            bitmap.recycle();

            // Assign buffer
            s.vertices = bgBuffer;

            return s;
        }

        // Finds a texture slot that is not yet allocated; returns -1 if none is free
        public final int allocateTextureSlot() {
            // First fit: scans from slot 0, so a freed slot below all taken ones is reused at
            // once. It marks the slot taken before returning it.
            for (int i = 0; i < textureSlotFree.length; i++) {
                if (textureSlotFree[i] == true) {
                    textureSlotFree[i] = false;
                    return i;
                }
            }
            // Reached only when all 32 slots are taken. The create methods store and index with
            // the result directly, so slots must be freed before replacements are made.
            return -1;
        }

        // -------------------------------------------------------------------------
        // Sprite Drawing
        // -------------------------------------------------------------------------

        public final void drawSprite(Sprite sprite, float[] color, float x, float y) {

            // The sprite's vertices are centred on the origin, so (x, y) is where its centre ends
            // up.
            FloatBuffer vertexBuffer = sprite.vertices;
            int idx = sprite.textureId;

            // Selected on every call, so the uniforms and attributes below go to this program.
            GLES20.glUseProgram(shaderProgram);

            // Update the modelViewProjectionMatrix
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0.0f);
            // mvpMatrix = projection × translation(x, y). The projection array itself is never
            // changed.
            GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mvpMatrix, 0);

            // Pass in the position and texture coordinate information + color
            GlUtil.bindVertexAttributes(vertexBuffer, aPositionLocation, aTexCoordLocation);
            // Looks up the GL texture for the sprite's slot and points the sampler uniform at it.
            TextureLoader.bindTexture(uTextureLocation, textureIds, idx);
            // The tint is multiplied with each texel in the fragment shader.
            GLES20.glUniform4fv(uColorLocation, 1, color, 0);

            // Draw the two triangles of the quad
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        }

        public final void drawRotatedSprite(Sprite sprite, float[] color, float x, float y, float rot, float rx, float ry, float rz) {

            // Same steps as drawSprite, plus a rotation applied after the translation.
            FloatBuffer vertexBuffer = sprite.vertices;
            int idx = sprite.textureId;

            GLES20.glUseProgram(shaderProgram);

            // Update the modelViewProjectionMatrix
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, x, y, 0.0f);
            // Applied after the translation, so the sprite turns about its own centre. With axis
            // (0, 0, 1), as every call here passes, it turns in the screen plane by rot degrees.
            Matrix.rotateM(mvpMatrix, 0, rot, rx, ry, rz);
            GLES20.glUniformMatrix4fv(uMatrixLocation, 1, false, mvpMatrix, 0);

            // Pass in the position and texture coordinate information + color
            GlUtil.bindVertexAttributes(vertexBuffer, aPositionLocation, aTexCoordLocation);
            TextureLoader.bindTexture(uTextureLocation, textureIds, idx);
            // The tint is applied after rotation and does not depend on the angle.
            GLES20.glUniform4fv(uColorLocation, 1, color, 0);

            // Draw the two triangles of the quad
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);

        }

    }
}
