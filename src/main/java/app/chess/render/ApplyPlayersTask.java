/*
 * Applies a player-setup message: it marks the remote side ready, takes the names from the message
 * args and the colour from its square field, then starts the view's game with the current board's
 * piece codes.
 */
package app.chess.render;

import app.tables.ChessRules;

public class ApplyPlayersTask implements Runnable {
    public final GameController controller;
    public final GameMessage message;

    public ApplyPlayersTask(GameController controller, GameMessage message) {
        this.controller = controller;
        this.message = message;
    }

    public void run() {
        controller.remoteReady = true;
        controller.playerNames = message.args;
        controller.playerColor = message.square;
        controller.renderer.startGame(controller.playerNames, controller.playerColor, ChessRules.getPieceCodes(controller.engineState));
    }
}
