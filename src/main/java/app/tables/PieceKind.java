/*
 * Numbers piece kinds from a static counter starting at 1, so pawn is 1, king 6 and promoted 8.
 */
package app.tables;

public class PieceKind {
    public static int counter = 1; // 0 is not used
    final public static int pawn = counter++;
    final public static int knight = counter++;
    final public static int bishop = counter++;
    final public static int rook = counter++;
    final public static int queen = counter++;
    final public static int king = counter++;
    final public static int passer = counter++;
    final public static int promoted = counter++;
}
