/*
 * Runs the host side of a four-seat card game over Bluetooth, with the local player at seat 0. The
 * constructor seats each connection through seatOrder, fills the other seats with CPUs, sends the
 * rules and starts one receive loop per connection. Each connection reads on its readHandler and
 * holds every message in ReceiveDispatch until the board is free. onReceived then routes it by
 * kind, game steps run on handlerThread, and broadcast and sendToPlayer write on each connection's
 * writeHandler. Acknowledgements from the local seat and every connected seat trigger a reset and
 * startNextRound, which deals the cards and gives the GL thread its own copy of the hands.
 */
package app.game.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.altelix.bomg.ThisApp;

import app.ads.AdManager;
import app.bluetooth.game.BtConnection;
import app.game.draw.Bridge;
import util.GlUtil;
import util.NetworkUtil;
import math.LayoutUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class GameEngine {
    public Handler handler;
    /**
     * Runnables posted here run one at a time, in the order they were posted.
     */
    public HandlerThread handlerThread = new HandlerThread("AlgorithmHandlerThread");

    public List<BtConnection> players = new ArrayList<BtConnection>();
    /**
     * Indexed by seat 0 to 3, with seat 0 the local player. acknowledged collects kind 9 replies,
     * and active is true for seats held by a person and false for CPU seats.
     */
    public boolean[] acknowledged = new boolean[4], active = new boolean[4];
    public String[] playerNames = new String[4];

    /**
     * settings holds the five rule values sent to clients. seatOrder maps a connection index to a
     * seat, so seatOrder[i] is the seat of players.get(i).
     */
    public int[] settings, seatOrder;
    /**
     * The cards each seat sent for the passing step, indexed by seat; a seat's entry is null until
     * its cards arrive.
     */
    public Bridge.Card[][] playedCards = new Bridge.Card[4][];

    public boolean connected;
    public int dealer = -1;

    public GameBoardView presenter;
    /**
     * Indexed by connection, not by seat. It is set once a connection is given up, so
     * scheduleDisconnectCheck runs only once for that connection.
     */
    public boolean[] disconnected;
    /**
     * currentPlayer is the seat whose turn it is; phase holds one of the PHASE_ constants.
     */
    public int currentPlayer, phase = PHASE_BIDDING;
    public boolean roundStarted = false;
    /**
     * Counts consecutive read and write failures per connection index; the three slots match the
     * largest table of three remote players. Each success resets the count to 0.
     */
    public int[] retryCounts = {0, 0, 0};
    public int[] writeRetryCounts = {0, 0, 0};

    public AdManager adManager;
    public Activity activity;
    /**
     * These are the gates checked in ReceiveDispatch. A bid (kind 4) clears accepting and a played
     * card (kind 7) clears turnOpen, which holds back further messages until the gate is set true
     * again.
     */
    public boolean accepting = true, turnOpen = true;

    public GameEngine(final Activity activity, final Intent intent) {
        new Bridge();
        this.adManager = new AdManager(activity, "ca-app-pub-0000000000000000/0000000000");
        this.activity = activity;
        connected = true;
        // The thread is started before getLooper is called, because a HandlerThread has no looper
        // until it runs.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // add players
        ThisApp thisApp = (ThisApp) activity.getApplicationContext();
        List<BtConnection> connections = thisApp.connections;

        // The application's list is copied under its lock, so the player order that seatOrder
        // indexes stays fixed for this table.
        synchronized(thisApp.connectionLock) {
            players.addAll(connections);
        }

        // Chooses where the connected players sit relative to the local seat 0, defaulting to 1.
        // With one player, 0 puts them opposite at seat 2, 1 puts them at seat 1 and any other
        // value puts them at seat 3.
        final int offset = intent.getIntExtra("partnerOfGroupOwner", 1);

        // set player config & seating
        if (players.size() == 1) {
            String player1;
            if (players.get(0).name != null) player1 = players.get(0).name;
            else player1 = "Client";

            if (offset == 0) {
                playerNames = new String[] {
                        GlUtil.getPlayerName(activity), "CPU-2", player1, "CPU-1"};
                active = new boolean[] {
                        true, false, true, false};
                seatOrder = new int[] {2};
            }
            else if (offset == 1) {
                playerNames = new String[] {
                        GlUtil.getPlayerName(activity), player1, "CPU-1", "CPU-2"};
                active = new boolean[] {
                        true, true, false, false};
                seatOrder = new int[] {1};
            }
            else {
                playerNames = new String[] {
                        GlUtil.getPlayerName(activity), "CPU-1", "CPU-2", player1};
                active = new boolean[]{
                        true, false, false, true};
                seatOrder = new int[]{3};
            }
            disconnected = new boolean[] {false};
        }
        else if (players.size() == 2) {
            String player1, player2;
            if (players.get(0).name != null) player1 = players.get(0).name;
            else player1 = "Client1";
            if (players.get(1).name != null) player2 = players.get(1).name;
            else player2 = "Client2";

            if (offset == 0) {
                playerNames = new String[] {
                        GlUtil.getPlayerName(activity), player2, player1, "CPU"};
                active = new boolean[] {
                        true, true, true, false};
                seatOrder = new int[] {2, 1};
            }
            else if (offset == 1) {
                playerNames = new String[] {
                        GlUtil.getPlayerName(activity), player1, "CPU", player2};
                active = new boolean[] {
                        true, true, false, true};
                seatOrder = new int[] {1, 3};
            }
            else {
                playerNames = new String[] {
                        GlUtil.getPlayerName(activity), "CPU", player2, player1};
                active = new boolean[] {
                        true, false, true, true};
                seatOrder = new int[] {3, 2};
            }
            disconnected = new boolean[] {false, false};
        }
        else if (players.size() == 3) {
            String player1, player2, player3;
            if (players.get(0).name != null) player1 = players.get(0).name;
            else player1 = "Client1";
            if (players.get(1).name != null) player2 = players.get(1).name;
            else player2 = "Client2";
            if (players.get(2).name != null) player3 = players.get(2).name;
            else player3 = "Client3";

            if (offset == 0) {
                playerNames = new String[] {
                        GlUtil.getPlayerName(activity), player3, player1, player2};
                active = new boolean[] {
                        true, true, true, true};
                seatOrder = new int[] {2, 3, 1};
            }
            else if (offset == 1) {
                playerNames = new String[] {
                        GlUtil.getPlayerName(activity), player1, player2, player3};
                active = new boolean[] {
                        true, true, true, true};
                seatOrder = new int[] {1, 2, 3};
            }
            else {
                playerNames = new String[] {
                        GlUtil.getPlayerName(activity), player2, player3, player1};
                active = new boolean[] {
                        true, true, true, true};
                seatOrder = new int[] {3, 1, 2};
            }
            disconnected = new boolean[] {false, false, false};
        }

        // game rules from the intent
        Bridge.highLimit = intent.getIntExtra("thresholdForGameOverWin", 500);
        Bridge.lowBound = intent.getIntExtra("thresholdForGameOverLose", -200);
        Bridge.minDiff = intent.getIntExtra("pointDifferenceToBeAbleToBlindNil", 100);
        Bridge.passCount = intent.getIntExtra("numberOfCardsToBePassed", 1);
        Bridge.vulnBonus = intent.getIntExtra("bonusForBlindNil", 200);

        presenter = new GameBoardView(this, activity, 0);
        // Keeps the rules in the order they are read above; kind 1 messages carry this array
        // together with active and playerNames.
        settings = new int[] {Bridge.highLimit, Bridge.lowBound, Bridge.minDiff, Bridge.passCount, Bridge.vulnBonus};

        // notify players
        broadcast(new GameState(1, -1, -1, settings, active, playerNames, null, null, -1, -1, false, null, null, -1));

        // launch receiving tasks
        for (int i = 0; i < players.size(); i++) startReceiving(i);
    }

    /**
     * Returns true while at least one connection is still up; onAllAcknowledged starts no new
     * round without one.
     */
    public boolean hasActivePlayer() {
        for (BtConnection player : players) {
            if (player.connected) return true;
        }
        return false;
    }

    /**
     * Reads exactly one object from a connection on its readHandler. After a success the next read
     * starts only once ReceiveDispatch has applied the message; after a failure it starts here.
     */
    public class ReceiveTask implements Runnable {
        private final int index;
        private final BtConnection connection;

        public ReceiveTask(BtConnection connection, int index) {
            this.connection = connection;
            this.index = index;
        }

        @Override
        public void run() {
            try {
                GameState state = (GameState) connection.input.readObject();
                if (connected && state != null) {
                    // A success clears the failure streak, so the budget only counts consecutive
                    // failures.
                    retryCounts[index] = 0;
                    connection.readHandler.post(new ReceiveDispatch(this, state));
                }
            }
            catch (Exception e) {
                // Allows up to ten retries in a row: counts 0 through 9 post a fresh read, and the
                // eleventh failure falls through. There are no retries once the engine is
                // disconnected.
                if (connected && retryCounts[index]++ < 10) {
                    startReceiving(index);
                    return;
                }

                // Only the first failure to get here changes the flags, and disconnected stops a
                // failing write side from scheduling a second disconnect check.
                if (connection.connected) {
                    connection.connected = false;

                    if (connected && !disconnected[index]) {
                        disconnected[index] = true;
                        presenter.scheduleDisconnectCheck(index);
                    }
                }
            }
        }
    }

    public class ReceiveDispatch implements Runnable {
        private final ReceiveTask task;
        private final GameState state;

        public ReceiveDispatch(ReceiveTask task, GameState state) {
            this.task = task;
            this.state = state;
        }

        @Override
        public void run() {
            // Applies the message only when substitution is enabled, both gates are open and no
            // exit, side lock, hint or confirm step is pending on the touch controller.
            if (presenter.substitutionEnabled && accepting && turnOpen
                    && !presenter.touchController.exitPending && !presenter.touchController.sideLock
                    && !presenter.touchController.hintPending && !presenter.touchController.confirmPending) {
                final GameState st = state;
                // The gate closes before dispatch, so a second bid or card can't be applied before
                // the first one is processed.
                if (st.kind == 4) accepting = false;
                else if (st.kind == 7) turnOpen = false;

                onReceived(st);
                // The next read is posted only now, so messages from one connection are applied in
                // arrival order. If the board is busy, this runnable is reposted every 10 ms while
                // the engine stays connected.
                startReceiving(task.index);
            }
            // retry until the board accepts input again
            else if (connected) task.connection.readHandler.postDelayed(this, 10L);
        }
    }

    /**
     * Does nothing for a connection that is down or once the engine has disconnected, which ends
     * that connection's receive loop.
     */
    public void startReceiving(int index) {
        BtConnection connection = players.get(index);
        if (connected && connection.connected) {
            connection.readHandler.post(new ReceiveTask(connection, index));
        }
    }

    /**
     * PHASE_CARDSHAPE is the card passing step, as the playedCards and passCards handling in
     * onTurn shows.
     */
    private static final int PHASE_BIDDING = 1, PHASE_CARDSHAPE = 2, PHASE_MAIN = 3, PHASE_END = 4;
    /**
     * Routes by kind: 9 is an acknowledgement, 4 a bid, 7 a played card and 6 the cards a seat
     * passes, and other kinds are ignored. For these kinds state.round carries the sender's seat.
     */
    protected void onReceived(final GameState state) {
        switch (state.kind) {
            case 9 : onAllAcknowledged(state); break;
            case 4 : handler.post(new CardPlayTask(this, state)); break;
            case 7 :
                // Relays the card to the other clients first. sendToPlayer skips the connection
                // whose seat equals state.round, so the sender gets no echo.
                broadcast(state);
                handler.post(new UpdateDisplayTask(this, state));
                break;
            case 6 :
                // receive cards
                onCardsReceived(state.round, Bridge.decodeCards(state.leadCounts));
                break;
            default :
                break;
        }
    }

    /**
     * Takes a kind 9 message from a remote seat, or null for the local player.
     */
    public void onAllAcknowledged(GameState state) {
        // mark acknowledged players
        if (state != null) acknowledged[state.round] = true;
        else acknowledged[0] = true; // 0 -> local seat

        // Needs the local seat plus every remote seat that is still connected, so dropped seats
        // don't block the round. For example, with seatOrder {1, 3} and connection 1 down,
        // acknowledgements from seats 0 and 1 are enough.
        boolean ready = acknowledged[0];
        for (int i = 0; i < players.size(); i++) {
            BtConnection c = players.get(i);
            if (c.connected && !acknowledged[seatOrder[i]]) {
                ready = false;
                break;
            }
        }

        // When ready, ResetTask is posted before startNextRound posts its own runnable, so the
        // looper resets first, setting dealer to -1, and the new round then gets dealer 0. If not
        // ready and this was the local acknowledgement, local input stays off while the others are
        // awaited.
        if (hasActivePlayer() && ready) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // reset acknowledgements
                    acknowledged = new boolean[4];
                    broadcast(new GameState(8, -1, -1, null, null, null, null, null, -1, -1, false, null, null, -1));
                    handler.post(new ResetTask(GameEngine.this));
                    startNextRound();
                }
            });
        }
        else if (state == null) presenter.setInteractive(false);
    }

    /**
     * Stores the cards a seat sent, indexed by seat. Passing waits while any active seat whose own
     * team (that seat or the seat two places on) has Bridge.blindNil set hasn't sent its cards
     * yet. With no blindNil seat, passing goes ahead at once.
     */
    public void onCardsReceived(int round, final Bridge.Card[] cards) {
        playedCards[round] = cards;
        boolean ready = true;
        for (int offset = 0; offset < 4; offset++) {
            final int seat = (0 + offset) % 4;
            if ((Bridge.blindNil[seat] || Bridge.blindNil[(seat + 2) % 4])
                    && active[seat] && playedCards[seat] == null) {
                ready = false;
                break;
            }
        }

        // turnOpen is closed before the hands change, and the passed hands go to every client as
        // kind 5. The local board is then reloaded if seat 0 or 2 has blindNil set, and restored
        // otherwise.
        if (ready) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    turnOpen = false;
                    Bridge.passCards(playedCards);
                    broadcast(new GameState(5, -1, -1, null, null, null, null, null, -1, -1, false, Bridge.encodeHands(Bridge.passedCards), null, -1));
                    boolean takeover = Bridge.blindNil[0] || Bridge.blindNil[2];
                    if (takeover) presenter.loadGameState(Bridge.passedCards);
                    else presenter.restoreState(Bridge.passedCards);
                }
            });
        }
    }

    /**
     * seat is a connection index, mapped through seatOrder. When the board offers a substitute,
     * the remote player is replaced by a CPU, and if the game was waiting on that seat the CPU
     * move is made straight away.
     */
    public void onTurn(final int seat) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (presenter.offerSubstitute) {
                    // substitute player
                    boolean[] new_active = new boolean[] {active[0], active[1], active[2], active[3]};
                    // Only the copy sent to clients marks the seat as a CPU here. active keeps the
                    // seat true until the end, so the checks below rely on currentPlayer ==
                    // seatOrder[seat]. For example, if seat 3 is replaced on its own turn,
                    // active[3] is still true, and that test is what triggers the CPU bid.
                    new_active[seatOrder[seat]] = false;
                    playerNames[seatOrder[seat]] = LayoutUtils.concat(new StringBuilder(), playerNames[seatOrder[seat]], "(CPU)");
                    broadcast(new GameState(2, -1, -1, null, new_active, playerNames, null, null, -1, -1, false, null, null, -1));
                    presenter.setRenderState(phase == PHASE_BIDDING);
                    // In bidding, local input is turned back on if it is the local turn. Otherwise
                    // a bid is made and broadcast as kind 4 only when the replaced seat or a CPU
                    // seat is to bid.
                    if (phase == PHASE_BIDDING) {
                        if (currentPlayer == 0) presenter.setInteractive(true);
                        else if (currentPlayer == seatOrder[seat] || !active[currentPlayer]) {
                            Bridge.makeBid((dealer + 1) % 4, currentPlayer);
                            broadcast(new GameState(4, currentPlayer, -1, null, null, null, null, null, -1, Bridge.bids[currentPlayer], Bridge.blindNil[currentPlayer], null, null, -1));
                            presenter.onSeatReady(currentPlayer);
                        }
                    }
                    else if (phase == PHASE_CARDSHAPE) {
                        // If seat 0 or 2 has blindNil set, the game pauses until the local cards
                        // are in, and otherwise passes now. In the other case it passes once the
                        // replaced seat's partner is a CPU or has sent cards; for example, a
                        // replaced seat 1 checks seat 3.
                        if (Bridge.blindNil[0] || Bridge.blindNil[2]) {
                            if (playedCards[0] == null) presenter.paused = true;
                            else {
                                Bridge.passCards(playedCards);
                                broadcast(new GameState(5, -1, -1, null, null, null, null, null, -1, -1, false, Bridge.encodeHands(Bridge.passedCards), null, -1));
                                presenter.loadGameState(Bridge.passedCards);
                            }
                        }
                        else {
                            int partner = (seatOrder[seat] + 2) % 4;
                            if (!active[partner] || playedCards[partner] != null) {
                                Bridge.passCards(playedCards);
                                broadcast(new GameState(5, -1, -1, null, null, null, null, null, -1, -1, false, Bridge.encodeHands(Bridge.passedCards), null, -1));
                                presenter.restoreState(Bridge.passedCards);
                            }
                        }
                    }
                    else if (phase == PHASE_MAIN) {
                        // In play, a side lock on the board pauses the game. Otherwise the bot
                        // plays for the replaced seat or a CPU seat on turn, and the card goes out
                        // as kind 7.
                        if (presenter.touchController.sideLock) presenter.paused = true;
                        else if (currentPlayer == seatOrder[seat] || !active[currentPlayer]) {
                            Bridge.botPlay(3);
                            broadcast(new GameState(7, currentPlayer, -1, null, null, null, null, null, -1, -1, false, null, null, Bridge.encodeCard(Bridge.trickCards[currentPlayer])));
                            presenter.playCard(currentPlayer, Bridge.trickCards[currentPlayer]);
                        }
                    }
                    // Only now does the seat count locally as a CPU, after the checks above have
                    // used its old value.
                    active[seatOrder[seat]] = false;
                }
            }
        });
    }

    /**
     * Writes on the connection's writeHandler. Nothing goes to the connection whose seat matches
     * state.round, so a bid or card isn't echoed to its sender, while messages with round -1 reach
     * every connection.
     */
    public void sendToPlayer(final int index, final GameState state) {
        final BtConnection connection = players.get(index);
        if (connected && connection.connected && seatOrder[index] != state.round) {
            connection.writeHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        GameState msg = state;
                        // Rebuilds a kind 1 setup message for each recipient with that
                        // connection's seat, so each client learns where it sits.
                        if (state.kind == 1) msg = new GameState(1, -1, seatOrder[index], settings, active, playerNames, null, null, -1, -1, false, null, null, -1);
                        connection.output.writeObject(msg);
                        connection.output.flush();
                        writeRetryCounts[index] = 0;
                    }
                    catch (Exception e) {
                        // Uses the same rule as reading: up to ten consecutive failed writes
                        // repost the send, and after that the connection is marked down once.
                        if (connected && writeRetryCounts[index]++ < 10) {
                            sendToPlayer(index, state);
                            return;
                        }

                        if (connection.connected) {
                            connection.connected = false;

                            if (connected && !disconnected[index]) {
                                disconnected[index] = true;
                                presenter.scheduleDisconnectCheck(index);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends in connection order. Each send is only queued, so this returns before any write
     * finishes.
     */
    public void broadcast(GameState state) {
        for (int i = 0; i < players.size(); i++) sendToPlayer(i, state);
    }

    /**
     * Does nothing unless an ad is loaded. When requestPermission is set and there is no network,
     * it shows an error instead of the ad.
     */
    public void showAd(final boolean isSubstituting, boolean requestPermission) {
        if (adManager.isLoaded()) {
            if (requestPermission && !NetworkUtil.hasNetwork(activity)) {
                NetworkUtil.showNetworkError(activity);
                return;
            }

            adManager.show(isSubstituting);
        }
    }

    public void startNextRound() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                roundStarted = false;
                // A finished game moves to PHASE_END, turns off input and shows the win dialog
                // through the presenter's main handler; otherwise a new round is dealt.
                if (Bridge.isGameOver()) {
                    turnOpen = true;
                    phase = PHASE_END;
                    presenter.setInteractive(false);
                    presenter.mainHandler.post(new WinDialogTask(presenter));
                }
                else {
                    phase = PHASE_BIDDING;
                    Bridge.resetRound();
                    turnOpen = true;
                    // The dealer moves on one seat and the seat after the dealer bids first. For
                    // example, after ResetTask, dealer -1 becomes 0 and seat 1 opens the bidding.
                    dealer = (dealer + 1) % 4;
                    currentPlayer = (dealer + 1) % 4;

                    // Kind 3 sends every client the card counts, all encoded hands and the dealer.
                    broadcast(new GameState(3, -1, -1, null, null, null, Bridge.cardCounts, Bridge.encodeAll(Bridge.hands), dealer, -1, false, null, null, -1));

                    Bridge.currentSeat = Bridge.leadSeat = currentPlayer;
                    // The touch controller's starting phase depends on Bridge.isFarBehind for the
                    // local seat.
                    if (Bridge.isFarBehind(0)) presenter.touchController.phase = 0;
                    else {
                        presenter.touchController.phase = 1;
                        presenter.renderer.highlightedButton = -1;
                    }

                    // copy the dealt hands for the render thread
                    int[][] counts = (int[][]) Array.newInstance(int.class, 4, 4);
                    // Copies each inner array of Bridge.hands into a new array sized by
                    // cardCounts, so BoardLayoutTask on the GL thread reads arrays that later
                    // changes to Bridge.hands don't touch.
                    Bridge.Card[][][] hands = (Bridge.Card[][][]) Array.newInstance(Bridge.Card[].class, 4, 4);
                    for (int i = 0; i < 4; i++) {
                        for (int j = 0; j < 4; j++) {
                            counts[i][j] = Bridge.cardCounts[i][j];
                            hands[i][j] = new Bridge.Card[counts[i][j]];
                            for (int n = 0; n < counts[i][j]; n++) {
                                hands[i][j][n] = Bridge.hands[i][j][n];
                            }
                        }
                    }
                    presenter.glView.queueEvent(new BoardLayoutTask(presenter, hands, counts));

                    // A local first bidder gets input. A CPU first bidder bids at once, broadcast
                    // as kind 4, while a remote first bidder's bid arrives later as a kind 4
                    // message.
                    if (currentPlayer == 0) presenter.setInteractive(true);
                    else if (!active[currentPlayer]) {
                        Bridge.makeBid((dealer + 1) % 4, currentPlayer);
                        broadcast(new GameState(4, currentPlayer, -1, null, null, null, null, null, -1, Bridge.bids[currentPlayer], Bridge.blindNil[currentPlayer], null, null, -1));
                        presenter.onSeatReady(currentPlayer);
                    }
                }
            }
        });
    }
}
