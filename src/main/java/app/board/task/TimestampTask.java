package app.board.task;

import android.os.SystemClock;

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
        // The start is stored in uptime milliseconds before the timer is flagged as running.
        host.board.timerStart = SystemClock.uptimeMillis();
        host.board.timerRunning = true;
        host.ready = true;
    }
}
