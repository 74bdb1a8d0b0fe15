/*
 * Runnable that defers a move to whichever thread runs it, calling game.makeMove with false and
 * the stored move index.
 */
package app.chess.render;

public class MoveRunnable implements Runnable {
    public final GameController game;
    public final int moveIndex;

    public MoveRunnable(GameController game, int moveIndex) {
        this.game = game;
        this.moveIndex = moveIndex;
    }

    @Override
    public void run() {
        game.makeMove(false, moveIndex);
    }
}
