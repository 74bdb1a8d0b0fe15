/*
 * Keeps a score per piece, square and kind; each update adds twice delta minus the old value times
 * |delta| / 324.
 */
package app.tables;

public class CounterHistoryTable {
    public int[][][] history = new int[16][64][8];

    public void updateHistory(int piece, int square, int kind, int delta) {
        history[piece][square][kind] += delta * 2 - Math.abs(delta) * history[piece][square][kind] / 324;
    }
}
