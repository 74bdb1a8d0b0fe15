package app.board.task;

import app.game.core.graphics.ColorPalette;

public class ApplyStateTask implements Runnable {

    public final GameHost owner;

    public ApplyStateTask(GameHost gh1) {
        owner = gh1;
    }

    /**
     * Layers, selection and stage are reset and updated before the overlay check.
     */
    @Override public void run() {
        owner.controller.frontLayer.color = ColorPalette.base;
        owner.controller.backLayer.color = ColorPalette.base;
        owner.controller.selected = -1;
        owner.controller.stage = 1;
        owner.controller.update(false);

        // While the overlay shows, only a redraw is requested; otherwise level data reloads and
        // status becomes 5.
        if (owner.controller.overlay.visible) {
            owner.view.needsRedraw = true;
        } else {
            owner.controller.load(owner.mode.levelData);
            owner.mode.status = 5;
        }
    }
}
