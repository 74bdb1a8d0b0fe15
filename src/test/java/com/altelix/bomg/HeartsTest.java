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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.game.board.BoardStage;
import app.game.board.anim.BoardController;
import app.game.board.anim.BoardRenderer;
import app.game.board.model.HeartsGame;
import app.game.board.model.PieceKind;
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

    /** Settings -> Start: the game screen, its deal seeded, its surface up and the first deal laid out. */
    static LevelGameActivity startGame() {
        GameTwoActivity settings = openSettings();
        tap(settings.glSurfaceView, settings.renderer.startPos, settings.renderer.aspect);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        LevelGameActivity game = Robolectric.buildActivity(LevelGameActivity.class, intent).setup().get();
        game.game.game.random = new Random(5);
        ShadowInstantGLSurfaceView.drive(game.game.renderer.surface, 1);
        settle(game);
        return game;
    }

    /** Lets the clock run and the table draw until the cards stopped moving and the host's steps ran. */
    static void settle(LevelGameActivity game) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowInstantGLSurfaceView.frames(game.game.renderer.surface, 1);
        }
    }

    /** Taps a card of the player's hand at a spot no later card covers. */
    static void tapCard(LevelGameActivity game, PieceKind kind) {
        BoardController c = game.game.renderer;
        for (BoardRenderer.Piece p : new ArrayList<BoardRenderer.Piece>(c.renderer.sidePieces.get(0))) {
            if (p.kind == kind) {
                ShadowInstantGLSurfaceView.tap(c.surface, p.x - c.renderer.pieceWidth / 3f, p.y, c.renderer.aspect);
            }
        }
    }

    static List<PieceKind> handKinds(LevelGameActivity game) {
        List<PieceKind> kinds = new ArrayList<PieceKind>();
        for (BoardRenderer.Piece p : game.game.renderer.renderer.sidePieces.get(0)) kinds.add(p.kind);
        return kinds;
    }

    @Test
    public void dealAndPassThreeCardsToTheLeft() {
        LevelGameActivity game = startGame();
        HeartsGame model = game.game.game;
        BoardRenderer r = game.game.renderer.renderer;
        assertEquals(BoardStage.PASSING, r.stage);
        assertEquals(1, r.passDirection);
        assertEquals(model.hands[0], handKinds(game));

        List<PieceKind> passed = new ArrayList<PieceKind>(model.hands[0].subList(0, 3));
        for (PieceKind k : passed) tapCard(game, k);
        assertEquals(3, r.removedPieces.size());
        float[] b = r.passButtonPosition;
        ShadowInstantGLSurfaceView.tap(game.game.renderer.surface, b[0], b[1], r.aspect);
        settle(game);
        assertEquals(BoardStage.ROTATING, r.stage);
        assertTrue(game.game.renderer.state.rotated);
        assertTrue(model.hands[1].containsAll(passed));
        List<PieceKind> received = new ArrayList<PieceKind>();
        for (BoardRenderer.Piece p : r.edgePieces) received.add(p.kind);
        assertTrue(model.hands[0].containsAll(received));

        ShadowInstantGLSurfaceView.tap(game.game.renderer.surface, 0f, 0f, r.aspect);
        settle(game);
        assertEquals(13, r.sidePieces.get(0).size());
        assertTrue(handKinds(game).containsAll(received));
        assertFalse(handKinds(game).contains(passed.get(0)));
    }
}
