package app.game.board;

/** What the Hearts table is waiting for, which decides what a tap does. */
public enum BoardStage {
    /** The computer seats or an animation: taps are ignored. */
    IDLE,
    /** The player picks three cards and passes them. */
    PASSING,
    /** The passed cards change hands; once they arrived a tap takes them up. */
    ROTATING,
    /** The player plays one of the allowed cards. */
    PLAYING
}
