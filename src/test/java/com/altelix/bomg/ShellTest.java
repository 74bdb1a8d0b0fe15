/*
 * Robolectric tests of the app shell: the launcher's list of five game buttons, the play history
 * that orders them, the mode screen that routes to settings or a lobby, and the menu pages. Every
 * screen is a GL surface played through ShadowInstantGLSurfaceView, so a test must drive a surface
 * before tapping at the renderer's stored positions. The launcher helper builds it and draws a
 * frame, the pick helper taps a button and runs the main looper, and the next started activity is
 * then read from the launcher's shadow. History tests write rows through PlayedGamesHelper before
 * a launch, because the order shown comes from those rows.
 */
package com.altelix.bomg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.stats.PlayedGamesHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class ShellTest {

    /** The launcher as a device starts it, its surface created and drawn once. */
    static GameActivity3 launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        GameActivity3 list = (GameActivity3) Robolectric.buildActivity(GameActivity3.class, intent).setup().get();
        // The surface is created, sized to the view and drawn once before any tap reads the
        // renderer's button positions and aspect ratio.
        ShadowInstantGLSurfaceView.drive(list.glView, 1);
        return list;
    }

    /** Taps the game button at slot, runs the posted task, returns the screen it opens. */
    static Intent pick(GameActivity3 list, int slot) {
        float[] p = list.renderer.buttonPositions[slot];
        ShadowInstantGLSurfaceView.tap(list.glView, p[0], p[1], list.renderer.aspectRatio);
        // The tap only posts the start of the next screen to the main looper, so without this idle
        // no activity would have been started yet.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(list).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    @Test
    public void startShowsFiveGamesInDefaultOrderAndMenuButton() {
        GameActivity3 list = launch();
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), list.renderer.buttonIndices);
        assertEquals(5, list.renderer.buttons.size());
        assertNotNull(list.renderer.menuButton);
        assertTrue(list.inputEnabled);
    }

    @Test
    public void pickingGamesRecordsThemAndReordersTheList() {
        GameActivity3 list = launch();
        Intent mode = pick(list, 4);
        assertEquals(GameModeActivity.class.getName(), mode.getComponent().getClassName());
        assertEquals(4, mode.getIntExtra("SELECTED_GAME_INDEX", -1));
        // After a pick the launcher ignores input until it resumes, so a second tap cannot open a
        // second screen.
        assertFalse(list.inputEnabled);

        // BACK from the mode screen: the list comes back with input enabled
        list.onPause();
        list.onResume();
        assertTrue(list.inputEnabled);
        pick(list, 3);

        // Backgammon played last weighs 0.8, Morris before it 0.5
        assertEquals(Arrays.asList(3, 4, 0, 1, 2), launch().renderer.buttonIndices);
    }

    @Test
    public void historyKeepsTheNewest300Plays() {
        PlayedGamesHelper helper = new PlayedGamesHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("PlayedGameIndex", 2);
        // Three hundred plays of game 2 fill the history to the size the test expects it to keep.
        for (int i = 0; i < 300; i++) db.insert(helper.tableName, null, row);

        GameActivity3 list = launch();
        // With every recorded play on game 2, that game is listed first.
        assertEquals(2, (int) list.renderer.buttonIndices.get(0));
        pick(list, 1);
        db = helper.getReadableDatabase();
        // One more play on top of 300 rows still leaves 300, so the oldest row is dropped as the
        // new one goes in.
        assertEquals(300, DatabaseUtils.queryNumEntries(db, helper.tableName));
    }

    @Test
    public void aHistoryRowOfNoGameResetsTheHistoryAndShowsTheDefaultOrder() {
        PlayedGamesHelper helper = new PlayedGamesHelper(RuntimeEnvironment.getApplication());
        ContentValues row = new ContentValues();
        // Index 7 is outside the five games, whose indices run from 0 to 4.
        row.put("PlayedGameIndex", 7);
        helper.getWritableDatabase().insert(helper.tableName, null, row);

        GameActivity3 list = launch();
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), list.renderer.buttonIndices);
        // Loading that row emptied the whole table rather than skipping the bad entry.
        assertEquals(0, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), helper.tableName));
    }

    @Test
    public void modeScreenOpensSettingsOrLobbyForItsGame() {
        Intent in = new Intent().putExtra("SELECTED_GAME_INDEX", 2);
        GameModeActivity mode = open(GameModeActivity.class, in);
        // The surface must be created before the title and button positions can be read.
        ShadowInstantGLSurfaceView.drive(mode.glSurfaceView, 1);
        assertEquals("Spades", mode.renderer.title);
        float[] single = mode.renderer.singlePlayerPosition;
        ShadowInstantGLSurfaceView.tap(mode.glSurfaceView, single[0], single[1], mode.renderer.aspectRatio);
        Intent next = shadowOf(mode).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("SELECTED_GAME_INDEX", -1));
        // The mode screen finishes itself, so BACK from settings skips it.
        assertTrue(mode.isFinishing());

        mode = open(GameModeActivity.class, new Intent().putExtra("SELECTED_GAME_INDEX", 4));
        ShadowInstantGLSurfaceView.drive(mode.glSurfaceView, 1);
        float[] multi = mode.renderer.multiPlayerPosition;
        ShadowInstantGLSurfaceView.tap(mode.glSurfaceView, multi[0], multi[1], mode.renderer.aspectRatio);
        next = shadowOf(mode).getNextStartedActivity();
        assertEquals(MultiPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra("SELECTED_GAME_INDEX", -1));
    }

    @Test
    public void menuOpensPrivacyAndAboutPages() {
        GameActivity3 list = launch();
        float[] p = list.renderer.menuButtonPosition;
        ShadowInstantGLSurfaceView.tap(list.glView, p[0], p[1], list.renderer.aspectRatio);
        shadowOf(Looper.getMainLooper()).idle();
        Intent menuIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), menuIntent.getComponent().getClassName());

        MainMenuActivity menu = open(MainMenuActivity.class, menuIntent);
        ShadowInstantGLSurfaceView.drive(menu.surfaceView, 1);
        MainMenuActivity.MenuRenderer r = menu.renderer;
        // a tap in a corner, outside both buttons, does nothing
        ShadowInstantGLSurfaceView.tap(menu.surfaceView, -0.99f, -0.99f * r.aspectRatio, r.aspectRatio);
        assertNull(shadowOf(menu).getNextStartedActivity());
        ShadowInstantGLSurfaceView.tap(menu.surfaceView, r.privacyPosition[0], r.privacyPosition[1], r.aspectRatio);
        Intent privacy = shadowOf(menu).getNextStartedActivity();
        assertEquals(AdsPrivacySettingsActivity.class.getName(), privacy.getComponent().getClassName());
        // Building the privacy page is the whole check here: an exception during its setup fails
        // the test.
        open(AdsPrivacySettingsActivity.class, privacy);

        // A second menu is built from the same intent so the about button is tapped on a screen
        // that has started nothing yet.
        menu = open(MainMenuActivity.class, menuIntent);
        ShadowInstantGLSurfaceView.drive(menu.surfaceView, 1);
        r = menu.renderer;
        ShadowInstantGLSurfaceView.tap(menu.surfaceView, r.aboutPosition[0], r.aboutPosition[1], r.aspectRatio);
        Intent about = shadowOf(menu).getNextStartedActivity();
        assertEquals(AboutChessEngineActivity.class.getName(), about.getComponent().getClassName());
        open(AboutChessEngineActivity.class, about);
    }
}
