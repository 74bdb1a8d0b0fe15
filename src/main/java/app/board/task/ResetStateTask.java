package app.board.task;

import app.game.core.graphics.ColorPalette;

public class ResetStateTask implements Runnable {

    public final GameHost owner;

    public ResetStateTask(GameHost gh1) {
        owner = gh1;
    }

    @Override public void run() {
        owner.controller.topLayer.color = ColorPalette.base;
        owner.controller.middleLayer.color = ColorPalette.base;
        owner.controller.bottomLayer.color = ColorPalette.base;
        // Resets all three layers and clears the selection before picking a cursor style.
        owner.controller.select(false, null,
                -1);

        // Restarting wins over a visible menu; alternateStyle applies only when not restarting and
        // the menu shows.
        if (owner.controller.restarting) {
            owner.controller.restart(false, false, null, null);
            owner.controller.cursor.style = owner.controller.defaultStyle;
        } else if (owner.controller.menu.visible) {
            owner.controller.cursor.style = owner.controller.alternateStyle;
        } else {
            owner.controller.cursor.style = owner.controller.defaultStyle;
        }
        // The cursor ends up visible in every branch.
        owner.controller.cursor.visible = true;
    }
}
