package com.altelix.bomg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import app.bluetooth.game.BtConnection;
import app.board.task.ModeController;
import app.dice.game.turn.BoardRenderer;
import app.dice.game.turn.GamePresenter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class BluetoothBackgammonTest {

    ThisApp app;
    BluetoothSocket hostSocket, clientSocket;
    BluetoothGameActivity2 host, client;

    /**
     * The lobby's hand-over: the two ends of a link (their pipes joined), the host's settings
     * saved by the backgammon settings screen (5 points, cube on), then both game screens.
     */
    @Before
    public void connect() throws Exception {
        app = (ThisApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app.getSharedPreferences(NameEntryActivity.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(NameEntryActivity.NAME_KEY, "Ann").commit();
        app.getSharedPreferences(GameFourActivity.PREFS, Context.MODE_PRIVATE).edit()
                .putInt(GameFourActivity.PREFS + "_match_length", 2).commit();
        ShadowBluetoothServerSocket server = Shadow.extract(BluetoothAdapter.getDefaultAdapter()
                .listenUsingRfcommWithServiceRecord("Backgammon", UUID.randomUUID()));
        hostSocket = server.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:BB"));
        clientSocket = server.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:AA"));
        ShadowBluetoothSocket h = Shadow.extract(hostSocket), c = Shadow.extract(clientSocket);
        LobbyTest.pump(h.getOutputStreamSink(), c.getInputStreamFeeder());
        LobbyTest.pump(c.getOutputStreamSink(), h.getInputStreamFeeder());
        // Each end reads the other's stream header as it is made, so the two are made at once.
        final BtConnection[] made = new BtConnection[1];
        Thread t = new Thread(() -> {
            try {
                made[0] = new BtConnection(clientSocket);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        BtConnection hostEnd = new BtConnection(hostSocket);
        t.join();
        hostEnd.name = "Cyrus";
        app.connections.add(hostEnd);
        app.connection = made[0];

        host = Robolectric.buildActivity(BluetoothGameActivity2.class,
                new Intent().putExtra("isThisTheGroupOwner", true)).setup().get();
        client = Robolectric.buildActivity(BluetoothGameActivity2.class).setup().get();
        ShadowInstantGLSurfaceView.drive(host.game.presenter.gameView, 1);
        ShadowInstantGLSurfaceView.drive(client.game.presenter.gameView, 1);
    }

    /** Frames on both sides, each followed by the matches' work; the link's threads run meanwhile. */
    static void run(BluetoothGameActivity2... sides) {
        for (BluetoothGameActivity2 side : sides) {
            shadowOf(side.game.handlerThread.getLooper()).idle();
            ShadowInstantGLSurfaceView.frames(side.game.presenter.gameView, 1);
            shadowOf(side.game.handlerThread.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs both sides until the condition holds (a bounded poll: the link is two real threads). */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            run(host, client);
            if (i % 10 == 9) Thread.sleep(2);
        }
        assertTrue("host " + host.game.state + ", client " + client.game.state, done.getAsBoolean());
    }

    static void tap(BluetoothGameActivity2 side, float[] position) {
        GamePresenter p = side.game.presenter;
        ShadowInstantGLSurfaceView.tap(p.gameView, position[0], position[1], p.board.aspectRatio);
    }

    static void tapPoint(BluetoothGameActivity2 side, int point) {
        BoardRenderer b = side.game.presenter.board;
        float y = point == 0 ? b.bottom + 0.05f : point == 25 ? -0.1f : point <= 12 ? b.bottom + 0.1f : b.top - 0.1f;
        tap(side, new float[]{b.pointX(point), y});
    }

    static boolean moving(BluetoothGameActivity2 side) {
        ModeController g = side.game;
        return g.state == 5 && g.presenter.board.sources != null && g.presenter.board.isIdle();
    }

    /** The side to move plays its first legal checker to its first target until the dice are played. */
    void playTurn(BluetoothGameActivity2 side) throws InterruptedException {
        ModeController g = side.game;
        BoardRenderer b = g.presenter.board;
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
        ModeController h = host.game, c = client.game;
        runUntil(() -> moving(host) && c.awaitingMoves || moving(client) && h.awaitingMoves);
        assertArrayEquals(new String[]{"Ann", "Cyrus"}, host.game.presenter.board.names);
        assertArrayEquals(new String[]{"Cyrus", "Ann"}, client.game.presenter.board.names);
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

    static void assertMirrored(ModeController a, ModeController b) {
        assertArrayEquals(a.rules.engine.size, b.rules.engine.mode);
        assertArrayEquals(a.rules.engine.mode, b.rules.engine.size);
        assertArrayEquals(a.presenter.board.human, b.presenter.board.cpu);
        assertArrayEquals(a.presenter.board.cpu, b.presenter.board.human);
    }

    @Test
    public void rollsAndMovesOfOneSideArePlayedOnTheOther() throws Exception {
        BluetoothGameActivity2[] sides = opening();
        ModeController first = sides[0].game, second = sides[1].game;
        BoardRenderer b = first.presenter.board;
        int[] before = first.rules.engine.size.clone();

        // Only legal moves: a tap on a point it may not move from selects nothing
        int blocked = 1;
        while (b.sources.contains(blocked)) blocked++;
        tapPoint(sides[0], blocked);
        run(sides[0]);
        assertEquals(-1, first.pendingIndex);

        playTurn(sides[0]);
        assertFalse(java.util.Arrays.equals(before, first.rules.engine.size));
        // The other side plays the moves, then rolls: the cube is centred, so it may also double
        runUntil(() -> second.state == 4 && second.presenter.board.preRoll && second.presenter.board.isIdle());
        assertMirrored(first, second);
        assertTrue(second.presenter.board.doubleOffered);
        tap(sides[1], second.presenter.board.rollPosition);
        runUntil(() -> moving(sides[1]) && first.awaitingMoves);
        assertArrayEquals(second.dice, first.dice);
        assertArrayEquals(second.dice, first.presenter.board.dice);
        playTurn(sides[1]);
        runUntil(() -> first.state == 4 && first.presenter.board.preRoll && first.presenter.board.isIdle());
        assertMirrored(first, second);
    }
}
