package app.board.task;

public class StartTimerTask implements Runnable {
    public final GameHost gameHost;

    public StartTimerTask(GameHost gameHost) {
        this.gameHost = gameHost;
    }

    @Override
    public void run() {
        // initialize timer
        gameHost.renderer.timerStart = System.currentTimeMillis();
        // Raised only after timerStart holds the current wall-clock time in milliseconds.
        gameHost.renderer.timerRunning = true;
        gameHost.animationPending = true;
    }
}
