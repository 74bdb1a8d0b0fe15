/*
 * Checks the engine state and either ends the game with a draw or win message or posts the
 * computer's pending retry; turnReady is set on every path.
 */
package app.chess.render;

import app.tables.ChessRules;

public class GameEndChecker2 implements Runnable
{
	public final GameController game;

	@Override
	public void run()
	{
		int drawType = ChessRules.getGameEndState(game.engineState);
		// Draw codes 1 to 4 each have a message; any other nonzero code ends the game with no
		// message.
		if (drawType != 0)
		{
			game.gameEnded = true;
			if (drawType == 1)
				game.renderer.showResult(true, "Draw!", "50 Move Rule!");
			else if (drawType == 2)
				game.renderer.showResult(true, "Draw!", "Stalemate!");
			else if (drawType == 3)
				game.renderer.showResult(true, "Draw!", "This position has repeated 3 times!");
			else if (drawType == 4)
				game.renderer.showResult(true, "Draw!", "Insufficient Material to Mate!");
		}
		else if (ChessRules.isCheckmate(game.engineState))
		{
			game.gameEnded = true;
			game.renderer.showResult(true, "You Win!", null);
		}
		else if (game.retryPending)
		{
			game.handler.post(new ComputerMoveTask(game));
		}

		game.turnReady = true;
	}

	public GameEndChecker2(final GameController g)
	{
		game = g;
	}
}
