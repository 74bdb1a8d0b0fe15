package com.altelix.bomg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.game.hint.HintProvider;
import gl.ColorPalette;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class BackgammonTest {

    /** Launcher -> Backgammon -> Single Player: the settings screen, drawn once. */
    static GameFourActivity settings() {
        GameActivity3 list = ShellTest.launch();
        Intent modeIntent = ShellTest.pick(list, list.renderer.buttonIndices.indexOf(3));
        GameModeActivity mode = ShellTest.open(GameModeActivity.class, modeIntent);
        ShadowInstantGLSurfaceView.drive(mode.glSurfaceView, 1);
        float[] single = mode.renderer.singlePlayerPosition;
        ShadowInstantGLSurfaceView.tap(mode.glSurfaceView, single[0], single[1], mode.renderer.aspectRatio);
        Intent next = shadowOf(mode).getNextStartedActivity();
        assertEquals(GameFourActivity.class.getName(), next.getComponent().getClassName());
        GameFourActivity four = ShellTest.open(GameFourActivity.class, next);
        ShadowInstantGLSurfaceView.drive(four.glSurfaceView, 1);
        return four;
    }

    static void tapButton(GameFourActivity four, int index) {
        float[] p = four.renderer.buttonPositions[index];
        ShadowInstantGLSurfaceView.tap(four.glSurfaceView, p[0], p[1], four.renderer.aspectRatio);
    }

    @Test
    public void settingsStartTheGameWithTheFiveChoices() {
        GameFourActivity four = settings();
        tapButton(four, 1);      // level: Medium -> Hard
        tapButton(four, 3);      // match length: 3 -> 5
        tapButton(four, 4);      // cube: On -> Off
        tapButton(four, 7);      // colour: White -> Black
        tapButton(four, 8);      // direction: wraps to the left
        ShadowInstantGLSurfaceView.frames(four.glSurfaceView, 1);
        tapButton(four, 10);     // Start
        Intent game = shadowOf(four).getNextStartedActivity();
        assertEquals(ComputerGameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(3, game.getIntExtra("difficulty_level", -1));
        assertEquals(5, game.getIntExtra("match_length", -1));
        assertFalse(game.getBooleanExtra("doubling_cube_used", true));
        assertEquals(2, game.getIntExtra("color_for_pieces", -1));
        assertEquals(2, game.getIntExtra("board_direction", -1));
        assertTrue(four.isFinishing());

        // the choices are kept for the next visit
        assertEquals(2, settings().renderer.choice[0]);
    }

    @Test
    public void statisticsResetAsksAndClearsOnlyOnOk() {
        HintProvider helper = new HintProvider(RuntimeEnvironment.getApplication());
        helper.prepare(1, 1);
        helper.prepare(1, 2);
        helper.prepare(3, 1);

        GameFourActivity four = settings();
        tapButton(four, 11);
        Intent statsIntent = shadowOf(four).getNextStartedActivity();
        assertEquals(BackgammonActivity.class.getName(), statsIntent.getComponent().getClassName());
        BackgammonActivity stats = ShellTest.open(BackgammonActivity.class, statsIntent);
        ShadowInstantGLSurfaceView.drive(stats.glSurfaceView, 1);
        BackgammonActivity.StatsRenderer r = stats.renderer;
        assertEquals(2, r.column1Values[0]);
        assertEquals(50, r.column1Values[3]);
        assertEquals(1, r.column3Values[1]);

        // Cancel keeps the counts
        AlertDialog dialog = resetDialog(stats);
        dialog.findViewById(R.id.cancelButton).performClick();
        assertTrue(stats.inputEnabled);
        assertEquals(2, helper.read()[0][0]);

        // OK clears them and the screen shows zeros
        resetDialog(stats).findViewById(R.id.OKButton).performClick();
        assertEquals(0, helper.read()[0][0]);
        assertEquals(0, r.column1Values[0]);
        assertSame(ColorPalette.DIM, r.resetButtonColor);
        assertTrue(stats.inputEnabled);
    }

    static AlertDialog resetDialog(BackgammonActivity stats) {
        BackgammonActivity.StatsRenderer r = stats.renderer;
        ShadowInstantGLSurfaceView.tap(stats.glSurfaceView, r.resetPosition[0], r.resetPosition[1], r.aspectRatio);
        assertFalse(stats.inputEnabled);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
