package app.morris.render;

public class NotifyTask implements Runnable {
    public final GameSession session;
    public NotifyTask(GameSession session) { this.session = session; }
    @Override
    public void run() {
        // Only side 1 makes the player choose a piece, with candidates taken from
        // findCandidates(-1).
        if (session.playerSide == 1) {
            session.awaitingPlayer = true;
            session.candidatePieces = session.algorithm.getIndicesAt(-1);
            session.view.setAwaitingInput(true);
        } else {
            session.awaitingPlayer = false;
        }
        // Set in both branches, so input opens whatever the side.
        session.readyForInput = true;
    }
}
