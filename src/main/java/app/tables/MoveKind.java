/*
 * Numbers move kinds from a static counter starting at 1, so quiet is 1, castle 4, enPassant 6 and
 * evasion 8.
 */
package app.tables;

public class MoveKind {
    public static int counter = 1; // 0 is not used
    final public static int quiet = counter++;
    final public static int capture = counter++;
    final public static int promotion = counter++;
    final public static int castle = counter++;
    static {
        counter++; // 5 is not used
    }
    final public static int enPassant = counter++;
    final public static int check = counter++;
    final public static int evasion = counter++;
}
