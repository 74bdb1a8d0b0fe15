/*
 * Runs two Bluetooth backgammon screens in one JVM under Robolectric and checks that each side
 * sees the same match from its own seat. connect() makes a shadow socket pair, pumps each end's
 * output into the other's input, and puts the host end in app.connections and the client end in
 * app.connection before open() builds both activities. run() and runUntil() then step both game
 * loopers, GL frames and the main looper while the real pump threads carry bytes between them. One
 * test reaches the same point through the lobby screens instead, and closing an input feeder
 * stands for a device that left.
 */
package com.altelix.bomg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import app.bluetooth.game.BtConnection;
import app.bluetooth.game.GameActivity;
import app.board.task.ModeController;
import app.dice.game.GameRules;
import app.dice.game.turn.BoardRenderer;
import app.dice.game.turn.GamePresenter;

/**
 * The shadowed GL view lets the tests drive frames and taps from the test thread through
 * ShadowInstantGLSurfaceView's drive, frames and tap helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class BluetoothBackgammonTest {

    /** A side's checkers at the start of a game, as the rules set them. */
    static int[] start() {
        // Each call builds a fresh engine, so the returned array is never the one a game under
        // test mutates; tests compare against it to spot a freshly laid out game or moves made by
        // the computer.
        GameRules.Engine engine = new GameRules.Engine();
        engine.reset(true);
        return engine.size;
    }

    /**
     * The single application object both activities share, which carries the link hand-over and
     * the saved settings and name.
     */
    ThisApp app;
    BluetoothSocket hostSocket, clientSocket;
    BluetoothGameActivity2 host, client;

    /**
     * The lobby's hand-over: the two ends of a link, their pipes joined, in ThisApp.
     */
    ShadowBluetoothSocket hostShadow, clientShadow;

    /**
     * Runs before every test, and the lobby test calls it again after the lobbies have run, so the
     * saved player name is "Ann" when the game screens read it.
     */
    @Before
    public void names() {
        app = (ThisApp) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the name is stored before any activity is built.
        app.getSharedPreferences(NameEntryActivity.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(NameEntryActivity.NAME_KEY, "Ann").commit();
    }

    void connect() throws Exception {
        // Granted first so that the adapter and socket calls below pass Robolectric's permission
        // check.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothServerSocket server = Shadow.extract(BluetoothAdapter.getDefaultAdapter()
                .listenUsingRfcommWithServiceRecord("Backgammon", UUID.randomUUID()));
        // Both sockets come from the same shadow server socket; the device addresses only tell the
        // two ends apart.
        hostSocket = server.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:BB"));
        clientSocket = server.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:AA"));
        // The shadows are kept in fields so that the tests where a device leaves can close one
        // end's input feeder.
        ShadowBluetoothSocket h = hostShadow = Shadow.extract(hostSocket), c = clientShadow = Shadow.extract(clientSocket);
        // Cross-pumping the two directions turns the pair into one duplex link: whatever one end
        // writes, the other reads.
        LobbyTest.pump(h.getOutputStreamSink(), c.getInputStreamFeeder());
        LobbyTest.pump(c.getOutputStreamSink(), h.getInputStreamFeeder());
        // Each end reads the other's stream header as it is made, so the two are made at once.
        final BtConnection[] made = new BtConnection[1];
        Thread t = new Thread(() -> {
            try {
                made[0] = new BtConnection(clientSocket);
            } catch (Exception e) {
                // A Runnable cannot throw checked exceptions, so the failure is wrapped; it ends
                // only that thread and leaves made[0] null.
                throw new RuntimeException(e);
            }
        });
        t.start();
        BtConnection hostEnd = new BtConnection(hostSocket);
        // join() both waits for the client end and makes the thread's write to made[0] visible
        // here before it is handed over.
        t.join();
        // The host's name for its peer; it shows up as "Cyrus(CPU)" once the client is gone.
        hostEnd.name = "Cyrus";
        // Both ends must be stored before open() builds the activities, since the screens find
        // their link here.
        app.connections.add(hostEnd);
        app.connection = made[0];
    }

    /**
     * Both game screens as the lobby opens them, the host's settings saved by the backgammon settings
     * screen: cube on, the match length as the index of its value (2: 5 points).
     */
    void start(int matchLength) throws Exception {
        connect();
        // Stored as an index into the settings screen's length choices, not as points; start(0) is
        // what the match-end test uses, where a single won game ends the match.
        app.getSharedPreferences(GameFourActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putInt(GameFourActivity.PREFS + "_match_length", matchLength).commit();
        // Only the host intent sets the owner flag; the client's intent has none, which the lobby
        // test also reads as false when it tells the two apart.
        open(new Intent().setClassName(app, BluetoothGameActivity2.class.getName()).putExtra("isThisTheGroupOwner", true),
                new Intent().setClassName(app, BluetoothGameActivity2.class.getName()));
    }

    void open(Intent hostIntent, Intent clientIntent) {
        host = Robolectric.buildActivity(BluetoothGameActivity2.class, hostIntent).setup().get();
        client = Robolectric.buildActivity(BluetoothGameActivity2.class, clientIntent).setup().get();
        // Each game view is driven once after opening, as every screen in these tests is, before
        // any frame or tap reaches it.
        ShadowInstantGLSurfaceView.drive(host.game.presenter.gameView, 1);
        ShadowInstantGLSurfaceView.drive(client.game.presenter.gameView, 1);
    }

    /** Frames on both sides, each followed by the matches' work; the link's threads run meanwhile. */
    static void run(BluetoothGameActivity2... sides) {
        for (BluetoothGameActivity2 side : sides) {
            // The controller's pending work runs before the frame so that the frame draws it, and
            // again after so that work the frame posted is done before the next side's frame.
            shadowOf(side.game.handlerThread.getLooper()).idle();
            ShadowInstantGLSurfaceView.frames(side.game.presenter.gameView, 1);
            shadowOf(side.game.handlerThread.getLooper()).idle();
        }
        // One 20 ms main-looper step per round, shared by both sides, runs what the screens posted
        // to the UI thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs both sides until the condition holds (a bounded poll: the link is two real threads). */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 3000 rounds, sleeping 2 ms every tenth round so that the pump threads get time
        // to move bytes; the failure message names both controller states.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            run(host, client);
            if (i % 10 == 9) Thread.sleep(2);
        }
        assertTrue("host " + host.game.state + ", client " + client.game.state, done.getAsBoolean());
    }

    static void tap(BluetoothGameActivity2 side, float[] position) {
        GamePresenter p = side.game.presenter;
        // The board's aspect ratio lets the shadow turn GL coordinates into a touch on the view.
        ShadowInstantGLSurfaceView.tap(p.gameView, position[0], position[1], p.board.aspectRatio);
    }

    static void tapPoint(BluetoothGameActivity2 side, int point) {
        BoardRenderer b = side.game.presenter.board;
        // 0 is the tray just above the board's bottom edge, 25 the bar at -0.1, points 1 to 12 sit
        // near the bottom and 13 to 24 near the top; for example point 5 uses bottom+0.1 and point
        // 20 uses top-0.1.
        float y = point == 0 ? b.bottom + 0.05f : point == 25 ? -0.1f : point <= 12 ? b.bottom + 0.1f : b.top - 0.1f;
        tap(side, new float[]{b.pointX(point), y});
    }

    static boolean moving(BluetoothGameActivity2 side) {
        ModeController g = side.game;
        // True only while the side may pick a checker: state 5, sources shown, and the board idle.
        return g.state == 5 && g.presenter.board.sources != null && g.presenter.board.isIdle();
    }

    /** The side to move plays its first legal checker to its first target until the dice are played. */
    void playTurn(BluetoothGameActivity2 side) throws InterruptedException {
        ModeController g = side.game;
        BoardRenderer b = g.presenter.board;
        // Any legal sequence will do, so the first element each set's iterator gives is taken; the
        // loop ends when the side can no longer move, either after its dice are played or when
        // state 7 is reached.
        while (moving(side)) {
            int from = b.sources.iterator().next();
            tapPoint(side, from);
            runUntil(() -> b.targets != null);
            int to = b.targets.iterator().next();
            tapPoint(side, to);
            runUntil(() -> moving(side) || g.state == 7);
        }
    }

    @Test
    public void bothSidesSeeTheMatchAndTheOpeningRollDecidesWhoStarts() throws Exception {
        // The lobby: Ann hosts Backgammon with her saved settings (5 points), Cyrus joins, Ann starts
        app.getSharedPreferences(GameFourActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putInt(GameFourActivity.PREFS + "_match_length", 2).commit();
        LobbyTest lobby = new LobbyTest();
        lobby.radioOn();
        shadowOf(app).grantPermissions(LobbyTest.BLUETOOTH_AND_LOCATION);
        ActivityController<MultiPlayerActivity> hostLobby = lobby.lobby(3, "Ann");
        GameActivity hostScreen = hostLobby.get().game;
        LobbyTest.host(hostLobby.get());
        ActivityController<MultiPlayerActivity> clientLobby = lobby.lobby(3, "Cyrus");
        GameActivity clientScreen = clientLobby.get().game;
        LobbyTest.tap(clientScreen, clientScreen.state.searchIcon);
        // The client finds a device carrying the adapter's own name, since one adapter serves both
        // lobbies.
        lobby.found("00:11:22:33:44:AA", BluetoothAdapter.getDefaultAdapter().getName());
        LobbyTest.tap(clientScreen, clientScreen.state.discovered.get(0));
        LobbyTest.await(() -> clientScreen.bluetoothGame.connectThread.socket != null);
        // The host's end comes from its own accept socket, and the two ends are then cross-pumped
        // like connect() does.
        ShadowBluetoothServerSocket server = Shadow.extract(hostScreen.bluetoothGame.acceptThread.serverSocket);
        ShadowBluetoothSocket cs = Shadow.extract(clientScreen.bluetoothGame.connectThread.socket),
                hs = Shadow.extract(server.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:BB")));
        LobbyTest.pump(cs.getOutputStreamSink(), hs.getInputStreamFeeder());
        LobbyTest.pump(hs.getOutputStreamSink(), cs.getInputStreamFeeder());
        LobbyTest.await(() -> hostScreen.state.players.size() == 1 && hostScreen.inputEnabled);
        // One frame is drawn before Start is tapped, once the host lists its player and takes
        // input again.
        ShadowInstantGLSurfaceView.frames(hostScreen.surfaceView, 1);
        LobbyTest.tap(hostScreen, hostScreen.state.startButton);
        // Each poll idles the loopers first, so the client lobby can handle the start message and
        // finish.
        LobbyTest.await(() -> {
            LobbyTest.idle();
            return clientLobby.get().isFinishing();
        });
        Intent hostIntent = null, clientIntent = null;
        // Both game intents are drained through the host lobby's shadow; intents with no component
        // are skipped, and the owner flag separates the host's from the client's.
        for (Intent i; (i = shadowOf(hostLobby.get()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() == null) continue;
            assertEquals(BluetoothGameActivity2.class.getName(), i.getComponent().getClassName());
            if (i.getBooleanExtra("isThisTheGroupOwner", false)) hostIntent = i;
            else clientIntent = i;
        }
        // The lobbies are destroyed before the game screens are opened.
        hostLobby.destroy();
        clientLobby.destroy();
        // One JVM stands for both devices: the host reads its own name
        names();
        open(hostIntent, clientIntent);

        ModeController h = host.game, c = client.game;
        // Waits until one side may move while the other awaits its moves, whichever side won the
        // opening roll.
        runUntil(() -> moving(host) && c.awaitingMoves || moving(client) && h.awaitingMoves);
        // Each side lists its own name first.
        assertArrayEquals(new String[]{"Ann", "Cyrus"}, host.game.presenter.board.names);
        assertArrayEquals(new String[]{"Cyrus", "Ann"}, client.game.presenter.board.names);
        // The client never saved a match length; its 5 comes over the link from the host's
        // setting.
        assertEquals(5, c.boardSize);
        assertEquals(5, client.game.presenter.matchLength);
        assertTrue(client.game.presenter.cubeUsed);
        // One roll on both sides, seen from each: the higher die starts
        assertEquals(h.dice[0], c.dice[1]);
        assertEquals(h.dice[1], c.dice[0]);
        assertEquals(h.dice[0] > h.dice[1], moving(host));
        assertEquals(h.dice[0] < h.dice[1], c.awaitingMoves == false && moving(client));
        assertTrue(h.dice[0] > h.dice[1] ? c.awaitingMoves : h.awaitingMoves);
    }

    /** The side that won the opening roll, once it may move, and the other side. */
    BluetoothGameActivity2[] opening() throws InterruptedException {
        ModeController h = host.game, c = client.game;
        runUntil(() -> moving(host) && c.awaitingMoves || moving(client) && h.awaitingMoves);
        return moving(host) ? new BluetoothGameActivity2[]{host, client} : new BluetoothGameActivity2[]{client, host};
    }

    /**
     * Compared index by index: each side's own checkers equal the other side's opponent checkers,
     * both in the rules engine and on the board.
     */
    static void assertMirrored(ModeController a, ModeController b) {
        assertArrayEquals(a.rules.engine.size, b.rules.engine.mode);
        assertArrayEquals(a.rules.engine.mode, b.rules.engine.size);
        assertArrayEquals(a.presenter.board.human, b.presenter.board.cpu);
        assertArrayEquals(a.presenter.board.cpu, b.presenter.board.human);
    }

    @Test
    public void rollsAndMovesOfOneSideArePlayedOnTheOther() throws Exception {
        start(2);
        BluetoothGameActivity2[] sides = opening();
        ModeController first = sides[0].game, second = sides[1].game;
        BoardRenderer b = first.presenter.board;
        // Cloned, because the moves change the engine's array in place.
        int[] before = first.rules.engine.size.clone();

        // Only legal moves: a tap on a point it may not move from selects nothing
        int blocked = 1;
        while (b.sources.contains(blocked)) blocked++;
        tapPoint(sides[0], blocked);
        run(sides[0]);
        // pendingIndex -1 means no checker was picked up.
        assertEquals(-1, first.pendingIndex);

        playTurn(sides[0]);
        assertFalse(java.util.Arrays.equals(before, first.rules.engine.size));
        // The other side plays the moves, then rolls: the cube is centred, so it may also double
        runUntil(() -> second.state == 4 && second.presenter.board.preRoll && second.presenter.board.isIdle());
        assertMirrored(first, second);
        // Neither side owns the cube yet, so the side about to roll is offered the double.
        assertTrue(second.presenter.board.doubleOffered);
        tap(sides[1], second.presenter.board.rollPosition);
        runUntil(() -> moving(sides[1]) && first.awaitingMoves);
        // The roller's dice reach the waiting side both in its controller and on its board.
        assertArrayEquals(second.dice, first.dice);
        assertArrayEquals(second.dice, first.presenter.board.dice);
        playTurn(sides[1]);
        runUntil(() -> first.state == 4 && first.presenter.board.preRoll && first.presenter.board.isIdle());
        assertMirrored(first, second);
    }

    /** The overlay's button at index, once its sprites are made. */
    void press(BluetoothGameActivity2 side, int index) throws InterruptedException {
        BoardRenderer b = side.game.presenter.board;
        runUntil(() -> b.overlayButtons != null);
        // One more frame is drawn after the buttons appear, so their sprites exist before the tap
        // lands.
        run(side);
        tap(side, b.overlayButtonPositions[index]);
    }

    @Test
    public void doublesAndResignationsAreAnsweredOnTheOtherSide() throws Exception {
        start(2);
        BluetoothGameActivity2[] sides = opening();
        ModeController first = sides[0].game, second = sides[1].game;
        playTurn(sides[0]);
        runUntil(() -> second.state == 4 && second.presenter.board.preRoll && second.presenter.board.isIdle());

        // The second doubles; the first takes and owns the cube at 2
        tap(sides[1], second.presenter.board.doublePosition);
        // State 10 with overlay buttons is the receiving side being asked to answer the double;
        // button 0 takes it.
        runUntil(() -> first.state == 10 && first.presenter.board.overlayButtons != null);
        press(sides[0], 0);
        runUntil(() -> second.presenter.messageState.doubleOfferShown);
        // Both sides show the cube at 2, but moveMode differs: 4 on the side that took, 5 on the
        // side that doubled.
        assertEquals(2, first.multiplier);
        assertEquals(4, first.moveMode);
        assertEquals(2, second.multiplier);
        assertEquals(5, second.moveMode);
        sides[1].onBackPressed();
        runUntil(() -> second.state == 4 && second.presenter.board.preRoll);
        // The taker owns the cube now, so the doubler is offered no double.
        assertFalse(second.presenter.board.doubleOffered);

        // The second rolls, then resigns a single game in the middle of its turn; the first accepts
        // and wins it times the cube
        tap(sides[1], second.presenter.board.rollPosition);
        runUntil(() -> moving(sides[1]) && first.awaitingMoves);
        tap(sides[1], second.presenter.board.menuPosition);
        // Menu button 1 and then button 0 resign a single game, the same sequence as in the
        // single-player test.
        press(sides[1], 1);
        press(sides[1], 0);
        // State 9 with overlay buttons is the other side being asked to accept the resignation.
        runUntil(() -> first.state == 9 && first.presenter.board.overlayButtons != null);
        press(sides[0], 0);
        runUntil(() -> first.presenter.messageState.roundEndShown && second.presenter.messageState.pauseShown);
        press(sides[1], 0);
        // The resigned single game is worth the cube's 2; each side keeps its own score at index
        // 0.
        runUntil(() -> second.presenter.messageState.roundEndShown && second.positions[1] == 2 && first.positions[0] == 2);
        assertArrayEquals(new int[]{2, 0}, first.positions);
        assertArrayEquals(new int[]{0, 2}, second.positions);

        // The next game starts with nothing awaited; rolls and moves go on from both sides
        press(sides[0], 0);
        press(sides[1], 0);
        // Both overlays have been closed; the next game has started once the engine holds the
        // opening layout again.
        runUntil(() -> java.util.Arrays.equals(start(), first.rules.engine.size));
        assertFalse(first.awaitingMoves);
        BluetoothGameActivity2[] next = opening();
        playTurn(next[0]);
        runUntil(() -> next[1].game.state == 4 && next[1].game.presenter.board.preRoll && next[1].game.presenter.board.isIdle());
        tap(next[1], next[1].game.presenter.board.rollPosition);
        runUntil(() -> moving(next[1]) && next[0].game.awaitingMoves);
        playTurn(next[1]);
        runUntil(() -> next[0].game.state == 4 && next[0].game.presenter.board.preRoll);
    }

    @Test
    public void theMatchEndsOnBothSidesAndPlayAgainStartsANewOne() throws Exception {
        start(0);
        BluetoothGameActivity2[] sides = opening();
        ModeController first = sides[0].game, second = sides[1].game;
        // A checker left to bear off; the other side has borne off one
        int[] mine = new int[26], theirs = new int[26];
        mine[0] = 14;
        mine[1] = 1;
        theirs[0] = 1;
        theirs[6] = 14;
        // Posted to the controller's handler so the swap runs on the game thread; candidates and
        // valid moves are rebuilt for the current dice, since they were computed for the old
        // position.
        first.handler.post(() -> {
            first.rules.engine.size = mine;
            first.rules.engine.mode = theirs;
            first.candidates = first.rules.engine.listMoves(first.dice[0], first.dice[1]);
            first.validMoves = first.rules.engine.filterMoves(first.candidates, first.rules.engine.computeMoves(first.dice[0], first.dice[1], null), null);
            first.presenter.refresh(true, false);
            first.presenter.showMoves(first.validMoves);
        });
        second.handler.post(() -> {
            // The other side gets mirrored copies, so neither side's engine shares an array with
            // the other.
            second.rules.engine.size = theirs.clone();
            second.rules.engine.mode = mine.clone();
            second.presenter.refresh(true, false);
        });
        run(host, client);
        tapPoint(sides[0], 1);
        tapPoint(sides[0], 0);
        runUntil(() -> first.presenter.messageState.roundEndShown && second.presenter.messageState.roundEndShown
                && first.positions[0] == 1 && second.positions[1] == 1);

        press(sides[0], 0);
        press(sides[1], 0);
        // With a one-game match, each screen's OK leads to a result dialog, so two must be
        // showing.
        runUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            String title = ((TextView) d.findViewById(R.id.titleTextView)).getText().toString();
            String points = ((TextView) d.findViewById(R.id.pointsTextView)).getText().toString();
            // The winner's dialog reads "1   versus   0", the loser's "0   versus   1".
            assertEquals(title.equals("You win!") ? "1   versus   0" : "0   versus   1", points);
            d.findViewById(R.id.OKButton).performClick();
        }
        // A new match: the host rolls the opening again and both sides start from 0
        runUntil(() -> host.game.positions[0] == 0 && client.game.positions[1] == 0
                && (moving(host) && client.game.awaitingMoves || moving(client) && host.game.awaitingMoves));
        assertEquals(0, host.game.rules.engine.size[0]);
        assertEquals(0, client.game.rules.engine.size[0]);
    }

    @Test
    public void theComputerPlaysForADeviceThatLeft() throws Exception {
        start(2);
        BluetoothGameActivity2[] sides = opening();
        // The client is gone: the host's link reads its end
        hostShadow.getInputStreamFeeder().close();
        runUntil(() -> host.game.restartRequested);
        runUntil(() -> host.game.presenter.board.names[1].equals("Cyrus(CPU)"));
        // Once the peer is gone and the computer plays in its place, play again is switched off.
        assertFalse(host.game.settings.playAgainEnabled);
        // If the host won the opening roll, it must play its turn first so the computer gets a
        // turn.
        if (sides[0] == host)
            playTurn(host);
        // The computer rolls and moves for the client, then the host rolls
        runUntil(() -> host.game.state == 4 && host.game.presenter.board.preRoll && host.game.presenter.board.isIdle());
        // The host's opponent checkers no longer match the opening layout, so the computer has
        // moved them.
        assertFalse(java.util.Arrays.equals(start(), host.game.rules.engine.mode));
        // It answers the host's double too
        tap(host, host.game.presenter.board.doublePosition);
        // Either outcome counts: the computer takes, which shows the offer message, or it drops,
        // which ends the round.
        runUntil(() -> host.game.presenter.messageState.doubleOfferShown || host.game.presenter.messageState.roundEndShown);
    }

    @Test
    public void theComputerPlaysForAGroupOwnerThatLeft() throws Exception {
        start(2);
        BluetoothGameActivity2[] sides = opening();
        // The group owner is gone: the client's link reads its end
        clientShadow.getInputStreamFeeder().close();
        runUntil(() -> client.game.presenter.board.names[1].equals("Ann(CPU)"));
        if (sides[0] == client)
            playTurn(client);
        // The computer rolls and moves for the group owner, then the client rolls; it answers the
        // client's double too
        ModeController c = client.game;
        // Besides the pre-roll idle board, the wait also needs an empty moveHistory before the
        // client doubles.
        runUntil(() -> c.state == 4 && c.presenter.board.preRoll && c.presenter.board.isIdle() && c.moveHistory.isEmpty());
        tap(client, c.presenter.board.doublePosition);
        runUntil(() -> c.presenter.messageState.doubleOfferShown || c.presenter.messageState.roundEndShown);
    }
}
