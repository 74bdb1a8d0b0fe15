/*
 * Runnable, queued on the GL thread, that decides whether the table is idle enough to show the
 * disconnect dialog for a seat. It posts a DisconnectDialogTask only when substitution is enabled,
 * the renderer surface is ready, all four startPositions lists are empty, no trick timer runs, and
 * lastPlayFrom and fromPositions are null. In every other case it posts a RetrySeatTask, which
 * schedules a new check. Either task goes to the main handler after 800 ms.
 */
package app.game.ui;

public class DisconnectCheck implements Runnable {

    public final int seat;
    public final boolean offerSubstitute;
    public final GameBoardView board;

    public DisconnectCheck(GameBoardView board, int seat, boolean offerSubstitute) {
        this.board = board;
        this.seat = seat;
        this.offerSubstitute = offerSubstitute;
    }

    @Override
    public void run() {
        if (board.substitutionEnabled) {
            boolean animationsClear = board.renderer.surfaceReady;
            if (animationsClear) {
                for (int i = 0; i < 4; i++) {
                    if (!board.renderer.startPositions.get(i).isEmpty()) {
                        animationsClear = false;
                        break;
                    }
                }
                if (board.renderer.trickTimerRunning || board.renderer.lastPlayFrom != null || board.renderer.fromPositions != null) {
                    animationsClear = false;
                }
            }
            if (animationsClear) {
                board.mainHandler.postDelayed(new DisconnectDialogTask(this), 800);
                return;
            }

        }
        board.mainHandler.postDelayed(new RetrySeatTask(this), 800);
    }

}
