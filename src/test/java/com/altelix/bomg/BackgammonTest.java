package com.altelix.bomg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.dice.game.GameRules;
import app.dice.game.turn.BoardRenderer;
import app.dice.game.turn.GameController;
import app.dice.game.turn.GamePresenter;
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
        // A new GL context: the textures load again in the same slots; the choices stay for Start.
        int slot = four.renderer.startButton.textureId, texture = four.renderer.textureIds[slot];
        ShadowInstantGLSurfaceView.drive(four.glSurfaceView, 1);
        assertNotEquals(texture, four.renderer.textureIds[slot]);
        assertEquals(slot, four.renderer.startButton.textureId);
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

        // A new GL context: the textures load again in the same slots; the counts stay.
        int slot = r.row1Column1.sprite.textureId, texture = r.textureIds[slot];
        ShadowInstantGLSurfaceView.drive(stats.glSurfaceView, 1);
        assertNotEquals(texture, r.textureIds[slot]);
        assertEquals(slot, r.row1Column1.sprite.textureId);
        assertSame(ColorPalette.DIM, r.resetButtonColor);
    }

    /** Settings with the level and cube chosen, Start, and the game screen it opens. */
    static ComputerGameActivity game(int level, boolean cube) {
        GameFourActivity four = settings();
        for (int i = 1; i < level; i++) tapButton(four, 1);
        if (!cube) tapButton(four, 4);
        tapButton(four, 10);
        ComputerGameActivity game = ShellTest.open(ComputerGameActivity.class, shadowOf(four).getNextStartedActivity());
        ShadowInstantGLSurfaceView.drive(game.game.presenter.gameView, 1);
        return game;
    }

    /** One frame at a time, each followed by the controller's work and the posted views' work. */
    static void run(ComputerGameActivity game, int frames) {
        GameController c = game.game;
        for (int i = 0; i < frames; i++) {
            shadowOf(c.handlerThread.getLooper()).idle();
            ShadowInstantGLSurfaceView.frames(c.presenter.gameView, 1);
            shadowOf(c.handlerThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        shadowOf(c.handlerThread.getLooper()).idle();
    }

    /** Runs until the condition holds, at most frames frames. */
    static void runUntil(ComputerGameActivity game, int frames, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < frames && !done.getAsBoolean(); i++) run(game, 1);
        assertTrue("state " + game.game.state, done.getAsBoolean());
    }

    /** A side's checkers from (point, count) pairs. */
    static int[] side(int... pairs) {
        int[] side = new int[26];
        for (int i = 0; i < pairs.length; i += 2) side[pairs[i]] = pairs[i + 1];
        return side;
    }

    /**
     * Once the human is first to act (his opening move or his roll), puts this position and these
     * dice on the board before his roll, as the end of the computer's turn leaves it.
     */
    static void position(ComputerGameActivity game, int[] human, int[] cpu, int d1, int d2) {
        GameController c = game.game;
        runUntil(game, 400, () -> (c.state == 4 && c.presenter.board.preRoll) || (c.state == 5 && c.presenter.board.sources != null));
        c.handler.post(() -> {
            c.rules.engine.size = human;
            c.rules.engine.mode = cpu;
            c.moveHistory.clear();
            c.dice = new int[]{d1, d2};
            c.state = 4;
            c.presenter.refresh(true, true);
        });
        run(game, 1);
    }

    static void tap(ComputerGameActivity game, float[] position) {
        BoardRenderer b = game.game.presenter.board;
        ShadowInstantGLSurfaceView.tap(game.game.presenter.gameView, position[0], position[1], b.aspectRatio);
        run(game, 1);
    }

    /** A tap on a point of the human's (0 the tray, 25 the bar). */
    static void tapPoint(ComputerGameActivity game, int p) {
        BoardRenderer b = game.game.presenter.board;
        float y = p == 0 ? b.bottom + 0.05f : p == 25 ? -0.1f : p <= 12 ? b.bottom + 0.1f : b.top - 0.1f;
        tap(game, new float[]{b.pointX(p), y});
    }

    static void roll(ComputerGameActivity game) {
        GameController c = game.game;
        assertTrue(c.presenter.board.preRoll);
        tap(game, c.presenter.board.rollPosition);
        runUntil(game, 100, () -> c.state == 5 && c.presenter.board.sources != null);
    }

    /** The overlay's button at index. */
    static void press(ComputerGameActivity game, int index) {
        BoardRenderer b = game.game.presenter.board;
        assertNotNull(b.overlayButtons);
        run(game, 1);
        tap(game, b.overlayButtonPositions[index]);
    }

    @Test
    public void rollEnterHitAndTheComputerMoves() {
        ComputerGameActivity game = game(1, true);
        GameController c = game.game;
        BoardRenderer b = c.presenter.board;
        // The human is on the bar; the computer has a blot on his 22 and a block on his 21.
        position(game, side(25, 1, 8, 1), side(3, 1, 4, 2, 13, 5), 3, 4);
        roll(game);
        assertEquals(Set.of(25), c.validMoves);

        tapPoint(game, 8);              // not while a checker is on the bar
        assertEquals(-1, c.pendingIndex);
        tapPoint(game, 25);
        assertEquals(Set.of(22), b.targets);
        tapPoint(game, 21);             // blocked: nothing moves
        assertEquals(1, c.rules.engine.size[25]);
        tapPoint(game, 25);
        tapPoint(game, 22);             // enters with the 3 and hits
        runUntil(game, 60, () -> c.state == 5 && b.isIdle());
        assertEquals(0, c.rules.engine.size[25]);
        assertEquals(1, c.rules.engine.mode[25]);
        assertEquals(1, b.cpu[25]);

        tapPoint(game, 8);
        tapPoint(game, 4);
        // The dice are played: the turn passes, the computer enters from the bar and moves.
        runUntil(game, 600, () -> c.state == 4 && b.preRoll);
        assertEquals(0, c.rules.engine.mode[25]);
        assertEquals(0, b.cpu[25]);
    }

    @Test
    public void bearingOffWinsTheMatchWithABackgammon() {
        GameFourActivity four = settings();
        tapButton(four, 2);             // match length 3 -> 1
        tapButton(four, 10);
        ComputerGameActivity game = ShellTest.open(ComputerGameActivity.class, shadowOf(four).getNextStartedActivity());
        ShadowInstantGLSurfaceView.drive(game.game.presenter.gameView, 1);
        GameController c = game.game;
        BoardRenderer b = c.presenter.board;
        int wins = new HintProvider(game).read()[1][1];
        // Last checker on the 2; the computer still has one in the human's home board.
        position(game, side(0, 14, 2, 1), side(23, 1, 13, 14), 6, 5);
        roll(game);
        tapPoint(game, 2);
        assertEquals(Set.of(0), b.targets);
        tapPoint(game, 0);
        runUntil(game, 100, () -> c.presenter.messageState.roundEndShown);
        assertEquals(3, c.positions[0]);
        press(game, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("You win!", ((android.widget.TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(wins + 1, new HintProvider(game).read()[1][1]);
        assertFalse(c.player.isReady());
    }

    @Test
    public void doublingTakeAndDrop() {
        ComputerGameActivity game = game(3, true);
        GameController c = game.game;
        BoardRenderer b = c.presenter.board;
        // An even race: the computer takes the human's double and owns the cube at 2.
        position(game, side(6, 5, 5, 5, 4, 5), side(6, 5, 5, 5, 4, 5), 2, 1);
        assertTrue(b.doubleOffered);
        tap(game, b.doublePosition);
        runUntil(game, 100, () -> c.presenter.messageState.doubleOfferShown);
        assertEquals(2, c.multiplier);
        assertEquals(5, c.moveMode);
        game.onBackPressed();
        run(game, 1);
        assertFalse(c.presenter.messageState.doubleOfferShown);
        assertFalse(b.doubleOffered);   // the cube is the computer's now

        // Far ahead (the human has borne off two, so no gammon to play for), the computer redoubles
        // after the human's move; the human drops and the computer wins the cube's value.
        c.handler.post(() -> {
            c.rules.engine.size = side(0, 2, 24, 2, 13, 11);
            c.rules.engine.mode = side(1, 5, 2, 5, 3, 3, 0, 2);
        });
        run(game, 1);
        c.presenter.refresh(true, true);
        roll(game);
        tapPoint(game, 13);
        tapPoint(game, 11);
        runUntil(game, 20, () -> c.state == 5 && b.isIdle());
        tapPoint(game, 13);
        tapPoint(game, 12);
        runUntil(game, 200, () -> c.state == 10 && b.overlayButtons != null);
        assertEquals(3, c.moveMode);
        press(game, 1);                 // Drop
        runUntil(game, 20, () -> c.presenter.messageState.roundEndShown);
        assertEquals(2, c.positions[1]);

        // The computer is a point from the match: the next game is the Crawford game, without the cube.
        game.onBackPressed();
        position(game, side(6, 5, 5, 5, 4, 5), side(6, 5, 5, 5, 4, 5), 2, 1);
        assertEquals(1, c.multiplier);
        assertTrue(b.preRoll);
        assertFalse(b.doubleOffered);
    }

    @Test
    public void anUnfinishedMatchIsContinued() {
        ComputerGameActivity game = game(1, false);
        GameController c = game.game;
        runUntil(game, 600, () -> c.state == 5 && c.presenter.board.sources != null);
        assertTrue(c.player.isReady());

        ComputerGameActivity again = ShellTest.open(ComputerGameActivity.class, game.getIntent());
        GameController d = again.game;
        ShadowInstantGLSurfaceView.drive(d.presenter.gameView, 1);
        runUntil(again, 50, () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.continueButton).performClick();
        runUntil(again, 50, () -> d.state == 5 && d.validMoves != null);
        assertArrayEquals(c.rules.engine.size, d.rules.engine.size);
        assertArrayEquals(c.rules.engine.mode, d.rules.engine.mode);
        assertArrayEquals(c.dice, d.dice);
        assertEquals(c.validMoves, d.validMoves);
    }

    @Test
    public void overlaysCloseWithBackAndResigningEndsTheGame() {
        ComputerGameActivity game = game(2, false);
        GameController c = game.game;
        BoardRenderer b = c.presenter.board;
        GamePresenter.MessageState m = c.presenter.messageState;
        position(game, side(6, 5, 8, 3, 13, 5, 24, 2), side(6, 5, 8, 3, 13, 5, 24, 2), 3, 1);
        tap(game, b.menuPosition);
        assertTrue(m.menuShown);
        game.onBackPressed();
        assertFalse(m.menuShown);
        assertNull(b.overlayButtons);
        String[] order = {"help", "confirm", "options"};
        int[] button = {2, 0, 1};
        for (int i = 0; i < 3; i++) {
            tap(game, b.menuPosition);
            press(game, button[i]);
            assertTrue(order[i], i == 0 ? m.helpShown : i == 1 ? m.confirmShown : m.optionsShown);
            game.onBackPressed();
            assertNull(order[i], b.overlayButtons);
        }
        assertFalse(game.exitPending);

        // Resigning a single game: the computer accepts, and closing its answer ends the game.
        tap(game, b.menuPosition);
        press(game, 1);
        press(game, 0);
        runUntil(game, 20, () -> m.pauseShown);
        game.onBackPressed();
        run(game, 1);
        assertTrue(m.roundEndShown);
        assertEquals(1, c.positions[1]);
        game.onBackPressed();
        runUntil(game, 100, () -> m.resultShown);
        assertEquals(2, c.rules.engine.size[24]);    // the next game is set up
    }

    static List<String> plays(GameRules.Engine engine, int d1, int d2) {
        List<String> plays = new ArrayList<>();
        for (int[] play : engine.listMoves(d1, d2)) plays.add(Arrays.toString(play));
        return plays;
    }

    @Test
    public void bothDiceTheHigherDieAndDoubles() {
        GameRules.Engine engine = new GameRules().engine;
        // 13-7 is blocked: the 1 must be played first so that the 6 can be played too.
        engine.size = side(13, 1);
        engine.mode = side(18, 2);
        assertEquals(List.of("[13, 12, 12, 6]"), plays(engine, 6, 1));
        // Either die alone, never both: the higher one.
        engine.mode = side(23, 2);
        assertEquals(List.of("[13, 7]"), plays(engine, 6, 5));
        // Doubles move four times; the dice left follow the moves taken.
        engine.mode = new int[26];
        engine.size = side(24, 1);
        assertEquals(List.of("[24, 22, 22, 20, 20, 18, 18, 16]"), plays(engine, 2, 2));
        assertArrayEquals(new int[]{2, 2, 2}, engine.computeMoves(2, 2, new int[]{24, 22}));
        // On the bar: entering comes first.
        engine.size = side(25, 1, 6, 1);
        for (int[] play : engine.listMoves(3, 1)) assertEquals(25, play[0]);
    }

    @Test
    public void bearingOffAndTheGameValue() {
        GameRules.Engine engine = new GameRules().engine;
        // A checker outside the home board: nothing is borne off before it is in.
        engine.size = side(7, 1, 3, 1);
        for (int[] play : engine.listMoves(3, 1)) assertFalse(play[0] == 3 && play[1] == 0);
        // A higher die bears off only from the highest point.
        engine.size = side(0, 13, 6, 1, 2, 1);
        List<int[]> plays = engine.listMoves(5, 4);
        assertEquals(Set.of(6), engine.filterMoves(plays, engine.computeMoves(5, 4, null), null));
        assertEquals(Set.of(0), engine.cellsFor(2, null, plays, new int[]{6, 1}));

        engine.size = side(0, 15);
        engine.mode = side(0, 3, 13, 12);
        assertTrue(engine.isGameOver());
        assertEquals(-1, engine.gameValue());
        engine.mode = side(13, 15);
        assertEquals(-2, engine.gameValue());       // gammon
        engine.mode = side(13, 14, 25, 1);
        assertEquals(-3, engine.gameValue());       // backgammon: on the bar
        engine.mode = side(0, 15);
        engine.size = side(20, 1, 2, 14);           // one in the winner's home board
        assertEquals(3, engine.gameValue());
    }

    @Test
    public void computerEntersFirstAndMarksItsHits() {
        GameRules rules = new GameRules();
        rules.engine.mode = side(25, 1, 13, 5);
        rules.engine.size = side(3, 1, 6, 5);       // a blot where the computer enters with a 3
        List<int[]> moves = new ArrayList<>();
        rules.applyMoves(moves, 3, 3, 3);
        assertArrayEquals(new int[]{1, 25, 22}, moves.get(0));
        assertArrayEquals(new int[]{2, 3, 25}, moves.get(1));
        assertTrue(moves.size() >= 5);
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
