/*
 * Serializable message passed to the peer; the constructor copies into fresh arrays only the
 * fields its type uses, leaving the others null or zero.
 */
package app.morris.render;

import java.io.Serializable;

/**
 * Serializable message exchanged over Bluetooth.
 * Type 1 carries names and values, type 2 indices, type 3 a single value.
 */
public class Message implements Serializable {

    public String[] names;

    public int[] values,
            indices;

    public int type,
            value;

    public Message(
                   int type,
                   String[] names,
                   int[] values,
                   int[] indices,
                   int value
    ) {
        int i;
        this.type = type;
        // Type 1 copies two names and two values, so both arrays must hold at least two entries;
        // Session sends its player names with capacity and population this way.
        if (type == 1) {
            this.names = new String[2];
            this.values = new int[2];
            for (i = 0; i < 2; i += 1) {
                this.names[i] = names[i];
                this.values[i] = values[i];
            }
        }
        if (type == 2) {
            this.indices = new int[2];
            for (i = 0; i < 2; i += 1) {
                this.indices[i] = indices[i];
            }
        }
        // Other types, such as the type 6 ready message Session sends, keep only the type.
        if (type == 3) {
            this.value = value;
        }
    }

}
