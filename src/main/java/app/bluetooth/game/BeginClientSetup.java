/*
 * Runnable that lays out the client setup screen. It resets the layout, turns searching on and
 * records when it began, dims the search icon, and anchors the game text and player list to a
 * shared setup origin near the right edge.
 */
package app.bluetooth.game;

// Initializes the client setup screen
public class BeginClientSetup implements Runnable {
    public final GameActivity host;
    public BeginClientSetup(GameActivity h) { host = h; }

    @Override
    public void run() {
        GameActivity.GameState s = host.state;
        s.resetLayout();
        s.searching = true;
        s.searchStartTime = System.currentTimeMillis();

        s.searchIcon.color[3] = 0.4f;

        // Define text coordinates for setup screen, mirrored to the right side
        float maxSize = Math.max(s.minTextWidth, s.gameTextSprite.width);
        float padding = 0.02f;
        // The right edge is 1.0, so the text center sits half its width plus padding in from that
        // edge. With maxSize 0.4, the center is 1.0 - 0.2 - 0.02 = 0.78.
        float gameTextRight = 1.0f - maxSize / 2.0f - padding;
        float p = 0.675f;
        float gameTextCenter = -p*s.screenHeight;
        s.setupOrigin = new float[] {gameTextRight, gameTextCenter};
        // The game text sits below the center line and the player list sits above it, each offset
        // by 0.55 of its own height.
        float gameTextBottom = gameTextCenter - 0.55f*s.gameTextSprite.height;
        s.gameTextEntry = s.new DeviceEntry(s.gameTextSprite,
                new float[] {s.setupOrigin[0], gameTextBottom}, new float[] {1,1});

        float playerListCenter = gameTextCenter + 0.55f*s.playerListHeight;
        s.playerListEntry = s.new DeviceEntry(s.playerListSprite,
                new float[] {s.setupOrigin[0], playerListCenter}, new float[] {1,1});
    }
}
