package app.board.task;

/**
 * Запоминает время старта таймера на панели и отмечает его запуск.
 */
public class TimestampTask implements Runnable {

    public final AnimationHost host;

    public TimestampTask(AnimationHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        // The start is stored in wall-clock milliseconds before the timer is flagged as running.
        host.board.timerStart = System.currentTimeMillis();
        host.board.timerRunning = true;
        host.finished = true;
    }
}
