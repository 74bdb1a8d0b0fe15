/*
 * Robolectric tests for the multiplayer lobby, driven through taps on its GL surface and through
 * shadowed Bluetooth, location and permission services. The helpers open a lobby under a stored
 * player name and tap its icons. They also simulate discovery broadcasts, feed a client's stream
 * header into the host's accepted socket, and cross two sockets' pipes. Bluetooth work runs on its
 * own threads, so the tests poll with await and run the main looper with idle. Between them, the
 * tests cover the name prompt, hosting with its advertised adapter name, the filtering of
 * discovered hosts, the game-choice dialog, lost or late links, the location dialogs, and the
 * hand-over to the game screens on Start.
 */
package com.altelix.bomg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import app.bluetooth.game.GameActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInstantGLSurfaceView.class)
public class LobbyTest {

    /**
     * Granted at the start of most tests so that search and host skip the permission request; the
     * location test leaves them ungranted to reach its rationale dialog.
     */
    static final String[] BLUETOOTH_AND_LOCATION = {Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION};

    Application app;
    BluetoothAdapter adapter;

    @Before
    public void radioOn() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    static void idle() {
        // Runs everything posted to the main looper, such as broadcasts, dialog work and toasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls until the Bluetooth threads have got there. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls of 10 ms, about 5 s of real time, then the final assert fails the test
        // if the condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    ActivityController<MultiPlayerActivity> lobby(int gameIndex, String name) {
        // Storing the name first is what lets MultiPlayerActivity open the lobby instead of
        // finishing and asking for a name.
        app.getSharedPreferences(NameEntryActivity.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(NameEntryActivity.NAME_KEY, name).commit();
        ActivityController<MultiPlayerActivity> c = Robolectric.buildActivity(MultiPlayerActivity.class,
                new Intent().putExtra("SELECTED_GAME_INDEX", gameIndex)).setup();
        // One frame lays out the lobby, so the icons have positions before any tap.
        ShadowInstantGLSurfaceView.drive(c.get().game.surfaceView, 1);
        return c;
    }

    static void tap(GameActivity g, GameActivity.GameState.DeviceEntry e) {
        // The entry's stored position is turned into a touch through the surface; the idle
        // afterwards runs whatever the tap posted.
        ShadowInstantGLSurfaceView.tap(g.surfaceView, e.position[0], e.position[1], g.state.screenHeight);
        idle();
    }

    /** The host's tap, and the user's yes to being discoverable. */
    static void host(MultiPlayerActivity a) {
        tap(a.game, a.game.state.hostIcon);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // Tapping the host icon must ask to become discoverable; answering with result code 300,
        // which the discoverable request uses as the duration in seconds, stands for the user's
        // yes.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.intent.getAction());
        shadowOf(a).receiveResult(request.intent, 300, null);
    }

    /** A device the discovery reports. */
    BluetoothDevice found(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // Delivers ACTION_FOUND as the discovery receiver would see it; a null name is allowed and
        // exercises the lobby's handling of unnamed devices.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        return device;
    }

    /** A client's socket on the host: it sends its stream header and its name. */
    static void join(GameActivity host, String name) throws IOException {
        ShadowBluetoothServerSocket server = Shadow.extract(host.bluetoothGame.acceptThread.serverSocket);
        // The address ends in the name's length, so "Bob" gives ...:03 and "Cyrus" ...:05; two
        // clients whose names have the same length would get the same address.
        BluetoothSocket socket = server.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + name.length()));
        // The ObjectOutputStream writes its stream header on construction, and what is written
        // into the feeder is what the host reads from the socket, so the host sees the header
        // followed by the name.
        ObjectOutputStream out = new ObjectOutputStream(((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder());
        out.writeObject(name);
        out.flush();
    }

    /** Carries what one socket writes to the other; the shadows' pipes are not linked. */
    static void pump(final InputStream from, final OutputStream to) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                while (true) {
                    try {
                        // A negative count means the source stream has ended, and the pump thread
                        // stops.
                        int n = from.read(buffer);
                        if (n < 0)
                            return;
                        // A pipe refuses while its last reader thread is gone and the next has
                        // not read yet
                        for (boolean sent = false; !sent; ) {
                            // The write is retried every 10 ms until it succeeds, so no bytes are
                            // dropped while a pipe refuses.
                            try {
                                to.write(buffer, 0, n);
                                to.flush();
                                sent = true;
                            } catch (IOException e) {
                                Thread.sleep(10);
                            }
                        }
                    } catch (IOException e) {
                        // A failed read is retried after 10 ms rather than ending the pump; only
                        // an interrupt stops it.
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ignored) {
                            return;
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        // As a daemon the pump never keeps the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void multiPlayerAsksTheNameOnceAndOpensTheLobby() {
        // Game index 4 is the game the lobby later shows as Morris.
        GameModeActivity mode = Robolectric.buildActivity(GameModeActivity.class,
                new Intent().putExtra("SELECTED_GAME_INDEX", 4)).setup().get();
        ShadowInstantGLSurfaceView.drive(mode.glSurfaceView, 1);
        float[] multi = mode.renderer.multiPlayerPosition;
        // The tap uses the renderer's aspect ratio to map the button's position to pixels; the
        // intent it starts is the lobby's.
        ShadowInstantGLSurfaceView.tap(mode.glSurfaceView, multi[0], multi[1], mode.renderer.aspectRatio);
        Intent lobbyIntent = shadowOf(mode).getNextStartedActivity();

        // With no name stored yet, the lobby finishes at once and starts the name entry instead.
        MultiPlayerActivity first = Robolectric.buildActivity(MultiPlayerActivity.class, lobbyIntent).setup().get();
        assertTrue(first.isFinishing());
        Intent nameIntent = shadowOf(first).getNextStartedActivity();
        assertEquals(NameEntryActivity.class.getName(), nameIntent.getComponent().getClassName());

        NameEntryActivity entry = Robolectric.buildActivity(NameEntryActivity.class, nameIntent).setup().get();
        ShadowInstantGLSurfaceView.drive(entry.glSurfaceView, 1);
        NameEntryActivity.NameRenderer r = entry.renderer;
        // Confirm is DIM while the field is empty, and tapping it starts nothing.
        assertSame(gl.ColorPalette.DIM, r.confirmButtonColor);
        ShadowInstantGLSurfaceView.tap(entry.glSurfaceView, r.confirmPosition[0], r.confirmPosition[1], r.aspectRatio);
        assertNull(shadowOf(entry).getNextStartedActivity());

        // Only spaces counts as empty: the button stays DIM and the tap is refused.
        entry.nameEditText.setText("   ");
        assertSame(gl.ColorPalette.DIM, r.confirmButtonColor);
        ShadowInstantGLSurfaceView.tap(entry.glSurfaceView, r.confirmPosition[0], r.confirmPosition[1], r.aspectRatio);
        assertNull(shadowOf(entry).getNextStartedActivity());

        // Any other character lights the button; the surrounding spaces are trimmed, so the lobby
        // sees "Ann".
        entry.nameEditText.setText(" Ann ");
        assertSame(gl.ColorPalette.WHITE, r.confirmButtonColor);
        ShadowInstantGLSurfaceView.tap(entry.glSurfaceView, r.confirmPosition[0], r.confirmPosition[1], r.aspectRatio);
        Intent back = shadowOf(entry).getNextStartedActivity();
        assertEquals(MultiPlayerActivity.class.getName(), back.getComponent().getClassName());
        // The game index travels through the name entry and back to the lobby unchanged.
        assertEquals(4, back.getIntExtra("SELECTED_GAME_INDEX", -1));

        MultiPlayerActivity lobby = Robolectric.buildActivity(MultiPlayerActivity.class, back).setup().get();
        assertFalse(lobby.isFinishing());
        assertEquals("Ann", lobby.game.bluetoothGame.playerName);
        assertEquals(4, lobby.game.gameIndex);

        // The name is kept: the next Multi Player goes straight to the lobby
        MultiPlayerActivity again = Robolectric.buildActivity(MultiPlayerActivity.class, lobbyIntent).setup().get();
        // The lobby stays open and starts nothing, because the name saved by the entry is found
        // this time.
        assertFalse(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void hostAdvertisesItsGameAndListsEachClientUnderItsName() throws Exception {
        shadowOf(app).grantPermissions(BLUETOOTH_AND_LOCATION);
        // Game index 2 is Spades, which the comment below says takes three clients.
        ActivityController<MultiPlayerActivity> c = lobby(2, "Ann");
        GameActivity g = c.get().game;
        host(c.get());
        // The adapter's name advertises the game, as OMG-<game index>-<player name>; a searching
        // lobby reads it back from there.
        assertEquals("OMG-2-Ann", adapter.getName());
        assertTrue(g.state.hosting);
        assertNotNull(g.state.gameTextEntry);

        join(g, "Bob");
        // Each join must both add the player and enable input again before the next client
        // connects.
        await(() -> g.state.players.size() == 1 && g.inputEnabled);
        join(g, "Cyrus");
        await(() -> g.state.players.size() == 2 && g.inputEnabled);
        // A frame lays the list out before the players are read.
        ShadowInstantGLSurfaceView.frames(g.surfaceView, 1);

        assertEquals("Bob", g.state.players.get(0).name);
        assertEquals("Cyrus", g.state.players.get(1).name);
        // Each player records its slot, which follows the join order: Bob 0, Cyrus 1.
        assertEquals(1, g.state.players.get(1).slot);
        ThisApp thisApp = (ThisApp) app;
        // The application keeps the host's links, in the same order as the lobby's player list.
        assertEquals("Bob", thisApp.connections.get(0).name);
        assertEquals("Cyrus", thisApp.connections.get(1).name);
        // Spades takes three clients: still waiting for one, and Start is offered already
        assertTrue(g.state.hosting);
        assertTrue(g.state.ready);

        // Leaving the lobby gives the adapter its name back and lets the clients go
        c.destroy();
        // Only a change is checked: the name must no longer be the advertised one.
        assertFalse("OMG-2-Ann".equals(adapter.getName()));
        assertTrue(thisApp.connections.isEmpty());
    }

    @Test
    public void searchListsHostsAndAnotherGameAsksFirst() {
        shadowOf(app).grantPermissions(BLUETOOTH_AND_LOCATION);
        // Game index 0 is this lobby's own game, so a host advertising another game triggers the
        // question.
        ActivityController<MultiPlayerActivity> c = lobby(0, "Ann");
        GameActivity g = c.get().game;
        tap(g, g.state.searchIcon);
        assertTrue(g.state.searching);
        assertTrue(adapter.isDiscovering());

        // Only names starting "OMG-" are listed: the speaker and the unnamed device are dropped,
        // leaving Bob at index 0 and Cyrus at index 1.
        found("00:11:22:33:44:01", "OMG-0-Bob");
        found("00:11:22:33:44:02", "Kitchen speaker");
        found("00:11:22:33:44:03", null);
        found("00:11:22:33:44:04", "OMG-4-Cyrus");
        assertEquals(2, g.state.discovered.size());
        GameActivity.GameState.DeviceEntry morrisHost = g.state.discovered.get(1);
        assertEquals("OMG-4-Cyrus", morrisHost.name);

        // Cancel drops the choice
        tap(g, morrisHost);
        // The dialog names the host's game, taken from the 4 in "OMG-4-Cyrus".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game picked by group owner:   Morris",
                ((TextView) dialog.findViewById(R.id.groupOwnerGameTextView)).getText().toString());
        dialog.findViewById(R.id.cancelButton).performClick();
        assertTrue(g.inputEnabled);
        // After Cancel no connect thread exists and the lobby keeps game index 0.
        assertNull(g.bluetoothGame.connectThread);
        assertEquals(0, g.gameIndex);

        // Yes joins with the host's game
        tap(g, morrisHost);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.yesButton).performClick();
        // Yes switches both the lobby and its Bluetooth side to the host's game index.
        assertEquals(4, g.gameIndex);
        assertEquals(4, g.bluetoothGame.gameIndex);
        assertSame(morrisHost, g.state.chosenEntry);
        // The chosen entry stays while the other host is dropped from the list, and the connect
        // thread carries the host's advertised name.
        assertEquals(1, g.state.discovered.size());
        assertNotNull(g.bluetoothGame.connectThread);
        assertEquals("OMG-4-Cyrus", g.bluetoothGame.connectThread.name);
    }

    /** Ann's Morris lobby joining Bob's game: the link's socket is open and nothing is read yet. */
    private ActivityController<MultiPlayerActivity> joiningBob() throws Exception {
        shadowOf(app).grantPermissions(BLUETOOTH_AND_LOCATION);
        ActivityController<MultiPlayerActivity> c = lobby(4, "Ann");
        GameActivity g = c.get().game;
        tap(g, g.state.searchIcon);
        found("00:11:22:33:44:01", "OMG-4-Bob");
        // The host already plays Morris, so this tap connects at once with no dialog.
        tap(g, g.state.discovered.get(0));
        // The connect thread runs on its own, so the test waits until its socket exists.
        await(() -> g.bluetoothGame.connectThread.socket != null);
        return c;
    }

    @Test
    public void aHostLostBeforeTheStartIsDroppedAndTheSearchGoesOn() throws Exception {
        GameActivity g = joiningBob().get().game;
        // Discovery is stopped while a link is being made.
        assertFalse(adapter.isDiscovering());

        // The host's stream header arrives, then the host goes away
        ShadowBluetoothSocket socket = Shadow.extract(g.bluetoothGame.connectThread.socket);
        // An ObjectOutputStream flushed with nothing written sends only the stream header, which
        // is enough for the client to set up its connection.
        new ObjectOutputStream(socket.getInputStreamFeeder()).flush();
        await(() -> ((ThisApp) app).connection != null);
        // Closing the feeder ends the client's input, so its read fails as if the host had gone.
        socket.getInputStreamFeeder().close();

        // the search starts again after the list is reset
        await(() -> g.state.searching && g.state.chosenEntry == null && adapter.isDiscovering());
        // Losing the host resets the list and clears the app's connection; the search then resumes
        // with input enabled.
        assertTrue(g.state.discovered.isEmpty());
        assertNull(((ThisApp) app).connection);
        assertTrue(g.inputEnabled);
        // The toast is posted to the main looper, so it shows only after this idle.
        idle();
        assertEquals("Lost the connection to Bob!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheLobbyWhileJoiningDropsTheLateLink() throws Exception {
        ActivityController<MultiPlayerActivity> c = joiningBob();
        GameActivity g = c.get().game;
        // The lobby is destroyed before anything arrives on the socket.
        c.destroy();

        // The host's stream header arrives after the lobby left: the link is not kept
        new ObjectOutputStream(((ShadowBluetoothSocket) Shadow.extract(g.bluetoothGame.connectThread.socket))
                .getInputStreamFeeder()).flush();
        // Up to 5 s for the connect thread to finish after the late header, then the link must be
        // neither kept by the app nor left connected.
        g.bluetoothGame.connectThread.join(5000);
        assertNull(((ThisApp) app).connection);
        assertFalse(g.bluetoothGame.connectThread.connection.connected);
    }

    @Test
    public void refusedOrSwitchedOffLocationShowsItsDialogs() {
        // No permissions are granted here, so the search icon triggers a request.
        ActivityController<MultiPlayerActivity> c = lobby(4, "Ann");
        MultiPlayerActivity a = c.get();
        GameActivity g = a.game;

        // Refused: the rationale
        tap(g, g.state.searchIcon);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Every requested permission is answered as denied.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The denial is passed to the activity directly, as the system would deliver it.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.location_permission_title),
                ((TextView) rationale.findViewById(R.id.titleTextView)).getText().toString());
        assertFalse(g.state.searching);
        assertTrue(g.inputEnabled);

        // Granted but location off: the settings dialog, whose OK opens the location settings
        shadowOf(app).grantPermissions(BLUETOOTH_AND_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the permissions now granted, only the location switch stops the search.
        shadowOf(locationManager).setLocationEnabled(false);
        tap(g, g.state.searchIcon);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.location_settings_title),
                ((TextView) settings.findViewById(R.id.titleTextView)).getText().toString());
        // OK opens the system's location settings instead of searching.
        settings.findViewById(R.id.OKButton).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(g.state.searching);

        // Location on: the search starts
        shadowOf(locationManager).setLocationEnabled(true);
        // With permissions granted and location enabled, the same tap starts the search.
        tap(g, g.state.searchIcon);
        assertTrue(g.state.searching);
    }

    @Test
    public void startOpensTheHostSettingsAndTheClientGameScreen() throws Exception {
        shadowOf(app).grantPermissions(BLUETOOTH_AND_LOCATION);
        // Both lobbies run in one process and share one default adapter.
        ActivityController<MultiPlayerActivity> hostLobby = lobby(4, "Ann");
        GameActivity host = hostLobby.get().game;
        host(hostLobby.get());

        ActivityController<MultiPlayerActivity> clientLobby = lobby(4, "Cyrus");
        GameActivity client = clientLobby.get().game;
        tap(client, client.state.searchIcon);
        // The found device's name is the adapter name the host just advertised, so the client
        // lists this host.
        BluetoothDevice hostDevice = found("00:11:22:33:44:AA", adapter.getName());
        tap(client, client.state.discovered.get(0));
        await(() -> client.bluetoothGame.connectThread.socket != null);

        // The radio: the host accepts the client's socket, and the two are joined
        BluetoothSocket clientSocket = client.bluetoothGame.connectThread.socket;
        // The host's listening socket accepts a connection, giving the host its own end of the
        // link.
        ShadowBluetoothServerSocket server = Shadow.extract(host.bluetoothGame.acceptThread.serverSocket);
        BluetoothSocket hostSocket = server.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:BB"));
        ShadowBluetoothSocket c = Shadow.extract(clientSocket), h = Shadow.extract(hostSocket);
        // The shadows' streams are not linked, so two pumps copy each side's output into the
        // other's input.
        pump(c.getOutputStreamSink(), h.getInputStreamFeeder());
        pump(h.getOutputStreamSink(), c.getInputStreamFeeder());

        await(() -> host.state.players.size() == 1 && host.inputEnabled);
        assertEquals("Cyrus", host.state.players.get(0).name);
        // Once the Morris client has joined, hosting is false, unlike the Spades lobby above,
        // where it stayed true with two of three clients.
        assertFalse(host.state.hosting);
        ShadowInstantGLSurfaceView.frames(host.surfaceView, 1);
        // The frame above places the Start button, which closes the host's lobby.
        tap(host, host.state.startButton);
        assertTrue(hostLobby.get().isFinishing());

        // The client opens its game screen when the start message arrives
        await(() -> {
            idle();
            return clientLobby.get().isFinishing();
        });
        // Robolectric keeps started activities in one record shared by the process, so draining it
        // through the host's activity also returns the client's intent; intents with no component
        // are skipped.
        java.util.Map<String, Intent> started = new java.util.HashMap<String, Intent>();
        for (Intent i; (i = shadowOf(hostLobby.get()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null)
                started.put(i.getComponent().getClassName(), i);
        // GameActivity2 is the host's settings screen; GroupOwnerActivity, started without the
        // group-owner flag, is the client's game screen.
        assertEquals(2, started.size());
        assertNotNull(started.get("com.altelix.bomg.GameActivity2"));
        Intent game = started.get("com.altelix.bomg.GroupOwnerActivity");
        assertFalse(game.getBooleanExtra("isThisTheGroupOwner", false));

        // The links stay for the game screens
        hostLobby.destroy();
        // Destroying both lobbies must leave the links open, because the game screens take them
        // over from the application.
        clientLobby.destroy();
        ThisApp thisApp = (ThisApp) app;
        // The host holds one connection for its one client, and the client holds its own; both
        // stay connected.
        assertEquals(1, thisApp.connections.size());
        assertTrue(thisApp.connections.get(0).connected);
        assertTrue(thisApp.connection.connected);
        // The client's chosen entry still refers to the device found earlier.
        assertSame(hostDevice, client.state.chosenEntry.device);
    }
}
