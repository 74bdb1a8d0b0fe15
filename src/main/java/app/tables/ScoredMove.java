/*
 * Pairs a move int with a mutable score; toString formats it through Notation.format with false.
 */
package app.tables;

public class ScoredMove {
    public int score;
    public int move;

    public ScoredMove(int m) {
        move = m;
    }

    @Override
    public String toString() {
        return Notation.format(move, false);
    }
}
