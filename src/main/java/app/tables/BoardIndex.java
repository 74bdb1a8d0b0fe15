/*
 * Hands out int ids from one static counter in declaration order, while static blocks push the
 * counter ahead to leave gaps, so file is 2, rank 3, diagonal 5, g1 39 and f2 64.
 */
package app.tables;

//ids handed out from a running counter; the skipped values are not used
public class BoardIndex {
    public static int counter = 2;
    final public static int file = counter++;
    final public static int rank = counter++;
    static {
        counter++;
    }
    final public static int diagonal = counter++;
    final public static int antiDiagonal = counter++;
    final public static int square = counter++;
    static {
        counter += 31;
    }
    final public static int g1 = counter++;
    static {
        counter += 8;
    }
    final public static int h1 = counter++;
    static {
        counter += 5;
    }
    final public static int f1 = counter++, g2 = counter++, h2 = counter++;
    static {
        counter += 7;
    }
    final public static int f2 = counter++;
}
