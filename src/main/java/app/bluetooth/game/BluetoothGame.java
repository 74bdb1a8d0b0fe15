package app.bluetooth.game;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.altelix.bomg.ThisApp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth side of the lobby. The host becomes discoverable under a name that tells its game
 * and its player (DeviceNameFilter), and accepts clients on its own thread; a client searches,
 * lists the hosts, and connects on its own thread. The links are handed on through ThisApp:
 * connections for the host, connection for the client. launchGame opens the game's screens.
 */
public class BluetoothGame {

    public static final String SERVICE_NAME = "BoardAndCardGames";
    public static final UUID SERVICE_UUID = UUID.fromString("6f1a2c3e-8b4d-4e5f-9a6b-7c8d9e0f1a2b");

    public static final int REQUEST_DISCOVERABLE = 1;
    public static final int REQUEST_ENABLE = 2;
    public static final int REQUEST_HOST_PERMISSIONS = 3;
    public static final int REQUEST_SEARCH_PERMISSIONS = 4;

    public final GameActivity gameActivity;
    public final Activity context;
    public final BluetoothAdapter adapter;
    public final LocationManager locationManager;

    /** The in-app prompt that turns location on needs Play Services, which this build lacks. */
    public boolean canRequestLocation = false;

    /** Set while the lobby is paused: a discovery round ending then starts no new one. */
    public volatile boolean discoveryPaused;

    /** Set while a system request (Bluetooth on, discoverable, permissions) covers the lobby. */
    public volatile boolean waiting;

    public int gameIndex;
    public String playerName;

    /** The adapter's own name, given back when hosting ends. */
    public String originalName;

    public AcceptThread acceptThread;
    public ConnectThread connectThread;

    /** Set once the game screens take the links over; closing the lobby then leaves them open. */
    public boolean launched;
    public boolean closed;

    /** The valid hosts found in the current discovery round. */
    public final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Devices without a name, or not hosting a game, are not listed
                String name = device == null ? null : device.getName();
                if (DeviceNameFilter.isValid(name)) {
                    found.add(device);
                    gameActivity.surfaceView.queueEvent(new AddDiscoveredDevice(gameActivity, device, name));
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                gameActivity.surfaceView.queueEvent(new PruneDevices(gameActivity, new ArrayList<BluetoothDevice>(found)));
                found.clear();
                gameActivity.surfaceView.queueEvent(new StartDiscoveryTask(BluetoothGame.this, true, false));
            } else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
                gameActivity.surfaceView.queueEvent(new StopPulseTask(BluetoothGame.this));
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                // Bluetooth turned off in the middle of a search: back to the start layout
                gameActivity.surfaceView.queueEvent(new StartDiscoveryTask(BluetoothGame.this, false, true));
            }
        }
    };

    public BluetoothGame(GameActivity gameActivity, String playerName) {
        this.gameActivity = gameActivity;
        this.context = gameActivity.activity;
        this.playerName = playerName;
        gameIndex = gameActivity.gameIndex;
        adapter = BluetoothAdapter.getDefaultAdapter();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The Bluetooth broadcasts come from the system's Bluetooth process
        if (Build.VERSION.SDK_INT >= 33)
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    /** The runtime permissions of hosting or of searching that are not granted yet. */
    public String[] missingPermissions(boolean search) {
        List<String> needed = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 31) {
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
            needed.add(search ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        // Discovery reports devices only to an app that may know the location
        if (search)
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> missing = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= 23)
            for (String p : needed)
                if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                    missing.add(p);
        return missing.toArray(new String[0]);
    }

    /** Host: asks to be discoverable; hosting starts when the user agrees (onActivityResult). UI thread. */
    public void host() {
        String[] missing = missingPermissions(false);
        waiting = true;
        if (missing.length > 0) {
            context.requestPermissions(missing, REQUEST_HOST_PERMISSIONS);
            return;
        }
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
        context.startActivityForResult(intent, REQUEST_DISCOVERABLE);
    }

    /** Advertises this game under the adapter's name and accepts clients. */
    public void startHosting() {
        // Links a finished game left behind are not players of this one
        closeConnections();
        originalName = adapter.getName();
        adapter.setName(DeviceNameFilter.advertisedName(gameIndex, playerName));
        try {
            acceptThread = new AcceptThread();
            acceptThread.start();
            gameActivity.surfaceView.queueEvent(new BeginHostSetup(gameActivity));
        } catch (IOException e) {
            adapter.setName(originalName);
            originalName = null;
            gameActivity.handler.post(new ShowToast(gameActivity, "Bluetooth is not available!"));
        }
        gameActivity.inputEnabled = true;
    }

    /** Ends hosting: no more clients, the joined ones let go, the adapter's own name back. */
    public void stopHosting() {
        if (acceptThread != null)
            acceptThread.cancel();
        acceptThread = null;
        if (originalName != null)
            adapter.setName(originalName);
        originalName = null;
        closeConnections();
    }

    /** Lets the host's clients go. */
    public void closeConnections() {
        ThisApp app = (ThisApp) context.getApplicationContext();
        synchronized (app.connectionLock) {
            for (BtConnection c : app.connections)
                close(c);
            app.connections.clear();
        }
    }

    /**
     * Client: the search starts once the permissions are granted, location is on and Bluetooth is
     * on; each missing step asks for itself and comes back here. checkLocation makes the first
     * discovery round check location again. UI thread.
     */
    public void startSearch(boolean checkLocation) {
        GameActivity.GameState s = gameActivity.state;
        String[] missing = missingPermissions(true);
        if (missing.length > 0) {
            waiting = true;
            context.requestPermissions(missing, REQUEST_SEARCH_PERMISSIONS);
            return;
        }
        if (Build.VERSION.SDK_INT >= 29 && !locationManager.isLocationEnabled()) {
            s.searchIcon.color[3] = 1.0f;
            gameActivity.handler.post(new LocationSettingsDialog(gameActivity));
            return;
        }
        if (!adapter.isEnabled()) {
            waiting = true;
            context.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE);
            return;
        }
        found.clear();
        gameActivity.surfaceView.queueEvent(new BeginClientSetup(gameActivity));
        gameActivity.surfaceView.queueEvent(new StartDiscoveryTask(this, checkLocation, false));
        gameActivity.inputEnabled = true;
    }

    /** Opens the location settings, where the user turns location on. */
    public void requestLocation() {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void onActivityResult(int requestCode, int resultCode) {
        gameActivity.handler.post(new ClearFlag(gameActivity));
        if (requestCode == REQUEST_DISCOVERABLE && resultCode != Activity.RESULT_CANCELED)
            startHosting();
        else if (requestCode == REQUEST_ENABLE && resultCode == Activity.RESULT_OK)
            startSearch(false);
        else
            gameActivity.inputEnabled = true;
    }

    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        gameActivity.handler.post(new ClearFlag(gameActivity));
        boolean granted = grantResults.length > 0;
        for (int r : grantResults)
            granted &= r == PackageManager.PERMISSION_GRANTED;
        if (granted && requestCode == REQUEST_HOST_PERMISSIONS)
            host();
        else if (granted && requestCode == REQUEST_SEARCH_PERMISSIONS)
            startSearch(false);
        else {
            // A refused search explains why discovery needs the location permission
            if (requestCode == REQUEST_SEARCH_PERMISSIONS)
                gameActivity.handler.post(new LocationRationaleDialog(gameActivity));
            gameActivity.inputEnabled = true;
        }
    }

    /** Host: the start message to every client, then the game's screen. */
    public void startGame() {
        ThisApp app = (ThisApp) context.getApplicationContext();
        synchronized (app.connectionLock) {
            for (BtConnection c : app.connections)
                c.writeHandler.post(new SendStartMessage(this, c));
        }
        launchGame(true);
    }

    /**
     * Opens the game's screen: the host goes to its game's settings (Backgammon, without any, to
     * its game screen), the client to the game screen as client. Hearts has no two-device game.
     */
    public void launchGame(boolean isHost) {
        String screen = null;
        switch (gameIndex) {
            case 0:
                screen = isHost ? "ChessGameActivity" : "BluetoothGameActivity";
                break;
            case 2:
                screen = isHost ? "GameActivity" : "SpadesGameActivity";
                break;
            case 3:
                screen = "BluetoothGameActivity2";
                break;
            case 4:
                screen = isHost ? "GameActivity2" : "GroupOwnerActivity";
                break;
        }
        if (screen == null) {
            gameActivity.inputEnabled = true;
            return;
        }
        launched = true;
        final Intent intent = new Intent().setClassName(context, "com.altelix.bomg." + screen);
        if (gameIndex == 3 && isHost)
            intent.putExtra("isThisTheGroupOwner", true);
        gameActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
                context.finish();
            }
        });
    }

    /** The lobby is leaving: the search, the hosting and, unless a game took them, the links end. */
    public void close() {
        closed = true;
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        adapter.cancelDiscovery();
        if (acceptThread != null)
            acceptThread.cancel();
        if (originalName != null)
            adapter.setName(originalName);
        if (!launched) {
            closeConnections();
            ThisApp app = (ThisApp) context.getApplicationContext();
            synchronized (app.connectionLock) {
                if (app.connection != null)
                    close(app.connection);
                app.connection = null;
            }
        }
    }

    /** Streams, socket and both threads of one link; each in its own try so one failure skips none. */
    public static void close(BtConnection c) {
        c.connected = false;
        try {
            c.output.close();
        } catch (Exception ignored) {
        }
        try {
            c.input.close();
        } catch (Exception ignored) {
        }
        try {
            c.socket.close();
        } catch (Exception ignored) {
        }
        c.readHandler.getLooper().quit();
        c.writeHandler.getLooper().quit();
    }

    /** Host: accepts clients until the game is full or hosting ends. */
    public class AcceptThread extends Thread {
        public final BluetoothGame game = BluetoothGame.this;
        public final BluetoothServerSocket serverSocket;
        public volatile boolean running = true;

        public AcceptThread() throws IOException {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
        }

        @Override
        public void run() {
            ThisApp app = (ThisApp) context.getApplicationContext();
            while (running) {
                synchronized (app.connectionLock) {
                    if (app.connections.size() >= gameActivity.maxPlayers - 1)
                        break;
                }
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    break;
                }
                try {
                    BtConnection connection = new BtConnection(socket);
                    synchronized (app.connectionLock) {
                        app.connections.add(connection);
                    }
                    connection.readHandler.post(new ReadDeviceName(this, connection));
                } catch (IOException e) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
        }

        public void cancel() {
            running = false;
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            // A blocked accept may not notice the close
            interrupt();
        }

        /** A client that left before giving its name is dropped. */
        public void disconnect(BluetoothSocket socket) {
            ThisApp app = (ThisApp) context.getApplicationContext();
            synchronized (app.connectionLock) {
                for (BtConnection c : app.connections) {
                    if (c.socket == socket) {
                        close(c);
                        app.connections.remove(c);
                        break;
                    }
                }
            }
        }
    }

    /** Client: connects to the chosen host, sends the player's name and waits for the start. */
    public class ConnectThread extends Thread {
        public final BluetoothGame game = BluetoothGame.this;
        public final BluetoothDevice device;
        public final String name;
        public volatile BluetoothSocket socket;
        public BtConnection connection;

        public ConnectThread(BluetoothDevice device, String name) {
            this.device = device;
            this.name = name;
        }

        @Override
        public void run() {
            // A running discovery slows the connection down
            adapter.cancelDiscovery();
            try {
                socket = device.createRfcommSocketToServiceRecord(SERVICE_UUID);
                socket.connect();
                connection = new BtConnection(socket);
                ThisApp app = (ThisApp) context.getApplicationContext();
                synchronized (app.connectionLock) {
                    if (closed) {
                        close(connection);
                        return;
                    }
                    app.connection = connection;
                }
                connection.writeHandler.post(new SendGameChoice(this, connection));
                connection.readHandler.post(new ReadHandshake(this, connection));
            } catch (IOException e) {
                disconnect(false);
            }
        }

        /**
         * The link failed or is given up. force ends the search too; otherwise the host is
         * dropped from the list and the search goes on.
         */
        public void disconnect(boolean force) {
            if (closed)
                return;
            ThisApp app = (ThisApp) context.getApplicationContext();
            synchronized (app.connectionLock) {
                if (connection != null)
                    close(connection);
                else if (socket != null)
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                if (app.connection == connection)
                    app.connection = null;
            }
            connectThread = null;
            gameActivity.surfaceView.queueEvent(new ResetConnection(gameActivity, force));
            if (!force) {
                gameActivity.handler.post(new ShowToast(gameActivity, "Lost the connection to " + DeviceNameFilter.playerNameOf(name) + "!"));
                gameActivity.surfaceView.queueEvent(new StartDiscoveryTask(game, true, false));
            }
        }
    }
}
