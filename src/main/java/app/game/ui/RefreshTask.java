/*
 * Queues a reset and then the next round on the owner's handler, in that order.
 */
package app.game.ui;

public class RefreshTask implements Runnable {
    public final GameController owner;
    public RefreshTask(GameController owner) { this.owner = owner; }

    @Override
    public void run() {
        owner.handler.post(new ResetTask2(owner));

        owner.handler.post(new NextRoundTask(owner));
    }
}
