/*
 * Serializable message whose filled fields depend on its type: type 1 copies the first two entries
 * of pair and the square, type 2 keeps only code, and any other type stores just the type.
 */
package app.chess.render;

import java.io.Serializable;

public class GameMessage
implements Serializable {

	public int type;
	public int square;
	public String[] args;
	public int errorCode;


	/**
	 * For type 1, pair must hold at least two entries; other types ignore pair.
	 */
	public GameMessage(int messageType, String[] pair, int square, int code) {
		type = messageType;
		if (messageType == 1) {
			args = new String[2];
			this.square = square;
			for (int i = 0; i < 2; ++i) {
				args[i] = pair[i];
			}
		}
		if (messageType == 2) {
			errorCode = code;
		}
	}
}
