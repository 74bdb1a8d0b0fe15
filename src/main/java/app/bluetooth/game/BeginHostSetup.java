/*
 * Runnable that prepares the host setup screen with the same text and player-list placement as the
 * client screen. It turns hosting on and records when it began, dims the host icon, and seeds six
 * pulse phases.
 */
package app.bluetooth.game;

import math.LayoutUtils;

/**
 * Initializes the host setup screen
 */
public class BeginHostSetup implements Runnable {
    public final GameActivity host;

    public BeginHostSetup(GameActivity h) { host = h; }

    @Override
    public void run() {
        GameActivity.GameState s = host.state;
        s.resetLayout();
        s.hosting = true;
        s.hostStartTime = System.currentTimeMillis();

        s.hostIcon.color[3] = 0.4f;
        // Phase j works out to (0.9 - 0.85j)/6. That gives 0.15 for j=0 and about 0.0083 for j=1,
        // and each later phase is about 0.142 lower than the one before.
        for (int j=0; j < 6; j++) {
            s.pulsePhases[j] = -j + (j + 6)*0.15f;
            s.pulsePhases[j] /= 6.0f;
        }

        // Place the game text and the player list for the setup screen
        float maxSize = Math.max(s.minTextWidth, s.gameTextSprite.width);
        float padding = 0.02f;
        float gameTextRight = LayoutUtils.offsetAfter(maxSize, 2.0f, -1.0f, padding);
        float p = 0.675f;
        float gameTextCenter = -p*s.screenHeight;
        s.setupOrigin = new float[] {gameTextRight, gameTextCenter};
        float gameTextBottom = gameTextCenter - 0.55f*s.gameTextSprite.height;
        s.gameTextEntry = s.new DeviceEntry(s.gameTextSprite,
                new float[] {s.setupOrigin[0], gameTextBottom}, new float[] {1,1});

        float playerListCenter = gameTextCenter + 0.55f*s.playerListHeight;
        s.playerListEntry = s.new DeviceEntry(s.playerListSprite,
                new float[] {s.setupOrigin[0], playerListCenter}, new float[] {1,1});
    }
}
