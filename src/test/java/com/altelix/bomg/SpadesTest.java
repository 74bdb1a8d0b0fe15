/*
 * Drives a Spades game end to end under Robolectric: the settings screen, bidding, play, scoring,
 * passing for blind nil, game over, undo and resume, and the statistics screen, plus direct checks
 * of the rule and scoring code in Bridge. The screen helpers turn table coordinates into touches
 * on the GL view. settle alternates main-looper idling with drawn frames until a condition holds,
 * so each test waits on visible state, not on fixed times. Game state sits in static fields of
 * Bridge, read by both the controller and the assertions; the rule tests call new Bridge() and
 * then set the fields they need. startGame must run before bid or playRound, since those read the
 * BoardView the game activity built.
 */
package com.altelix.bomg;

import static org.junit.Assert.assertArrayEquals;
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
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.game.controller.BoardView;
import app.game.ui.TableRenderer2;
import app.game.ui.TableRenderer2.PlayingCard;
import app.game.draw.Bridge;
import app.game.storage.StatisticsDbHelper;
import app.play.ai.Strategy;

/**
 * Runs under Robolectric with ShadowInstantGLSurfaceView in place of the GL view's shadow, so the
 * tests can draw frames and send taps to the GL screens through its drive, frames and tap helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class SpadesTest {

    /** The Spades settings screen as the mode screen opens it, laid out. */
    static SettingsActivity settings() {
        // Index 2 picks the Spades settings as the mode screen would; setup takes the activity
        // through create, start and resume.
        Intent in = new Intent().putExtra("SELECTED_GAME_INDEX", 2);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, in).setup().get();
        // One frame is drawn so the renderer's layout, including the positions the taps read, is
        // in place before any tap.
        ShadowInstantGLSurfaceView.drive(s.glSurfaceView, 1);
        return s;
    }

    /**
     * p holds x then y in the renderer's coordinates; the renderer's aspect is passed along with
     * them.
     */
    static void tap(SettingsActivity s, float[] p) {
        ShadowInstantGLSurfaceView.tap(s.glSurfaceView, p[0], p[1], s.renderer.aspect);
    }

    /**
     * Start on the settings screen, then the game it opens. The controller's turns run on the
     * main looper here, so that the test thread and the turns take turns with the frames.
     */
    static BoardView startGame() {
        SettingsActivity s = settings();
        // the easy level, whose seats think the least
        tap(s, s.renderer.levelLeftArrowPos);
        // From the default level 3, two steps left give level 1, the level the game-over test
        // expects to show as Easy.
        tap(s, s.renderer.levelLeftArrowPos);
        tap(s, s.renderer.startButtonPos);
        // Robolectric records the started intent instead of launching it, so open builds the game
        // activity from that intent.
        return open(shadowOf(s).getNextStartedActivity());
    }

    static BoardView open(Intent intent) {
        BlindNilGameActivity game = Robolectric.buildActivity(BlindNilGameActivity.class, intent).setup().get();
        // Set before the first frame is driven, so every turn the controller posts from then on
        // lands on the looper that settle idles.
        game.gameController.handler = new Handler(Looper.getMainLooper());
        BoardView view = game.gameController.renderer;
        ShadowInstantGLSurfaceView.drive(view.glView, 1);
        return view;
    }

    /** Draws frames and runs the posted turns until the condition holds. */
    static void settle(BoardView v, BooleanSupplier until) throws InterruptedException {
        // Sixty seconds of wall time bound the wait; a condition that never holds fails with "the
        // game stalled" instead of hanging the run.
        long end = System.currentTimeMillis() + 60000;
        while (!until.getAsBoolean()) {
            assertTrue("the game stalled", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, such as the controller's turns, and then
            // one frame lets the renderer draw the new state.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowInstantGLSurfaceView.frames(v.glView, 1);
            Thread.sleep(5);
        }
    }

    static void touch(BoardView v, int action, float x, float y) {
        TableRenderer2 r = v.renderer;
        // x runs from -1 at the left edge to 1 at the right, so on a 1080-pixel-wide view x = 0.5
        // gives (1.5 / 2) * 1080 = 810.
        float px = (x + 1) / 2 * v.glView.getWidth();
        // y runs from aspect at the top to -aspect at the bottom: y = aspect gives row 0, y = 0
        // the middle row, y = -aspect the full height.
        float py = (1 - y / r.aspect) / 2 * v.glView.getHeight();
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now and the last argument is the meta state; the event
        // goes through dispatchTouchEvent as a real touch would.
        v.glView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, px, py, 0));
    }

    static void tap(BoardView v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Presses the card's visible left edge and lets go of it above the table line. */
    static void drag(BoardView v, PlayingCard c, float toY) {
        // posX is the card's centre here, so 0.45 of a card width to its left lands just inside
        // the left edge.
        float x = c.posX - v.renderer.cardWidth * 0.45F;
        touch(v, MotionEvent.ACTION_DOWN, x, c.posY);
        // The up event carries the new y, with no move events sent in between.
        touch(v, MotionEvent.ACTION_UP, x, toY);
    }

    static boolean userToPlay(BoardView v) {
        // All four must hold: handler mode 3, input enabled, an allowed list computed and seat 0
        // on turn.
        return v.touchHandler.mode == 3 && v.interactive && v.renderer.allowedCards != null && Bridge.currentSeat == 0;
    }

    /** Bids through the number grid: the number, then the confirm slot. */
    static void bid(BoardView v, int tricks) throws InterruptedException {
        // Tapping before mode 1 with input enabled would hit whatever screen comes before the
        // grid.
        settle(v, () -> v.interactive && v.touchHandler.mode == 1);
        TableRenderer2 r = v.renderer;
        float bs = r.buttonSize;
        // the grid's rows run 1-4, 5-8, 9-12 from buttonSize above the row centre down
        float x = r.numberRowPos[0] + ((tricks - 1) % 4 - 1.5F) * bs;
        // Integer division picks the row: 3 tricks gives (2 / 4) = 0 and y one button above the
        // centre, 6 gives row 1 at the centre, 12 gives row 2 one button below.
        float y = r.numberRowPos[1] + bs * (1 - (tricks - 1) / 4);
        tap(v, x, y);
        // The confirm slot is drawn at the play button's position.
        tap(v, r.playButtonPos[0], r.playButtonPos[1]);
    }

    /** Plays the user's first allowed card and every tap the table asks for, until the round's points show. */
    static void playRound(BoardView v) throws InterruptedException {
        while (!v.renderer.showPointsDialog) {
            // Computer turns and trick animations advance inside settle while it waits for one of
            // the three states the loop handles.
            settle(v, () -> userToPlay(v) || v.touchHandler.restarting || v.renderer.showPointsDialog);
            if (v.touchHandler.restarting) {
                // A tap at the table's centre is what moves the table on while it is restarting.
                tap(v, 0, 0);
                // Waiting for restarting to clear keeps the next pass of the loop from tapping a
                // second time.
                settle(v, () -> !v.touchHandler.restarting);
            } else if (userToPlay(v)) {
                playAllowed(v);
                // Waiting until the user is no longer to play keeps the loop from dragging a
                // second card in the same turn.
                settle(v, () -> !userToPlay(v));
            }
        }
    }

    static Bridge.Card playAllowed(BoardView v) {
        // Goes through seat 0's cards in their drawn order and plays the first one found in the
        // allowed list; returning it lets callers check where it went.
        for (PlayingCard c : v.renderer.seatCards.get(0)) {
            if (TableRenderer2.containsCard(v.renderer.allowedCards, c.card)) {
                // 0.3 above tableBounds[1] is the release point above the table line.
                drag(v, c, v.renderer.tableBounds[1] + 0.3F);
                return c.card;
            }
        }
        // Reached only when none of seat 0's cards is in the allowed list.
        throw new AssertionError("no allowed card");
    }

    static AlertDialog dialog() {
        // Idling first lets a dialog whose showing was posted to the main looper appear before the
        // latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Level starts at 3 and stays at 1 after a third step left; each other row is stepped once,
     * and the values those steps give are what the game intent carries and the preferences keep.
     */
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

    @Test
    public void userBidsThroughTheGridAndTheComputerSeatsBid() throws InterruptedException {
        BoardView v = startGame();
        bid(v, 3);
        // && binds tighter than ||, so the wait ends when the user may play, or when a computer
        // seat is on turn in mode 3 after the trick's first card.
        settle(v, () -> userToPlay(v) || Bridge.currentSeat != 0 && v.touchHandler.mode == 3 && Bridge.playIndex > 0);
        assertEquals(3, Bridge.bids[0]);
        for (int seat = 1; seat < 4; seat++) {
            // Computer bids are only checked for range, since their exact values depend on the
            // deal.
            assertTrue(Bridge.bids[seat] >= 0 && Bridge.bids[seat] <= 13);
            assertFalse(Bridge.blindNil[seat]);
        }
    }

    /** The winner by the rules: the highest spade, else the highest card of the suit led. */
    static int winner(Bridge.Card[] trick, int leader) {
        int best = leader;
        for (int seat = 0; seat < 4; seat++) {
            Bridge.Card c = trick[seat], b = trick[best];
            if (c.suit == b.suit ? c.rank > b.rank : c.suit == 3) {
                best = seat;
            }
        }
        return best;
    }

    /**
     * Bids 2, then checks that a new GL context reloads textures while hand and turn stay, that
     * the allowed list keeps the suit rules, that an illegal card dragged stays in the hand, and
     * that the trick goes to the seat winner picks.
     */
    @Test
    public void onlyLegalCardsPlayAndTheTrickGoesToTheRightSeat() throws InterruptedException {
        BoardView v = startGame();
        bid(v, 2);
        settle(v, () -> userToPlay(v));
        // A new GL context: the textures load again, the hand and the turn stay, and play goes on.
        TableRenderer2 r = v.renderer;
        // The handle in a texture slot is noted before the new context, so a changed handle shows
        // the textures were loaded again.
        int slot = r.aceSprite.textureId, texture = r.textureHandles[slot], bid = Bridge.bids[0];
        ShadowInstantGLSurfaceView.drive(v.glView, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(texture, r.textureHandles[slot]);
        assertEquals(13, r.seatCards.get(0).size());
        assertEquals(bid, Bridge.bids[0]);
        assertTrue(userToPlay(v));
        List<Bridge.Card> allowed = v.renderer.allowedCards;
        // The renderer's allowed list must be as long as the rules' own playable list.
        assertEquals(Bridge.playableCards().size(), allowed.size());
        for (Bridge.Card c : allowed) {
            // following suit when it can; no spade led before spades are broken unless only spades are left
            if (Bridge.playIndex > 0 && Bridge.cardCounts[0][Bridge.leadSuit] > 0) {
                assertEquals(Bridge.leadSuit, c.suit);
            } else if (Bridge.playIndex == 0 && Bridge.cardCounts[0][3] < Bridge.handSize(0)) {
                assertTrue(c.suit != 3);
            }
        }
        // a card that may not be played stays in the hand when dragged
        for (PlayingCard c : v.renderer.seatCards.get(0)) {
            if (!TableRenderer2.containsCard(allowed, c.card)) {
                drag(v, c, v.renderer.tableBounds[1] + 0.3F);
                settle(v, () -> true);
                assertEquals(13, Bridge.handSize(0));
                break;
            }
        }
        // The leader is read before the user's card goes down, since leadSeat later moves to the
        // trick's taker.
        int leader = Bridge.leadSeat;
        Bridge.Card played = playAllowed(v);
        // Twelve cards with playIndex back at 0 means the trick is complete; trickCards is indexed
        // by seat, so seat 0's card is at index 0.
        settle(v, () -> Bridge.handSize(0) == 12 && Bridge.playIndex == 0);
        assertTrue(played.sameAs(Bridge.trickCards[0]));
        // Copied so the check uses this trick's cards even after play writes the next trick into
        // trickCards.
        Bridge.Card[] trick = Bridge.trickCards.clone();
        int taker = winner(trick, leader);
        // One trick is taken once the four counts add up to 1.
        settle(v, () -> Bridge.tricksTaken[0] + Bridge.tricksTaken[1] + Bridge.tricksTaken[2] + Bridge.tricksTaken[3] == 1);
        assertEquals(1, Bridge.tricksTaken[taker]);
        assertEquals(taker, Bridge.leadSeat);
    }

    /**
     * Plays a full round after a bid of 1, checks that 13 tricks were counted and the team's
     * score, then that a tap deals the next round with seat 1 to open and the bidding screen the
     * score gap calls for.
     */
    @Test
    public void roundPointsShowThenATapDealsTheNextRound() throws InterruptedException {
        BoardView v = startGame();
        bid(v, 1);
        playRound(v);
        int[] tricks = Bridge.tricksTaken.clone();
        assertEquals(13, tricks[0] + tricks[1] + tricks[2] + tricks[3]);
        // the team's bids and tricks decide the points already added: made bids count 10 a trick plus one a bag
        int bid = Bridge.bids[0] + Bridge.bids[2], took = tricks[0] + tricks[2];
        // The formula is checked only when neither partner bid nil, since nil bids score on their
        // own.
        if (Bridge.bids[0] > 0 && Bridge.bids[2] > 0) {
            // For bids 1 and 3 with 6 tricks taken: 4 * 10 + 2 = 42; with 3 taken: -40.
            assertEquals(took >= bid ? bid * 10 + took - bid : -bid * 10, Bridge.scores[0]);
        }
        tap(v, 0, 0);
        settle(v, () -> !v.renderer.showPointsDialog && Bridge.handSize(0) == 13 && Bridge.handSize(3) == 13);
        // After the first round currentPlayer is 1; in the game-over test a new game sets it back
        // to 0.
        assertEquals(1, v.callback.currentPlayer);
        // blind nil is offered only to a team the set difference behind
        int mode = Bridge.scores[1] - Bridge.scores[0] >= Bridge.minDiff ? 0 : 1;
        settle(v, () -> v.interactive && v.touchHandler.mode == mode);
    }

    static TextView text(AlertDialog d, int id) {
        return (TextView) d.findViewById(id);
    }

    /**
     * Forces the score gap to exactly minDiff, takes blind nil, passes the hand's last card to the
     * partner and takes the partner's card in return.
     */
    @Test
    public void blindNilIsOfferedWhenBehindAndItsCardsArePassed() throws InterruptedException {
        BoardView v = startGame();
        bid(v, 2);
        playRound(v);
        // the team ends the round exactly the set difference behind
        Bridge.scores[0] = 0;
        Bridge.scores[1] = Bridge.minDiff;
        tap(v, 0, 0);
        settle(v, () -> v.interactive && v.touchHandler.mode == 0);
        TableRenderer2 r = v.renderer;
        // In mode 0 the bid button takes blind nil at once: bid 0 with the blind nil flag set.
        tap(v, r.bidButtonPos[0], r.bidButtonPos[1]);
        assertEquals(0, Bridge.bids[0]);
        assertTrue(Bridge.blindNil[0]);
        // the other bids come in, then the user puts the card to pass on the table
        settle(v, () -> v.interactive && v.touchHandler.mode == 2 && r.roundState == 1);
        PlayingCard give = r.seatCards.get(0).get(r.seatCards.get(0).size() - 1);
        touch(v, MotionEvent.ACTION_DOWN, give.posX, give.posY);
        touch(v, MotionEvent.ACTION_UP, give.posX, r.tableBounds[1] + 0.3F);
        // dropping shows the card is down on the table; only then is the pass button tapped.
        settle(v, () -> v.touchHandler.dropping);
        tap(v, r.passButtonPos[0], r.passButtonPos[1]);
        settle(v, () -> v.touchHandler.dragging && v.interactive);
        // passedCards[seat][0] holds each seat's first passed card: the user's went into seat 2's
        // hand and seat 2's into seat 0's.
        assertTrue(give.card.sameAs(Bridge.passedCards[0][0]));
        assertTrue(Bridge.indexInHand(2, give.card) >= 0);
        assertTrue(Bridge.indexInHand(0, Bridge.passedCards[2][0]) >= 0);
        // a tap takes the partner's card into the hand and play begins
        tap(v, 0, 0);
        settle(v, () -> v.touchHandler.mode == 3 && r.playedCards.isEmpty());
        // The hand is back at 13: one card out, one card in.
        assertEquals(13, r.seatCards.get(0).size());
    }

    @Test
    public void gameEndsAtTheWinScoreWithTheLevelsStatisticsAndOkStartsANewGame() throws InterruptedException {
        BoardView v = startGame();
        bid(v, 1);
        playRound(v);
        // the round ends with the team at the win score
        Bridge.scores[0] = Bridge.highLimit;
        Bridge.scores[1] = 0;
        tap(v, 0, 0);
        settle(v, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog result = dialog();
        assertEquals("You Win!", text(result, R.id.titleTextView).getText().toString());
        assertEquals("Easy", text(result, R.id.levelNumberTextView).getText().toString());
        // One game played and won gives 1 win, 1 game and a 100% rate.
        assertEquals("1", text(result, R.id.totalWinsNumberTextView).getText().toString());
        assertEquals("1", text(result, R.id.totalGamesNumberTextView).getText().toString());
        assertEquals("100%", text(result, R.id.winRateNumberTextView).getText().toString());
        result.findViewById(R.id.OKButton).performClick();
        // A new game shows as a zero score, a full hand, the bidding grid in mode 1 and
        // currentPlayer back at 0.
        settle(v, () -> Bridge.scores[0] == 0 && Bridge.handSize(0) == 13 && v.interactive && v.touchHandler.mode == 1);
        assertEquals(0, v.callback.currentPlayer);
    }

    @Test
    public void undoTakesBackTheLastCardAndASavedGameResumesThroughItsDialog() throws InterruptedException {
        BoardView v = startGame();
        bid(v, 2);
        settle(v, () -> userToPlay(v));
        Bridge.Card played = playAllowed(v);
        settle(v, () -> Bridge.handSize(0) == 12 && v.renderer.dealerColor == gl.ColorPalette.WHITE);
        // bottomButtonCenter is where the undo button is drawn.
        float[] undo = v.renderer.bottomButtonCenter;
        tap(v, undo[0], undo[1]);
        settle(v, () -> userToPlay(v));
        assertEquals(13, Bridge.handSize(0));
        assertTrue(Bridge.indexInHand(0, played) >= 0);
        // The bid stays; undo takes back only the card.
        assertEquals(2, Bridge.bids[0]);

        // leaving and coming back offers the saved game, which goes on from the same hands
        int[][][] hands = Bridge.encodeAll(Bridge.hands);
        Intent intent = v.activity.getIntent();
        // Finishing the activity and building a new one from the same intent makes the new game
        // find the saved one.
        v.activity.finish();
        BoardView again = open(intent);
        settle(again, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        dialog().findViewById(R.id.continueButton).performClick();
        settle(again, () -> userToPlay(again));
        // deepEquals compares the nested arrays element by element.
        assertTrue(java.util.Arrays.deepEquals(hands, Bridge.encodeAll(Bridge.hands)));
        assertEquals(2, Bridge.bids[0]);
    }

    @Test
    public void statisticsShowTheRecordedResultsAndResetAsksFirst() {
        StatisticsDbHelper helper = new StatisticsDbHelper(RuntimeEnvironment.getApplication());
        helper.recordResult(1, 1);
        helper.recordResult(1, -1);
        helper.recordResult(3, 0);
        SettingsActivity s = settings();
        tap(s, s.renderer.statsButtonPos);
        Intent intent = shadowOf(s).getNextStartedActivity();
        assertEquals(SpadesActivity.class.getName(), intent.getComponent().getClassName());
        SpadesActivity stats = Robolectric.buildActivity(SpadesActivity.class, intent).setup().get();
        ShadowInstantGLSurfaceView.drive(stats.glSurfaceView, 1);
        SpadesActivity.StatsRenderer r = stats.renderer;
        // Level 1 has 2 games, 1 result of 1, none of 0, 1 of -1, and 1 win in 2 games gives a 50%
        // rate; level 3's single result of 0 fills the third slot of column 3.
        assertArrayEquals(new int[] {2, 1, 0, 1, 50}, r.column1Values);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, r.column2Values);
        assertArrayEquals(new int[] {1, 0, 1, 0, 0}, r.column3Values);

        // Cancel keeps them
        ShadowInstantGLSurfaceView.tap(stats.glSurfaceView, r.resetPosition[0], r.resetPosition[1], r.aspect);
        dialog().findViewById(R.id.cancelButton).performClick();
        // Input is enabled again once the dialog closes.
        assertTrue(stats.inputEnabled);
        assertEquals(2, stats.readCounts()[0][0]);

        // OK clears them
        ShadowInstantGLSurfaceView.tap(stats.glSurfaceView, r.resetPosition[0], r.resetPosition[1], r.aspect);
        dialog().findViewById(R.id.OKButton).performClick();
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, r.column1Values);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, r.column3Values);
        // readCounts is indexed from level 1 at 0, as [0][0] holding level 1's 2 games shows, so
        // [2] is level 3.
        assertArrayEquals(new int[] {0, 0, 0, 0}, stats.readCounts()[2]);
        assertTrue(stats.inputEnabled);
    }

    @Test
    public void roundScoringCountsNilsBidsAndTheBagPenalty() {
        new Bridge();
        // vulnBonus is the blind nil bonus here, so the expected 231 is 200 plus 31.
        Bridge.vulnBonus = 200;
        Bridge.bids = new int[] {0, 4, 3, 3};
        Bridge.blindNil = new boolean[] {true, false, false, false};
        Bridge.tricksTaken = new int[] {0, 6, 4, 3};
        Bridge.scores = new int[] {0, 0};
        // Team 1 starts with 8 bags so its 2 extra tricks bring it to 10, the count that costs 100
        // and sets the bags back to 0.
        Bridge.bags = new int[] {0, 8};
        Bridge.updateScores();
        // a made blind nil earns its bonus; the partner's 3 with 4 tricks makes 31 and a bag
        assertEquals(231, Bridge.scores[0]);
        assertEquals(1, Bridge.bags[0]);
        // 7 bid, 9 taken: 72, and the tenth bag costs 100
        assertEquals(-28, Bridge.scores[1]);
        assertEquals(0, Bridge.bags[1]);

        // a broken nil loses its bonus; its tricks count as points and bags
        Bridge.bids = new int[] {0, 4, 3, 3};
        Bridge.blindNil = new boolean[4];
        Bridge.tricksTaken = new int[] {2, 4, 4, 3};
        Bridge.scores = new int[] {0, 0};
        Bridge.bags = new int[] {0, 0};
        Bridge.updateScores();
        // 2 + 31 is seat 0's two tricks counted as points plus seat 2's bid of 3 made with one
        // over.
        assertEquals(-Bridge.nonVulnBonus + 2 + 31, Bridge.scores[0]);
        assertEquals(3, Bridge.bags[0]);
    }

    @Test
    public void spadesLeadOnlyWhenBrokenOrAllThatIsLeftAndSuitIsFollowed() {
        // After new Bridge() seat 0 holds 13 cards, as the 13 playable once spades are broken
        // shows.
        new Bridge();
        Bridge.currentSeat = 0;
        Bridge.playIndex = 0;
        Bridge.spadesBroken = false;
        int spades = Bridge.cardCounts[0][3];
        for (Bridge.Card c : Bridge.playableCards()) {
            // A spade may be offered on an unbroken lead only when all 13 cards are spades.
            assertTrue(c.suit != 3 || spades == 13);
        }
        Bridge.spadesBroken = true;
        assertEquals(13, Bridge.playableCards().size());

        // following: only the suit led, while the seat holds it
        Bridge.playIndex = 1;
        int suit = Bridge.cardCounts[0][0] > 0 ? 0 : 1;
        Bridge.leadSuit = suit;
        // A seat holding the suit led must follow it, so the playable count equals that suit's
        // count.
        assertEquals(Bridge.cardCounts[0][suit], Bridge.playableCards().size());
        for (Bridge.Card c : Bridge.playableCards()) {
            assertEquals(suit, c.suit);
        }

        // a hand of nothing but spades may lead them before they are broken
        Bridge.playIndex = 0;
        Bridge.spadesBroken = false;
        // Math.max(1, spades) keeps at least one spade counted even if the deal gave seat 0 none;
        // the counts, not the 13 cards written below, limit what is playable.
        Bridge.cardCounts[0] = new int[] {0, 0, 0, Math.max(1, spades)};
        Bridge.hands[0][3] = new Bridge.Card[13];
        for (int i = 0; i < 13; i++) {
            Bridge.hands[0][3][i] = new Bridge.Card(3, i + 2);
        }
        assertEquals(Math.max(1, spades), Bridge.playableCards().size());
    }

    @Test
    public void aComputerSeatGoesBlindNilOnlyWhenItsTeamIsFarBehind() {
        new Bridge();
        Bridge.passCount = 1;
        // With minDiff 100, team 1 at 100 leads by exactly the set difference, enough for blind
        // nil; at 99 below it is one short.
        Bridge.minDiff = 100;
        Bridge.scores = new int[] {0, 100};
        // Seat 2, seat 0's partner, has bid 5 before seat 0's turn; the other seats hold -1.
        Bridge.bids = new int[] {-1, -1, 5, -1};
        Bridge.makeBid(1, 0);
        assertEquals(0, Bridge.bids[0]);
        assertTrue(Bridge.blindNil[0]);

        Bridge.scores = new int[] {0, 99};
        Bridge.bids = new int[] {-1, -1, 5, -1};
        Bridge.blindNil = new boolean[4];
        Bridge.makeBid(1, 0);
        assertFalse(Bridge.blindNil[0]);
        assertTrue(Bridge.bids[0] >= 0 && Bridge.bids[0] <= 13);
    }

    @Test
    public void aHandOfAllSpadesBidsThirteen() {
        new Bridge();
        Bridge.Card[][][] hands = new Bridge.Card[4][4][];
        int[][] counts = new int[4][4];
        for (int seat = 0; seat < 4; seat++) {
            for (int suit = 0; suit < 4; suit++) {
                hands[seat][suit] = new Bridge.Card[13];
            }
        }
        for (int rank = 2; rank <= 14; rank++) {
            // rank - 2 puts rank 2 at index 0 and rank 14 at index 12.
            hands[0][3][rank - 2] = new Bridge.Card(3, rank);
            for (int seat = 1; seat < 4; seat++) {
                hands[seat][seat - 1][rank - 2] = new Bridge.Card(seat - 1, rank);
            }
        }
        counts[0][3] = 13;
        for (int seat = 1; seat < 4; seat++) {
            counts[seat][seat - 1] = 13;
        }
        Bridge.hands = hands;
        Bridge.cardCounts = counts;
        assertEquals(13, Strategy.estimateBid(1, 0, -1, counts, hands));
    }
}
