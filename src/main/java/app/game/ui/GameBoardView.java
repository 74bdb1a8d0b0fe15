/*
 * Hosts the table's OpenGL view and turns touch input into game actions. The constructor builds a
 * GLSurfaceView with a TableRenderer and attaches a TouchController. From then on, most renderer
 * work runs in runnables passed to glView.queueEvent, so the public methods queue their work on
 * the GL thread, copying array arguments first. Work that must reach the UI thread is posted to
 * mainHandler. Touch events are mapped into renderer coordinates, checked for a double tap on
 * another seat, and then interpreted by TouchController.phase, but only while paused is true;
 * setInteractive(true) sets it and setInteractive(false) clears it.
 */
package app.game.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altelix.bomg.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.game.draw.Bridge;
import app.game.draw.Colors;
import gl.ColorPalette;
import math.LayoutUtils;

/**
 * Hosts the {@link GLSurfaceView} that renders the game
 * board and handles touch interaction.
 */
public class GameBoardView {

    public GameEngine controller;
    public GLSurfaceView glView;
    public TableRenderer renderer;
    public TouchController touchController;
    public Activity activity;
    /**
     * Seat index of the local player: -1 until the constructor copies turnSeat in. It indexes
     * Bridge.bids and Bridge.blindNil when this player submits a bid.
     */
    public int localSeat = -1;
    /**
     * Input gate: the touch handler interprets phase input only while this is true.
     * setInteractive(true) sets it; setInteractive(false) and the dialog's cancel click clear it.
     */
    public boolean paused = false;

    public FrameLayout gameFrame;

    /**
     * Dismissed by the substitute and cancel click listeners.
     */
    public AlertDialog dialog;
    /**
     * Handler on the main looper, used to move work off the GL thread for seat double taps,
     * disconnect dialog tasks and their retries.
     */
    public Handler mainHandler;
    /**
     * When false, DisconnectCheck never posts a dialog task and keeps rescheduling itself through
     * RetrySeatTask.
     */
    public boolean substitutionEnabled = false;
    public boolean loading = false;
    public List<Integer> substitutedSeats = new ArrayList<>();


    /**
     * Animates a card played by seat i on the GL thread. The card leaves that seat's renderer pile
     * at its current pose and joins trickCards. The pile's remaining cards get startPositions
     * (their current poses) and targetPositions (a re-centred layout) so the renderer can move
     * them. The arguments are copied into finals for the anonymous runnable.
     */
    public void playCard(int i, Bridge.Card card) {
        final int seat = i;
        final Bridge.Card finalCard = card;

        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                TableRenderer table = renderer;

                // Wall-clock start time for the animation that is built below.
                table.animStart = System.currentTimeMillis();
                // Converts the absolute seat into a pile index relative to the renderer's own
                // seat, so the local player is always pile 0. Example: seat 1 with table.seat 3
                // gives (1 + 4 - 3) % 4 = 2. Adding 4 keeps the dividend non-negative when seat is
                // smaller than table.seat.
                int pileSeat = (seat + 4 - table.seat) % 4;
                // Pile size before the played card is removed; remaining below is startCount - 1.
                int startCount = table.cardPiles.get(pileSeat).size();

                int selectedIndex;
                // Here pileSeat is 0, so the played card is looked up in the local hand with
                // sameAs, and the first match is taken.
                if (seat == table.seat) {
                    List<TableRenderer.TableCard> hand = table.cardPiles.get(0);
                    selectedIndex = 0;
                    while (hand != null && selectedIndex < hand.size()) {
                        if (hand.get(selectedIndex).card.sameAs(finalCard)) {
                            break;
                        }

                        selectedIndex++;
                    }
                    // A null hand, or a search that ran off the end, leaves -1 as the not-found
                    // marker.
                    if (hand == null || selectedIndex == hand.size()) {
                        selectedIndex = -1;
                    }

                    // Pose (x, y, angle) is captured before removal, so the trick card starts
                    // exactly where the hand card was.
                    table.lastPlayFrom = new float[]{table.cardPiles.get(pileSeat).get(selectedIndex).posX,
                            table.cardPiles.get(pileSeat).get(selectedIndex).posY,
                            table.cardPiles.get(pileSeat).get(selectedIndex).angle};
                    table.cardPiles.get(0).remove(selectedIndex);
                } else {
                    // Other seats' piles are not matched by face. The card at index 0 is removed
                    // and its pose reused, while the trick card still shows finalCard and its
                    // texture.
                    selectedIndex = 0;
                    table.lastPlayFrom = new float[]{table.cardPiles.get(pileSeat).get(selectedIndex).posX,
                            table.cardPiles.get(pileSeat).get(selectedIndex).posY,
                            table.cardPiles.get(pileSeat).get(selectedIndex).angle};
                    table.cardPiles.get(pileSeat).remove(selectedIndex);
                }

                // trickCards and trickSeats are appended together, so index k of one always
                // matches index k of the other.
                table.trickCards.add(new TableRenderer.TableCard(
                        table.lastPlayFrom[0], table.lastPlayFrom[1], table.lastPlayFrom[2],
                        finalCard, table.textureForCard(finalCard)
                ));
                table.trickSeats.add(seat);
                // Snapshot of the remaining cards' current poses as animation starting points.
                // DisconnectCheck treats any non-empty startPositions list as an animation still
                // running.
                table.startPositions.get(pileSeat).clear();
                for (TableRenderer.TableCard tableCard : table.cardPiles.get(pileSeat)) {
                    table.startPositions.get(pileSeat).add(new float[]{
                            tableCard.posX, tableCard.posY, tableCard.angle
                    });
                }

                // Targets are rebuilt for the remaining cards. With remaining 0, every loop below
                // is skipped and the list stays empty.
                int remaining = startCount - 1;
                table.targetPositions.get(pileSeat).clear();
                // Each pile has two layouts. If the cards fit side by side at cardWidth spacing,
                // they are centred on the pile's middle; otherwise LayoutUtils spreads them over
                // the available span. The offset (n + (1 - remaining) / 2.0f) centres a row:
                // remaining 4 gives -1.5, -0.5, 0.5 and 1.5 card widths.
                switch (pileSeat) {
                    case 0: {
                        // Pile 0 is an upright row near the -aspectRatio edge, raised by topMargin
                        // plus half a card. Its capacity is the width 2 * (1 - cardGap) divided by
                        // cardWidth.
                        if (remaining < 2 * (1.0f - table.cardGap) / table.cardWidth) {
                            for (int n = 0; n < remaining; n++) {
                                float pileX = table.cardWidth * (n + (1 - remaining) / 2.0f);
                                float pileY = -table.aspectRatio + table.topMargin + table.cardHeight / 2;
                                table.targetPositions.get(0).add(new float[]{pileX, pileY, 0});
                            }
                        } else {
                            // Overflow case: x comes from LayoutUtils.distribute over the span 2 *
                            // (1 - cardGap) - cardWidth, starting from minus half that span.
                            float ratio = 2 * (1 - table.cardGap) - table.cardWidth;
                            for (int n = 0; n < remaining; n++) {
                                float pileX = LayoutUtils.distribute(n * 1.0f, remaining - 1, ratio, -ratio / 2);
                                float pileY = -table.aspectRatio + table.topMargin + table.cardHeight / 2;
                                table.targetPositions.get(0).add(new float[]{pileX, pileY, 0});
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Pile 1 is a column just outside tableBounds[0], turned -90 degrees. Its
                        // capacity is the pileBounds height in card widths. The negated offset
                        // puts index 0 at the highest y.
                        if (remaining < (table.pileBounds[3] - table.pileBounds[1]) / table.cardWidth) {
                            for (int n = 0; n < remaining; n++) {
                                float pileX = table.tableBounds[0] - table.cardGap - table.cardHeight / 2;
                                float pileY = -(n + (1 - remaining) / 2.0f) * table.cardWidth + table.tableCenter[1];
                                table.targetPositions.get(1).add(new float[]{pileX, pileY, -90});
                            }
                        } else {
                            // The span is the pileBounds height less one card width. It is handed
                            // to LayoutUtils.spreadReversed together with half of itself, then
                            // shifted to tableCenter[1].
                            float pad = table.pileBounds[3] - table.pileBounds[1] - table.cardWidth;

                            for (int n = 0; n < remaining; n++) {
                                float pileX = table.tableBounds[0] - table.cardGap - table.cardHeight / 2;
                                float pileY = LayoutUtils.spreadReversed(n * 1.0f, remaining - 1, pad, pad / 2) + table.tableCenter[1];
                                table.targetPositions.get(1).add(new float[]{pileX, pileY, -90});
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Pile 2 is an upright row beyond tableBounds[3]. Its x is negated, so its
                        // order runs opposite to pile 0. Its capacity is the pileBounds width in
                        // card widths.
                        if (remaining < (table.pileBounds[2] - table.pileBounds[0]) / table.cardWidth) {
                            for (int n = 0; n < remaining; n++) {
                                float pileX = -(n + (1 - remaining) / 2.0f) * table.cardWidth;
                                float pileY = table.tableBounds[3] + table.cardGap + table.cardHeight / 2;
                                table.targetPositions.get(2).add(new float[]{pileX, pileY, 0});
                            }
                        } else {
                            float maxWidth = table.pileBounds[2] - table.pileBounds[0] - table.cardWidth;
                            for (int n = 0; n < remaining; n++) {
                                float pileX = LayoutUtils.spreadReversed(n * 1.0f, remaining - 1, maxWidth, maxWidth / 2);
                                float pileY = table.tableBounds[3] + table.cardGap + table.cardHeight / 2;
                                table.targetPositions.get(2).add(new float[]{pileX, pileY, 0});
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Pile 3 is a column beyond tableBounds[2], turned 90 degrees and filled
                        // in increasing y, mirroring pile 1.
                        if (remaining < (table.pileBounds[3] - table.pileBounds[1]) / table.cardWidth) {
                            for (int n = 0; n < remaining; n++) {
                                float pileX = table.tableBounds[2] + table.cardGap + table.cardHeight / 2;
                                float pileY = table.cardWidth * (n + (1 - remaining) / 2.0f) + table.tableCenter[1];
                                table.targetPositions.get(3).add(new float[]{pileX, pileY, 90});
                            }
                        } else {
                            // The overflow span is the pileBounds height less one card width.
                            // LayoutUtils.distribute spreads it starting from minus half of it,
                            // and the result is shifted to tableCenter[1].
                            float availH = table.pileBounds[3] - table.pileBounds[1] - table.cardWidth;
                            for (int n = 0; n < remaining; n++) {
                                float pileX = table.tableBounds[2] + table.cardGap + table.cardHeight / 2;
                                float pileY = LayoutUtils.distribute(n * 1.0f, remaining - 1, availH, -availH / 2) + table.tableCenter[1];
                                table.targetPositions.get(3).add(new float[]{pileX, pileY, 90});
                            }
                        }
                        break;
                    }
                }

            }

        });

    }

    /**
     * Queues a DisconnectCheck on the GL thread, so it reads renderer animation state on the
     * thread that changes it. The offer flag is true when the controller reports no active player.
     * The check posts either the dialog task or a RetrySeatTask that calls back here, so it
     * repeats about every 800 ms until the dialog task is posted.
     */
    public void scheduleDisconnectCheck(int disconnectedSeat) {
        boolean offer = !controller.hasActivePlayer();
        glView.queueEvent(new DisconnectCheck(this, disconnectedSeat, offer));
    }

    /**
     * Starts true; the dialog's cancel click clears it.
     */
    public boolean offerSubstitute = true;
    /**
     * Per-seat counters; RetrySeatTask zeroes the entry for its seat before checking again.
     */
    public int[] disconnectCounts = new int[3];

    /**
     * The activity's layout must already contain gameFrameLayout, because the frame is looked up
     * there. localSeat is set before the TableRenderer is built because the renderer receives it.
     * The GL ES 2 client version is set before setRenderer, as GLSurfaceView requires.
     */
    public GameBoardView(GameEngine controller, Activity activity, int turnSeat) {
        this.controller = controller;
        this.activity = activity;
        mainHandler = new Handler(Looper.getMainLooper());
        localSeat = turnSeat;

        gameFrame = (FrameLayout) activity.findViewById(R.id.gameFrameLayout);
        glView = new GLSurfaceView(this.activity);
        glView.setEGLContextClientVersion(2);
        renderer = new TableRenderer(this.activity, this, localSeat);
        glView.setRenderer(renderer);
        // Asks to keep the EGL context, and the GL objects in it, across onPause where the device
        // supports it.
        glView.setPreserveEGLContextOnPause(true);
        // Removes any earlier view from the frame, so only this GLSurfaceView fills it.
        gameFrame.removeAllViews();
        gameFrame.addView(glView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        touchController = new TouchController();
        glView.setOnTouchListener(touchController);
    }

    /**
     * Note the inversion: true sets paused, which lets the touch handler act, and hides the
     * spinner; false blocks phase input and shows the spinner. The touch handler calls this with
     * false before each submit, confirm or task post, so further taps are ignored until something
     * calls it with true.
     */
    public void setInteractive(boolean interactive) {
        paused = interactive;
        renderer.showSpinner = !interactive;
    }

    /**
     * Shows the round dialog and flashes the given seat on the GL thread. The seat is copied to a
     * final for the runnable.
     */
    public void onSeatReady(int ready) {
        final int seat = ready;
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.showRoundDialog(true);
                renderer.setFlashSeat(seat);
            }
        });
    }

    /**
     * Queued like onSeatReady, but only toggles the round dialog.
     */
    public void setRenderState(boolean state) {
        final boolean ready = state;
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.showRoundDialog(ready);
            }
        });
    }

    /**
     * Copies each hand's array on the caller's thread before queuing, so later changes the caller
     * makes to those arrays do not reach the GL thread; the Card objects themselves are shared. A
     * null hands argument, or a null row, leaves that entry null.
     */
    public void loadGameState(final Bridge.Card[][] hands) {
        final Bridge.Card[][] copy = new Bridge.Card[4][];
        if (hands != null) {
            for (int k = 0; k < 4; k++) {
                if (hands[k] != null) {
                    copy[k] = new Bridge.Card[hands[k].length];
                    for (int i = 0; i < hands[k].length; i++) {
                        copy[k][i] = hands[k][i];
                    }
                }
            }
        }
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Arms confirmPending: in phase 2 the touch handler then ignores presses and
                // moves, and the next release merges the played cards back into the hand and
                // switches to phase 3.
                touchController.confirmPending = true;
                renderer.selectedCard = null;
                renderer.teamColor = Colors.HIGHLIGHT;
                renderer.setPassCount(0);
                // trickCards is cleared after advanceTrick runs, so the new state starts with no
                // cards in the trick.
                renderer.advanceTrick(copy);
                renderer.trickCards.clear();
            }
        });
    }

    /**
     * Same defensive copy as loadGameState. The queued work only sets loading and refreshes the
     * hands, leaving confirmPending, passCount and teamColor as they were.
     */
    public void restoreState(final Bridge.Card[][] hands) {
        final Bridge.Card[][] copy = new Bridge.Card[4][];
        if (hands != null) {
            for (int k = 0; k < 4; k++) {
                if (hands[k] != null) {
                    copy[k] = new Bridge.Card[hands[k].length];
                    for (int i = 0; i < hands[k].length; i++) {
                        copy[k][i] = hands[k][i];
                    }
                }
            }
        }
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                loading = true;
                renderer.selectedCard = null;
                renderer.advanceTrick(copy);
                renderer.trickCards.clear();
            }
        });
    }

    /**
     * onTouch runs on the UI thread and only captures the pointer, coordinates and time. The
     * meaning of each event is decided in a runnable queued on the GL thread, which reads and
     * writes most of the fields below.
     */
    public class TouchController implements View.OnTouchListener {

        /**
         * Input mode read by the queued handler, starting at 1. 0 is the pass or trick buttons; 1
         * is the number buttons with a confirm area; 2 is moving cards found by findCardOnTable; 3
         * is playing a hand card to the table.
         */
        public int phase = 1;
        /**
         * Id of the pointer that started the gesture; events from other pointers are ignored.
         */
        public int pointerId = -1;
        /**
         * 0 while nothing is held and 1 while a card is being dragged. A non-zero value also
         * blocks the seat double-tap check.
         */
        public int dragState = 0;

        /**
         * Once true, the seat double-tap check is skipped for as long as it stays true.
         */
        public boolean tapPending = false;
        /**
         * First tap of a possible seat double tap: its time, position and seat. lastTapSeat -1
         * means no first tap is waiting. The position starts far outside the [-1, 1] x range.
         */
        public long lastTapTime = 0;
        public float[] lastTapPos = new float[]{100, 100};
        public int lastTapSeat = -1;


        public boolean dragging = false;
        /**
         * Offset from the card centre to the finger at pickup. It is subtracted while dragging so
         * the card does not jump under the finger.
         */
        public float[] dragNearCenter = new float[2];
        /**
         * Phase 3: the next release queues ResetTask3, and presses are swallowed.
         */
        public boolean exitPending = false;
        /**
         * Phase 3: a press starts the trick timer, releases are ignored, and no card can be picked
         * up.
         */
        public boolean sideLock = false;
        /**
         * Phase 2: the bid button is live; a release on it with no card under the finger queues
         * GameStartTask.
         */
        public boolean hintPending = false;
        /**
         * Phase 2: set by loadGameState. The next release returns the played cards to the hand,
         * starts dealing and switches to phase 3.
         */
        public boolean confirmPending = false;

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // A null event is reported as not handled.
            if (null != event) {
                int ptrIdx = event.getActionIndex();
                // Maps pixels into renderer space. x goes through LayoutUtils.toNormalized over
                // the view width; y does the same over the height, then is negated and scaled by
                // aspectRatio to match the renderer's vertical range.
                final float x = LayoutUtils.toNormalized(event.getX(ptrIdx), glView.getWidth(), 2, 1);
                final float y = renderer.aspectRatio * (-LayoutUtils.toNormalized(event.getY(ptrIdx), glView.getHeight(), 2, 1));
                final int action = event.getActionMasked();
                // The first finger down claims the gesture.
                if (action == MotionEvent.ACTION_DOWN) {
                    pointerId = event.getPointerId(event.getActionIndex());
                }

                // Events from other pointers are consumed but do nothing, so a second finger
                // cannot steer the drag or the buttons.
                if (event.getPointerId(event.getActionIndex()) != pointerId) {

                } else {
                    // Time is taken here on the UI thread, so double-tap timing reflects when the
                    // touch happened rather than when the GL thread gets to it.
                    final long time = System.currentTimeMillis();
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {


                            // a double tap on another player's seat is handled before the phase input
                            boolean handled = false;
                            // Seat double tap: only on a release, with no card drag and no double
                            // tap pending, and even while paused is false. Seat 2 is the strip
                            // above aspectRatio - topMargin within slotBounds[2]'s x range. Seats
                            // 1 and 3 are the strips within topMargin of x = -1 and x = 1, between
                            // the hand row and the top strip and inside their slotBounds y range.
                            // A null slotBounds entry makes that seat untappable.
                            if (!tapPending && dragState == 0 && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
                                int seat = -1;
                                if (renderer.slotBounds[2] != null
                                        && x > renderer.slotBounds[2][0] && x < renderer.slotBounds[2][2]
                                        && y > renderer.aspectRatio - renderer.topMargin) {
                                    seat = 2;
                                } else if (y < renderer.aspectRatio - renderer.topMargin - renderer.cardGap
                                        && y > -renderer.aspectRatio + renderer.topMargin + renderer.cardHeight + renderer.cardGap
                                        && renderer.slotBounds[1] != null
                                        && x < -1 + renderer.topMargin
                                        && y > renderer.slotBounds[1][1] && y < renderer.slotBounds[1][3]) {
                                    seat = 1;
                                } else if (y < renderer.aspectRatio - renderer.topMargin - renderer.cardGap
                                        && y > -renderer.aspectRatio + renderer.topMargin + renderer.cardHeight + renderer.cardGap
                                        && renderer.slotBounds[3] != null
                                        && x > 1 - renderer.topMargin
                                        && y > renderer.slotBounds[3][1] && y < renderer.slotBounds[3][3]) {
                                    seat = 3;
                                }
                                if (seat != -1) {
                                    int playerIdx = -1;
                                    // Finds the player sitting at that seat through seatOrder;
                                    // playerIdx stays -1 if none matches.
                                    for (int k = 0; k < controller.players.size(); k++) {
                                        if (controller.seatOrder[k] == seat) {
                                            playerIdx = k;
                                            break;
                                        }
                                    }
                                    // Only connected players can be double tapped; tapping
                                    // anything else forgets the first tap.
                                    if (playerIdx != -1 && controller.players.get(playerIdx).connected) {
                                        // The second tap must hit the same seat within 350 ms and
                                        // within squared distance 0.03 of the first. Example: a
                                        // first tap at (0.9, 0.2) and a second at (0.95, 0.3) give
                                        // 0.0025 + 0.01 = 0.0125, which is close enough.
                                        if (seat == lastTapSeat && time - lastTapTime <= 350
                                                && !((lastTapPos[0] - x) * (lastTapPos[0] - x) + (lastTapPos[1] - y) * (lastTapPos[1] - y) > 0.03f)) {
                                            tapPending = true;
                                            lastTapSeat = -1;
                                            // SeatDoubleTapTask runs on the main thread. Marking
                                            // the event handled skips phase input for this
                                            // release.
                                            mainHandler.post(new SeatDoubleTapTask(GameBoardView.this, playerIdx));
                                            handled = true;
                                        } else {
                                            // Not a second tap, so this becomes the first tap to
                                            // compare against.
                                            lastTapSeat = seat;
                                            lastTapTime = time;
                                            lastTapPos = new float[]{x, y};
                                        }
                                    } else {
                                        lastTapSeat = -1;
                                    }
                                } else {
                                    lastTapSeat = -1;
                                }
                            }
                            if (handled) {
                                return;
                            }


                            // Phase input runs only while paused is true, that is, after
                            // setInteractive(true).
                            if (paused) {
                                switch (phase) {
                                    // Phase 1: pressing or moving over a number button highlights
                                    // it, and the selected-card area acts as confirm. dragging
                                    // records whether the finger was on that area at the last
                                    // press or move.
                                    case 1: {
                                        switch (action) {
                                            case MotionEvent.ACTION_DOWN:
                                            case MotionEvent.ACTION_MOVE:
                                            case MotionEvent.ACTION_POINTER_DOWN: {

                                                int hit = renderer.hitNumberButton(x, y);
                                                if (hit != -1) {
                                                    renderer.highlightedButton = hit;
                                                    // Gray marks a press on the confirm area; moving
                                                    // back onto a number restores the highlight color.
                                                    if (renderer.buttonColor == Colors.GRAY) {
                                                        renderer.buttonColor = Colors.HIGHLIGHT;
                                                    }
                                                    dragging = false;
                                                } else if (renderer.isSelectedCardHit(x, y)) {
                                                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                                                        renderer.buttonColor = Colors.GRAY;
                                                    } else if (action == MotionEvent.ACTION_MOVE && !dragging) {
                                                        // Entering the confirm area by a move rather than a
                                                        // press clears the highlighted number and the gray
                                                        // press color.
                                                        renderer.highlightedButton = -1;
                                                        renderer.buttonColor = Colors.HIGHLIGHT;
                                                    }
                                                    dragging = true;
                                                } else {
                                                    renderer.highlightedButton = -1;
                                                    renderer.buttonColor = Colors.HIGHLIGHT;
                                                    dragging = false;
                                                }
                                                break;
                                            }
                                            case MotionEvent.ACTION_UP:
                                            case MotionEvent.ACTION_POINTER_UP: {
                                                // A release on the confirm area submits
                                                // highlightedButton as the bid. Input is blocked,
                                                // the controller stops accepting, the value is
                                                // broadcast in a GameState and stored in Bridge.bids
                                                // for the local seat, and the round dialog shows
                                                // with this seat flashing.
                                                if (renderer.isSelectedCardHit(x, y)) {
                                                    setInteractive(false);
                                                    int selected = renderer.highlightedButton;
                                                    controller.accepting = false;
                                                    controller.broadcast(
                                                            new GameState(
                                                                    4, 0, -1, null,
                                                                    null, null, null, null, -1,
                                                                    selected, false, null, null, -1));
                                                    Bridge.bids[localSeat] = selected;
                                                    renderer.highlightedButton = -1;
                                                    renderer.buttonColor = Colors.HIGHLIGHT;
                                                    renderer.showRoundDialog(true);
                                                    renderer.setFlashSeat(localSeat);
                                                } else if (renderer.hitNumberButton(x, y) == -1) {
                                                    // A release elsewhere clears the highlight; a
                                                    // release on a number keeps it selected and turns
                                                    // the button color white.
                                                    renderer.highlightedButton = -1;
                                                    renderer.buttonColor = Colors.HIGHLIGHT;
                                                } else {
                                                    renderer.highlightedButton = renderer.hitNumberButton(x, y);
                                                    renderer.buttonColor = ColorPalette.WHITE;
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // Phase 0: the pass and trick buttons turn gray while pressed
                                    // or hovered. Releasing on pass submits a bid of 0 with
                                    // blindNil set. Releasing on the trick button moves to phase 1
                                    // without submitting anything.
                                    case 0: {
                                        switch (action) {
                                            case MotionEvent.ACTION_DOWN:
                                            case MotionEvent.ACTION_POINTER_DOWN:
                                            case MotionEvent.ACTION_MOVE: {
                                                if (renderer.isPassButtonHit(x, y)) {
                                                    renderer.passColor = Colors.GRAY;
                                                    renderer.highlightColor = ColorPalette.WHITE;
                                                } else if (renderer.isTrickButtonHit(x, y)) {
                                                    renderer.passColor = ColorPalette.WHITE;
                                                    renderer.highlightColor = Colors.GRAY;
                                                } else {
                                                    renderer.passColor = ColorPalette.WHITE;
                                                    renderer.highlightColor = ColorPalette.WHITE;
                                                }
                                                break;
                                            }
                                            case MotionEvent.ACTION_UP:
                                            case MotionEvent.ACTION_POINTER_UP: {
                                                // Both buttons return to white on every release,
                                                // whether or not a button was hit.
                                                renderer.highlightColor = renderer.passColor = ColorPalette.WHITE;
                                                if (renderer.isPassButtonHit(x, y)) {
                                                    setInteractive(false);
                                                    controller.accepting = false;
                                                    controller.broadcast(new GameState(
                                                            4, 0, -1, null,
                                                            null, null, null, null, -1, 0, true, null,
                                                            null, -1));
                                                    Bridge.bids[localSeat] = 0;
                                                    Bridge.blindNil[localSeat] = true;
                                                    renderer.showRoundDialog(true);
                                                    renderer.setFlashSeat(localSeat);
                                                } else if (renderer.isTrickButtonHit(x, y)) {
                                                    phase = 1;
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // Phase 2: cards are picked up with findCardOnTable and
                                    // dropped on one side or the other of tableBounds[1].
                                    case 2: {
                                        switch (action) {
                                            case MotionEvent.ACTION_DOWN:
                                            case MotionEvent.ACTION_POINTER_DOWN: {
                                                // Each press starts a fresh drag with a zero offset.
                                                dragNearCenter = new float[2];
                                                dragState = 0;
                                                // While confirmPending is set, presses and moves do
                                                // nothing; only the release acts.
                                                if (confirmPending) {
                                                    return;
                                                }

                                                TableRenderer.TableCard tc = renderer.findCardOnTable(x, y);
                                                // The bid button shows gray only while pressed with
                                                // no card under the finger, matching the release
                                                // test below.
                                                if (hintPending) {
                                                    if (renderer.isBidButtonHit(x, y) && tc == null) {
                                                        renderer.teamColor = Colors.GRAY;
                                                    } else {
                                                        renderer.teamColor = ColorPalette.WHITE;
                                                    }
                                                }
                                                // Pressing empty space saves the played cards' poses
                                                // and re-lays the hand. Pressing a card starts a
                                                // drag and selects it: through selectCard for a hand
                                                // card, or by direct assignment for an already
                                                // played card.
                                                if (tc == null) {
                                                    saveHandPositions();
                                                } else {
                                                    dragState = 1;
                                                    dragNearCenter[0] = x - tc.posX;
                                                    dragNearCenter[1] = y - tc.posY;
                                                    if (renderer.playedCards.contains(tc)) {
                                                        renderer.selectedCard = tc;
                                                    } else {
                                                        renderer.selectCard(tc);
                                                    }
                                                }
                                                break;
                                            }
                                            case MotionEvent.ACTION_UP:
                                            case MotionEvent.ACTION_POINTER_UP: {
                                                dragState = 0;
                                                // Confirm: input is blocked, the played cards go
                                                // back into pile 0 sorted by cardOrder, the layout
                                                // is rebuilt, and DealTask is posted on the
                                                // controller's handler. phase becomes 3 for the next
                                                // input.
                                                if (confirmPending) {
                                                    setInteractive(false);
                                                    confirmPending = false;
                                                    phase = 3;
                                                    renderer.cardPiles.get(0).addAll(renderer.playedCards);
                                                    Collections.sort(renderer.cardPiles.get(0), TableRenderer.cardOrder);
                                                    renderer.playedCards.clear();
                                                    renderer.updateLayout();
                                                    controller.handler.post(new DealTask(controller));
                                                    return;
                                                } else if (hintPending) {
                                                    // A release on the bid button with no card under the
                                                    // finger starts the game through GameStartTask on
                                                    // the GL thread.
                                                    if (renderer.isBidButtonHit(x, y) && renderer.findCardOnTable(x, y) == null) {
                                                        setInteractive(false);
                                                        hintPending = false;
                                                        glView.queueEvent(new GameStartTask(GameBoardView.this));
                                                        return;
                                                    } else {
                                                        renderer.teamColor = ColorPalette.WHITE;
                                                    }
                                                }
                                                TableRenderer.TableCard tc = renderer.selectedCard;
                                                if (tc == null) {
                                                    saveHandPositions();
                                                } else {
                                                    // near is the card centre y at release: finger y
                                                    // minus the pickup offset. A played card whose
                                                    // centre is less than tableBounds[1] goes to
                                                    // playCard with true; otherwise the layout is
                                                    // restored. A hand card whose centre is greater goes
                                                    // to playCard with false; otherwise it is
                                                    // reselected. A centre exactly on the line counts as
                                                    // not crossed in both cases.
                                                    float near = y - dragNearCenter[1];
                                                    if (renderer.playedCards.contains(tc)) {
                                                        renderer.selectedCard = null;
                                                        if (near < renderer.tableBounds[1]) {
                                                            renderer.playCard(tc, null, true);
                                                        } else {
                                                            saveHandPositions();
                                                        }
                                                    } else {
                                                        if (near > renderer.tableBounds[1]) {
                                                            renderer.selectedCard = null;
                                                            renderer.playCard(tc, null, false);
                                                        } else {
                                                            renderer.selectCard(tc);
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            case MotionEvent.ACTION_MOVE: {
                                                if (confirmPending) {
                                                    return;
                                                }
                                                if (hintPending) {
                                                    if (renderer.isBidButtonHit(x, y) && renderer.findCardOnTable(x, y) == null) {
                                                        renderer.teamColor = Colors.GRAY;
                                                    } else {
                                                        renderer.teamColor = ColorPalette.WHITE;
                                                    }
                                                }
                                                // A move can start a drag when the finger slides
                                                // onto a card after an empty press. Once dragging,
                                                // the selected card follows the finger.
                                                if (dragState == 0) {
                                                    TableRenderer.TableCard tc = renderer.findCardOnTable(x, y);
                                                    if (tc != null) {
                                                        dragState = 1;
                                                        dragNearCenter[0] = x - tc.posX;
                                                        dragNearCenter[1] = y - tc.posY;
                                                        if (renderer.playedCards.contains(tc)) {
                                                            renderer.selectedCard = tc;
                                                        } else {
                                                            renderer.selectCard(tc);
                                                        }
                                                    }
                                                } else if (dragState == 1) {
                                                    TableRenderer.TableCard tc = renderer.selectedCard;
                                                    if (tc != null) {
                                                        dragCard(tc, x, y);
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    // Phase 3: only hand cards can be picked up, using
                                    // findCardInHand, and exitPending and sideLock take precedence
                                    // over card handling.
                                    case 3: {
                                        switch (action) {
                                            case MotionEvent.ACTION_UP:
                                            case MotionEvent.ACTION_POINTER_UP: {
                                                dragState = 0;
                                                // With exitPending, input is blocked and ResetTask3
                                                // is queued on the GL thread; with sideLock,
                                                // releases do nothing.
                                                if (exitPending) {
                                                    setInteractive(false);
                                                    touchController.exitPending = false;
                                                    glView.queueEvent(new ResetTask3(GameBoardView.this));
                                                    return;
                                                } else if (sideLock) {
                                                    return;
                                                }
                                                TableRenderer.TableCard tc = renderer.selectedCard;
                                                if (tc != null) {
                                                    // Dropping a hand card with centre y greater than
                                                    // tableBounds[1] plays it: input is blocked, the
                                                    // selection cleared, turnOpen set false, the encoded
                                                    // card broadcast, and ResultTask posted with it.
                                                    // Otherwise the card is reselected.
                                                    float near = y - dragNearCenter[1];
                                                    if (near > renderer.tableBounds[1]) {
                                                        setInteractive(false);
                                                        TableRenderer.TableCard card = renderer.selectedCard;
                                                        renderer.selectedCard = null;
                                                        controller.turnOpen = false;
                                                        controller.broadcast(new GameState(
                                                                7,
                                                                0, -1, null, null, null, null, null,
                                                                -1, -1, false, null, null,
                                                                Bridge.encodeCard(card.card)));
                                                        controller.handler.post(
                                                                new ResultTask(controller, card));
                                                    } else {
                                                        renderer.selectCard(tc);
                                                    }
                                                }
                                                break;
                                            }
                                            case MotionEvent.ACTION_MOVE: {
                                                // Moves follow the phase 2 pattern, but only while
                                                // neither exitPending nor sideLock is set.
                                                if (!exitPending && !sideLock) {
                                                    if (dragState == 0) {
                                                        TableRenderer.TableCard tc = renderer.findCardInHand(x, y);
                                                        if (tc != null) {
                                                            dragState = 1;
                                                            dragNearCenter[0] = x - tc.posX;
                                                            dragNearCenter[1] = y - tc.posY;
                                                            renderer.selectCard(tc);
                                                        }
                                                    } else if (dragState == 1) {
                                                        TableRenderer.TableCard tc = renderer.selectedCard;
                                                        if (tc != null) {
                                                            dragCard(tc, x, y);
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            case MotionEvent.ACTION_DOWN:
                                            case MotionEvent.ACTION_POINTER_DOWN: {
                                                dragNearCenter = new float[2];
                                                dragState = 0;
                                                if (exitPending) {
                                                    return;
                                                } else if (sideLock) {
                                                    // With sideLock, a press blocks input and starts the
                                                    // trick timer with true instead of picking a card.
                                                    setInteractive(false);
                                                    renderer.startTrickTimer(true);
                                                    return;
                                                }
                                                TableRenderer.TableCard tc = renderer.findCardInHand(x, y);
                                                // Pressing empty space sorts the hand layout;
                                                // pressing a hand card starts a drag.
                                                if (tc == null) {
                                                    renderer.sortHandLayout();
                                                } else {
                                                    dragState = 1;
                                                    dragNearCenter[0] = x - tc.posX;
                                                    dragNearCenter[1] = y - tc.posY;
                                                    renderer.selectCard(tc);
                                                }
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
                // Every non-null event is reported as handled, which keeps the rest of the gesture
                // coming to this listener.
                return true;
            }
            return false;
        }

        /**
         * Hides the table background and records the poses of all played cards into
         * renderer.fromPositions before sortHandLayout runs. DisconnectCheck treats a non-null
         * fromPositions as an animation in progress. With no played cards, the array is not
         * reallocated and keeps its previous value.
         */
        public void saveHandPositions() {
            renderer.showBackground = false;
            if (!renderer.playedCards.isEmpty()) {
                renderer.fromPositions = new float[renderer.playedCards.size()][3];
            }
            for (int k = 0; k < renderer.playedCards.size(); k++) {
                renderer.fromPositions[k] = new float[]{renderer.playedCards.get(k).posX, renderer.playedCards.get(k).posY, renderer.playedCards.get(k).angle};
            }
            renderer.sortHandLayout();
        }

        /**
         * Moves the card so the finger keeps the offset it grabbed with. The table background
         * shows while the card centre y is greater than tableBounds[1], except when dragging an
         * already played card in phase 2.
         */
        public final void dragCard(TableRenderer.TableCard card, float posX, float posY) {
            TableRenderer.TableCard tc;
            tc = card;
            tc.posX = posX - dragNearCenter[0];
            tc.posY = posY - dragNearCenter[1];

            if ((phase != 2 || !renderer.playedCards.contains(card)) && tc.posY > renderer.tableBounds[1]) {
                renderer.showBackground = true;
            } else {
                renderer.showBackground = false;
            }

        }

    }

}
