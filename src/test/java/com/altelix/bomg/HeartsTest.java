package com.altelix.bomg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.game.hearts.HeartsStatsHelper;
import gl.ColorPalette;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class HeartsTest {

    static void tap(android.opengl.GLSurfaceView view, float[] p, float aspect) {
        ShadowInstantGLSurfaceView.tap(view, p[0], p[1], aspect);
    }

    /** Launcher -> Hearts -> Single Player: the settings screen, its surface drawn once. */
    static GameTwoActivity openSettings() {
        GameActivity3 list = ShellTest.launch();
        Intent modeIntent = ShellTest.pick(list, list.renderer.buttonIndices.indexOf(1));
        GameModeActivity mode = ShellTest.open(GameModeActivity.class, modeIntent);
        ShadowInstantGLSurfaceView.drive(mode.glSurfaceView, 1);
        tap(mode.glSurfaceView, mode.renderer.singlePlayerPosition, mode.renderer.aspectRatio);
        Intent settingsIntent = shadowOf(mode).getNextStartedActivity();
        assertEquals(GameTwoActivity.class.getName(), settingsIntent.getComponent().getClassName());
        GameTwoActivity settings = ShellTest.open(GameTwoActivity.class, settingsIntent);
        ShadowInstantGLSurfaceView.drive(settings.glSurfaceView, 1);
        return settings;
    }

    @Test
    public void settingsLevelArrowsStopAtTheEndsAndStartOpensTheGame() {
        GameTwoActivity settings = openSettings();
        GameTwoActivity.SettingsRenderer r = settings.renderer;
        assertEquals(3, r.level);
        tap(settings.glSurfaceView, r.levelRightArrowPos, r.aspect);
        assertEquals(3, r.level);
        for (int i = 0; i < 3; i++) tap(settings.glSurfaceView, r.levelLeftArrowPos, r.aspect);
        assertEquals(1, r.level);
        tap(settings.glSurfaceView, r.levelRightArrowPos, r.aspect);
        assertEquals(2, r.level);

        tap(settings.glSurfaceView, r.startPos, r.aspect);
        Intent game = shadowOf(settings).getNextStartedActivity();
        assertEquals(LevelGameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(2, game.getIntExtra("difficultyLevel", -1));
        assertTrue(settings.isFinishing());
        // the level is kept for the next visit
        assertEquals(2, openSettings().renderer.level);
    }

    @Test
    public void statisticsShowTheCountsAndResetAsksFirst() {
        HeartsStatsHelper helper = new HeartsStatsHelper(RuntimeEnvironment.getApplication());
        helper.recordResult(2, 1);
        helper.recordResult(2, 4);

        GameTwoActivity settings = openSettings();
        tap(settings.glSurfaceView, settings.renderer.statsPos, settings.renderer.aspect);
        Intent statsIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(HeartsActivity.class.getName(), statsIntent.getComponent().getClassName());
        assertFalse(settings.isFinishing());

        HeartsActivity stats = Robolectric.buildActivity(HeartsActivity.class, statsIntent).setup().get();
        ShadowInstantGLSurfaceView.drive(stats.glSurfaceView, 1);
        HeartsActivity.StatsRenderer r = stats.renderer;
        assertArrayEquals(new int[] {2, 1, 0, 0, 1}, r.column2Values);
        assertSame(ColorPalette.WHITE, r.resetButtonColor);

        // Cancel keeps the counts
        tap(stats.glSurfaceView, r.resetPosition, r.aspect);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(stats.inputEnabled);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancelButton).performClick();
        assertTrue(stats.inputEnabled);
        assertArrayEquals(new int[] {2, 1, 0, 0, 1}, helper.readLevel(2));

        // OK empties them and dims Reset
        tap(stats.glSurfaceView, r.resetPosition, r.aspect);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.OKButton).performClick();
        assertTrue(stats.inputEnabled);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, r.column2Values);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, helper.readLevel(2));
        assertSame(ColorPalette.DIM, r.resetButtonColor);
    }
}
