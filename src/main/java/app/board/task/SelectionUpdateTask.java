/*
 * Passes a source index and its target set to the board's applySelection. It then unlocks the
 * board and marks the presenter ready, unless the call is a clear with index -1 or a null set.
 */
package app.board.task;

import java.util.Set;

/**
 * Обновляет выделение ячеек на панели.
 */
public class SelectionUpdateTask implements Runnable {

    public final AnimationHost presenter;
    public final int index;
    public final Set indices;

    public SelectionUpdateTask(AnimationHost presenter, int index, Set indices) {
        this.presenter = presenter;
        this.index = index;
        this.indices = indices;
    }

    @Override
    public void run() {
        presenter.board.applySelection(index, indices);
        if (index == -1 || indices == null) {
            return;
        }
        presenter.board.locked = false;
        presenter.ready = true;
    }
}
