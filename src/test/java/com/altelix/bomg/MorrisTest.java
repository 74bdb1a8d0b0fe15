/*
 * Tests the Morris game under Robolectric, with a shadow that runs GL events and frames at once on
 * the calling thread. The screen tests go from the mode screen, through the settings screen, to
 * the practice game. They touch board points at GL coordinates and read the renderer's piece
 * lists, the engine's state and the dialog titles. settle pumps the engine's handler looper and
 * the main looper between taps. The rule tests call LocalEngine and CompactBoardMills directly and
 * build positions through play or position.
 */
package com.altelix.bomg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import app.chess.ui.board.GameController;
import app.chess.ui.board.MorrisRenderer;
import app.game.gl.BoardLayout;
import app.game.gl.CompactBoardMills;
import app.game.gl.LocalEngine;
import app.morris.db.MorrisEasy9Database;

/**
 * Every test starts from a fresh application, so the saved moves written by saveMillAhead reach
 * only the test that calls it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class MorrisTest {

    /** The game screen as MorrisActivity's Start opens it, its surface up and its first turn played. */
    static PracticeGameActivity game(boolean twelve, int level, int colour) {
        // The extras are the ones the settings screen's Start puts on its intent, so a game can be
        // opened here without going through that screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PracticeGameActivity.class)
                .putExtra("board_type", twelve).putExtra("difficulty_level", level).putExtra("color_for_pieces", colour);
        PracticeGameActivity a = Robolectric.buildActivity(PracticeGameActivity.class, intent).setup().get();
        // Creates the surface, sizes it to the view and draws one frame. If the computer has the
        // first turn, its placement is picked up by the settle below.
        ShadowInstantGLSurfaceView.drive(a.game.boardView.glView, 1);
        settle(a);
        return a;
    }

    /**
     * Lets the engine thread and the UI thread run and ends every running animation: the renderer
     * times them from animStartTime, so moving it back finishes them on the next frame.
     */
    static void settle(PracticeGameActivity a) {
        GameController g = a.game;
        // Each round idles both loopers and draws a frame, so work that one thread posts to the
        // other is handled in a later round. The idles after the loop drain what the last frame
        // posted.
        for (int i = 0; i < 10; i++) {
            shadowOf(g.handler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            g.boardView.renderer.animStartTime = 0;
            ShadowInstantGLSurfaceView.frames(g.boardView.glView, 1);
        }
        shadowOf(g.handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapPoint(PracticeGameActivity a, int point) {
        // The board point's layout position is in the same GL coordinates that tap turns into
        // pixels, with the renderer's aspect as the height range.
        float[] p = BoardLayout.positionAt(false, point);
        ShadowInstantGLSurfaceView.tap(a.game.boardView.glView, p[0], p[1], a.game.boardView.renderer.aspect);
        settle(a);
    }

    static int onBoard(List<MorrisRenderer.Piece> pieces) {
        int n = 0;
        // Pieces still in hand have positions that indexOf does not match to a point (it gives
        // -1), so only placed pieces are counted. For example, at the start the nine white pieces
        // of a nine-point game give 0.
        for (MorrisRenderer.Piece p : pieces) if (BoardLayout.indexOf(false, p.pos) != -1) n++;
        return n;
    }

    static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown or the latest one was dismissed; the end-game
        // loop relies on this to keep playing.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(R.id.titleTextView)).getText().toString();
    }

    @Test
    public void settingsStartSavesTheChoicesAndTheComputerOpensWithWhite() {
        // ShellTest.open is used to open the mode screen with game index 4; tapping its
        // single-player position must start the settings screen.
        GameModeActivity mode = ShellTest.open(GameModeActivity.class, new Intent().putExtra("SELECTED_GAME_INDEX", 4));
        ShadowInstantGLSurfaceView.drive(mode.glSurfaceView, 1);
        float[] single = mode.renderer.singlePlayerPosition;
        ShadowInstantGLSurfaceView.tap(mode.glSurfaceView, single[0], single[1], mode.renderer.aspectRatio);
        Intent next = shadowOf(mode).getNextStartedActivity();
        assertEquals(MorrisActivity.class.getName(), next.getComponent().getClassName());

        MorrisActivity settings = ShellTest.open(MorrisActivity.class, next);
        ShadowInstantGLSurfaceView.drive(settings.glSurfaceView, 1);
        MorrisActivity.MorrisRenderer r = settings.renderer;
        float y = r.aspectRatio;
        // These three taps change the level, the colour and the board, which gives the values
        // checked after Start: level 1, colour 2, and board_type false, saved in the preferences
        // as 1.
        ShadowInstantGLSurfaceView.tap(settings.glSurfaceView, r.leftArrowPos[0], r.leftArrowPos[1], y);
        ShadowInstantGLSurfaceView.tap(settings.glSurfaceView, r.rightColorArrowPos[0], r.rightColorArrowPos[1], y);
        ShadowInstantGLSurfaceView.tap(settings.glSurfaceView, r.leftBoardArrowPos[0], r.leftBoardArrowPos[1], y);
        // A new GL context: the textures load again in the same slots; the choices stay for Start.
        int slot = r.startButton.textureId, texture = r.textureIds[slot];
        ShadowInstantGLSurfaceView.drive(settings.glSurfaceView, 1);
        // After the GL context is recreated the texture in the slot is new, but the button keeps
        // its slot index, so the chosen values and the button still work.
        assertNotEquals(texture, r.textureIds[slot]);
        assertEquals(slot, r.startButton.textureId);
        ShadowInstantGLSurfaceView.tap(settings.glSurfaceView, r.startButtonPos[0], r.startButtonPos[1], y);

        Intent start = shadowOf(settings).getNextStartedActivity();
        assertEquals(PracticeGameActivity.class.getName(), start.getComponent().getClassName());
        assertFalse(start.getBooleanExtra("board_type", true));
        assertEquals(1, start.getIntExtra("difficulty_level", 0));
        assertEquals(2, start.getIntExtra("color_for_pieces", 0));
        SharedPreferences prefs = settings.getSharedPreferences("sharedPreferences_morris", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("sharedPreferences_morris_level", 0));
        assertEquals(2, prefs.getInt("sharedPreferences_morris_color_for_pieces", 0));
        assertEquals(1, prefs.getInt("sharedPreferences_morris_board_type", 0));
        // Start saves the choices and closes the settings screen.
        assertTrue(settings.isFinishing());

        // The user took black, so the computer places first
        PracticeGameActivity a = Robolectric.buildActivity(PracticeGameActivity.class, start).setup().get();
        ShadowInstantGLSurfaceView.drive(a.game.boardView.glView, 1);
        settle(a);
        // board_type false gives a plain LocalEngine; the twelve-piece engine is the
        // CompactBoardMills subclass, which this test must not get.
        assertTrue(a.game.engine instanceof LocalEngine && !(a.game.engine instanceof CompactBoardMills));
        assertEquals(9, a.game.boardView.renderer.whitePieces.size());
        assertEquals(1, onBoard(a.game.boardView.renderer.blackPieces));
        assertEquals(2, a.game.engine.getMode());
        // dragging is expected true once the computer's opening placement is done and it is the
        // user's turn.
        assertTrue(a.game.boardView.dragging);
    }

    @Test
    public void placingAlternatesAndAnOccupiedPointIsRefused() {
        // The twelve-piece board with level 2 and colour 1, so the user places first; all twelve
        // white pieces exist before any is placed.
        PracticeGameActivity a = game(true, 2, 1);
        GameController g = a.game;
        assertEquals(12, g.boardView.renderer.whitePieces.size());
        tapPoint(a, 0);
        assertEquals(1, onBoard(g.boardView.renderer.whitePieces));
        assertEquals(1, onBoard(g.boardView.renderer.blackPieces));
        // getStartTime drops by one for each round in which both sides place: 12 at the start, 11
        // after the first round and 10 after the second, as asserted below.
        assertEquals(11, g.engine.getStartTime());

        // A new GL context: the textures load again, the pieces stay and play goes on below.
        MorrisRenderer r = g.boardView.renderer;
        // The GL context is recreated here as on the settings screen; the texture in the slot must
        // change while the game state stays as it was.
        int slot = r.boardSprite.sprite.textureId, texture = r.textures[slot];
        ShadowInstantGLSurfaceView.drive(g.boardView.glView, 1);
        settle(a);
        assertNotEquals(texture, r.textures[slot]);
        assertEquals(12, r.whitePieces.size());
        assertEquals(1, onBoard(r.blackPieces));

        int taken = -1;
        // Finds the one point that holds a black piece, so the user's next tap is on an occupied
        // point.
        for (int i = 0; i < 24; i++) {
            if (MorrisRenderer.findPiece(g.boardView.renderer.blackPieces, BoardLayout.positionAt(false, i)) != null) taken = i;
        }
        tapPoint(a, taken);
        // The refused tap leaves the counts and the turn unchanged, and input is still accepted.
        assertEquals(11, g.engine.getStartTime());
        assertEquals(1, onBoard(g.boardView.renderer.whitePieces));
        assertTrue(g.boardView.dragging);

        // The engine lists free points for index -1, and the first one is used as a legal
        // placement.
        tapPoint(a, g.engine.getIndicesAt(-1).get(0));
        assertEquals(10, g.engine.getStartTime());
        assertEquals(2, onBoard(g.boardView.renderer.whitePieces));
        assertEquals(2, onBoard(g.boardView.renderer.blackPieces));
    }

    /** A saved game: the user has 0 and 1 and the computer 9, 10 and 11 (a mill) and 21. */
    static void saveMillAhead() {
        MorrisEasy9Database db = new MorrisEasy9Database(RuntimeEnvironment.getApplication());
        // Each row is player, from, to, saved with 1 as the second argument. The call with 2 saves
        // the removal of the user's piece at 16. After the placements at 19 and 21, the user holds
        // 0, 1 and 19 and the computer holds 9, 10, 11 and 21, which matches the counts of 3 and 4
        // checked in the tests.
        int[][] rows = {{2, -1, 0}, {1, -1, 9}, {2, -1, 1}, {1, -1, 10}, {2, -1, 16}, {1, -1, 11}};
        for (int[] r : rows) db.saveMove(r[0], 1, r[1], r[2]);
        db.saveMove(1, 2, 16, -1);
        db.saveMove(2, 1, -1, 19);
        db.saveMove(1, 1, -1, 21);
    }

    @Test
    public void aMillRemovesAComputerPieceOutsideItsMill() {
        saveMillAhead();
        PracticeGameActivity a = game(false, 1, 1);
        // The saved moves make the game open with the resume dialog; Continue restores the
        // position.
        assertEquals("Unfinished Game", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.continueButton).performClick();
        settle(a);
        GameController g = a.game;
        ((LocalEngine) g.engine).random = new java.util.Random(7);
        assertEquals(4, onBoard(g.boardView.renderer.blackPieces));

        // Placing at 2 closes the user's mill 0, 1, 2. The engine then waits for a removal (index
        // 2), and 21 is offered because it is the only computer piece outside the mill 9, 10, 11.
        tapPoint(a, 2);
        assertEquals(2, g.engine.getIndex());
        assertEquals(Arrays.asList(21), g.jumpCells);
        // a piece of the computer's mill cannot go
        tapPoint(a, 9);
        assertEquals(2, g.engine.getIndex());
        assertNotNull(MorrisRenderer.findPiece(g.boardView.renderer.blackPieces, BoardLayout.positionAt(false, 9)));

        tapPoint(a, 21);
        assertNull(MorrisRenderer.findPiece(g.boardView.renderer.blackPieces, BoardLayout.positionAt(false, 21)));
        // the computer has placed again and it is the user's turn
        assertEquals(4, onBoard(g.boardView.renderer.blackPieces));
        assertEquals(2, g.engine.getMode());
        // The index back at 1 means the next action is a placement again.
        assertEquals(1, g.engine.getIndex());
    }

    @Test
    public void undoTakesBackTheUsersMoveAndTheComputersReply() {
        PracticeGameActivity a = game(false, 1, 1);
        GameController g = a.game;
        // canMove is false before anything has been played and true once there is a move to undo.
        assertFalse(g.canMove());
        tapPoint(a, 4);
        assertTrue(g.canMove());
        assertEquals(1, onBoard(g.boardView.renderer.blackPieces));

        MorrisRenderer r = g.boardView.renderer;
        // One undo takes back both the user's placement and the computer's reply, so both counts
        // return to 0 and nine pieces are in hand again.
        ShadowInstantGLSurfaceView.tap(g.boardView.glView, r.undoButton.pos[0], r.undoButton.pos[1], r.aspect);
        settle(a);
        assertEquals(0, onBoard(r.whitePieces));
        assertEquals(0, onBoard(r.blackPieces));
        assertEquals(9, g.engine.getStartTime());
        assertFalse(g.gameRules.hasMoves());
        assertFalse(g.busy);
        assertTrue(g.boardView.dragging);

        tapPoint(a, 4);
        assertEquals(1, onBoard(r.whitePieces));
    }

    @Test
    public void aGamePlayedToTheEndShowsTheResultAndOkStartsANewOne() {
        PracticeGameActivity a = game(false, 3, 1);
        GameController g = a.game;
        ((LocalEngine) g.engine).random = new java.util.Random(7);
        String title = null;
        // Each pass plays one user action and the computer's reply. The action is a removal from
        // jumpCells when index is 2, a placement from selectedCells while pieces remain in hand,
        // and otherwise a move from the first candidate to the first target. The loop stops after
        // 300 passes or as soon as a result dialog shows.
        for (int turn = 0; turn < 300 && title == null; turn++) {
            if (g.engine.getIndex() == 2) {
                tapPoint(a, g.jumpCells.get(0));
            } else if (g.engine.getStartTime() > 0) {
                tapPoint(a, g.selectedCells.get(0));
            } else {
                int from = g.candidateCells.get(0);
                tapPoint(a, from);
                tapPoint(a, g.selectedCells.get(0));
            }
            title = dialogTitle();
        }
        // The title is given as the failure message, so a missing or unexpected dialog shows what
        // was found.
        assertTrue(title, Arrays.asList("You Win!", "You Lose!", "Draw!").contains(title));
        assertTrue(g.engine.isDone());
        assertFalse(g.gameRules.hasMoves());

        // OK resets to a new game: the engine is not done, and all nine pieces are in hand.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.OKButton).performClick();
        settle(a);
        assertFalse(g.engine.isDone());
        assertEquals(9, g.engine.getStartTime());
        assertEquals(0, onBoard(g.boardView.renderer.whitePieces));
        assertTrue(g.boardView.dragging);
    }

    @Test
    public void anUnfinishedGameResumesOrMakesWayForANewOne() {
        saveMillAhead();
        PracticeGameActivity a = game(false, 1, 1);
        GameController g = a.game;
        assertEquals(3, onBoard(g.boardView.renderer.whitePieces));
        assertEquals(4, onBoard(g.boardView.renderer.blackPieces));
        assertEquals(2, g.engine.getMode());
        // Resign and new game drops the restored position that was just checked and starts a fresh
        // game.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.resignAndNewGameButton).performClick();
        settle(a);
        assertEquals(0, onBoard(g.boardView.renderer.whitePieces));
        assertEquals(9, g.engine.getStartTime());
        assertFalse(g.gameRules.hasMoves());
        assertTrue(g.boardView.dragging);
    }

    // ---- rules ----

    static LocalEngine play(LocalEngine e, int... actions) {
        // pairs: player, point placed (the engine alternates them as given)
        for (int i = 0; i < actions.length; i += 2) {
            // Player 1's placements go through canMove and player 2's through isValidMove; -1 as
            // the first element means a placement from hand.
            if (actions[i] == 1) e.canMove(new int[]{-1, actions[i + 1]});
            else e.isValidMove(new int[]{-1, actions[i + 1]});
        }
        return e;
    }

    @Test
    public void removalsSpareMillsUnlessEveryPieceIsInOne() {
        // Player 1 closes the mill 9, 10, 11 on its third placement, and that player removes the
        // piece at 16.
        LocalEngine e = play(new LocalEngine(), 2, 0, 1, 9, 2, 1, 1, 10, 2, 16, 1, 11);
        assertEquals(2, e.getIndex());
        assertEquals(1, e.getMode());
        assertTrue(e.isMarked(16));
        play(e, 2, 19, 1, 21, 2, 2);
        assertEquals(2, e.getMode());
        // Player 2's mill 0, 1, 2 lets it remove a piece: 21 is the only player 1 piece outside a
        // mill, so 10 is refused and 21 is taken.
        assertEquals(Arrays.asList(21), e.getGroup(1));
        assertFalse(e.isLocked(10));
        assertTrue(e.isLocked(21));
        assertEquals(1, e.getMode());
        assertEquals(1, e.getIndex());
        // With 21 gone every player 1 piece is in the mill, so all three are offered.
        assertEquals(Arrays.asList(9, 10, 11), e.getGroup(1));
    }

    static LocalEngine position(LocalEngine e, int mode, int[] one, int[] two) {
        // Only sets the listed points and does not clear the board, so it expects a fresh engine;
        // nothing is left in hand.
        e.hand = new int[]{0, 0, 0};
        for (int p : one) e.board[p] = 1;
        for (int p : two) e.board[p] = 2;
        e.onBoard = new int[]{0, one.length, two.length};
        e.mode = mode;
        return e;
    }

    @Test
    public void threePiecesFlyAndTwoPiecesLose() {
        LocalEngine e = position(new LocalEngine(), 2, new int[]{5, 9, 13}, new int[]{0, 1, 23});
        // Three pieces can fly: 24 points minus the 6 occupied leaves 18 targets.
        assertEquals(18, e.getIndicesAt(23).size());
        // Moving 23 to 2 makes the mill 0, 1, 2. Removing 9 leaves player 1 with two pieces, so
        // the game ends.
        assertTrue(e.isValidMove(new int[]{23, 2}));
        assertEquals(2, e.getIndex());
        assertTrue(e.isLocked(9));
        assertTrue(e.isEnabled());
        assertEquals(2, e.getTime());
        assertFalse(e.isVisible());
        assertTrue(e.isDone());
    }

    @Test
    public void aBlockedSideLosesAndRepetitionOrAFullTwelveBoardDraws() {
        LocalEngine b = position(new LocalEngine(), 1, new int[]{0, 2, 21, 23}, new int[]{1, 9, 14, 22});
        // Player 1's pieces at 0 and 23 have no free neighbour, and the position counts as lost
        // for that side.
        assertTrue(b.getIndicesAt(0).isEmpty() && b.getIndicesAt(23).isEmpty());
        assertTrue(b.isEnabled());
        assertEquals(4, b.getTime());
        assertEquals(0, b.getSize());

        LocalEngine r = position(new LocalEngine(), 1, new int[]{0, 4, 8, 16}, new int[]{21, 19, 15, 12});
        for (int i = 0; i < 2; i++) {
            // Both sides shuttle 0 and 1 and 21 and 22 back and forth. After two rounds the
            // position after 0 to 1 comes up for the third time, and getSize changes from 0 to 2.
            r.canMove(new int[]{0, 1});
            r.isValidMove(new int[]{21, 22});
            r.canMove(new int[]{1, 0});
            r.isValidMove(new int[]{22, 21});
            assertEquals(0, r.getSize());
        }
        r.canMove(new int[]{0, 1});
        assertEquals(2, r.getSize());
        assertTrue(r.isDone());
        // The engine's undo takes back that third occurrence, and the result goes back to 0.
        r.setRegion(1, 1, 0, 1);
        assertEquals(0, r.getSize());

        // twelve men placed without a mill fill the board
        CompactBoardMills c = new CompactBoardMills();
        int[] two = {1, 2, 4, 6, 8, 9, 10, 12, 15, 19, 20, 23};
        int[] one = {0, 3, 5, 7, 11, 13, 14, 16, 17, 18, 21, 22};
        // Player 2 places first. The 24 placements fill the board without a mill, and the result
        // is 1.
        for (int i = 0; i < 12; i++) {
            assertTrue(c.isValidMove(new int[]{-1, two[i]}));
            assertTrue(c.canMove(new int[]{-1, one[i]}));
        }
        assertEquals(1, c.getIndex());
        assertEquals(1, c.getSize());
        assertTrue(c.isDone());
    }

    @Test
    public void undoRestoresEveryActionAndThePackedPositionFollows() {
        LocalEngine e = play(new LocalEngine(), 2, 0, 1, 9, 2, 1, 1, 10, 2, 2);
        long before = e.getDuration();
        e.isLocked(9);
        // The packed value after removing 9 is compared with a fixed constant. The undo of the
        // removal must then give back exactly the value taken before it.
        assertEquals(1L << 23 | 1L << 22 | 1L << 21 | 6L << 28 | 1L << 45 | 7L << 60, e.getDuration());
        e.setRegion(2, 2, 9, -1);
        assertEquals(before, e.getDuration());
        assertEquals(2, e.getIndex());
        // Five undos take back the five placements, which leaves the mode at -1 and nine pieces in
        // hand.
        for (int i = 0; i < 5; i++) e.setRegion(0, 0, 0, 0);
        assertEquals(-1, e.getMode());
        assertEquals(9, e.getStartTime());
    }

    @Test
    public void theComputerPlaysLegallyAtEachLevelOnBothBoards() {
        for (int level = 1; level <= 3; level++) {
            for (LocalEngine e : new LocalEngine[]{new LocalEngine(), new CompactBoardMills()}) {
                // The computer's opening move is a placement (-1) onto a point that is then player
                // 1's, and the turn passes to player 2.
                int[] m = e.getColors(level);
                assertEquals(-1, m[0]);
                assertEquals(1, e.board[m[1]]);
                assertEquals(2, e.getMode());
                // a mill for the computer at 0 1 2 with the user's pieces open
                LocalEngine f = play(e instanceof CompactBoardMills ? new CompactBoardMills() : new LocalEngine(),
                        1, 0, 2, 9, 1, 1, 2, 10, 1, 12, 2, 22);
                // level 1's noise comes from the engine's random: seeded, the test plays the same game each run
                f.random = new java.util.Random(7);
                // Player 1 holds 0 and 1, so at every level it must place at 2 to close the mill,
                // and then remove one of the user's pieces at 9, 10 or 22, none of which is in a
                // mill.
                int[] mill = f.getColors(level);
                assertEquals(2, mill[1]);
                assertEquals(2, f.getIndex());
                int removed = f.getLevel(level);
                assertTrue(removed == 9 || removed == 10 || removed == 22);
                assertEquals(2, f.getMode());
            }
        }
    }
}
