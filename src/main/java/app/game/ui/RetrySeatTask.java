/*
 * Zeroes the seat's disconnect counter, then queues a fresh DisconnectCheck for that seat through
 * scheduleDisconnectCheck.
 */
package app.game.ui;

public class RetrySeatTask implements Runnable {
    public final DisconnectCheck check;

    public RetrySeatTask(DisconnectCheck disconnectCheck) {
        this.check = disconnectCheck;
    }

    @Override
    public void run() {
        check.board.disconnectCounts[check.seat] = 0;
        check.board.scheduleDisconnectCheck(check.seat);
    }
}
