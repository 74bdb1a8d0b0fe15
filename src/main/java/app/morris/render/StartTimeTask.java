package app.morris.render;

/**
 * Records the selection start time and marks a result as pending.
 */
public class StartTimeTask implements Runnable {

    /**
     * Render engine reference.
     */
    public final GameScreen engine;

    /**
     * Stores the render engine reference.
     *
     * @param engine associated render engine
     */
    public StartTimeTask(GameScreen engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.renderer.selectStartTime = System.currentTimeMillis();
        engine.renderer.resultPending = true;
    }
}
