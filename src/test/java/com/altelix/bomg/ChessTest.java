/*
 * Tests single-player chess against the computer in two ways: through the real screens, and
 * against the rules engine directly. The screen tests go from the launcher to the mode screen, the
 * settings screen and the game screen by synthetic taps on GL surfaces. Between steps, settle runs
 * the engine and main loopers and draws frames, and the helpers then check that the engine's
 * position, the drawn pieces and the stored move rows agree. The rule tests build boards from rank
 * strings and check move counts, castling, en passant, promotion, game-end codes and the search.
 * The moves database and preferences carry over within a test, so a second game at the same level
 * opens with the continue dialog.
 */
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

/**
 * The GL surface shadow is installed for every test, because each drive, frames and tap call on a
 * surface goes through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class ChessTest {

    /** Launcher -> Chess -> Single Player: the chess settings screen, drawn once. */
    static GameOneActivity openSettings() {
        GameActivity3 list = ShellTest.launch();
        // The launcher list is searched for the button whose index value is 0, and that button
        // opens the chess mode screen.
        Intent modeIntent = ShellTest.pick(list, list.renderer.buttonIndices.indexOf(0));
        GameModeActivity mode = ShellTest.open(GameModeActivity.class, modeIntent);
        // One frame is drawn before tapping, so the renderer has computed the button positions and
        // aspect ratio the tap uses.
        ShadowInstantGLSurfaceView.drive(mode.glSurfaceView, 1);
        ShadowInstantGLSurfaceView.tap(mode.glSurfaceView, mode.renderer.singlePlayerPosition[0],
                mode.renderer.singlePlayerPosition[1], mode.renderer.aspectRatio);
        // Tapping Single Player does not open the settings screen itself, so the started intent is
        // taken from the shadow and opened by hand.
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
        // The renderer holds the live difficulty and colour, and each tap changes them at once, so
        // the loops below can test them after every tap.
        GameOneActivity.RefreshTask r = s.renderer;
        while (r.difficulty < level) tap(s, r.levelRightArrowPos);
        while (r.difficulty > level) tap(s, r.levelLeftArrowPos);
        // Only two colours exist and two right-arrow taps return to the same one, so a single tap
        // always flips to the wanted colour.
        if (r.colorForPieces != colour) tap(s, r.colorRightArrowPos);
        tap(s, r.startButtonPos);
        return openGame(shadowOf(s).getNextStartedActivity());
    }

    static AiGameActivity openGame(Intent intent) {
        assertEquals(AiGameActivity.class.getName(), intent.getComponent().getClassName());
        AiGameActivity game = ShellTest.open(AiGameActivity.class, intent);
        // The engine thread runs only when the test idles it, as the GL thread would wait on it.
        shadowOf(game.game.engineThread.getLooper()).pause();
        ShadowInstantGLSurfaceView.drive(game.game.view.glView, 1);
        // Settling right away lets the engine finish any opening move, such as the computer's
        // first move when the human plays black.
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
        // The 3000 passes are a bound: a game that keeps animating fails the test instead of
        // hanging it.
        for (int i = 0; i < 3000; i++) {
            // Both loopers are idled before the check, so queued tasks run at least once even when
            // nothing is animating.
            shadowOf(g.engineThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            if (r.animatingPieces.isEmpty() && r.capturingPieces.isEmpty()) return;
            // A frame is drawn only while pieces are still sliding or being captured, and the
            // short sleep lets time-based animation move forward.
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
        // The tap point depends on which side faces the player, so the same square lands on
        // mirrored screen points for white and black.
        float[] p = BoardGeometry.squareCenter(square, r.side);
        ShadowInstantGLSurfaceView.tap(act.game.view.glView, p[0], p[1], r.aspect);
        settle(act);
    }

    static int sq(String name) {
        // Squares run a1 = 0 to h8 = 63, rank by rank; for example "e4" gives ('4' − '1') × 8 +
        // ('e' − 'a') = 3 × 8 + 4 = 28.
        return (name.charAt(1) - '1') * 8 + name.charAt(0) - 'a';
    }

    /** The renderer's pieces, as piece codes by the squares they stand on. */
    static int[] drawnBoard(BoardRenderer r) {
        int[] codes = new int[64];
        // Each drawn piece's position is turned back into a square with the board's side, so a
        // mirrored board still maps to engine squares. Empty squares stay 0.
        for (BoardRenderer.Piece p : r.upperPieces) codes[BoardGeometry.toSquare(p.position, r.side)] = code(r, p);
        for (BoardRenderer.Piece p : r.lowerPieces) codes[BoardGeometry.toSquare(p.position, r.side)] = code(r, p);
        return codes;
    }

    static int code(BoardRenderer r, BoardRenderer.Piece p) {
        // A piece's code is found by matching its texture object against codes 1 to 14 in turn. A
        // piece whose texture matches none gives −1, which fails any comparison with the engine.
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
        // Three things hold whenever the human may tap: the engine waits on the human's side, the
        // view is locked, and every drawn piece stands where the engine has it.
        assertEquals(g.humanSide, g.position.sideToMove);
        assertTrue(g.view.locked);
        assertArrayEquals(g.position.squares, drawnBoard(g.view.renderer));
    }

    static void assertArrayEquals(int[] expected, int[] actual) {
        // Comparing the arrays as strings makes a failure print both boards in full.
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    @Test
    public void settingsArrowsStepAndStopAndStartSavesAndOpensTheGame() {
        GameOneActivity s = openSettings();
        GameOneActivity.RefreshTask r = s.renderer;
        // The level starts at 1, and the left arrow stops there. Three right taps also stop at 3,
        // not 4, so both ends are clamped.
        assertEquals(1, r.difficulty);
        tap(s, r.levelLeftArrowPos);
        assertEquals(1, r.difficulty);
        for (int i = 0; i < 3; i++) tap(s, r.levelRightArrowPos);
        assertEquals(3, r.difficulty);
        tap(s, r.levelLeftArrowPos);
        assertEquals(2, r.difficulty);
        tap(s, r.colorLeftArrowPos);
        // Left from the default colour gives 1. The two right taps then return to 1, which shows
        // that the colour has two values and wraps around.
        assertEquals(1, r.colorForPieces);
        tap(s, r.colorRightArrowPos);
        tap(s, r.colorRightArrowPos);
        assertEquals(1, r.colorForPieces);

        tap(s, r.startButtonPos);
        Intent game = shadowOf(s).getNextStartedActivity();
        // Start passes the chosen level and colour to the game as extras and also saves them, so a
        // fresh settings screen comes back at level 2.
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
        // Side 1 is black, with the board turned toward the black player.
        assertEquals(1, act.game.view.renderer.side);
        assertHumanToMove(act);
    }

    @Test
    public void humanAndComputerMoveAtEachLevelAsWhiteAndBlack() {
        for (int level = 1; level <= 3; level++) {
            for (int colour = 0; colour < 2; colour++) {
                AiGameActivity act = startGame(level, colour);
                // The white game at this level was left open by the earlier pass, so the black
                // game first shows the continue-or-resign dialog.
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
                // From its home square, a knight at the start has exactly two targets, and the
                // renderer marks one offset for each.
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
                // Each human move and each reply store a row, so white has 2 rows. Black has 3,
                // because the computer's opening move comes first.
                assertEquals(colour == 0 ? 2 : 3, countRows(g));
                assertHumanToMove(act);
            }
        }
    }


    /**
     * A game left unfinished at Easy: the moves (human as white first) stored as the game screen
     * stores them, then the game opened from the settings screen and continued from the dialog.
     */
    static AiGameActivity resumeStored(String... moves) {
        EasyMoveDatabase db = new EasyMoveDatabase(RuntimeEnvironment.getApplication());
        // The table is cleared first, so the stored rows are exactly these moves and the game
        // screen will offer to continue them.
        db.clearTable();
        ChessBoard b = ChessRules.newBoard();
        int last = 0;
        for (int i = 0; i < moves.length; i++) {
            // Each move is checked against a board kept in step, so the encoded move matches what
            // the game would have stored. A 0 means the move is illegal.
            int m = ChessRules.validateMove(b, sq(moves[i].substring(0, 2)), sq(moves[i].substring(2, 4)));
            assertNotEquals(moves[i], 0, m);
            // The even-indexed moves are the human's, as white, and are saved with 2; the replies
            // are saved with 1. The last field is the code on the square in the move's low six
            // bits, read before the move is made.
            db.saveMove(i % 2 == 0 ? 2 : 1, m, last, b.squares[m & 63]);
            b.makeMove(m);
            last = m;
        }
        AiGameActivity act = startGame(1, 0);
        clickDialog(R.id.continueButton);
        settle(act);
        // After Continue, the game's position must equal the board the moves were replayed on.
        assertArrayEquals(b.squares, act.game.position.squares);
        assertHumanToMove(act);
        return act;
    }

    static TextView dialogText(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void castlingEnPassantAndPromotionByTapsWithTheCheckMarker() {
        AiGameActivity act = resumeStored("e2e4", "h7h6", "e4e5", "h6h5", "g1f3", "g7g6", "f1e2", "d7d5");
        GameController g = act.game;
        BoardRenderer r = g.view.renderer;
        // en passant: the pawn beside the target goes to the capture row
        tapSquare(act, sq("e5"));
        // Black's d7d5 just passed the e5 pawn, so d6 is a legal capture for one move only.
        assertTrue(ChessRules.getTargetSquares(g.position, sq("e5")).contains(sq("d6")));
        tapSquare(act, sq("d6"));
        // The pawn taken en passant stands on d5, not on the target d6, yet it still reaches the
        // captured list.
        assertEquals(1, r.capturedBlack.size());
        assertHumanToMove(act);
        // castling: the king's two-square step moves the rook too
        tapSquare(act, sq("e1"));
        assertTrue(ChessRules.getTargetSquares(g.position, sq("e1")).contains(sq("g1")));
        tapSquare(act, sq("g1"));
        assertHumanToMove(act);
        // After castling, the king is on g1 (code 6) and the rook is on f1 (code 4).
        assertEquals(6, g.position.squares[sq("g1")]);
        assertEquals(4, g.position.squares[sq("f1")]);

        act = resumeStored("h2h4", "a7a6", "h4h5", "a6a5", "h5h6", "a5a4", "h6g7", "a4a3");
        g = act.game;
        r = g.view.renderer;
        tapSquare(act, sq("g7"));
        tapSquare(act, sq("f8"));
        // the four choices stand from the target square back: queen, rook, bishop, knight
        assertEquals(4, r.fadingPieces.size());
        // The fading list runs queen (code 5) first and knight (code 2) last, matching the
        // promotion column that starts at the target square.
        assertSame(r.textureForCode(5), r.fadingPieces.get(0).texture);
        assertSame(r.textureForCode(2), r.fadingPieces.get(3).texture);
        // the rook, one square back, checks the king: the marker shows once the move is drawn
        float[] p = BoardGeometry.squareCenter(sq("f7"), r.side);
        ShadowInstantGLSurfaceView.tap(g.view.glView, p[0], p[1], r.aspect);
        // The engine task is idled once and frames are drawn only until the move finishes sliding.
        // This inspects the check marker before settle runs the computer's reply.
        shadowOf(g.engineThread.getLooper()).idle();
        while (!r.animatingPieces.isEmpty()) ShadowInstantGLSurfaceView.frames(g.view.glView, 1);
        assertEquals(4, g.position.squares[sq("f8")]);
        // The checking rook's square is highlighted, and the checked king's square e8 is selected.
        assertEquals(Arrays.asList(sq("f8")), r.highlightList);
        assertEquals(sq("e8"), r.selectedSquare);
        assertNotNull(r.legalMoveHighlight);
        settle(act);
        assertHumanToMove(act);
    }


    static void clickDialog(int buttonId) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be showing, so a click never lands on a dismissed one.
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
    }

    @Test
    public void mateAndStalemateShowTheResultOkStartsAgainCancelLeavesTheBoard() {
        AiGameActivity act = resumeStored("e2e4", "e7e5", "f1c4", "b8c6", "d1h5", "g8f6");
        GameController g = act.game;
        play(act, "h5", "f7");
        assertTrue(ChessRules.isCheckmate(g.position));
        assertEquals("You Win!", dialogText(R.id.titleTextView).getText().toString());
        assertEquals("Easy", dialogText(R.id.levelNumberTextView).getText().toString());
        // The rows count 0 after the mate, although the six moves were stored before it.
        assertEquals(0, countRows(g));
        clickDialog(R.id.OKButton);
        settle(act);
        // OK starts a new game from the initial position.
        assertArrayEquals(ChessRules.getPieceCodes(ChessRules.newBoard()), g.position.squares);
        assertHumanToMove(act);

        act = resumeStored("e2e3", "a7a5", "d1h5", "a8a6", "h5a5", "h7h5", "h2h4", "a6h6", "a5c7", "f7f6",
                "c7d7", "e8f7", "d7b7", "d8d3", "b7b8", "d3h7", "b8c8", "f7g6");
        g = act.game;
        play(act, "c8", "e6");
        // Code 2 from the game-end state is stalemate, and the dialog shows it as a draw.
        assertEquals(2, ChessRules.getGameEndState(g.position));
        assertEquals("Draw!", dialogText(R.id.titleTextView).getText().toString());
        assertEquals("Stalemate!", dialogText(R.id.pointsTextView).getText().toString());
        int[] end = g.position.squares.clone();
        clickDialog(R.id.cancelButton);
        settle(act);
        // Cancel hides the result indicator but leaves the final position, and the board ignores
        // later taps.
        assertFalse(g.view.renderer.showIndicator);
        // the board stays as it ended and takes no more moves
        tapSquare(act, sq("e6"));
        tapSquare(act, sq("e7"));
        assertArrayEquals(end, g.position.squares);
        assertArrayEquals(end, drawnBoard(g.view.renderer));
    }

    @Test
    public void undoTakesBackTheOwnMoveAndTheReply() {
        AiGameActivity act = startGame(1, 0);
        GameController g = act.game;
        BoardRenderer r = g.view.renderer;
        // Undo is dimmed while there is nothing to take back, and it turns white once moves are
        // stored.
        assertSame(ColorPalette.DIM, r.undoButton.color);
        play(act, "e2", "e4");
        int[] afterFirst = g.position.squares.clone();
        play(act, "g1", "f3");
        // Two human moves and two replies make 4 rows.
        assertEquals(4, countRows(g));
        assertSame(ColorPalette.WHITE, r.undoButton.color);

        // a new GL context: the textures load again, the pieces and the undo button stay
        int slot = r.board.texture.textureId, texture = r.textureIds[slot], pieces = r.upperPieces.size();
        ShadowInstantGLSurfaceView.drive(g.view.glView, 1);
        assertNotEquals(texture, r.textureIds[slot]);
        assertEquals(pieces, r.upperPieces.size());
        assertSame(ColorPalette.WHITE, r.undoButton.color);
        assertHumanToMove(act);

        ShadowInstantGLSurfaceView.tap(g.view.glView, r.undoButton.position[0], r.undoButton.position[1], r.aspect);
        settle(act);
        // One undo removes two rows, the human's move and the reply, and returns to the position
        // after the first pair.
        assertEquals(2, countRows(g));
        assertArrayEquals(afterFirst, g.position.squares);
        assertHumanToMove(act);
        assertSame(ColorPalette.WHITE, r.undoButton.color);

        ShadowInstantGLSurfaceView.tap(g.view.glView, r.undoButton.position[0], r.undoButton.position[1], r.aspect);
        settle(act);
        assertEquals(0, countRows(g));
        assertArrayEquals(ChessRules.getPieceCodes(ChessRules.newBoard()), g.position.squares);
        assertHumanToMove(act);
        // After the second undo no rows remain, so the button is dimmed again.
        assertSame(ColorPalette.DIM, r.undoButton.color);
    }

    @Test
    public void leftGameComesBackOnContinueAndResignStartsAfresh() {
        AiGameActivity act = startGame(1, 1);
        play(act, "g8", "f6");
        play(act, "b8", "c6");
        int[] left = act.game.position.squares.clone();
        act.finish();

        act = startGame(1, 1);
        // The game is busy while the dialog waits, yet the stored position is already drawn behind
        // the dialog.
        assertTrue(act.game.busy);
        assertArrayEquals(left, drawnBoard(act.game.view.renderer));
        clickDialog(R.id.continueButton);
        settle(act);
        assertArrayEquals(left, act.game.position.squares);
        assertHumanToMove(act);
        play(act, "e7", "e6");
        // The count is 7 rows: the computer's first move, then three human moves each with a
        // reply.
        assertEquals(7, countRows(act.game));
        act.finish();

        act = startGame(1, 1);
        clickDialog(R.id.resignAndNewGameButton);
        settle(act);
        // Resigning keeps only the computer's new first move, since the human still plays black.
        assertEquals(1, countRows(act.game));
        assertEquals(1, act.game.view.renderer.side);
        assertHumanToMove(act);
    }

    /** A board from rows of piece letters, rank 8 first ("PNBRQK" white, lower case black, digits for empty squares). */
    static ChessBoard board(String rows, int side) {
        int[] codes = new int[64];
        String[] ranks = rows.split("/");
        for (int r = 0; r < 8; r++) {
            int file = 0;
            for (char c : ranks[r].toCharArray()) {
                // A digit skips that many files. Letters map P N B R Q K to codes 1 to 6, plus 8
                // for black. For example, "4k3" puts a black king, code 14, on square (7 − 0) × 8
                // + 4 = 60.
                if (Character.isDigit(c)) file += c - '0';
                else codes[(7 - r) * 8 + file++] = "PNBRQK".indexOf(Character.toUpperCase(c)) + 1 + (Character.isLowerCase(c) ? 8 : 0);
            }
        }
        return new ChessBoard(codes, side);
    }

    static long perft(ChessBoard b, int depth) {
        MoveList list = new MoveList(5, b);
        // At the last ply the legal moves are counted, not played, so perft counts leaf positions.
        if (depth == 1) return list.count;
        long n = 0;
        for (int i = 0; i < list.count; i++) {
            int m = list.moves[i].move;
            // Every made move is undone after the recursion, so the board returns to its starting
            // state and the sibling moves start from the same position.
            b.makeMove(m);
            n += perft(b, depth - 1);
            b.undoMove(m);
        }
        return n;
    }

    @Test
    public void moveGenerationCountsKnownPositions() {
        // the counts every correct generator finds, castling, en passant, promotion and pins included
        assertEquals(8902, perft(ChessRules.newBoard(), 3));
        // The other counts are well-known depths for positions rich in castling, pins, en passant
        // and promotion.
        assertEquals(97862, perft(board("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R", 0), 3));
        assertEquals(43238, perft(board("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8", 0), 4));
        assertEquals(9467, perft(board("r3k2r/Pppp1ppp/1b3nbN/nP6/BBP1P3/q4N2/Pp1P2PP/R2Q1RK1", 0), 3));
    }

    @Test
    public void castlingNeedsRightsAndSafeSquares() {
        ChessBoard b = board("r3k2r/8/8/8/8/8/8/R3K2R", 0);
        // With both rooks at home, the king's seven targets include c1 and g1.
        assertEquals(new HashSet<>(Arrays.asList(sq("d1"), sq("f1"), sq("d2"), sq("e2"), sq("f2"), sq("c1"), sq("g1"))),
                ChessRules.getTargetSquares(b, sq("e1")));
        int castle = ChessRules.validateMove(b, sq("e1"), sq("g1"));
        // Castling is encoded as flag 0xC000 with the rook's square as the target. For example, e1
        // = 4 and h1 = 7 give 0xC000 | 256 | 7.
        assertEquals(0xC000 | sq("e1") << 6 | sq("h1"), castle);
        // a rook that has moved takes its side's castling away, also after it returns
        for (String m : new String[]{"h1h2", "a8a7", "h2h1", "a7a8"}) b.makeMove(ChessRules.validateMove(b, sq(m.substring(0, 2)), sq(m.substring(2))));
        // Moving the h1 rook out and back removes only the kingside right; c1 stays legal.
        assertFalse(ChessRules.getTargetSquares(b, sq("e1")).contains(sq("g1")));
        assertTrue(ChessRules.getTargetSquares(b, sq("e1")).contains(sq("c1")));
        // not out of check, nor through or into an attacked square; b1 under attack does not matter
        assertFalse(ChessRules.getTargetSquares(board("4k3/8/8/8/4r3/8/8/R3K2R", 0), sq("e1")).contains(sq("g1")));
        assertFalse(ChessRules.getTargetSquares(board("4k3/8/8/8/4r3/8/8/R3K2R", 0), sq("e1")).contains(sq("c1")));
        assertFalse(ChessRules.getTargetSquares(board("4k3/8/8/8/5r2/8/8/R3K2R", 0), sq("e1")).contains(sq("g1")));
        assertFalse(ChessRules.getTargetSquares(board("4k3/8/8/8/6r1/8/8/R3K2R", 0), sq("e1")).contains(sq("g1")));
        // The rook on b4 attacks b1, which the king never crosses, so queenside castling stays
        // legal.
        assertTrue(ChessRules.getTargetSquares(board("4k3/8/8/8/1r6/8/8/R3K2R", 0), sq("e1")).contains(sq("c1")));
        // undoing the castling puts king, rook and rights back
        ChessBoard c = board("r3k2r/8/8/8/8/8/8/R3K2R", 0);
        c.makeMove(castle);
        assertEquals(6, c.squares[sq("g1")]);
        assertEquals(4, c.squares[sq("f1")]);
        c.undoMove(castle);
        assertArrayEquals(board("r3k2r/8/8/8/8/8/8/R3K2R", 0).squares, c.squares);
        // After the undo, validating the same castling gives the same encoded move, which shows
        // the rights came back as well.
        assertEquals(castle, ChessRules.validateMove(c, sq("e1"), sq("g1")));
    }

    static void make(ChessBoard b, String... moves) {
        for (String m : moves) {
            int move = ChessRules.validateMove(b, sq(m.substring(0, 2)), sq(m.substring(2, 4)));
            assertNotEquals(m, 0, move);
            b.makeMove(move);
        }
    }

    @Test
    public void enPassantOnlyAtOnceAndNotOutOfAPin() {
        ChessBoard b = board("4k3/3p4/8/4P3/8/8/8/4K3", 1);
        make(b, "d7d5");
        int ep = ChessRules.validateMove(b, sq("e5"), sq("d6"));
        // En passant carries flag 0x8000, with the from square in bits 6 to 11 and the target in
        // the low six bits.
        assertEquals(0x8000 | sq("e5") << 6 | sq("d6"), ep);
        b.makeMove(ep);
        assertEquals(0, b.squares[sq("d5")]);
        b.undoMove(ep);
        assertEquals(9, b.squares[sq("d5")]);
        make(b, "e1e2", "e8e7");
        // After one pair of king moves in between, the chance is gone and validation returns 0.
        assertEquals(0, ChessRules.validateMove(b, sq("e5"), sq("d6")));
        // taking would open the rank between the rook and the king
        b = board("8/3p4/8/K3P2r/8/8/8/7k", 1);
        make(b, "d7d5");
        assertEquals(0, ChessRules.validateMove(b, sq("e5"), sq("d6")));
    }

    @Test
    public void promotionOffersFourPiecesChosenFromTheColumn() {
        ChessBoard b = board("1r2k3/P7/8/8/8/8/7p/4K1N1", 0);
        // Both the straight step and the capture onto the last rank carry the promotion flag
        // 0x4000.
        assertEquals(0x4000, ChessRules.validateMove(b, sq("a7"), sq("a8")) & 0xC000);
        assertEquals(0x4000, ChessRules.validateMove(b, sq("a7"), sq("b8")) & 0xC000);
        int a7 = sq("a7"), a8 = sq("a8");
        // tryMove takes the tapped square in the promotion column: the target gives a queen (5),
        // and each square further back gives rook (4), bishop (3) and knight (2).
        assertEquals(5, util.GlUtil.promotionType(ChessRules.tryMove(0, a8, a7, a8)));
        assertEquals(4, util.GlUtil.promotionType(ChessRules.tryMove(0, a8 - 8, a7, a8)));
        assertEquals(3, util.GlUtil.promotionType(ChessRules.tryMove(0, a8 - 16, a7, a8)));
        assertEquals(2, util.GlUtil.promotionType(ChessRules.tryMove(0, a8 - 24, a7, a8)));
        // A square outside the column, here one file over, gives 0: no move.
        assertEquals(0, ChessRules.tryMove(0, a8 + 1, a7, a8));
        // Choosing b5, three squares back from b8, promotes the capture to a knight. The undo
        // restores the captured black rook (12) and the white pawn (1).
        int knight = ChessRules.tryMove(0, sq("b5"), a7, sq("b8"));
        b.makeMove(knight);
        assertEquals(2, b.squares[sq("b8")]);
        assertEquals(0, b.squares[a7]);
        b.undoMove(knight);
        assertEquals(12, b.squares[sq("b8")]);
        assertEquals(1, b.squares[a7]);
        // black's column runs up the board; taking on g1 makes a queen
        b = board("1r2k3/P7/8/8/8/8/7p/4K1N1", 1);
        // Black's column runs up from rank 1, so g1 itself gives the queen and g4 gives the
        // knight.
        int queen = ChessRules.tryMove(1, sq("g1"), sq("h2"), sq("g1"));
        assertEquals(ChessRules.validateMove(b, sq("h2"), sq("g1")) & 0xC000, queen & 0xC000);
        assertEquals(2, util.GlUtil.promotionType(ChessRules.tryMove(1, sq("g4"), sq("h2"), sq("g1"))));
    }

    @Test
    public void gameEndsInMateStalemateAndTheDrawRules() {
        ChessBoard b = ChessRules.newBoard();
        make(b, "f2f3", "e7e5", "g2g4", "d8h4");
        assertTrue(ChessRules.isCheckmate(b));
        // The game-end state is 0 for this mate as well as for play going on, so mate is read from
        // isCheckmate.
        assertEquals(0, ChessRules.getGameEndState(b));
        // For this mate, getFlags gives e1, the mated king's square, and the captured-pieces list
        // holds h4, where the checking queen stands.
        assertEquals(sq("e1"), ChessRules.getFlags(b));
        assertEquals(Arrays.asList(sq("h4")), ChessRules.getCapturedPieces(b));

        b = board("7k/5Q2/6K1/8/8/8/8/8", 1);
        assertFalse(ChessRules.isCheckmate(b));
        // Stalemate gives code 2 and flags −1.
        assertEquals(2, ChessRules.getGameEndState(b));
        assertEquals(-1, ChessRules.getFlags(b));

        // the fifty-move rule counts from the last capture or pawn move
        b = board("4k3/8/8/8/8/8/4P3/R3K3", 0);
        b.state.rule50 = 98;
        make(b, "a1a2");
        // The counter starts at 98, and the rook move brings it to 99, which does not yet draw.
        // The king reply reaches 100 and gives code 1.
        assertEquals(0, ChessRules.getGameEndState(b));
        make(b, "e8d8");
        assertEquals(1, ChessRules.getGameEndState(b));
        b.state.rule50 = 98;
        make(b, "e2e4");
        // A pawn move resets the counter, so the same start leaves no draw.
        assertEquals(0, ChessRules.getGameEndState(b));

        // the start position a third time
        b = ChessRules.newBoard();
        make(b, "g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1");
        assertEquals(0, ChessRules.getGameEndState(b));
        make(b, "f6g8");
        // The start position occurs at the start, after four plies and after eight, so the eighth
        // ply gives code 3.
        assertEquals(3, ChessRules.getGameEndState(b));

        assertEquals(4, ChessRules.getGameEndState(board("4k3/8/8/8/8/8/8/2B1K3", 0)));
        // Lone bishops on squares of the same colour cannot mate (code 4). Bishops on opposite
        // colours, as on the next line, are not a draw.
        assertEquals(4, ChessRules.getGameEndState(board("4kb2/8/8/8/8/8/8/2B1K3", 0)));
        assertEquals(0, ChessRules.getGameEndState(board("4k1b1/8/8/8/8/8/8/2B1K3", 0)));
        assertEquals(0, ChessRules.getGameEndState(board("4k3/8/8/8/8/8/8/1NN1K3", 0)));
        assertEquals(0, ChessRules.getGameEndState(board("4k3/8/8/8/8/8/7p/4K3", 0)));
    }

    @Test
    public void computerTakesAMateInOneAtEveryLevelAndLeavesTheBoard() {
        for (int level = 1; level <= 3; level++) {
            ChessBoard b = board("6k1/5ppp/8/8/8/8/8/R5K1", 0);
            int[] before = b.squares.clone();
            int m = ChessRules.computeBestMove(b, level);
            // The search must leave the board it was given exactly as it was.
            assertArrayEquals(before, b.squares);
            // Plain moves carry no flag: a1 = 0 to a8 = 56 encodes as 0 << 6 | 56.
            assertEquals(sq("a1") << 6 | sq("a8"), m);
            assertEquals(sq("a8") << 6 | sq("a1"), ChessRules.computeBestMove(board("r5k1/8/8/8/8/8/5PPP/6K1", 1), level));
        }
    }

    static int countRows(GameController g) {
        android.database.sqlite.SQLiteDatabase db = g.player.getReadableDatabase();
        // The table name gets the level's suffix, indexed by mode 1 to 3; for example, mode 2
        // reads ChessMovesTableMedium.
        int n = (int) android.database.DatabaseUtils.queryNumEntries(db, "ChessMovesTable" + new String[]{"", "Easy", "Medium", "Hard"}[g.mode]);
        db.close();
        return n;
    }
}
