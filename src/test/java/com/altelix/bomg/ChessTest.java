package com.altelix.bomg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.chess.db.EasyMoveDatabase;
import app.chess.game.controller.BoardRenderer;
import app.chess.game.controller.GameController;
import app.tables.BoardGeometry;
import app.tables.ChessBoard;
import app.tables.ChessRules;
import app.tables.MoveList;
import gl.ColorPalette;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class ChessTest {

    /** Launcher -> Chess -> Single Player: the chess settings screen, drawn once. */
    static GameOneActivity openSettings() {
        GameActivity3 list = ShellTest.launch();
        Intent modeIntent = ShellTest.pick(list, list.renderer.buttonIndices.indexOf(0));
        GameModeActivity mode = ShellTest.open(GameModeActivity.class, modeIntent);
        ShadowInstantGLSurfaceView.drive(mode.glSurfaceView, 1);
        ShadowInstantGLSurfaceView.tap(mode.glSurfaceView, mode.renderer.singlePlayerPosition[0],
                mode.renderer.singlePlayerPosition[1], mode.renderer.aspectRatio);
        Intent settingsIntent = shadowOf(mode).getNextStartedActivity();
        assertEquals(GameOneActivity.class.getName(), settingsIntent.getComponent().getClassName());
        GameOneActivity settings = ShellTest.open(GameOneActivity.class, settingsIntent);
        ShadowInstantGLSurfaceView.drive(settings.surfaceView, 1);
        return settings;
    }

    static void tap(GameOneActivity s, float[] p) {
        ShadowInstantGLSurfaceView.tap(s.surfaceView, p[0], p[1], s.renderer.aspectRatio);
    }

    /** Settings with the level and colour chosen by the arrows, then Start: the game screen, set going. */
    static AiGameActivity startGame(int level, int colour) {
        GameOneActivity s = openSettings();
        GameOneActivity.RefreshTask r = s.renderer;
        while (r.difficulty < level) tap(s, r.levelRightArrowPos);
        while (r.difficulty > level) tap(s, r.levelLeftArrowPos);
        if (r.colorForPieces != colour) tap(s, r.colorRightArrowPos);
        tap(s, r.startButtonPos);
        return openGame(shadowOf(s).getNextStartedActivity());
    }

    static AiGameActivity openGame(Intent intent) {
        assertEquals(AiGameActivity.class.getName(), intent.getComponent().getClassName());
        AiGameActivity game = ShellTest.open(AiGameActivity.class, intent);
        ShadowInstantGLSurfaceView.drive(game.game.view.glView, 1);
        settle(game);
        return game;
    }

    /**
     * Runs the engine thread's and the main thread's tasks and draws frames until no piece moves
     * and nothing is left to do.
     */
    static void settle(AiGameActivity act) {
        GameController g = act.game;
        BoardRenderer r = g.view.renderer;
        for (int i = 0; i < 3000; i++) {
            shadowOf(g.engineThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            if (r.animatingPieces.isEmpty() && r.capturingPieces.isEmpty()) return;
            ShadowInstantGLSurfaceView.frames(g.view.glView, 1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("the game did not settle");
    }

    /** A tap on a board square as the human sees it, then whatever follows. */
    static void tapSquare(AiGameActivity act, int square) {
        BoardRenderer r = act.game.view.renderer;
        float[] p = BoardGeometry.squareCenter(square, r.side);
        ShadowInstantGLSurfaceView.tap(act.game.view.glView, p[0], p[1], r.aspect);
        settle(act);
    }

    static int sq(String name) {
        return (name.charAt(1) - '1') * 8 + name.charAt(0) - 'a';
    }

    /** The renderer's pieces, as piece codes by the squares they stand on. */
    static int[] drawnBoard(BoardRenderer r) {
        int[] codes = new int[64];
        for (BoardRenderer.Piece p : r.upperPieces) codes[BoardGeometry.toSquare(p.position, r.side)] = code(r, p);
        for (BoardRenderer.Piece p : r.lowerPieces) codes[BoardGeometry.toSquare(p.position, r.side)] = code(r, p);
        return codes;
    }

    static int code(BoardRenderer r, BoardRenderer.Piece p) {
        for (int c = 1; c < 15; c++) if (r.textureForCode(c) == p.texture) return c;
        return -1;
    }

    /** The human's move by two taps; the computer's reply follows. */
    static void play(AiGameActivity act, String from, String to) {
        tapSquare(act, sq(from));
        tapSquare(act, sq(to));
    }

    static void assertHumanToMove(AiGameActivity act) {
        GameController g = act.game;
        assertEquals(g.humanSide, g.position.sideToMove);
        assertTrue(g.view.locked);
        assertArrayEquals(g.position.squares, drawnBoard(g.view.renderer));
    }

    static void assertArrayEquals(int[] expected, int[] actual) {
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    @Test
    public void settingsArrowsStepAndStopAndStartSavesAndOpensTheGame() {
        GameOneActivity s = openSettings();
        GameOneActivity.RefreshTask r = s.renderer;
        assertEquals(1, r.difficulty);
        tap(s, r.levelLeftArrowPos);
        assertEquals(1, r.difficulty);
        for (int i = 0; i < 3; i++) tap(s, r.levelRightArrowPos);
        assertEquals(3, r.difficulty);
        tap(s, r.levelLeftArrowPos);
        assertEquals(2, r.difficulty);
        tap(s, r.colorLeftArrowPos);
        assertEquals(1, r.colorForPieces);
        tap(s, r.colorRightArrowPos);
        tap(s, r.colorRightArrowPos);
        assertEquals(1, r.colorForPieces);

        tap(s, r.startButtonPos);
        Intent game = shadowOf(s).getNextStartedActivity();
        assertEquals(2, game.getIntExtra("difficulty_level", -1));
        assertEquals(1, game.getIntExtra("color_for_pieces", -1));
        assertTrue(s.isFinishing());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences_chess", Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt("sharedPreferences_chess_level", -1));
        assertEquals(1, prefs.getInt("sharedPreferences_chess_color_for_pieces", -1));
        assertEquals(2, openSettings().renderer.difficulty);

        // the game opens at that level, as black: the computer has made the first move
        AiGameActivity act = openGame(game);
        assertEquals(2, act.game.mode);
        assertEquals(1, act.game.view.renderer.side);
        assertHumanToMove(act);
    }

    @Test
    public void humanAndComputerMoveAtEachLevelAsWhiteAndBlack() {
        for (int level = 1; level <= 3; level++) {
            for (int colour = 0; colour < 2; colour++) {
                AiGameActivity act = startGame(level, colour);
                if (colour == 1) {
                    // the game as white at this level was left unfinished
                    clickDialog(R.id.resignAndNewGameButton);
                    settle(act);
                }
                GameController g = act.game;
                BoardRenderer r = g.view.renderer;
                assertHumanToMove(act);
                String knight = colour == 0 ? "g1" : "g8";
                tapSquare(act, sq(knight));
                Set<Integer> expected = ChessRules.getTargetSquares(g.position, sq(knight));
                assertEquals(2, expected.size());
                assertEquals(expected.size(), r.targetOffsets.size());
                assertNotNull(r.selectionOffset);
                // a square the knight cannot reach moves nothing
                int[] before = g.position.squares.clone();
                tapSquare(act, sq(colour == 0 ? "g4" : "g5"));
                assertArrayEquals(before, g.position.squares);
                assertNull(r.selectionOffset);
                assertTrue(r.targetOffsets.isEmpty());

                play(act, knight, colour == 0 ? "f3" : "f6");
                assertEquals(colour == 0 ? 2 : 3, countRows(g));
                assertHumanToMove(act);
            }
        }
    }

    static void clickDialog(int buttonId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
    }

    static int countRows(GameController g) {
        android.database.Cursor c = g.player.getReadableDatabase().rawQuery("SELECT * FROM ChessMovesTable" + new String[]{"", "Easy", "Medium", "Hard"}[g.mode], null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
