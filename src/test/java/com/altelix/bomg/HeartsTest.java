/*
 * Robolectric tests that drive the Hearts screens from the launcher list through settings,
 * statistics, passing, trick play, the round overlay and game over, and that also check the
 * model's trick and scoring rules directly. The screen tests chain helpers: openSettings feeds
 * startGame, which seeds the deal and calls settle, and the play helpers build on tapCard and
 * handKinds. All touches go through ShadowInstantGLSurfaceView with positions read from the
 * renderers, so each surface must be driven once before its positions are used. settle stands in
 * for real time by advancing the main looper and drawing frames in turn, and every tap that starts
 * an animation is followed by it.
 */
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
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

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

/**
 * The shadow replaces the GL surface so the tests can draw frames and inject taps with drive,
 * frames and tap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class HeartsTest {

    /**
     * Unpacks an [x, y] position array as the renderers store them, passing the renderer's aspect
     * along as every tap here does.
     */
    static void tap(android.opengl.GLSurfaceView view, float[] p, float aspect) {
        ShadowInstantGLSurfaceView.tap(view, p[0], p[1], aspect);
    }

    /** Launcher -> Hearts -> Single Player: the settings screen, its surface drawn once. */
    static GameTwoActivity openSettings() {
        // The list entry whose button index holds 1 is picked, which is the Hearts entry the
        // Javadoc above names.
        GameActivity3 list = ShellTest.launch();
        Intent modeIntent = ShellTest.pick(list, list.renderer.buttonIndices.indexOf(1));
        GameModeActivity mode = ShellTest.open(GameModeActivity.class, modeIntent);
        // One drawn frame fills in singlePlayerPosition and aspectRatio; tapping before it would
        // read unset positions.
        ShadowInstantGLSurfaceView.drive(mode.glSurfaceView, 1);
        tap(mode.glSurfaceView, mode.renderer.singlePlayerPosition, mode.renderer.aspectRatio);
        // The intent recorded by the tap proves the tap hit Single Player; a miss leaves no
        // started activity and fails here.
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
        // The level starts at 3, so the right arrow at the upper end leaves it at 3; three left
        // taps go 3, 2, 1, 1, showing the lower end also stops.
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
        // The default of -1 makes a missing extra fail instead of passing by accident.
        assertEquals(2, game.getIntExtra("difficultyLevel", -1));
        assertTrue(settings.isFinishing());
        // the level is kept for the next visit
        assertEquals(2, openSettings().renderer.level);
    }

    @Test
    public void statisticsShowTheCountsAndResetAsksFirst() {
        // Two level-2 results are stored before the screen opens, so the statistics renderer reads
        // them on its first frame.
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
        // The expected row reads as two games in the first slot, then one count each in slots 1
        // and 4, matching the second arguments passed to recordResult.
        assertArrayEquals(new int[] {2, 1, 0, 0, 1}, r.column2Values);
        assertSame(ColorPalette.WHITE, r.resetButtonColor);

        // Cancel keeps the counts
        tap(stats.glSurfaceView, r.resetPosition, r.aspect);
        // The confirmation dialog is posted, so the looper must idle before getLatestDialog can
        // return it.
        shadowOf(Looper.getMainLooper()).idle();
        // Input stays off while the dialog is open and must come back on whichever button closes
        // it.
        assertFalse(stats.inputEnabled);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.cancelButton).performClick();
        assertTrue(stats.inputEnabled);
        // Cancel must leave both the stored row and the shown one untouched.
        assertArrayEquals(new int[] {2, 1, 0, 0, 1}, helper.readLevel(2));

        // OK empties them and dims Reset
        tap(stats.glSurfaceView, r.resetPosition, r.aspect);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.OKButton).performClick();
        assertTrue(stats.inputEnabled);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, r.column2Values);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, helper.readLevel(2));
        // With every count at zero, Reset is drawn dimmed.
        assertSame(ColorPalette.DIM, r.resetButtonColor);
    }

    /** Settings -> Start: the game screen, its deal seeded, its surface up and the first deal laid out. */
    static LevelGameActivity startGame() {
        GameTwoActivity settings = openSettings();
        tap(settings.glSurfaceView, settings.renderer.startPos, settings.renderer.aspect);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        LevelGameActivity game = Robolectric.buildActivity(LevelGameActivity.class, intent).setup().get();
        // The seed is set before the surface is first driven, so the deal that follows always
        // produces the same hands.
        game.game.game.random = new Random(5);
        ShadowInstantGLSurfaceView.drive(game.game.renderer.surface, 1);
        settle(game);
        return game;
    }

    /** Lets the clock run and the table draw until the cards stopped moving and the host's steps ran. */
    static void settle(LevelGameActivity game) {
        // Forty steps of 100 ms give four seconds of clock, each followed by one frame; an
        // animation longer than that would leave a test mid-move.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowInstantGLSurfaceView.frames(game.game.renderer.surface, 1);
        }
    }

    /** Taps a card of the player's hand at a spot no later card covers. */
    static void tapCard(LevelGameActivity game, PieceKind kind) {
        BoardController c = game.game.renderer;
        // The pieces are copied because a tap can take the card out of sidePieces during the loop.
        for (BoardRenderer.Piece p : new ArrayList<BoardRenderer.Piece>(c.renderer.sidePieces.get(0))) {
            if (p.kind == kind) {
                // Later cards overlap the right part of earlier ones, so tapping a third of a
                // card's width left of its centre lands on its visible strip.
                ShadowInstantGLSurfaceView.tap(c.surface, p.x - c.renderer.pieceWidth / 3f, p.y, c.renderer.aspect);
            }
        }
    }

    /**
     * Lists the player's hand in the order the table shows it, so it can be compared with the
     * model's hand list.
     */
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
        // The first round opens in the passing stage with direction 1, which the test name calls
        // left.
        assertEquals(BoardStage.PASSING, r.stage);
        assertEquals(1, r.passDirection);
        assertEquals(model.hands[0], handKinds(game));

        List<PieceKind> passed = new ArrayList<PieceKind>(model.hands[0].subList(0, 3));
        for (PieceKind k : passed) tapCard(game, k);
        // Each tapped card is lifted into removedPieces; three are needed before Pass.
        assertEquals(3, r.removedPieces.size());
        float[] b = r.passButtonPosition;
        ShadowInstantGLSurfaceView.tap(game.game.renderer.surface, b[0], b[1], r.aspect);
        settle(game);
        assertEquals(BoardStage.ROTATING, r.stage);
        assertTrue(game.game.renderer.state.rotated);
        // Seat 1 receives the passed cards, and the cards shown at the edge are those added to the
        // player's hand.
        assertTrue(model.hands[1].containsAll(passed));
        List<PieceKind> received = new ArrayList<PieceKind>();
        for (BoardRenderer.Piece p : r.edgePieces) received.add(p.kind);
        assertTrue(model.hands[0].containsAll(received));

        // A tap anywhere takes the received cards up into the hand, restoring thirteen.
        ShadowInstantGLSurfaceView.tap(game.game.renderer.surface, 0f, 0f, r.aspect);
        settle(game);
        assertEquals(13, r.sidePieces.get(0).size());
        assertTrue(handKinds(game).containsAll(received));
        assertFalse(handKinds(game).contains(passed.get(0)));

        // the fourth round has no pass: play starts at once
        playRound(game);
        // After the first round ends, setting round to 3 makes the overlay tap deal round 4
        // directly, skipping the passes of rounds 2 and 3.
        model.round = 3;
        ShadowInstantGLSurfaceView.tap(game.game.renderer.surface, 0f, 0f, r.aspect);
        settle(game);
        assertEquals(4, model.round);
        assertEquals(BoardStage.PLAYING, r.stage);
        assertTrue(r.edgePieces.isEmpty());
    }

    /** Picks the first three cards, passes them and takes the received ones up. */
    static void passFirstThree(LevelGameActivity game) {
        // Two settles are needed: one for the pass and rotation, one for taking the received cards
        // up.
        BoardRenderer r = game.game.renderer.renderer;
        for (PieceKind k : new ArrayList<PieceKind>(game.game.game.hands[0].subList(0, 3))) tapCard(game, k);
        ShadowInstantGLSurfaceView.tap(game.game.renderer.surface, r.passButtonPosition[0], r.passButtonPosition[1], r.aspect);
        settle(game);
        ShadowInstantGLSurfaceView.tap(game.game.renderer.surface, 0f, 0f, r.aspect);
        settle(game);
    }

    /** Plays the first allowed card at each of the player's turns until the round overlay shows. */
    static void playRound(LevelGameActivity game) {
        // pieces holds the allowed cards, so taking its first always plays a legal card; the stage
        // assert fails fast instead of looping when play stalls.
        BoardRenderer r = game.game.renderer.renderer;
        while (!game.game.renderer.state.overlayShown) {
            assertEquals(BoardStage.PLAYING, r.stage);
            tapCard(game, (PieceKind) r.pieces.get(0));
            settle(game);
        }
    }

    @Test
    public void playStartsWithTheTwoOfClubsAndTakesOnlyAllowedCards() {
        LevelGameActivity game = startGame();
        HeartsGame model = game.game.game;
        BoardRenderer r = game.game.renderer.renderer;
        passFirstThree(game);
        PieceKind twoOfClubs = PieceKind.of(PieceKind.CLUBS, 2);
        assertEquals(BoardStage.PLAYING, r.stage);
        // Either an opponent leads and has already played the two of clubs during settle, or the
        // player holds it and it is the only allowed card.
        assertTrue(model.trick[model.leader] == twoOfClubs || r.pieces.equals(java.util.Collections.singletonList(twoOfClubs)));
        assertEquals(model.legalCards(0), r.pieces);

        // a card outside the allowed ones stays in the hand
        for (PieceKind k : model.hands[0]) {
            if (!r.pieces.contains(k)) {
                tapCard(game, k);
                break;
            }
        }
        assertEquals(BoardStage.PLAYING, r.stage);
        assertEquals(13, model.hands[0].size());

        PieceKind played = (PieceKind) r.pieces.get(0);
        int lead = model.leader;
        tapCard(game, played);
        // the full trick as the table shows it before it goes to its winner
        PieceKind[] trick = null;
        // The four trick cards are read at the first frame where collecting is set, before the
        // trick moves to its winner; the loop stops as soon as they are captured.
        for (int i = 0; i < 40 && trick == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ShadowInstantGLSurfaceView.frames(game.game.renderer.surface, 1);
            if (r.collecting) {
                trick = new PieceKind[4];
                for (int s = 0; s < 4; s++) trick[s] = r.trickPieces[s].kind;
            }
        }
        settle(game);
        assertFalse(model.hands[0].contains(played));
        // The leader played the two of clubs, so the seat holding the highest club wins; for
        // example, clubs of ranks 2, 9, 13 and 5 make the king's seat the new leader.
        assertEquals(PieceKind.of(PieceKind.CLUBS, 2), trick[lead]);
        // the highest club took the trick: its seat leads, and play came back to the player
        int winner = lead;
        for (int s = 0; s < 4; s++) {
            if (trick[s].suit == PieceKind.CLUBS && trick[s].rank > trick[winner].rank) winner = s;
        }
        assertEquals(winner, model.leader);
        assertEquals(1, model.tricksPlayed);
        assertEquals(BoardStage.PLAYING, r.stage);
        assertEquals(model.legalCards(0), r.pieces);
    }

    @Test
    public void roundOverlayShowsThePointsAndATapDealsTheNextRound() {
        LevelGameActivity game = startGame();
        HeartsGame model = game.game.game;
        BoardRenderer r = game.game.renderer.renderer;
        passFirstThree(game);
        playRound(game);
        assertTrue(r.overlayVisible);
        assertTrue(r.overlay != null);
        // A round gives out 26 points, thirteen hearts at 1 and the queen at 13, or 78 when one
        // seat takes all and the other three get 26 each.
        int sum = model.scores[0] + model.scores[1] + model.scores[2] + model.scores[3];
        assertTrue(sum == 26 || sum == 78);

        ShadowInstantGLSurfaceView.tap(game.game.renderer.surface, 0f, 0f, r.aspect);
        settle(game);
        assertFalse(r.overlayVisible);
        assertEquals(2, model.round);
        assertEquals(13, r.sidePieces.get(0).size());
        // the second round passes to the right
        assertEquals(BoardStage.PASSING, r.stage);
        // Round 2 passes in direction 3, which the comment above calls right.
        assertEquals(3, r.passDirection);

        // with no overlay open, BACK asks once more, and a second BACK leaves
        game.onBackPressed();
        assertEquals("Click BACK again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        game.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void gameOverAt100ShowsTheResultAndCountsIt() {
        LevelGameActivity game = startGame();
        HeartsGame model = game.game.game;
        BoardRenderer r = game.game.renderer.renderer;
        passFirstThree(game);
        playRound(game);
        // Seat 1 reaching 100 ends the game, while seat 0 at 30 holds the lowest score.
        model.scores = new int[] {30, 100, 50, 40};
        // BACK closes the overlay as a tap does; the game is over, so the result comes
        game.onBackPressed();
        settle(game);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("You Win!", ((android.widget.TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
        // The default level 3 is shown as Hard, and the stored level-3 row counts one game with
        // one first place.
        assertEquals("Hard", ((android.widget.TextView) dialog.findViewById(R.id.levelNumberTextView)).getText().toString());
        assertArrayEquals(new int[] {1, 1, 0, 0, 0}, new HeartsStatsHelper(game).readLevel(3));

        dialog.findViewById(R.id.OKButton).performClick();
        settle(game);
        // OK starts a new game: scores back to zero, round 1, and a fresh pass.
        assertArrayEquals(new int[4], model.scores);
        assertEquals(1, model.round);
        assertEquals(BoardStage.PASSING, r.stage);
    }

    @Test
    public void trickRules() {
        HeartsGame g = new HeartsGame();
        // The seed fixes the deal so the seat holding the two of clubs, and therefore turn, is the
        // same on every run.
        g.random = new Random(3);
        g.deal();
        g.startPlay();
        assertTrue(g.hands[g.turn].contains(PieceKind.of(PieceKind.CLUBS, 2)));
        assertEquals(java.util.Collections.singletonList(PieceKind.of(PieceKind.CLUBS, 2)), g.legalCards(g.turn));

        // a first trick: seat 1 holds no club and may throw neither a heart nor the queen of spades
        g.hands[0] = list("2C", "9C", "AH");
        g.hands[1] = list("QS", "KH", "3D");
        g.hands[2] = list("KC", "2H", "4D");
        g.hands[3] = list("5C", "QC", "5D");
        g.leader = g.turn = 0;
        g.play(0, card("2C"));
        // Seat 1 cannot follow clubs, and on the first trick the queen of spades and the king of
        // hearts are both excluded, leaving only 3D.
        assertEquals(list("3D"), g.legalCards(1));
        g.play(1, card("3D"));
        assertEquals(list("KC"), g.legalCards(2));
        g.play(2, card("KC"));
        g.play(3, card("5C"));
        // the king of the led suit takes it, not a higher card of another suit
        assertEquals(2, g.collectTrick());
        assertEquals(2, g.turn);

        // hearts are not led before they are broken, unless nothing else is left
        assertEquals(list("4D"), g.legalCards(2));
        g.hands[2] = list("2H");
        assertEquals(list("2H"), g.legalCards(2));
        g.play(2, card("2H"));
        assertTrue(g.heartsBroken);
        // seat 3 has no heart: any card goes
        assertEquals(list("QC", "5D"), g.legalCards(3));
    }

    /**
     * The name is rank then suit: the rank's position in the rank string plus 2 gives 2 for "2"
     * and 14 for "A", and the suit is its position in "DCHS"; "QS" becomes rank 12, suit 3.
     */
    static PieceKind card(String name) {
        return PieceKind.of("DCHS".indexOf(name.charAt(1)), "23456789TJQKA".indexOf(name.charAt(0)) + 2);
    }

    static List<PieceKind> list(String... names) {
        List<PieceKind> cards = new ArrayList<PieceKind>();
        for (String n : names) cards.add(card(n));
        return cards;
    }

    @Test
    public void scoringMoonAndGameEnd() {
        HeartsGame g = new HeartsGame();
        // Without a shooter, endRound returns the round points unchanged and adds them to the
        // scores.
        g.roundPoints = new int[] {13, 5, 8, 0};
        assertArrayEquals(new int[] {13, 5, 8, 0}, g.endRound());
        // seat 2 took every heart and the queen: it scores nothing and the others 26 each
        g.roundPoints = new int[] {0, 0, 26, 0};
        assertArrayEquals(new int[] {26, 26, 0, 26}, g.endRound());
        // The totals are the two rounds added: 13+26, 5+26, 8+0 and 0+26.
        assertArrayEquals(new int[] {39, 31, 8, 26}, g.scores);
        assertFalse(g.isOver());
        // 61 more brings seat 0 to exactly 100, which is enough for isOver.
        g.roundPoints = new int[] {61, 0, 0, 0};
        g.endRound();
        assertTrue(g.isOver());
        // the lowest score wins
        assertEquals(1, g.placeOf(2));
        assertEquals(4, g.placeOf(0));

        // the pass goes left, right, across, then not at all
        int[] directions = new int[5];
        for (int i = 0; i < 5; i++) {
            g.deal();
            directions[i] = g.passDirection();
        }
        // The directions cycle left, right, across and no pass, and the fifth deal starts the
        // cycle again with left.
        assertArrayEquals(new int[] {1, 3, 2, 0, 1}, directions);
        // each heart counts 1, the queen of spades 13, other cards nothing
        assertEquals(1, card("2H").points());
        assertEquals(13, card("QS").points());
        assertEquals(0, card("KS").points());
    }
}
