/*
 * Wraps a call to the host's applyCommand with the stored names and values, so the call can be
 * posted as a Runnable and run later.
 */
package app.board.task;

public class ApplyCommandTask implements Runnable {

    public final AnimationHost owner;
    public final String[] names;
    public final int[] values;

    public ApplyCommandTask(AnimationHost host, String[] names, int[] values) {
        owner = host;
        this.names = names;
        this.values = values;
    }

    @Override public void run() {
        owner.applyCommand(names, values);
    }
}
