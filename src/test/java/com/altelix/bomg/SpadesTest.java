package com.altelix.bomg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class SpadesTest {

    /** The Spades settings screen as the mode screen opens it, laid out. */
    static SettingsActivity settings() {
        Intent in = new Intent().putExtra("SELECTED_GAME_INDEX", 2);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, in).setup().get();
        ShadowInstantGLSurfaceView.drive(s.glSurfaceView, 1);
        return s;
    }

    static void tap(SettingsActivity s, float[] p) {
        ShadowInstantGLSurfaceView.tap(s.glSurfaceView, p[0], p[1], s.renderer.aspect);
    }

    @Test
    public void settingsRowsStepAndStartSavesThemAndOpensTheGame() {
        SettingsActivity s = settings();
        SettingsActivity.SettingsRenderer r = s.renderer;
        assertEquals(3, r.level);
        tap(s, r.levelLeftArrowPos);
        tap(s, r.levelLeftArrowPos);
        tap(s, r.levelLeftArrowPos);
        assertEquals(1, r.level);
        tap(s, r.winRightArrowPos);
        tap(s, r.loseLeftArrowPos);
        tap(s, r.diffRightArrowPos);
        tap(s, r.cardsRightArrowPos);
        tap(s, r.bonusRightArrowPos);
        tap(s, r.startButtonPos);

        Intent game = shadowOf(s).getNextStartedActivity();
        assertEquals(BlindNilGameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(1, game.getIntExtra("difficultyLevel", 0));
        assertEquals(500, game.getIntExtra("thresholdForGameOverWin", 0));
        assertEquals(-300, game.getIntExtra("thresholdForGameOverLose", 0));
        assertEquals(200, game.getIntExtra("pointDifferenceToBeAbleToBlindNil", 0));
        assertEquals(2, game.getIntExtra("numberOfCardsToBePassed", 0));
        assertEquals(200, game.getIntExtra("bonusForBlindNil", 0));
        SharedPreferences p = s.getSharedPreferences("sharedPreferences_spades", Context.MODE_PRIVATE);
        assertEquals(1, p.getInt("sharedPreferences_spades_level", 0));
        assertEquals(2, p.getInt("sharedPreferences_spades_numberOfCardsToPassOnBlindNil", 0));

        // the saved values come back on the next visit
        assertEquals(-300, settings().renderer.losePoint);
    }
}
