package app.bluetooth.game;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;

/**
 * One Bluetooth link to another device: the socket, its object streams, and a read and a write
 * thread with their own loopers, so that a blocking read or write never holds the UI or GL thread.
 * The lobby makes it; the game screens use it and close it in onDestroy.
 */
public class BtConnection {

    /** What the games send: their messages and the arrays these hold (strings need no class). */
    static final List<String> MESSAGES = Arrays.asList("app.chess.render.GameMessage", "app.game.ui.GameState",
            "app.board.task.Command", "app.morris.render.Message", "[I", "[Z", "[[I", "[[[I", "[Ljava.lang.String;");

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
        input = new ObjectInputStream(socket.getInputStream()) {
            // Each class is checked by name before resolveClass loads it: the peer's stream builds
            // no other object.
            @Override
            protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
                ObjectStreamClass desc = super.readClassDescriptor();
                if (!MESSAGES.contains(desc.getName()))
                    throw new InvalidClassException(desc.getName(), "not a game message");
                return desc;
            }
        };

        HandlerThread readThread = new HandlerThread("BtConnectionRead");
        readThread.start();
        readHandler = new Handler(readThread.getLooper());

        HandlerThread writeThread = new HandlerThread("BtConnectionWrite");
        writeThread.start();
        writeHandler = new Handler(writeThread.getLooper());

        connected = true;
    }
}
