package app.board.task;

public class ToggleTask implements Runnable {

    public final GameState owner;
    public final boolean enabled;

    public ToggleTask(GameState h1, boolean b1) {
        owner = h1;
        enabled = b1;
    }

    @Override public void run() {
        // Enabled sends Command 8 with {1} and moves; disabled sends {0} and picks the next phase.
        if (enabled) {
            owner.ready = false;

            owner.send(new Command(8, null,
                    new int[] {1}));

            owner.phase = 2;
            owner.host.move(true, true, owner.current[0],
                    owner.span, owner.step, owner.offset);

            // The edge check reads offset[0] before offset[1] is advanced below.
            if (owner.offset[0] == owner.boardSize - 1)
                owner.atEdge = true;

            // E.g. span 2 and step 3 move offset[1] forward by 6.
            owner.offset[1] += owner.span * owner.step;
        } else {
            owner.send(new Command(8, null,
                    new int[] {0}));

            owner.host.view.touchEnabled = true;
            // The overlay check overrides the touch enable just set. Phases: overlay 3, menu 5,
            // paused 10, else 9.
            if (owner.host.view.overlay.visible) {
                owner.host.view.touchEnabled = false;
                owner.host.animating = true;
                owner.phase = 3;
            } else if (owner.host.view.menu.visible) {
                owner.phase = 5;
            } else if (owner.host.view.paused) {
                owner.phase = 10;
            } else {
                owner.phase = 9;
            }

            if (owner.chained)
                GameState.scheduleNext(owner);

            // Marked ready only after the phase is chosen and any next step scheduled.
            owner.ready = true;
        }
    }
}
