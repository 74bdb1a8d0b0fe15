/*
 * Robolectric tests for a two-device Morris match. Each test builds a host and a client
 * GroupOwnerActivity in one process, joined by BtConnections over two crossed shadow sockets.
 * connect stores the links where the lobby would leave them, so it must run before either screen
 * is built. Board taps go through each surface, and the engines, the connection writers and the
 * main looper are run by hand. await and play advance the clock, so turn countdowns and checks for
 * a lost opponent run out. The tests cover placements, mills, undo, a lost opponent taken over by
 * the computer, and a draw by repetition followed by a rematch.
 */
package com.altelix.bomg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.app.Dialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import app.bluetooth.game.BtConnection;
import app.game.gl.BoardLayout;
import app.game.gl.LocalEngine;
import app.morris.render.BoardRenderer;
import app.morris.render.GameSession;
import app.morris.render.MorrisRenderer;
import app.morris.render.Session;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class, instrumentedPackages = "app.morris.render")
public class MorrisBluetoothTest {

    /**
     * The controllers are kept so that close can tear down whichever screens are still open; a
     * test that closes one itself sets it to null.
     */
    ActivityController<GroupOwnerActivity> hostScreen, clientScreen;
    /**
     * The host screen's game, taken from its multiplayerGame.
     */
    Session host;
    /**
     * The client screen's game, taken from its clientGame.
     */
    GameSession client;

    /**
     * Two Bluetooth sockets whose pipes are crossed, each wrapped in a BtConnection and handed on as
     * the lobby does: the host's in ThisApp.connections, the client's in ThisApp.connection.
     */
    static void connect(String clientName) throws Exception {
        // "Ann" is stored as this device's own name, so the host side is Ann and the client named
        // here is the opponent.
        ThisApp app = (ThisApp) RuntimeEnvironment.getApplication();
        app.getSharedPreferences(NameEntryActivity.PREFERENCES, 0).edit().putString(NameEntryActivity.NAME_KEY, "Ann").commit();
        BluetoothSocket hostSocket = Shadow.newInstanceOf(BluetoothSocket.class);
        BluetoothSocket clientSocket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket h = Shadow.extract(hostSocket), c = Shadow.extract(clientSocket);
        // Each socket writes into the other's input, so whatever one side sends the other reads.
        h.setOutputStream(c.getInputStreamFeeder());
        c.setOutputStream(h.getInputStreamFeeder());
        // Each side's stream header waits for the other's, so the host side is built on its own thread.
        FutureTask<BtConnection> hostSide = new FutureTask<>(() -> new BtConnection(hostSocket));
        new Thread(hostSide).start();
        app.connection = new BtConnection(clientSocket);
        // Blocks until the host's BtConnection is built, which needs the client's header written
        // just before.
        BtConnection toClient = hostSide.get();
        // The name the host shows for its opponent; the lobby would have read it from the client.
        toClient.name = clientName;
        app.connections.add(toClient);
    }

    /** The host's settings screen: colour and board arrows tapped as given, then Start; returns the started intent. */
    static Intent hostSettings(boolean toggleColour, boolean toggleBoard) {
        // The settings screen is started without extras.
        GameActivity2 settings = Robolectric.buildActivity(GameActivity2.class).setup().get();
        GameActivity2.BoardRenderer r = settings.renderer;
        ShadowInstantGLSurfaceView.drive(settings.glView, 1);
        // Left arrow changes the colour and right arrow the board: both tapped give colour 2 and
        // board_type false, and the nine-men board.
        if (toggleColour) ShadowInstantGLSurfaceView.tap(settings.glView, r.arrowLeftPos[0], r.arrowLeftPos[1], r.aspectRatio);
        if (toggleBoard) ShadowInstantGLSurfaceView.tap(settings.glView, r.arrowRightPos[0], r.arrowRightPos[1], r.aspectRatio);
        // A new GL context: the textures load again in the same slots; the choices stay for Start.
        int slot = r.startButton.textureId, texture = r.textureIds[slot];
        // A second drive stands for a new GL context; the texture ids must change while the start
        // button keeps its slot.
        ShadowInstantGLSurfaceView.drive(settings.glView, 1);
        assertNotEquals(texture, r.textureIds[slot]);
        assertEquals(slot, r.startButton.textureId);
        // Start finishes the settings and starts the game screen with the chosen extras.
        ShadowInstantGLSurfaceView.tap(settings.glView, r.startButtonPos[0], r.startButtonPos[1], r.aspectRatio);
        assertTrue(settings.isFinishing());
        return shadowOf(settings).getNextStartedActivity();
    }

    /** Both game screens up: the host's from the settings' intent, the client's as the lobby starts it. */
    void startGame(Intent hostIntent) throws Exception {
        // The links must exist before either GroupOwnerActivity is created.
        connect("Bob");
        // The settings' intent carries the group-owner flag, so this screen becomes the host.
        hostScreen = Robolectric.buildActivity(GroupOwnerActivity.class, hostIntent).setup();
        host = hostScreen.get().multiplayerGame;
        ShadowInstantGLSurfaceView.drive(host.view.glView, 1);
        // The client's surface is ready before it resumes and takes the host's first message.
        clientScreen = Robolectric.buildActivity(GroupOwnerActivity.class, new Intent()).create().start().postCreate(null);
        // An intent with no extras has no group-owner flag, so this screen is the client.
        client = clientScreen.get().clientGame;
        ShadowInstantGLSurfaceView.drive(client.view.surfaceView, 1);
        clientScreen.resume().visible();
        // The surface must be ready and the first message handled before any test taps.
        await(() -> client.view.renderer.surfaceReady && client.readyForInput);
    }

    @After
    public void close() {
        // The client closes before the host, and either step is skipped once a test has already
        // closed that screen.
        if (clientScreen != null) clientScreen.pause().stop().destroy();
        if (hostScreen != null) hostScreen.pause().stop().destroy();
    }

    /** Runs what the game threads have queued: the engines' handlers and the writers. */
    void settle() {
        // Each looper is idled: both engines' handlers, the writer of the host's one link and the
        // client's writer.
        ThisApp app = (ThisApp) RuntimeEnvironment.getApplication();
        // Without a host link the entry is null and is skipped.
        for (Looper l : new Looper[] {host.handler.getLooper(), client.handler.getLooper(),
                app.connections.isEmpty() ? null : app.connections.get(0).writeHandler.getLooper(),
                app.connection.writeHandler.getLooper()}) {
            try {
                // A looper whose thread has ended is skipped, and one that has quit throws, which
                // is ignored.
                if (l != null && l.getThread().isAlive()) shadowOf(l).idle();
            } catch (IllegalStateException quit) {
                // its screen was closed
            }
        }
        // The main looper runs last, so what the game threads posted to it is handled in the same
        // pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, moving the clock on by 10 ms a step, until the condition holds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds; each settles the loopers, gives real threads 2 ms, and moves the
        // main clock on by 10 ms, so up to about 10 s of game time can pass.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            settle();
            Thread.sleep(2);
            // The clock must advance or delayed posts, such as countdowns, would never run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        settle();
        assertTrue(condition.getAsBoolean());
    }

    /** Lets ms of time pass in frames of 50 ms on both screens. */
    void play(long ms) {
        // Steps of 50 ms until ms is reached, so 600 gives 12 steps and 1300 gives 26; each step
        // draws one frame on every open screen.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (hostScreen != null) ShadowInstantGLSurfaceView.frames(host.view.glView, 1);
            if (clientScreen != null) ShadowInstantGLSurfaceView.frames(client.view.surfaceView, 1);
            settle();
        }
    }

    void tapHost(int point) {
        // The client's points are found with true and the host's with false.
        float[] p = BoardLayout.positionAt(false, point);
        ShadowInstantGLSurfaceView.tap(host.view.glView, p[0], p[1], host.view.rend.aspectRatio);
        settle();
    }

    void tapClient(int point) {
        float[] p = BoardLayout.positionAt(true, point);
        ShadowInstantGLSurfaceView.tap(client.view.surfaceView, p[0], p[1], client.view.renderer.aspectRatio);
        settle();
    }

    /**
     * On each side 2 marks that side's own pieces and 1 the opponent's, so the client's piece at 0
     * reads 2 on the client and 1 on the host; 0 is an empty point.
     */
    static int owner(GameSession s, int point) {
        return ((LocalEngine) s.algorithm).board[point];
    }

    static int owner(Session s, int point) {
        return ((LocalEngine) s.strategy).board[point];
    }

    @Test
    public void hostPicksBlackAndNineMenAndBothSidesShowTheBoard() throws Exception {
        Intent game = hostSettings(true, true);
        assertEquals(GroupOwnerActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getBooleanExtra("isThisTheGroupOwner", false));
        // The board arrow was tapped, so board_type is false, the nine-men board counted below.
        assertFalse(game.getBooleanExtra("board_type", true));
        // The colour arrow was tapped, which gives colour 2.
        assertEquals(2, game.getIntExtra("color_for_pieces", 0));

        startGame(game);
        assertEquals(LocalEngine.class, host.strategy.getClass());
        assertEquals(LocalEngine.class, client.algorithm.getClass());
        assertEquals("Ann", host.names[0]);
        assertEquals("Bob", host.names[1]);
        assertEquals("Ann", client.playerNames[0]);
        assertEquals("Bob", client.playerNames[1]);
        // Nine sprites on each side for the nine-men board.
        assertEquals(9, host.view.rend.whiteSprites.size());
        assertEquals(9, client.view.renderer.whiteSprites.size());
        assertFalse(client.view.renderer.isCompactBoard);
        assertNotNull(client.view.renderer.playerBanner);
        // The host took black, so the client moves first.
        assertTrue(client.awaitingPlayer);
        assertTrue(client.view.awaitingInput);
        // The host is not running while the client has the first turn.
        assertFalse(host.running);
    }

    @Test
    public void placementsReachTheOtherSideAndWrongTapsAreRefused() throws Exception {
        startGame(hostSettings(true, true));
        // The client's first placement reaches the host as a 1 at point 0.
        tapClient(0);
        await(() -> owner(host, 0) == 1);
        assertEquals(2, owner(client, 0));
        // 600 ms lets both sides draw the new piece before its sprites are looked up.
        play(600);
        assertNotNull(BoardRenderer.findSpriteAt(client.view.renderer.whiteSprites, BoardLayout.positionAt(true, 0)));
        assertNotNull(MorrisRenderer.findPieceAt(host.view.rend.blackSprites, BoardLayout.positionAt(false, 0)));
        // The client's turn passes to the host once its 1.2 s countdown has run out.
        assertFalse(host.running);
        // 600 ms have already passed, and 1300 more passes the 1.2 s countdown, so the turn goes
        // to the host.
        play(1300);
        await(() -> host.running);
        assertFalse(client.awaitingPlayer);

        // A new GL context on the host: the textures load again, the pieces and the turn stay.
        MorrisRenderer r = host.view.rend;
        // The board's texture slot, the texture loaded in it and the piece count, taken before a
        // new GL context.
        int slot = r.boardSprite.texture.textureId, texture = r.textureIds[slot], pieces = r.blackSprites.size();
        ShadowInstantGLSurfaceView.drive(host.view.glView, 1);
        assertNotEquals(texture, r.textureIds[slot]);
        assertEquals(pieces, r.blackSprites.size());
        // And on the client: the board and the pieces draw new textures, the pieces stay.
        BoardRenderer c = client.view.renderer;
        int board = c.slotTextures[c.cursorSprite.texture.textureId], piece = c.slotTextures[c.whiteSprites.get(0).texture.textureId];
        ShadowInstantGLSurfaceView.drive(client.view.surfaceView, 1);
        assertNotEquals(board, c.slotTextures[c.cursorSprite.texture.textureId]);
        assertNotEquals(piece, c.slotTextures[c.whiteSprites.get(0).texture.textureId]);
        assertTrue(c.surfaceReady);
        assertEquals(9, c.whiteSprites.size());

        // An occupied point is refused and the host may tap again.
        tapHost(0);
        // Point 0 is the client's piece: no action is queued and the host may still select.
        assertTrue(host.actions.isEmpty());
        assertTrue(host.view.selectProcessing);
        tapHost(12);
        await(() -> owner(client, 12) == 1);
        assertEquals(2, owner(host, 12));
    }

    /** A placement by the client, seen through to the start of the host's turn. */
    void clientPlaces(int point) throws Exception {
        tapClient(point);
        // After the point shows on the host, 2 s passes the countdown, so the host's turn starts.
        await(() -> owner(host, point) == 1);
        play(2000);
        await(() -> host.running);
    }

    /** A placement by the host, seen through to the start of the client's turn. */
    void hostPlaces(int point) throws Exception {
        tapHost(point);
        await(() -> owner(client, point) == 1);
        // Unlike clientPlaces, the turn it waits for is the client's.
        play(2000);
        await(() -> client.awaitingPlayer);
    }

    @Test
    public void aMillLetsThePlayerRemoveAPieceOnBothSides() throws Exception {
        // The client places on 0, 1 and 2 with the host's 12 and 13 between them; 2 completes the
        // client's mill.
        startGame(hostSettings(true, true));
        clientPlaces(0);
        hostPlaces(12);
        clientPlaces(1);
        hostPlaces(13);
        // The third client piece; after it the client is asked to remove a piece rather than
        // handing over the turn.
        tapClient(2);
        await(() -> owner(host, 2) == 1);
        play(1500);
        await(() -> client.view.awaitingInput);
        // getIndex reads 2 while the client has a removal to make.
        assertEquals(2, client.algorithm.getIndex());
        // A piece that isn't the opponent's is refused.
        tapClient(3);
        assertEquals(2, client.algorithm.getIndex());
        assertTrue(client.view.awaitingInput);
        // Point 12 holds a host piece, so it is removed on both sides.
        tapClient(12);
        await(() -> owner(host, 12) == 0);
        assertEquals(0, owner(client, 12));
        play(2200);
        await(() -> host.running);
        assertNull(MorrisRenderer.findPieceAt(host.view.rend.whiteSprites, BoardLayout.positionAt(false, 12)));
        assertNull(BoardRenderer.findSpriteAt(client.view.renderer.blackSprites, BoardLayout.positionAt(true, 12)));
        assertNotNull(MorrisRenderer.findPieceAt(host.view.rend.whiteSprites, BoardLayout.positionAt(false, 13)));
        // The host is running again after the removal, and getEndTime reads 8.
        assertEquals(8, host.strategy.getEndTime());
    }

    @Test
    public void undoWithinTheCountdownTakesTheMoveBackOnBothSides() throws Exception {
        startGame(hostSettings(true, true));
        clientPlaces(0);
        tapHost(12);
        await(() -> owner(client, 12) == 1);
        play(600);
        // 600 ms is still within the countdown, during which the undo button is on offer.
        assertTrue(host.view.rend.removing);
        float[] undo = host.view.rend.undoButton.position;
        // Undo within the countdown takes the piece back on both boards.
        ShadowInstantGLSurfaceView.tap(host.view.glView, undo[0], undo[1], host.view.rend.aspectRatio);
        await(() -> owner(client, 12) == 0);
        assertEquals(0, owner(host, 12));
        play(700);
        await(() -> host.view.selectProcessing);
        assertTrue(host.running);
        assertTrue(host.actions.isEmpty());
        // The undone piece returns to its start position in the host's white sprites, and the host
        // may select again with an empty action list.
        assertNotNull(MorrisRenderer.findPieceAt(host.view.rend.whiteSprites, BoardLayout.startPosition(false, true, 0)));

        // Once the countdown has run out, the turn passes.
        hostPlaces(13);
        // This placement was not undone, so after its countdown the host no longer has the turn.
        assertFalse(host.running);
        assertEquals(1, owner(client, 13));

        // The client's undo button works the same way.
        tapClient(1);
        await(() -> owner(host, 1) == 1);
        play(600);
        // The client's countdown is pending, so its undo button works as the host's did.
        assertTrue(client.view.renderer.resultPending);
        undo = client.view.renderer.undoButton.position;
        ShadowInstantGLSurfaceView.tap(client.view.surfaceView, undo[0], undo[1], client.view.renderer.aspectRatio);
        await(() -> owner(host, 1) == 0);
        assertEquals(0, owner(client, 1));
        play(700);
        await(() -> client.view.awaitingInput && !client.moveInProgress);
        // After the undo the client's move history is empty and it places again.
        assertTrue(client.moveHistory.isEmpty());
        clientPlaces(2);
        assertFalse(client.awaitingPlayer);
    }

    @Test
    public void aLostClientLetsTheComputerPlayItsSide() throws Exception {
        startGame(hostSettings(true, true));
        // Closing the client screen drops its end of the link.
        clientScreen.pause().stop().destroy();
        clientScreen = null;
        // The host sees the link as no longer connected before its dialog appears.
        await(() -> !host.connection.connected);
        // The dialog comes after three checks 800 ms apart.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.messageTextView);
        assertTrue(message.getText().toString().contains("Bob disconnected!"));
        dialog.findViewById(R.id.OKButton).performClick();
        // After OK the computer takes the client's side and makes its move.
        await(() -> host.waiting && ((LocalEngine) host.strategy).onBoard[1] == 1);
        // The computer's side keeps the player's name with "(CPU)" appended.
        assertEquals("Bob(CPU)", host.names[1]);
        play(2000);
        await(() -> host.running);
    }

    @Test
    public void aHostLostBeforeTheFirstMoveLetsTheComputerOpenOnTheClient() throws Exception {
        // The host keeps white and twelve men, so it would move first.
        startGame(hostSettings(false, false));
        // Mode -1 here: no move has been made, and the client does not have the turn.
        assertEquals(-1, client.algorithm.getMode());
        assertFalse(client.awaitingPlayer);
        hostScreen.pause().stop().destroy();
        hostScreen = null;
        await(() -> !client.connection.connected);
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.OKButton).performClick();
        // After OK the client plays with the computer taking the host's side, mode 2, and the
        // computer's side takes the first turn.
        await(() -> client.cpuMode && client.algorithm.getMode() == 2);
        assertEquals("Ann(CPU)", client.playerNames[0]);
        // The computer's opening placement shows in onBoard.
        assertEquals(1, ((LocalEngine) client.algorithm).onBoard[1]);
        play(2000);
        await(() -> client.awaitingPlayer && client.view.awaitingInput);
    }

    void clientMoves(int from, int to) throws Exception {
        tapClient(from);
        tapClient(to);
        await(() -> owner(host, to) == 1);
        play(2000);
        await(() -> host.running);
    }

    void hostMoves(int from, int to) throws Exception {
        tapHost(from);
        tapHost(to);
        await(() -> owner(client, to) == 1);
        play(2000);
    }

    @Test
    public void aThreefoldRepetitionIsADrawOnBothSidesAndOkOnBothStartsARematch() throws Exception {
        startGame(hostSettings(true, true));
        // Each side places nine pieces, alternately, with the client first, before any moves are
        // made.
        int[] clientPoints = {0, 1, 4, 5, 9, 12, 15, 19, 22}, hostPoints = {2, 3, 6, 7, 10, 13, 16, 20, 23};
        for (int i = 0; i < 9; i++) {
            clientPlaces(clientPoints[i]);
            hostPlaces(hostPoints[i]);
        }
        // Two rounds of moving a piece out and back on each side, after which the position has
        // repeated 3 times, as the dialog says.
        for (int i = 0; i < 2; i++) {
            clientMoves(12, 8);
            hostMoves(10, 11);
            await(() -> client.awaitingPlayer);
            clientMoves(8, 12);
            hostMoves(11, 10);
            // After the last round the draw ends the game, so the client's turn is not awaited.
            if (i == 0) await(() -> client.awaitingPlayer);
        }
        // One draw dialog on each screen, and each must be confirmed to start the rematch.
        await(() -> ShadowDialog.getShownDialogs().size() == 2);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertTrue(dialog.isShowing());
            assertEquals("Draw!", ((TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
            assertEquals("This position has repeated 3 times!", ((TextView) dialog.findViewById(R.id.pointsTextView)).getText().toString());
            dialog.findViewById(R.id.OKButton).performClick();
        }
        // Both sides start again with empty boards, the client first as before.
        await(() -> host.strategy.getMode() == -1 && client.algorithm.getMode() == -1 && client.awaitingPlayer);
        assertFalse(host.running);
        assertEquals(9, host.view.rend.whiteSprites.size());
        clientPlaces(0);
        assertEquals(1, owner(host, 0));
    }
}
