package com.altelix.bomg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InvalidClassException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.bluetooth.game.BtConnection;
import app.chess.render.BoardRenderer;
import app.chess.render.ChessRenderer;
import app.chess.render.GameController;
import app.chess.render.NetworkGameController;
import app.tables.BoardGeometry;

/**
 * A host and a client in one run, joined over two Bluetooth sockets whose streams are wired to
 * each other, as the lobby hands them on in ThisApp. The render package is instrumented so that
 * its animation and undo-window clocks follow the test's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class, instrumentedPackages = "app.chess.render")
public class ChessBluetoothTest {

    ThisApp app;
    ChessGameActivity settings;
    ActivityController<BluetoothGameActivity> hostScreen, clientScreen;
    NetworkGameController host;
    GameController client;
    HandlerThread[] links = new HandlerThread[2];

    @Before
    public void connect() throws Exception {
        app = (ThisApp) RuntimeEnvironment.getApplication();
        // the name the lobby asked for
        app.getSharedPreferences(NameEntryActivity.PREFERENCES, 0).edit().putString(NameEntryActivity.NAME_KEY, "Host").commit();
        BluetoothSocket hostSocket = socket(), clientSocket = socket();
        shadowOf(hostSocket).setOutputStream(shadowOf(clientSocket).getInputStreamFeeder());
        shadowOf(clientSocket).setOutputStream(shadowOf(hostSocket).getInputStreamFeeder());
        // Each end blocks on the other's stream header, so both are made at once, each on a thread
        // that lives as long as the test: a pipe fails its reader once the thread that last wrote
        // into it has ended.
        BtConnection[] ends = new BtConnection[2];
        CountDownLatch made = new CountDownLatch(2);
        BluetoothSocket[] sockets = {hostSocket, clientSocket};
        for (int i = 0; i < 2; i++) {
            final int end = i;
            links[i] = new HandlerThread("link" + i);
            links[i].start();
            new Handler(links[i].getLooper()).post(() -> {
                try {
                    ends[end] = new BtConnection(sockets[end]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                made.countDown();
            });
        }
        assertTrue(made.await(10, TimeUnit.SECONDS));
        app.connection = ends[1];
        ends[0].name = "Client";
        app.connections.add(ends[0]);
    }

    static BluetoothSocket socket() {
        return Shadow.newInstanceOf(BluetoothSocket.class);
    }

    @After
    public void close() {
        if (clientScreen != null) clientScreen.pause().stop().destroy();
        if (hostScreen != null && !hostScreen.get().isDestroyed()) hostScreen.pause().stop().destroy();
        for (HandlerThread link : links) link.quit();
    }

    /** The colour screen as the lobby opens it for the host; taps an arrow per change, then Start. */
    void start(boolean hostPlaysBlack) {
        settings = Robolectric.buildActivity(ChessGameActivity.class).setup().get();
        ShadowInstantGLSurfaceView.drive(settings.glView, 1);
        ChessGameActivity.ChessRenderer r = settings.renderer;
        if (hostPlaysBlack != (r.selectedColor == 1))
            ShadowInstantGLSurfaceView.tap(settings.glView, r.arrowRightPosition[0], r.arrowRightPosition[1], r.aspectRatio);
        ShadowInstantGLSurfaceView.tap(settings.glView, r.startButtonPosition[0], r.startButtonPosition[1], r.aspectRatio);
        Intent game = shadowOf(settings).getNextStartedActivity();
        assertEquals(BluetoothGameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(settings.isFinishing());

        hostScreen = Robolectric.buildActivity(BluetoothGameActivity.class, game).create();
        host = hostScreen.get().networkController;
        ShadowInstantGLSurfaceView.drive(host.view.glView, 1);
        clientScreen = Robolectric.buildActivity(BluetoothGameActivity.class, new Intent()).create();
        client = clientScreen.get().gameController;
        ShadowInstantGLSurfaceView.drive(client.renderer.surface, 1);
        hostScreen.start().resume().visible();
        clientScreen.start().resume().visible();
        until(() -> client.renderer.renderer.initialized && client.turnReady && host.turnPending);
    }

    /**
     * Advances the clock in steps, letting both engine threads, the main looper and both surfaces
     * run, until done holds after a step.
     */
    void until(BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            step();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("still waiting");
    }

    void step() {
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        drain(host.handler);
        drain(client.handler);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowInstantGLSurfaceView.frames(host.view.glView, 1);
        ShadowInstantGLSurfaceView.frames(client.renderer.surface, 1);
        drain(host.handler);
        drain(client.handler);
    }

    static void drain(Handler handler) {
        if (!handler.getLooper().getThread().isAlive()) return;
        CountDownLatch done = new CountDownLatch(1);
        handler.post(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A release on a square of the host's board, as its player sees it. */
    void hostTap(int square) {
        ChessRenderer r = host.view.renderer;
        float[] p = BoardGeometry.squareCenter(square, r.playerSide);
        ShadowInstantGLSurfaceView.tap(host.view.glView, p[0], p[1], r.aspectHeight);
        step();
    }

    void clientTap(int square) {
        BoardRenderer r = client.renderer.renderer;
        float[] p = BoardGeometry.squareCenter(square, r.playerColor);
        ShadowInstantGLSurfaceView.tap(client.renderer.surface, p[0], p[1], r.aspectRatio);
        step();
    }

    /** A move by taps on the host, then until the client has it and its undo window has passed. */
    void hostMove(int from, int to) {
        hostTap(from);
        hostTap(to);
        until(() -> client.engineState.squares[to] != 0 && client.inCheck && !host.waitingForRemote);
    }

    void clientMove(int from, int to) {
        clientTap(from);
        clientTap(to);
        until(() -> host.board.squares[to] != 0 && host.waitingForRemote && !client.inCheck);
    }

    static final int E2 = 12, E4 = 28, E7 = 52, E5 = 36, F2 = 13, F3 = 21, G2 = 14, G4 = 30, D8 = 59, H4 = 31;

    @Test
    public void hostPicksBlackAndBothBoardsFaceTheirPlayers() {
        start(true);
        assertEquals(1, settings.getSharedPreferences("sharedPreferences_chess", 0).getInt("sharedPreferences_chess_color_for_pieces", 0));
        assertEquals(1, host.localPlayer);
        assertEquals(1, host.view.renderer.playerSide);
        assertEquals(0, client.playerColor);
        assertEquals(0, client.renderer.renderer.playerColor);
        // each side's own pieces are the ones drawn at the bottom, from its own view
        assertEquals(16, host.view.renderer.whitePieces.size());
        assertEquals(16, client.renderer.renderer.sidePieces1.size());
        assertEquals(BoardGeometry.squareCenter(60, 1)[1], host.view.renderer.findWhiteAt(60).position[1], 0f);
        assertTrue(host.view.renderer.findWhiteAt(60).position[1] < 0);
        assertTrue(client.renderer.renderer.findInLeftList(4).position[1] < 0);
        // the names: the host's own first, the client's as the lobby read it
        assertEquals("Host", host.playerNames[0]);
        assertEquals("Client", host.playerNames[1]);
        assertEquals("Host", client.playerNames[0]);
        assertEquals("Client", client.playerNames[1]);
        // white, the client, moves first
        assertTrue(client.inCheck);
        assertFalse(host.waitingForRemote);
    }

    @Test
    public void movesReachTheOtherSideAndEachWaitsForItsTurn() {
        start(false);
        // the client cannot move while the host is to move
        clientTap(E7);
        assertEquals(-1, client.selectedSquare);
        // a tap on an empty square selects nothing, an illegal target drops the selection
        hostTap(E4);
        assertEquals(-1, host.selectedSquare);
        hostTap(E2);
        assertEquals(E2, host.selectedSquare);
        hostTap(E2 + 24);
        assertEquals(-1, host.selectedSquare);
        assertEquals(0, host.board.squares[E4]);

        hostMove(E2, E4);
        assertEquals(1, client.engineState.squares[E4]);
        assertEquals(0, client.engineState.squares[E2]);
        assertEquals(1, client.engineState.sideToMove);
        assertTrue(client.inCheck);
        assertFalse(host.waitingForRemote);
        // the host's taps do nothing now
        hostTap(F2);
        assertNull(host.view.renderer.selectedPos);
        assertFalse(host.view.dialogShowing);

        clientMove(E7, E5);
        assertEquals(9, host.board.squares[E5]);
        assertEquals(0, host.board.sideToMove);
        assertTrue(host.waitingForRemote);
        assertFalse(client.inCheck);

        // a new GL context on the host: the textures load again and the game goes on
        ChessRenderer r = host.view.renderer;
        int slot = r.boardSprite.sprite.textureId, texture = r.textureIds[slot];
        gl.Sprite pawn = ChessRenderer.whitePawn;
        ShadowInstantGLSurfaceView.drive(host.view.glView, 1);
        assertNotEquals(texture, r.textureIds[slot]);
        // the pawns already drawn are still known as pawns
        assertEquals(1, ChessRenderer.pieceTypeOf(pawn));
        hostMove(G2, G4);
    }

    @Test
    public void aLinkReadsNothingButGameMessages() throws Exception {
        app.connections.get(0).output.writeObject(new java.util.Date());
        app.connections.get(0).output.flush();
        assertThrows(InvalidClassException.class, () -> app.connection.input.readObject());
    }

    @Test
    public void undoInsideTheWindowTakesTheMoveBackOnBothSides() {
        start(false);
        hostTap(E2);
        hostTap(E4);
        until(() -> client.engineState.squares[E4] == 1 && host.view.renderer.undoAnimating);
        ChessRenderer.Sprite undo = host.view.renderer.undoButton;
        ShadowInstantGLSurfaceView.tap(host.view.glView, undo.position[0], undo.position[1], host.view.renderer.aspectHeight);
        until(() -> client.engineState.squares[E2] == 1 && host.board.squares[E2] == 1 && !host.awaitingMove);
        assertEquals(0, client.engineState.squares[E4]);
        assertEquals(1, host.board.squares[E2]);
        assertEquals(0, host.board.sideToMove);
        // the pawn slid back to e2 on both boards
        assertNotNull(host.view.renderer.findWhiteAt(E2));
        assertNull(host.view.renderer.findWhiteAt(E4));
        until(() -> client.renderer.renderer.animatingPieces.isEmpty() && client.turnReady);
        assertNotNull(client.renderer.renderer.findInRightList(E2));
        assertNull(client.renderer.renderer.findInRightList(E4));

        // after the window the move stands and the turn passes
        hostMove(E2, E4);
        assertTrue(client.inCheck);
        assertFalse(host.moveStalled);
    }

    @Test
    public void mateEndsTheGameOnBothSidesAndOkOnBothStartsARematch() {
        start(false);
        hostMove(F2, F3);
        clientMove(E7, E5);
        hostMove(G2, G4);
        clientMove(D8, H4);
        until(() -> client.gameEnded && host.gameEnded && ShadowDialog.getShownDialogs().size() >= 2);
        AlertDialog hostDialog = resultDialog("You Lose!"), clientDialog = resultDialog("You Win!");

        hostDialog.findViewById(R.id.OKButton).performClick();
        clientDialog.findViewById(R.id.OKButton).performClick();
        until(() -> !host.gameEnded && !client.gameEnded && host.board.squares[H4] == 0 && client.engineState.squares[D8] == 13
                && host.waitingForRemote);
        assertEquals(16, host.view.renderer.whitePieces.size());
        assertEquals(16, client.renderer.renderer.sidePieces2.size());
    }

    static AlertDialog resultDialog(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.titleTextView);
            if (d.isShowing() && t != null && title.equals(t.getText().toString())) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog " + title);
    }

    @Test
    public void whenTheHostLeavesTheClientCanPlayOnAgainstTheComputer() {
        start(false);
        hostScreen.pause().stop().destroy();
        until(() -> !app.connection.connected && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.OKButton).performClick();
        // the computer plays white's first move in the host's place
        until(() -> client.engineState.sideToMove == 1 && client.inCheck && client.renderer.renderer.movingPieces.isEmpty());
        assertTrue(client.retryPending);
        assertEquals("Host(CPU)", client.playerNames[0]);
        // a new GL context on the client: the textures and names load again, the pieces and the turn stay
        BoardRenderer r = client.renderer.renderer;
        int slot = r.lastMoveFrom.texture.textureId, texture = r.textureIds[slot], pieces = r.sidePieces1.size();
        ShadowInstantGLSurfaceView.drive(client.renderer.surface, 1);
        assertNotEquals(texture, r.textureIds[r.lastMoveFrom.texture.textureId]);
        assertEquals(pieces, r.sidePieces1.size());
        clientMove2(E7, E5);
        until(() -> client.engineState.sideToMove == 1 && client.inCheck);
    }

    /** A client move against the computer: no host to wait for. */
    void clientMove2(int from, int to) {
        clientTap(from);
        clientTap(to);
        until(() -> client.engineState.squares[to] == 9 && client.engineState.sideToMove == 0);
    }
}

