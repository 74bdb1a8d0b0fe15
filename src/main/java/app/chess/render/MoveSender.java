/*
 * Applies a move received from the remote player to the NetworkGameController, marked as not the
 * local player's own.
 */
package app.chess.render;

/**
* Sends move
**/
public class MoveSender implements Runnable {
    public final NetworkGameController controller;
    public final int moveEncoded;

    public MoveSender(NetworkGameController controller, int moveEncoded) {
        this.controller = controller;
        this.moveEncoded = moveEncoded;
    }

    @Override
    public void run() {
        controller.applyMove(false, moveEncoded);
    }
}
