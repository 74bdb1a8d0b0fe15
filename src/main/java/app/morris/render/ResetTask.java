package app.morris.render;

/**
 * Updates highlights on removable pieces.
 */
public class ResetTask implements Runnable {

    /**
     * Render engine reference.
     */
    public final GameScreen engine;

    /**
     * Stores the render engine reference.
     *
     * @param engine associated render engine
     */
    public ResetTask(GameScreen engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.renderer.markRemovablePieces();
        engine.awaitingInput = true;
    }

}
