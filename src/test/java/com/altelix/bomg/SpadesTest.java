package com.altelix.bomg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.game.controller.BoardView;
import app.game.controller.CardTableRenderer;
import app.game.controller.CardTableRenderer.PlacedCard;
import app.game.draw.Bridge;
import app.game.storage.StatisticsDbHelper;
import app.play.ai.Strategy;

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

    /**
     * Start on the settings screen, then the game it opens. The controller's turns run on the
     * main looper here, so that the test thread and the turns take turns with the frames.
     */
    static BoardView startGame() {
        SettingsActivity s = settings();
        // the easy level, whose seats think the least
        tap(s, s.renderer.levelLeftArrowPos);
        tap(s, s.renderer.levelLeftArrowPos);
        tap(s, s.renderer.startButtonPos);
        return open(shadowOf(s).getNextStartedActivity());
    }

    static BoardView open(Intent intent) {
        BlindNilGameActivity game = Robolectric.buildActivity(BlindNilGameActivity.class, intent).setup().get();
        game.gameController.handler = new Handler(Looper.getMainLooper());
        BoardView view = game.gameController.renderer;
        ShadowInstantGLSurfaceView.drive(view.glView, 1);
        return view;
    }

    /** Draws frames and runs the posted turns until the condition holds. */
    static void settle(BoardView v, BooleanSupplier until) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!until.getAsBoolean()) {
            assertTrue("the game stalled", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            ShadowInstantGLSurfaceView.frames(v.glView, 1);
            Thread.sleep(5);
        }
    }

    static void touch(BoardView v, int action, float x, float y) {
        CardTableRenderer r = v.renderer;
        float px = (x + 1) / 2 * v.glView.getWidth();
        float py = (1 - y / r.aspectRatio) / 2 * v.glView.getHeight();
        long t = SystemClock.uptimeMillis();
        v.glView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, px, py, 0));
    }

    static void tap(BoardView v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Presses the card's visible left edge and lets go of it above the table line. */
    static void drag(BoardView v, PlacedCard c, float toY) {
        float x = c.x - v.renderer.cardSpacing * 0.45F;
        touch(v, MotionEvent.ACTION_DOWN, x, c.y);
        touch(v, MotionEvent.ACTION_UP, x, toY);
    }

    static boolean userToPlay(BoardView v) {
        return v.touchHandler.mode == 3 && v.inputBlocked && v.renderer.allowedCards != null && Bridge.currentSeat == 0;
    }

    /** Bids through the number grid: the number, then the confirm slot. */
    static void bid(BoardView v, int tricks) throws InterruptedException {
        settle(v, () -> v.inputBlocked && v.touchHandler.mode == 1);
        CardTableRenderer r = v.renderer;
        float bs = r.buttonSize;
        // the grid's rows run 1-4, 5-8, 9-12 from buttonSize above the row centre down
        float x = r.numberRowPos[0] + ((tricks - 1) % 4 - 1.5F) * bs;
        float y = r.numberRowPos[1] + bs * (1 - (tricks - 1) / 4);
        tap(v, x, y);
        tap(v, r.playButtonPos[0], r.playButtonPos[1]);
    }

    /** Plays the user's first allowed card and every tap the table asks for, until the round's points show. */
    static void playRound(BoardView v) throws InterruptedException {
        while (!v.renderer.showPointsDialog) {
            settle(v, () -> userToPlay(v) || v.touchHandler.holdAfterMove || v.renderer.showPointsDialog);
            if (v.touchHandler.holdAfterMove) {
                tap(v, 0, 0);
                settle(v, () -> !v.touchHandler.holdAfterMove);
            } else if (userToPlay(v)) {
                playAllowed(v);
                settle(v, () -> !userToPlay(v));
            }
        }
    }

    static Bridge.Card playAllowed(BoardView v) {
        for (PlacedCard c : v.renderer.playerCards.get(0)) {
            if (CardTableRenderer.containsCard(v.renderer.allowedCards, c.card)) {
                drag(v, c, v.renderer.tableBounds[1] + 0.3F);
                return c.card;
            }
        }
        throw new AssertionError("no allowed card");
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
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

    @Test
    public void userBidsThroughTheGridAndTheComputerSeatsBid() throws InterruptedException {
        BoardView v = startGame();
        bid(v, 3);
        settle(v, () -> userToPlay(v) || Bridge.currentSeat != 0 && v.touchHandler.mode == 3 && Bridge.playIndex > 0);
        assertEquals(3, Bridge.bids[0]);
        for (int seat = 1; seat < 4; seat++) {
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

    @Test
    public void onlyLegalCardsPlayAndTheTrickGoesToTheRightSeat() throws InterruptedException {
        BoardView v = startGame();
        bid(v, 2);
        settle(v, () -> userToPlay(v));
        List<Bridge.Card> allowed = v.renderer.allowedCards;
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
        for (PlacedCard c : v.renderer.playerCards.get(0)) {
            if (!CardTableRenderer.containsCard(allowed, c.card)) {
                drag(v, c, v.renderer.tableBounds[1] + 0.3F);
                settle(v, () -> true);
                assertEquals(13, Bridge.handSize(0));
                break;
            }
        }
        int leader = Bridge.leadSeat;
        Bridge.Card played = playAllowed(v);
        settle(v, () -> Bridge.handSize(0) == 12 && Bridge.playIndex == 0);
        assertTrue(played.sameAs(Bridge.trickCards[0]));
        Bridge.Card[] trick = Bridge.trickCards.clone();
        int taker = winner(trick, leader);
        settle(v, () -> Bridge.tricksTaken[0] + Bridge.tricksTaken[1] + Bridge.tricksTaken[2] + Bridge.tricksTaken[3] == 1);
        assertEquals(1, Bridge.tricksTaken[taker]);
        assertEquals(taker, Bridge.leadSeat);
    }

    @Test
    public void roundPointsShowThenATapDealsTheNextRound() throws InterruptedException {
        BoardView v = startGame();
        bid(v, 1);
        playRound(v);
        int[] tricks = Bridge.tricksTaken.clone();
        assertEquals(13, tricks[0] + tricks[1] + tricks[2] + tricks[3]);
        // the team's bids and tricks decide the points already added: made bids count 10 a trick plus one a bag
        int bid = Bridge.bids[0] + Bridge.bids[2], took = tricks[0] + tricks[2];
        if (Bridge.bids[0] > 0 && Bridge.bids[2] > 0) {
            assertEquals(took >= bid ? bid * 10 + took - bid : -bid * 10, Bridge.scores[0]);
        }
        tap(v, 0, 0);
        settle(v, () -> !v.renderer.showPointsDialog && Bridge.handSize(0) == 13 && Bridge.handSize(3) == 13);
        assertEquals(1, v.callback.currentPlayer);
        // blind nil is offered only to a team the set difference behind
        int mode = Bridge.scores[1] - Bridge.scores[0] >= Bridge.minDiff ? 0 : 1;
        settle(v, () -> v.inputBlocked && v.touchHandler.mode == mode);
    }
}
