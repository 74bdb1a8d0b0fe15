/*
 * Holds a command type with its own copies of the caller's arrays, so later changes to those
 * arrays do not reach the command; type 1 keeps names and values, every other type keeps only
 * extra values.
 */
package app.board.task;

import java.io.Serializable;

public class Command implements Serializable {

    public int type;

    public String[] names;
    public int[] values;
    public int[] extraValues;

    public Command(int type1, String[] names1, int[] values1) {
        type = type1;
        switch (type) {
            case 1:
                // Exactly two names are copied, so names1 must hold at least two entries when type
                // is 1.
                names = new String[2];
                for (int i = 0; i < 2; i++)
                    names[i] = names1[i];

                values = new int[values1.length];
                for (int i = 0; i < values1.length; i++)
                    values[i] = values1[i];
                break;
            default:
                // A null values1 leaves extraValues null, and names1 is ignored for these types.
                if (values1 != null) {
                    extraValues = new int[values1.length];
                    for (int i = 0; i < values1.length; i++)
                        extraValues[i] = values1[i];
                }
                break;
        }
    }
}
