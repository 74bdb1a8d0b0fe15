/*
 * Captures a round as a Serializable object: the round number, the bids converted by
 * Bridge.encodeAll, and value copies of a 4x4 grid and two two-slot score arrays.
 */
package app.game.storage;

import app.game.draw.Bridge;
import java.io.Serializable;
import java.lang.reflect.Array;

public class GameSnapshot implements Serializable {
    public int[][][] bids;
    public int stage;
    public int[][] grid = (int[][]) Array.newInstance(Integer.TYPE, 4, 4);
    public int[] scoresA2 = new int[2];
    public int[] scoresB2 = new int[2];

    public GameSnapshot(int round, Bridge.Card[][][] bids, int[][] grid, int[] scoresA, int[] scoresB) {
        this.stage = round;
        this.bids = Bridge.encodeAll(bids);
        // The grid must be at least 4x4 and each score array at least two long, or the copy throws
        // ArrayIndexOutOfBoundsException; copying by value keeps later changes to the caller's
        // arrays out of the snapshot.
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                this.grid[r][c] = grid[r][c];
            }
        }
        for (int i = 0; i < 2; i++) {
            this.scoresA2[i] = scoresA[i];
            this.scoresB2[i] = scoresB[i];
        }
    }
}
