package app.bluetooth.game;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * One Bluetooth link to another device: the socket, its object streams, and a read and a write
 * thread with their own loopers, so that a blocking read or write never holds the UI or GL thread.
 * The lobby makes it; the game screens use it and close it in onDestroy.
 */
public class BtConnection {

    public BluetoothSocket socket;

    public ObjectOutputStream output;
    public ObjectInputStream input;

    /** readObject() blocks here until the peer writes. */
    public Handler readHandler;
    public Handler writeHandler;

    /** True until the games give up on the peer after repeated failed reads or writes. */
    public volatile boolean connected;

    /** The peer's player name: the host reads it from the client right after connecting. */
    public String name;

    public BtConnection(BluetoothSocket socket) throws IOException {
        this.socket = socket;

        // The header is written and flushed before the peer's is read: both ends build their
        // streams at the same time, and ObjectInputStream blocks until the other header arrives.
        output = new ObjectOutputStream(socket.getOutputStream());
        output.flush();
        input = new ObjectInputStream(socket.getInputStream());

        HandlerThread readThread = new HandlerThread("BtConnectionRead");
        readThread.start();
        readHandler = new Handler(readThread.getLooper());

        HandlerThread writeThread = new HandlerThread("BtConnectionWrite");
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());

        connected = true;
    }
}
