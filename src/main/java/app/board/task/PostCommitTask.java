/*
 * Defers one showMessage call on the board so it can be posted as a Runnable; visible, title and
 * animated are fixed at construction and passed on unchanged.
 */
package app.board.task;

/**
 * Показывает сообщение на панели.
 */
public class PostCommitTask implements Runnable {
    public final AnimationHost host;
    public final boolean visible;
    public final String title;
    public final boolean animated;

    public PostCommitTask(AnimationHost host, boolean visible, String title, boolean animated) {
        this.host = host;
        this.visible = visible;
        this.title = title;
        this.animated = animated;
    }

    @Override
    public void run() {
        host.board.showMessage(visible, title, animated);
    }
}
