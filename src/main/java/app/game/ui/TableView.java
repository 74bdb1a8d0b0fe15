/*
 * Hosts the game table. It puts a GLSurfaceView driven by a TableRenderer2 into the activity's
 * frame, turns touches into bids and card plays, and passes game events to the renderer. The
 * update methods queue their renderer work with glView.queueEvent, and methods that take arrays
 * copy them first on the calling thread. Touch handling is a state machine keyed on mode (0 to 3)
 * and dragState, and its results reach the GameController through sendMessage and tasks posted on
 * the controller's handler. checkDisconnect keeps a polling loop running between the GL thread and
 * the main-thread handler.
 */
package app.game.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bomg.R;

import app.game.draw.Bridge;
import app.game.draw.Colors;
import gl.ColorPalette;
import math.LayoutUtils;

import java.util.Collections;
import java.util.List;

public class TableView extends TableHost<TableView.TouchHandler> {
    public Activity activity;
    public FrameLayout frame;
    public GLSurfaceView glView;
    public int seatIndex = -1;
    public Handler handler;
    public TableRenderer2 renderer;
    /**
     * checkDisconnect counts waiting polls only while this is true.
     */
    public boolean autoPlaying = false;
    public GameController screen;
    /**
     * Counts consecutive polls that found the game waiting. A poll that finds nothing pending
     * resets it to 0, and the dialog opens once it passes 2.
     */
    public int disconnects = 0;

    /**
     * Returns the Bridge cards of a rendered hand in list order. A null or empty list gives null,
     * not an empty array.
     */
    public static Bridge.Card[] extractCards(List<TableRenderer2.PlayingCard> hand) {
        if (hand == null || hand.isEmpty()) return null;
        int count = hand.size();
        Bridge.Card[] cards = new Bridge.Card[count];
        for (int i = 0; i < count; i++) {
            cards[i] = hand.get(i).card;
        }
        return cards;
    }

    /**
     * Touch listener on the GL view. onTouch reads coordinates on the UI thread and queues the
     * game logic onto the GL thread, so every field here except pointerId is changed from the GL
     * thread.
     */
    public class TouchHandler extends TableHost.Touch {
        /**
         * The pointer that began the current gesture; events from other fingers are ignored.
         */
        public int pointerId = -1;
        /**
         * True while the finger stays on the isSelectedCardHit area in mode 1. A MOVE that reaches
         * the area while this is false clears the chosen number instead of pressing.
         */
        public boolean tapPending = false;
        /**
         * The finger position minus the grabbed card's posX/posY, so the card does not jump to the
         * finger. Each press replaces it with a new zero array.
         */
        public float[] dragOffset = new float[2];
        /**
         * Set by SceneBuilder when the round dialog opens. While true, mode 1 ignores hovering and
         * the next release only closes the dialog.
         */
        public boolean holding = false;
        /**
         * In mode 3, makes the next release reload the board instead of playing a card.
         */
        public boolean quitting = false;
        /**
         * Set by restoreHandsAndPhase. In mode 2 it blocks presses and moves, and makes the next
         * release return the played cards to the hand and switch to mode 3.
         */
        public boolean paused = false;

        /**
         * Turns off the table highlight and copies each played card's x, y and rotation into a
         * fresh currentPlayedPos before the hand is re-sorted and laid out. With no played cards
         * the previous array is kept as it was.
         */
        public void gatherSelection() {
            renderer.highlightOn = false;
            if (!renderer.playedCards.isEmpty())
                renderer.currentPlayedPos = new float[renderer.playedCards.size()][3];
            for (int i = 0; i < renderer.playedCards.size(); i++) {
                renderer.currentPlayedPos[i][0] = renderer.playedCards.get(i).posX;
                renderer.currentPlayedPos[i][1] = renderer.playedCards.get(i).posY;
                renderer.currentPlayedPos[i][2] = renderer.playedCards.get(i).rotation;
            }
            renderer.sortAndLayoutHand();
        }

        /**
         * Moves the card so the grab point stays under the finger: normY 0.2 with dragOffset[1]
         * 0.05 puts posY at 0.15. The highlight goes off for a played card in mode 2, or once posY
         * is at or below tableBounds[1], the same line that decides on release whether a card goes
         * to the table.
         */
        public final void dragCard(TableRenderer2.PlayingCard card, float normX, float normY) {
            card.posX = normX - dragOffset[0];
            card.posY = normY - dragOffset[1];
            if ((mode == 2 && renderer.playedCards.contains(card)) || card.posY <= renderer.tableBounds[1])
                renderer.highlightOn = false;
            else
                renderer.highlightOn = true;
        }

        /**
         * Returns true for every non-null event, even from ignored fingers, so the whole gesture
         * keeps arriving here; a null event returns false.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event != null) {
                // The action index picks the finger that changed. For ACTION_MOVE Android reports
                // 0, so moves are tested against the first pointer.
                int actionIndex = event.getActionIndex();
                final int action = event.getActionMasked();
                // The action and coordinates are captured as finals because the MotionEvent may be
                // recycled after onTouch returns, while the runnable runs later on the GL thread.
                // ny is negated and scaled by renderer.aspect, the space in which card positions
                // and tableBounds are compared.
                final float nx = LayoutUtils.toNormalized(event.getX(actionIndex),
                        glView.getWidth(), 2f, 1f);
                //in NDC box normalized by aspect
                final float ny = -LayoutUtils.toNormalized(event.getY(actionIndex),
                        glView.getHeight(), 2f, 1f) * renderer.aspect;
                if (action == MotionEvent.ACTION_DOWN) { // First finger touched
                    // Only ACTION_DOWN chooses the tracked pointer; later fingers cannot take over
                    // the gesture.
                    pointerId = event.getPointerId(event.getActionIndex());
                }
                // Events from other fingers do no work but are still consumed.
                if (event.getPointerId(event.getActionIndex()) == pointerId) {
                    glView.queueEvent(new Runnable() {
                        public void run() {
                            // interactive is read when the runnable runs on the GL thread, so
                            // events queued before a setInteractive(false) are dropped once it has
                            // run.
                            if (tableView().interactive) {//click card
                                // In mode 0 a release where isBidButtonHit is true sends a zero
                                // bid and sets blindNil, and a release on the isTrickButtonHit
                                // area moves to mode 1. Press and move only grey whichever of the
                                // two lies under the finger.
                                if (mode == 0) {
                                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                        //bid processing
                                        renderer.secondTeamColor = renderer.firstTeamColor = ColorPalette.WHITE;
                                        if (renderer.isBidButtonHit(nx, ny)) {
                                            // Input is locked before sending, so further taps are
                                            // dropped while the bid is out.
                                            tableView().setInteractive(false);
                                            screen.passAcked = false;
                                            screen.sendMessage(new GameState(4, seatIndex, -1, null, null, null, null, null, -1, 0, true, null, null, -1));
                                            // Local Bridge state is written at once, before
                                            // layoutSeatViews and highlightSeat run, without
                                            // waiting for a reply.
                                            Bridge.bids[seatIndex] = 0;
                                            Bridge.blindNil[seatIndex] = true;
                                            renderer.layoutSeatViews(true);
                                            renderer.highlightSeat(tableView().seatIndex);
                                        } else if (renderer.isTrickButtonHit(nx, ny)) {
                                            mode = 1;
                                        }
                                    } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) {
                                        if (renderer.isBidButtonHit(nx, ny)) {
                                            renderer.firstTeamColor = Colors.GRAY;
                                            renderer.secondTeamColor = ColorPalette.WHITE;
                                        } else if (renderer.isTrickButtonHit(nx, ny)) {
                                            renderer.firstTeamColor = ColorPalette.WHITE;
                                            renderer.secondTeamColor = Colors.GRAY;
                                        } else renderer.secondTeamColor = renderer.firstTeamColor = ColorPalette.WHITE;
                                    }
                                } else if (mode == 1) {
                                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                        //bid number selection
                                        if (holding) {
                                            if (!screen.reconnecting) tableView().setInteractive(false);
                                            holding = false;
                                            renderer.loadRoundDialog(false, false);
                                            screen.dealAcked = true;

                                        } else {
                                            if (renderer.isSelectedCardHit(nx, ny)) {
                                                tableView().setInteractive(false);
                                                // hoverIndex is read here before it is reset to -1
                                                // below, so the value sent is the last number
                                                // hovered.
                                                int bid = renderer.hoverIndex;
                                                screen.passAcked = false;
                                                screen.sendMessage(new GameState(4, seatIndex, -1, null, null, null, null, null, -1, bid, false, null, null, -1));
                                                renderer.hoverIndex = -1;
                                                renderer.hoverColor = Colors.HIGHLIGHT;
                                                Bridge.bids[seatIndex] = bid;
                                                renderer.layoutSeatViews(true);
                                                renderer.highlightSeat(tableView().seatIndex);
                                            } else {
                                                // A release off both the numbers and the confirm
                                                // area clears the choice, and a release on a number
                                                // selects it with a white hover colour.
                                                if (renderer.findNumberButton(nx, ny) == -1) {
                                                    renderer.hoverIndex = -1;
                                                    renderer.hoverColor = Colors.HIGHLIGHT;
                                                } else {
                                                    renderer.hoverIndex = renderer.findNumberButton(nx, ny);
                                                    renderer.hoverColor = ColorPalette.WHITE;
                                                }
                                            }
                                        }
                                    } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE) {//hovering
                                        // Hover tracking is skipped while the dialog is held.
                                        if (!holding) {
                                            int bid = renderer.findNumberButton(nx, ny);
                                            if (bid != -1) {
                                                renderer.hoverIndex = bid;
                                                // Grey marks the confirm area as pressed. Moving
                                                // onto a number turns it back to HIGHLIGHT.
                                                if (renderer.hoverColor == Colors.GRAY)
                                                    renderer.hoverColor = Colors.HIGHLIGHT;
                                                tapPending = false;
                                            } else {
                                                // On the confirm area a press greys it. A move that
                                                // arrives from elsewhere (tapPending false) clears
                                                // hoverIndex instead, so only a press that starts on
                                                // the area keeps the chosen number.
                                                if (renderer.isSelectedCardHit(nx, ny)) {
                                                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                                                        renderer.hoverColor = Colors.GRAY;
                                                    } else if (action == MotionEvent.ACTION_MOVE) {
                                                        if (!tapPending) {
                                                            renderer.hoverIndex = -1;
                                                            renderer.hoverColor = Colors.HIGHLIGHT;
                                                        }
                                                    }
                                                    tapPending = true;
                                                } else {
                                                    renderer.hoverIndex = -1;
                                                    renderer.hoverColor = Colors.HIGHLIGHT;
                                                    tapPending = false;
                                                }
                                            }
                                        }
                                    }
                                } else if (mode == 2) {
                                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                                        // Each press starts a fresh drag, with a zero offset and
                                        // dragState 0 until a card is grabbed.
                                        dragOffset = new float[2];
                                        dragState = 0;
                                        if (!paused) {
                                            TableRenderer2.PlayingCard hit = renderer.findCardAt(nx, ny);
                                            // The pass area greys only when no card lies under the
                                            // finger, matching the release check that also needs
                                            // findCardAt to return null.
                                            if (dropping) {
                                                if (renderer.isPassButtonHit(nx, ny) && hit == null) {
                                                    renderer.activeTeamColor = Colors.GRAY;
                                                } else renderer.activeTeamColor = ColorPalette.WHITE;
                                            }
                                            // A press on empty space snapshots the played cards
                                            // and lays out the hand again.
                                            if (hit == null) {
                                                gatherSelection();
                                            } else {
                                                dragState = 1;
                                                dragOffset[0] = nx - hit.posX;
                                                dragOffset[1] = ny - hit.posY;
                                                // A played card becomes hoveredCard directly, while
                                                // a hand card goes through layoutHandWithHover.
                                                if (renderer.playedCards.contains(hit))
                                                    renderer.hoveredCard = hit;
                                                else renderer.layoutHandWithHover(hit);
                                            }
                                        }
                                    }
                                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                        dragState = 0;
                                        // After restoreHandsAndPhase any release ends the phase:
                                        // input locks, the played cards rejoin hand 0 in
                                        // cardComparator order, mode becomes 3 and AdvanceTurnTask
                                        // is posted. The return skips the card logic for this
                                        // event.
                                        if (paused) {
                                            // put the played cards back into the hand
                                            tableView().setInteractive(false);
                                            paused = false;
                                            mode = 3;
                                            renderer.seatCards.get(0).addAll(renderer.playedCards);
                                            Collections.sort(renderer.seatCards.get(0), TableRenderer2.cardComparator);
                                            renderer.playedCards.clear();
                                            renderer.updateCardPositions();
                                            screen.handler.post(new AdvanceTurnTask(screen));
                                            return;
                                        } else if (dropping) {
                                            if (renderer.isPassButtonHit(nx, ny) && renderer.findCardAt(nx, ny) == null) {
                                                tableView().setInteractive(false);
                                                dropping = false;
                                                glView.queueEvent(new GameRestartTask(tableView()));
                                                return;
                                            } else renderer.activeTeamColor = ColorPalette.WHITE;
                                        }
                                        TableRenderer2.PlayingCard card = renderer.hoveredCard;
                                        if (card == null) {
                                            gatherSelection();
                                        } else {
                                            if (renderer.playedCards.contains(card)) {
                                                renderer.hoveredCard = null;
                                                // pos is where the card's posY would be for this
                                                // finger. A played card below tableBounds[1] goes
                                                // back through moveCard with true; otherwise
                                                // positions are snapshotted and the hand laid out
                                                // again.
                                                float pos = ny - dragOffset[1];
                                                if (pos < renderer.tableBounds[1]) {
                                                    renderer.moveCard(card, null, true);

                                                } else gatherSelection();
                                            } else {
                                                // Example: ny -0.1 with dragOffset[1] 0.05 gives pos
                                                // -0.15. With tableBounds[1] at -0.3 the hand card
                                                // is cleared from hoveredCard and moved out with
                                                // moveCard(card, null, false).
                                                float pos = ny - dragOffset[1];
                                                if (pos > renderer.tableBounds[1]) {
                                                    renderer.hoveredCard = null;
                                                    renderer.moveCard(card, null, false);
                                                } else
                                                    renderer.layoutHandWithHover(card);
                                            }
                                        }
                                    }
                                    // Moves do nothing while paused. A drag that began on empty
                                    // space can still pick up a card the finger slides onto.
                                    if (action == MotionEvent.ACTION_MOVE && !paused) {
                                        if (dropping) {
                                            if (renderer.isPassButtonHit(nx, ny) && renderer.findCardAt(nx, ny) == null) {
                                                renderer.activeTeamColor = Colors.GRAY;
                                            } else renderer.activeTeamColor = ColorPalette.WHITE;
                                        }
                                        // dragState 0 means nothing is grabbed yet; 1 means
                                        // hoveredCard follows the finger.
                                        if (dragState == 0) {
                                            TableRenderer2.PlayingCard hit = renderer.findCardAt(nx, ny);
                                            if (hit != null) {
                                                dragState = 1;
                                                dragOffset[0] = nx - hit.posX;
                                                dragOffset[1] = ny - hit.posY;
                                                if (renderer.playedCards.contains(hit))
                                                    renderer.hoveredCard = hit;
                                                else renderer.layoutHandWithHover(hit);
                                            }
                                        } else if (dragState == 1) {
                                            TableRenderer2.PlayingCard card = renderer.hoveredCard;
                                            if (card != null) {
                                                dragCard(card, nx, ny);
                                            }
                                        }
                                    }
                                } else if (mode == 3) {
                                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                                        dragOffset = new float[2];
                                        dragState = 0;
                                        if (!quitting) {
                                            // While restarting, a press locks input and starts the
                                            // restart animation, and releases return at once for
                                            // as long as restarting stays set.
                                            if (restarting) {
                                                tableView().setInteractive(false);
                                                renderer.restartAnimation(true);
                                            } else {
                                                TableRenderer2.PlayingCard hit = renderer.findHandCardAt(nx, ny);
                                                if (hit == null) {
                                                    renderer.sortAndLayoutHand();
                                                } else {
                                                    dragState = 1;
                                                    dragOffset[0] = nx - hit.posX;
                                                    dragOffset[1] = ny - hit.posY;
                                                    renderer.layoutHandWithHover(hit);
                                                }
                                            }
                                        }
                                    }
                                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                        dragState = 0;
                                        // quitting turns the release into a board reload queued on
                                        // the GL thread, and it is cleared so that this happens
                                        // once.
                                        if (quitting) {
                                            tableView().setInteractive(false);
                                            quitting = false;
                                            glView.queueEvent(new ReloadBoardTask(tableView()));
                                            return;
                                        } else if (restarting) return;
                                        TableRenderer2.PlayingCard card = tableView().renderer.hoveredCard;
                                        if (card != null) {
                                            float pos = ny - dragOffset[1];
                                            // A played card locks input, clears hoveredCard and
                                            // trickAcked, and is sent encoded with
                                            // Bridge.encodeCard, then ResultEventTask gets the
                                            // same card on the controller's handler. A card
                                            // released lower goes back into the hand layout with
                                            // hover.
                                            if (pos > renderer.tableBounds[1]) {
                                                tableView().setInteractive(false);
                                                // hit is the same card as card, read before
                                                // hoveredCard is cleared.
                                                TableRenderer2.PlayingCard hit = tableView().renderer.hoveredCard;
                                                tableView().renderer.hoveredCard = null;
                                                screen.trickAcked = false;
                                                screen.sendMessage(new GameState(7, screen.mySeat, -1, null, null, null, null, null, -1, -1, false, null, null, Bridge.encodeCard(hit.card)));
                                                screen.handler.post(new ResultEventTask(screen, hit));
                                            } else {
                                                renderer.layoutHandWithHover(card);
                                            }
                                        }
                                    }
                                    // Moves do nothing while quitting or restarting.
                                    if (action == MotionEvent.ACTION_MOVE && !quitting && !restarting) {
                                        if (dragState == 0) {
                                            TableRenderer2.PlayingCard hit = renderer.findHandCardAt(nx, ny);
                                            if (hit != null) {
                                                dragState = 1;
                                                dragOffset[0] = nx - hit.posX;
                                                dragOffset[1] = ny - hit.posY;
                                                renderer.layoutHandWithHover(hit);
                                            }
                                        } else if (dragState == 1) {
                                            TableRenderer2.PlayingCard card = renderer.hoveredCard;
                                            if (card != null) {
                                                dragCard(card, nx, ny);
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    });
                }
                return true;
            }
            return false;
        }
        final TableView tableView() {return TableView.this;}
    }

    /**
     * Builds the GL view and renderer and puts them into gameFrameLayout, replacing whatever the
     * frame held. It touches views, so it has to run on the UI thread.
     */
    public TableView(GameController screen, Activity activity, int seatIndex) {
        this.screen = screen;
        this.activity = activity;
        // The handler posts to the main looper, so SceneLoader and the checkDisconnect delays run
        // on the main thread whichever thread calls them.
        handler = new Handler(Looper.getMainLooper());
        this.seatIndex = seatIndex;
        frame = activity.findViewById(R.id.gameFrameLayout);
        glView = new GLSurfaceView(this.activity);
        // OpenGL ES 2 has to be requested before setRenderer, which starts the render thread.
        glView.setEGLContextClientVersion(2);
        renderer = new TableRenderer2(this.activity, this, this.seatIndex);
        glView.setRenderer(renderer);
        // Asks to keep the EGL context while paused, so GL resources can survive a pause on
        // devices that allow it.
        glView.setPreserveEGLContextOnPause(true);
        frame.removeAllViews();
        frame.addView(glView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The handler is kept in touchHandler so holding and paused can be set from outside the
        // listener.
        touchHandler = new TouchHandler();
        glView.setOnTouchListener(touchHandler);
    }

    /**
     * Polls about every 800 ms for a stalled game. The first check runs on the GL thread, where
     * renderer state is read. Once nothing is moving it waits 800 ms on the main handler and tests
     * the controller's gameState. Three waiting polls in a row (disconnects 1, 2, 3) open a dialog
     * and end the loop, as does game over; every other path schedules the next poll.
     */
    public void checkDisconnect(){
        // firstTurn is cleared on every poll, not only the first.
        screen.firstTurn = false;
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (autoPlaying) {
                    boolean ok = false;
                    // A poll counts only when nothing is moving. That means the renderer is ready,
                    // no seat has pending positions, the round is not over, no card is in flight
                    // (playedFrom) and no played-card snapshot (currentPlayedPos) exists.
                    if (renderer.ready) {
                        ok = true;
                        for (int i = 0; i < 4; i++) {
                            if (!renderer.currentPos.get(i).isEmpty()) {
                                ok = false;
                                break;
                            }
                        }
                        ok = ok && !renderer.trickAnimating && renderer.playedFrom == null
                                && renderer.currentPlayedPos == null;
                    }
                    // Only an idle renderer gets the delayed decision below; otherwise control
                    // drops to the plain reschedule at the end.
                    if (ok) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // At game over the ring is hidden and no further poll is
                                // scheduled.
                                if (Bridge.isGameOver()) { // game over
                                    renderer.showRing = false;
                                } else {
                                    // autoPlaying is tested again because it may change during the
                                    // 800 ms wait.
                                    if (autoPlaying) {
                                        int state = screen.gameState;
                                        boolean requested;
                                        // A poll counts as waiting for state 1; for state 2 when
                                        // the dialog is not held; for state 3 or 5 when another
                                        // seat is current, state 5 also needing waitingForPass
                                        // false; and for state 4 when all three other hands are
                                        // null.
                                        if (state == 1
                                                || (state == 2 && !screen.tableView.touchHandler.holding)
                                                || (state == 3 && screen.currentSeat != screen.mySeat)) {
                                            requested = true;
                                        } else if (state == 4
                                                && Bridge.hands[(screen.mySeat + 1) % 4] == null
                                                && Bridge.hands[(screen.mySeat + 2) % 4] == null
                                                && Bridge.hands[(screen.mySeat + 3) % 4] == null) {
                                            requested = true;
                                        } else {
                                            requested = state == 5 && !screen.waitingForPass && screen.currentSeat != screen.mySeat;
                                        }
                                        if (requested) {
                                            // Pre-increment: the first and second waiting polls
                                            // only poll again, and the third raises disconnects to
                                            // 3 and opens the dialog.
                                            if (++disconnects > 2) {
                                                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                                                LayoutInflater inflater = activity.getLayoutInflater();
                                                View view = inflater.inflate(R.layout.dialog_disconnection_message, null);

                                                // Sizes follow the screen width. At 1080 px: margin
                                                // 36, dialog at most 810 wide, button text 54 px,
                                                // title 64.8 px, message 48.6 px and availableWidth
                                                // 162.
                                                DisplayMetrics metrics = new DisplayMetrics();
                                                LayoutUtils.getDisplayMetrics(activity, metrics);
                                                int width = metrics.widthPixels;
                                                int dialogMargin = width / 30;
                                                int maxDialogWidth = (int) (0.75f * width);
                                                float textSize = width * 0.05f;
                                                int availableWidth = (int) (width * 0.15f);
                                                TextView titleText = view.findViewById(R.id.titleTextView);
                                                LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) titleText.getLayoutParams();
                                                textParams.setMargins(dialogMargin, dialogMargin, dialogMargin, dialogMargin);
                                                titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06f * width);
                                                titleText.setLayoutParams(textParams);

                                                TextView messageText = view.findViewById(R.id.messageTextView);
                                                LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams) messageText.getLayoutParams();
                                                messageParams.setMargins(dialogMargin, dialogMargin, dialogMargin, dialogMargin);
                                                messageText.setText("\u200e" + screen.playerNames[0] +" disconnected!\n\nDo you want CPU to substitute for \u200e" + screen.playerNames[0] + " and continue the game?");
                                                messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.045f * width);
                                                messageText.setLayoutParams(messageParams);
                                                // The message is measured without limits. If its
                                                // width plus both margins exceeds the maximum, it is
                                                // pinned to that width so the text wraps.
                                                messageText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                                                if (messageText.getMeasuredWidth() + 2 * dialogMargin > maxDialogWidth)
                                                    messageText.setWidth(maxDialogWidth);

                                                Button button = view.findViewById(R.id.cancelButton);
                                                LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) button.getLayoutParams();
                                                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                                button.setTextColor(0xFF009688);
                                                button.setLayoutParams(buttonParams);
                                                button.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Cancel leaves input off and the ring hidden, and
                                                        // schedules no further poll.
                                                        interactive = false;
                                                        renderer.showRing = false;
                                                        dialog.dismiss();
                                                    }
                                                });

                                                Button button2 = view.findViewById(R.id.OKButton);
                                                buttonParams = (LinearLayout.LayoutParams) button2.getLayoutParams();
                                                button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                                                button2.setTextColor(0xFF009688);
                                                button2.setLayoutParams(buttonParams);
                                                button2.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                        // OK continues with RoundTask2 on the main thread. No
                                                        // poll is scheduled here either.
                                                        screen.handler.post(new RoundTask2(screen));
                                                    }
                                                });

                                                // Not cancelable, so the dialog closes only through
                                                // one of the two buttons.
                                                dialog.setCancelable(false);
                                                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                                                dialog.setView(view);
                                                // The window width is then taken from
                                                // measureDialogWidth with availableWidth.
                                                if (screen.running)
                                                    dialog.show();
                                                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                                                layoutParams.width = LayoutUtils.measureDialogWidth(dialog,layoutParams,view,availableWidth);
                                                dialog.getWindow().setAttributes(layoutParams);
                                                // Returns without rescheduling, so polling stops
                                                // until checkDisconnect is called again.
                                                return;
                                            }
                                            // Fewer than three waiting polls in a row, so poll
                                            // again.
                                            checkDisconnect();
                                            return;
                                        }
                                    }
                                    // No wait found, or autoPlaying was turned off: reset the
                                    // count and keep polling.
                                    disconnects = 0;
                                    checkDisconnect();
                                }
                            }
                        }, 800);
                        return;
                    }
                }
                // A busy renderer or autoPlaying off also resets the count, so only back-to-back
                // idle waiting polls add up.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        disconnects = 0;
                        checkDisconnect();
                    }
                }, 800);
            }
        });

    }

    /**
     * Copies the outer array and each row, with the Card objects shared, so the caller may change
     * its arrays before the GL thread applies them. A null row stays null, null data gives four
     * nulls, and non-null data needs at least four rows. On the GL thread it sets replaying, drops
     * any grabbed card, applies the hands and clears the flying cards.
     */
    public void restoreHands(Bridge.Card[][] data) {
        final Bridge.Card[][] copy = new Bridge.Card[4][];
        if (data != null) {
            for (int player = 0; player < 4; player++) {
                if (data[player] != null) {
                    copy[player] = new Bridge.Card[data[player].length];
                    for (int idx = 0; idx < data[player].length; idx++)
                        copy[player][idx] = data[player][idx];
                }
            }
        }
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                replaying = true;
                renderer.hoveredCard = null;
                renderer.applyPassedCards(copy);
                renderer.animCards.clear();
            }
        });
    }

    /**
     * Makes the same copy as restoreHands, but sets paused instead of replaying, so the next mode
     * 2 release returns the played cards and moves to mode 3. It also resets the pass count to 0
     * and the pass-area colour to HIGHLIGHT.
     */
    public void restoreHandsAndPhase(Bridge.Card[][] data) {
        final Bridge.Card[][] copy = new Bridge.Card[4][];
        if (data != null) {
            for (int player = 0; player < 4; player++) {
                if (data[player] != null) {
                    copy[player] = new Bridge.Card[data[player].length];
                    for (int idx = 0; idx < data[player].length; idx++)
                        copy[player][idx] = data[player][idx];
                }
            }
        }
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                touchHandler.paused = true;
                renderer.hoveredCard = null;
                renderer.activeTeamColor = Colors.HIGHLIGHT;
                renderer.setPassCount(0);
                renderer.applyPassedCards(copy);
                renderer.animCards.clear();
            }
        });
    }

    /**
     * After this call showRing is always the opposite of interactive: the ring shows exactly while
     * input is off.
     */
    public void setInteractive(boolean flag) {
        interactive = flag;
        renderer.showRing = !flag;
    }

    @Override
    public String[] playerNames() {
        return screen.playerNames;
    }

    @Override
    public boolean waitingForPass() {
        return screen.waitingForPass;
    }

    /**
     * Renderer callbacks hand the next step to the controller by posting to screen.handler instead
     * of running it on the calling thread. A play posts RoundTask, a pass posts AdvanceTurnTask
     * and a bid posts TurnAdvancer.
     */
    @Override
    public void playDone() {
        screen.handler.post(new RoundTask(screen));
    }

    @Override
    public void passDone() {
        screen.handler.post(new AdvanceTurnTask(screen));
    }

    @Override
    public void bidDone() {
        screen.handler.post(new TurnAdvancer(screen));
    }

    /**
     * Starts SceneLoader's 50 ms readiness poll on the main handler; showDialog is passed on to
     * loadRoundDialog.
     */
    public void scheduleSceneLoad(boolean showDialog) {
        handler.post(new SceneLoader(this, showDialog));
    }

    /**
     * seatIndex changes at once on the calling thread, while renderer.seat follows on the GL
     * thread, so runnables queued before it still see the old renderer seat.
     */
    public void setSeatIndex(int seat) {
        seatIndex = seat;
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.seat = seat;
            }
        });
    }

    /**
     * Lays out the seat views again and passes trumpSuit to highlightSeat, both on the GL thread.
     */
    public void setTrumpSuit(int trumpSuit) {
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.layoutSeatViews(true);
                renderer.highlightSeat(trumpSuit);
            }
        });
    }

    /**
     * Animates a card leaving a seat on the GL thread. It removes the card from that seat's
     * rendered hand, starts a flying copy at the card's old pose, stores the remaining cards'
     * poses in currentPos and computes their new places in targetPos.
     */
    public void playCard(int seat, Bridge.Card card) {
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.startTime = System.currentTimeMillis();
                // relPos is the seat counted from the local one, and the +4 keeps the remainder
                // non-negative. Example: renderer.seat 1 and seat 0 give (0+4-1)%4 = 3, and the
                // local seat always gives 0.
                final int relPos = (seat + 4 - renderer.seat) % 4;
                // Counted before the removal, hence the decrement below.
                int cardsLeft = renderer.seatCards.get(relPos).size();
                // The local seat's card is found by value with sameAs, while the other seats
                // always give up their first card.
                if (seat == renderer.seat) {
                    int index = -1;
                    List<TableRenderer2.PlayingCard> currentCards = renderer.seatCards.get(0);
                    if (currentCards != null) {
                        for (int idx = 0; idx < currentCards.size(); idx++)
                            if (currentCards.get(idx).card.sameAs(card)) {
                                index = idx;
                                break;
                            }
                    }
                    // playedFrom holds the flying card's start x, y and rotation.
                    // checkDisconnect waits while it is non-null.
                    renderer.playedFrom = new float[]{renderer.seatCards.get(relPos).get(index).posX,
                            renderer.seatCards.get(relPos).get(index).posY,
                            renderer.seatCards.get(relPos).get(index).rotation};
                    // relPos is 0 in this branch, so seatCards.get(0) is the same list used above.
                    renderer.seatCards.get(0).remove(index);
                } else {
                    renderer.playedFrom = new float[]{renderer.seatCards.get(relPos).get(0).posX, renderer.seatCards.get(relPos).get(0).posY, renderer.seatCards.get(relPos).get(0).rotation};
                    renderer.seatCards.get(relPos).remove(0);
                }
                renderer.animCards.add(new TableRenderer2.PlayingCard(renderer.playedFrom[0], renderer.playedFrom[1], renderer.playedFrom[2], card, renderer.textureForCard(card)));
                // animSeats keeps the absolute seat, in step with animCards.
                renderer.animSeats.add(seat);
                // Start poses go into currentPos as one float[3] per remaining card, in the same
                // list order as targetPos below.
                renderer.currentPos.get(relPos).clear();
                for (TableRenderer2.PlayingCard c : renderer.seatCards.get(relPos)) {
                    renderer.currentPos.get(relPos).add(new float[]{c.posX, c.posY, c.rotation});
                }
                renderer.targetPos.get(relPos).clear();
                final float margin = renderer.margin;
                cardsLeft--;
                // Each side first checks whether the remaining cards fit edge to edge. If they do,
                // they sit side by side, centred; if not, they are spread over the side's length
                // minus one card.
                switch (relPos) {
                    case 0:
                        // Bottom row: the cards fit when there are fewer than
                        // 2*(1-margin)/cardWidth. Example: 3 cards of width 0.2 give x = ((1-3)/2
                        // + n) * 0.2 = -0.2, 0, 0.2, each half a card height above -aspect +
                        // topMargin.
                        if (cardsLeft < 2 * (1f - margin) / renderer.cardWidth) {
                            for (int n = 0; n < cardsLeft; n++) {
                                float straightX = ((1 - cardsLeft) / 2f + n) * renderer.cardWidth;
                                float offset = -renderer.aspect + renderer.topMargin;
                                float straightY = renderer.cardHeight / 2f + offset;
                                renderer.targetPos.get(relPos).add(new float[]{straightX, straightY, 0f});
                            }
                        } else {
                            // Spread case: distribute places card n within width, starting at
                            // -width/2.
                            float width = 2 * (1 - margin) - renderer.cardWidth;
                            for (int n = 0; n < cardsLeft; n++) {
                                float X = LayoutUtils.distribute(n * 1f, cardsLeft - 1, width, -width / 2);
                                float offset = -renderer.aspect + renderer.topMargin;
                                float Y = renderer.cardHeight / 2f + offset;
                                renderer.targetPos.get(relPos).add(new float[]{X, Y, 0f});
                            }
                        }
                        break;
                    // Opposite row: the same formula with x negated, so the list runs in reverse
                    // order, placed margin plus half a card height above tableBounds[3]. The fit
                    // is measured against the play-area width.
                    case 2:
                        if (cardsLeft < (renderer.playAreaBounds[2] - renderer.playAreaBounds[0]) / renderer.cardWidth) {
                            for (int n = 0; n < cardsLeft; n++) {
                                float X = -((1 - cardsLeft) / 2f + n) * renderer.cardWidth;
                                float straightY = renderer.tableBounds[3] + margin;
                                float Y = renderer.cardHeight / 2f + straightY;
                                renderer.targetPos.get(relPos).add(new float[]{X, Y, 0f});
                            }
                        } else {
                            float width = (renderer.playAreaBounds[2] - renderer.playAreaBounds[0]) - renderer.cardWidth;
                            for (int n = 0; n < cardsLeft; n++) {
                                float X = LayoutUtils.spreadReversed(n * 1f, cardsLeft - 1, width, width / 2);
                                float straightY = renderer.tableBounds[3] + margin;
                                float Y = renderer.cardHeight / 2f + straightY;
                                renderer.targetPos.get(relPos).add(new float[]{X, Y, 0f});
                            }
                        }
                        break;
                    // Side column beyond tableBounds[2] by margin, turned 90 degrees. A turned
                    // card spans its height across, hence cardHeight/2 in x. The column is centred
                    // on tableCenter[1], and the fit is measured against the play-area height.
                    case 3:
                        if (cardsLeft < (renderer.playAreaBounds[3] - renderer.playAreaBounds[1]) / renderer.cardWidth) {
                            for (int n = 0; n < cardsLeft; n++) {
                                float straightX = renderer.tableBounds[2] + margin;
                                float X = renderer.cardHeight / 2f + straightX;
                                float Y = ((1 - cardsLeft) / 2f + n) * renderer.cardWidth + renderer.tableCenter[1];
                                renderer.targetPos.get(relPos).add(new float[]{X, Y, 90f});
                            }
                        } else {
                            float width = (renderer.playAreaBounds[3] - renderer.playAreaBounds[1]) - renderer.cardWidth;
                            for (int n = 0; n < cardsLeft; n++) {
                                float straightX = renderer.tableBounds[2] + margin;
                                float X = renderer.cardHeight / 2f + straightX;
                                float Y = LayoutUtils.distribute(n * 1f, cardsLeft - 1, width, -width / 2) + renderer.tableCenter[1];
                                renderer.targetPos.get(relPos).add(new float[]{X, Y, 90f});
                            }
                        }
                        break;
                    // Other column, at tableBounds[0] minus margin and half a card height, turned
                    // -90 degrees, with its order reversed as in case 2.
                    case 1:
                        if (cardsLeft < (renderer.playAreaBounds[3] - renderer.playAreaBounds[1]) / renderer.cardWidth) {
                            for (int n = 0; n < cardsLeft; n++) {
                                float X = renderer.tableBounds[0] - margin - renderer.cardHeight / 2f;
                                float Y = -((1 - cardsLeft) / 2f + n) * renderer.cardWidth + renderer.tableCenter[1];
                                renderer.targetPos.get(relPos).add(new float[]{X, Y, -90f});
                            }
                        } else {
                            float width = (renderer.playAreaBounds[3] - renderer.playAreaBounds[1]) - renderer.cardWidth;
                            for (int n = 0; n < cardsLeft; n++) {
                                float X = renderer.tableBounds[0] - margin - renderer.cardHeight / 2f;
                                float Y = LayoutUtils.spreadReversed(n * 1f, cardsLeft - 1, width, width / 2) + renderer.tableCenter[1];
                                renderer.targetPos.get(relPos).add(new float[]{X, Y, -90f});
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Rebuilds all four hands from Bridge.cardCounts and Bridge.hands. Both are copied
     * here on the calling thread, so the GL runnable works on one consistent snapshot.
     */
    public void restoreBoard() {
        final int[][] counts =new int [4][4];
        final Bridge.Card[][][] cards = new Bridge.Card[4][4][];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                counts[i][j] = Bridge.cardCounts[i][j];
                // Each row is sized by its count, so only the first counts[i][j] cards of
                // Bridge.hands[i][j] are copied, and a count of 0 gives an empty array.
                cards[i][j] = new Bridge.Card[counts[i][j]];
                for (int k = 0; k < counts[i][j]; k++)
                    cards[i][j][k] = Bridge.hands[i][j][k];
            }
        }
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.layoutAllHands(cards, counts);
            }
        });
    }

    /**
     * Passes running to layoutSeatViews on the GL thread; the bid and trump paths always pass
     * true.
     */
    public void setAnimating(boolean running) {
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.layoutSeatViews(running);
            }
        });
    }

}
