/*
 * Holds a score per side and 12-bit move key (move & 4095); updates add 32 times delta and decay
 * by |delta| / 324.
 */
package app.tables;

public class HistoryTable {
    public int[][] history = new int[2][64 * 64];

    public void updateHistory(int color, int move, int delta) {
        history[color][move & 4095] += delta * 32 - Math.abs(delta) * history[color][move & 4095] / 324;
    }
}
