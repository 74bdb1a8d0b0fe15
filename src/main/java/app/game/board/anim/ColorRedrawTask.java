/*
 * Runnable that draws the stored column labels through the owner's renderer, passing the stored
 * column and row index arrays, three fixed values and the renderer's own labelStyle.
 */
package app.game.board.anim;

public class ColorRedrawTask implements Runnable {

	public final BoardController owner;
	public final String[] columnText;
	public final int[] vertColumns;
	public final int[] horizRows;

	public ColorRedrawTask(BoardController owner_, String[] columnText_, int[] vertColumns_, int[] horizRows_) {
		owner = owner_;
		columnText = columnText_;
		vertColumns = vertColumns_;
		horizRows = horizRows_;
	}

	@Override
	public void run() {
    	BoardRenderer anim = owner.renderer;
    	anim.drawLabels(columnText, vertColumns, horizRows, -1, -13147574, anim.labelStyle);
	}
}
