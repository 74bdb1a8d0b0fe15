/*
 * Queued by SceneLoader onto the GL thread once the renderer is ready; it sets up the scene and
 * unlocks touch.
 */
package app.game.ui;

public class SceneBuilder implements Runnable {
    public final SceneLoader loader;

    public SceneBuilder(SceneLoader loader) { this.loader = loader; }

    @Override
    public void run() {
        // Build button textures
        TableRenderer2 renderer = loader.tableView.renderer;
        // Swap in scene
        renderer.indicatorSprite = renderer.createScoreTexture();

        // Show round intro dialog
        renderer.loadRoundDialog(true, loader.showDialog);
        // With holding set, the next release in mode 1 only closes the dialog.
        loader.tableView.touchHandler.holding = true;
        loader.tableView.interactive = true;
    }
}
