/*
 * Polls the renderer from the main-thread handler every 50 ms until it is ready, then queues one
 * SceneBuilder on the GL thread to finish loading.
 */
package app.game.ui;

public class SceneLoader implements Runnable {
    public final TableView tableView;

    public final boolean showDialog;

    public SceneLoader(TableView tableView, boolean showDialog)
    {this.tableView = tableView; this.showDialog = showDialog;}

    @Override
    public void run() {
        if (tableView.renderer.ready) {
            tableView.glView.queueEvent(new SceneBuilder(this));
        } else {
            tableView.handler.postDelayed(this, 50);
        }
    }

}
