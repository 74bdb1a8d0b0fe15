/*
 * A 16 by 64 int table, all zeros when created.
 */
package app.tables;

public class IntGrid {
    public int[][] table = new int[16][64];
}
