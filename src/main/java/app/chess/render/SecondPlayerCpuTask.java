/*
 * Hands the second side of a network game to the CPU: tags playerNames[1] with "(CPU)", queues the
 * name animation on the GL thread, clears moveStalled and waitingForRemote, then posts
 * ComputerMoveTask2 to the engine handler.
 */
package app.chess.render;

/**
* Sets second player to CPU
**/
public class SecondPlayerCpuTask implements Runnable {
    public final NetworkGameController controller;

    public SecondPlayerCpuTask(NetworkGameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.secondPlayerIsCpu = true;

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(controller.playerNames[1]).append("(CPU)");

        controller.playerNames[1] = stringBuilder.toString();

        controller.view.glView.queueEvent(new AnimationSetupTask(controller.view, controller.playerNames[1]));

        controller.moveStalled = false;
        controller.waitingForRemote = false;
        controller.handler.post(new ComputerMoveTask2(controller));
    }
}
