package app.board.task;

import android.os.SystemClock;

public class StartTimerTask implements Runnable {
    public final GameHost gameHost;

    public StartTimerTask(GameHost gameHost) {
        this.gameHost = gameHost;
    }

    @Override
    public void run() {
        // initialize timer
        gameHost.board.timerStart = SystemClock.uptimeMillis();
        // Raised only after timerStart holds the current uptime in milliseconds.
        gameHost.board.timerRunning = true;
        gameHost.ready = true;
    }
}
