/*
 * Builds the lobby's OpenGL view inside the given activity's frame and turns taps on it into
 * Bluetooth actions. The constructor makes a GLSurfaceView with GameState as its renderer, then
 * creates BluetoothGame, which registers for the system's Bluetooth broadcasts. Taps are measured
 * on the UI thread but hit-tested on the GL thread, where GameState's lists and flags are changed.
 * Steps that open system screens, such as host() and startSearch, are posted to handler, and
 * inputEnabled is cleared first so that one tap starts one request. GameState builds its sprites
 * once the surface has a size, keeps their textures in 32 slots, and redraws each frame from its
 * flags.
 */
package app.bluetooth.game;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altelix.bomg.GameActivity3;
import com.altelix.bomg.R;
import com.altelix.bomg.ThisApp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import gl.ColorPalette;
import gl.Sprite;
import gl.TextureLoader;
import math.LayoutUtils;
import util.GlUtil;

/**
 * The Bluetooth lobby of one game, drawn with OpenGL inside MultiPlayerActivity: a host icon that
 * makes this device discoverable and lists the players who join, a search icon that lists the
 * devices hosting a game, and, for the host, a Start button once a player has joined. The
 * Bluetooth work itself is BluetoothGame's; this object owns the view, its state and the touches.
 */
public class GameActivity {

    public final Activity activity;

    /** The UI thread: dialogs, toasts and starting activities. */
    public final Handler handler = new Handler();

    public final GLSurfaceView surfaceView;
    public final GameState state;
    public final BluetoothGame bluetoothGame;

    /** Read and written on the GL thread by the touches; cleared while a dialog or request is open. */
    public volatile boolean inputEnabled = true;

    public int gameIndex;

    /** The host and its clients: two for the board games, four for the card games. */
    public final int maxPlayers;

    public GameActivity(Activity activity, int gameIndex) {
        this.activity = activity;
        this.gameIndex = gameIndex;
        // Indexes 1 and 2 give 4 and every other index gives 2; AcceptThread stops accepting at
        // maxPlayers - 1 links, so a host takes 3 clients or 1.
        maxPlayers = (gameIndex == 1 || gameIndex == 2) ? 4 : 2;

        FrameLayout gameLayout = activity.findViewById(R.id.gameFrameLayout);

        surfaceView = new GLSurfaceView(activity);
        surfaceView.setEGLContextClientVersion(2);
        state = new GameState(this);
        surfaceView.setRenderer(state);
        // The sprites are built only once, behind initialized, so the EGL context that holds their
        // textures is asked to survive a pause.
        surfaceView.setPreserveEGLContextOnPause(true);
        // The frame's earlier content is replaced, so only this surface receives the lobby's
        // touches.
        gameLayout.removeAllViews();
        gameLayout.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        surfaceView.setOnTouchListener(new LobbyTouchListener());

        // Last, because BluetoothGame reads activity and gameIndex here, and its receiver queues
        // events on surfaceView as soon as it is registered.
        bluetoothGame = new BluetoothGame(this, GlUtil.getPlayerName(activity));
    }

    /**
     * Ends the search: discovery off, the found devices dropped and the search icon back to full
     * colour. GL thread.
     */
    public void stopSearch() {
        // Cleared first so the next frame stops drawing the search pulse and taps no longer reach
        // the device entries.
        state.searching = false;
        bluetoothGame.adapter.cancelDiscovery();
        state.searchIcon.color[3] = 1.0f;
        // Each sprite's texture slot is freed before the list is dropped; otherwise the slots
        // would stay taken.
        for (GameState.DeviceEntry e : state.discovered)
            state.removeSprite(e.sprite);
        state.discovered.clear();
    }

    /**
     * A released tap acts on what is under it; the hit tests and the lobby state live on the GL
     * thread, so the whole decision runs there.
     */
    public class LobbyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event == null)
                return false;
            // Down and move events are still consumed so the view keeps delivering the gesture;
            // only the release acts.
            if (event.getActionMasked() != MotionEvent.ACTION_UP)
                return true;

            final float x = LayoutUtils.toNormalized(event.getX(), surfaceView.getWidth(), 2, 1);
            // Screen y grows downward, so it is negated, then scaled by screenHeight to match the
            // sprite positions, whose y runs from -screenHeight to screenHeight in
            // projectionMatrix.
            final float y = -LayoutUtils.toNormalized(event.getY(), surfaceView.getHeight(), 2, 1) * state.screenHeight;

            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // The icons are null until onSurfaceChanged has run, and a tap while a system
                    // request or dialog covers the lobby must not start another.
                    if (!inputEnabled || !state.initialized)
                        return;
                    final GameState s = state;

                    if (s.hostIcon.isTouched(x, y)) {
                        // Hosting starts only from the start layout or from a search, never
                        // while already hosting or joining a host
                        if (bluetoothGame.acceptThread == null && s.chosenEntry == null) {
                            // Cleared here, before the post, so a second tap queued meanwhile is
                            // ignored; startHosting and the result callbacks set it again.
                            inputEnabled = false;
                            if (s.searching)
                                stopSearch();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted because host() starts a permission request or an
                                    // activity, which BluetoothGame expects on the UI thread.
                                    bluetoothGame.host();
                                }
                            });
                        }
                    } else if (s.searchIcon.isTouched(x, y)) {
                        if (!s.searching && s.chosenEntry == null) {
                            inputEnabled = false;
                            // Leaving a hosting session for a search first ends the accept thread
                            // and gives back the adapter's name.
                            if (bluetoothGame.acceptThread != null)
                                bluetoothGame.stopHosting();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    bluetoothGame.startSearch(false);
                                }
                            });
                        }
                    } else if (s.ready && s.startButton.isTouched(x, y)) {
                        inputEnabled = false;
                        // startGame posts the start message to each link's write thread, and
                        // launchGame posts the screen change to the UI thread, so nothing here
                        // blocks the GL thread.
                        bluetoothGame.startGame();
                    } else if (s.searching && s.chosenEntry == null) {
                        for (GameState.DeviceEntry e : s.discovered) {
                            if (e.isTouched(x, y)) {
                                inputEnabled = false;
                                // The digit after the prefix: "OMG-4-Ann" gives 4; the receiver
                                // lists only names that pass DeviceNameFilter.isValid, so the
                                // digit is there.
                                int ownerIndex = DeviceNameFilter.gameIndexOf(e.name);
                                if (ownerIndex == gameIndex) {
                                    GameState.selectEntry(s, e);
                                    // ConnectThread is an inner class of BluetoothGame, so it is
                                    // built through that instance.
                                    bluetoothGame.connectThread = bluetoothGame.new ConnectThread(e.device, e.name);
                                    bluetoothGame.connectThread.start();
                                } else
                                    handler.post(new DifferentGameDialog(GameActivity.this, ownerIndex, e));
                                // One entry acts per tap, even where two entries overlap.
                                break;
                            }
                        }
                    }
                }
            });
            return true;
        }
    }

    /**
     * What the lobby shows, and its renderer. Lists and flags are changed on the GL thread only
     * (the Bluetooth threads queue their changes there).
     */
    public static class GameState implements GLSurfaceView.Renderer {

        public final GameActivity host;

        /**
         * Volatile because the touch runnables, the renderer and the Bluetooth tasks all read
         * them.
         */
        public volatile boolean searching, hosting, ready;

        /** Hosts found by the search (at most five), and the players who joined this host. */
        public final List<DeviceEntry> discovered = new ArrayList<DeviceEntry>();
        public final List<DeviceEntry> players = new ArrayList<DeviceEntry>();

        public final ListState listState = new ListState();

        public float textSize = 20;
        public int textColor = Color.WHITE;
        public int textStyle = Typeface.BOLD;

        /** The places of the three player entries, under the icons. */
        public final float[][] slotPositions = new float[3][2];

        /**
         * searchStartTime sets the phase of the search pulse; a search starting resets the pulse
         * to its small size.
         */
        public long searchStartTime, hostStartTime;
        public long lastFrameTime;

        public DeviceEntry background, title, hostIcon, searchIcon, startButton;

        /** The host icon's six rings; each runs from 0 to 1 and is drawn only meanwhile. */
        public final float[] pulsePhases = new float[6];

        public float minTextWidth = 0.5f;
        public Sprite gameTextSprite, playerListSprite;
        public float playerListHeight;

        /** The top y of the view: height / width. */
        public float screenHeight = 1;

        public float[] setupOrigin;
        public DeviceEntry gameTextEntry, playerListEntry, chosenEntry, lastEntry;

        public boolean initialized = false;

        public int screenWidth;

        public final float[] projectionMatrix = new float[16];
        public final float[] mvpMatrix = new float[16];
        public int shaderProgram, matrixUniform, colorUniform, textureUniform, positionAttrib, texCoordAttrib;

        /**
         * A sprite's textureId is its slot index here, not a GL name; the GL name sits in
         * textureIds at that index.
         */
        public final boolean[] textureSlotsFree = new boolean[32];
        public final int[] textureIds = new int[32];

        public GameState(GameActivity host) {
            this.host = host;
            ThisApp app = (ThisApp) host.activity.getApplicationContext();
            screenWidth = app.screenSize[0];
            // A 1080 x 2340 screen gives 2340 / 1080 = 2.1667.
            screenHeight = (float) app.screenSize[1] / screenWidth;
            // x runs from -1 to 1 and y from -screenHeight to screenHeight, so one unit has the
            // same length across and up and sprites keep their proportions.
            Matrix.orthoM(projectionMatrix, 0, -1f, 1f, -screenHeight, screenHeight, -1f, 1f);
            for (int i = 0; i < textureSlotsFree.length; i++)
                textureSlotsFree[i] = true;
        }

        public static class ListState {
            /** Set when a player joins; the next frame decides whether Start shows. */
            public boolean changed;
        }

        /** A sprite at a place: the icons, the texts and the device entries. */
        public class DeviceEntry {
            public Sprite sprite;
            public float[] position;
            public float[] scale;
            public float[] color = {1, 1, 1, 1};
            public int slot;
            public BluetoothDevice device;
            public String name;

            /**
             * The position and scale arrays are kept as given, so callers hand each entry its own
             * arrays; listPosition builds a new one on each call.
             */
            public DeviceEntry(Sprite sprite, float[] position, float[] scale) {
                this.sprite = sprite;
                this.position = position;
                this.scale = scale;
            }

            /**
             * A box test against half the drawn size: a 0.6-wide icon at x -0.45 with scale 1
             * takes x between -0.75 and -0.15.
             */
            public boolean isTouched(float x, float y) {
                return Math.abs(x - position[0]) < sprite.width * scale[0] / 2
                        && Math.abs(y - position[1]) < sprite.height * scale[1] / 2;
            }
        }

        /** The joining client's choice: the other hosts go, the chosen one is marked. */
        public static void selectEntry(GameState s, DeviceEntry entry) {
            for (DeviceEntry e : s.discovered)
                if (e != entry)
                    s.removeSprite(e.sprite);
            s.discovered.clear();
            // The chosen host keeps its slot, so it stays on the line where it was tapped.
            s.discovered.add(entry);
            entry.color = ColorPalette.SELECTED;
            s.chosenEntry = entry;
            // Ends the pulse and blocks taps on other entries while the connection is made.
            s.searching = false;
            s.setGameText();
        }

        /** Lists a host found by the search, under its player's name. */
        public void addDiscovered(BluetoothDevice device, String name) {
            // The lowest line no other entry holds
            int slot = 0;
            // The scan restarts at the front whenever slot is taken: slots 0, 2 and 1 move it from
            // 0 to 1, to 2, to 3, and 3 is used.
            for (int j = 0; j < discovered.size(); j++) {
                if (discovered.get(j).slot == slot) {
                    slot++;
                    // Set to -1 because the loop's increment brings it back to 0.
                    j = -1;
                }
            }
            // Only the player's part of the name is shown: "OMG-4-Ann" shows "Ann".
            Sprite text = createText(DeviceNameFilter.playerNameOf(name), textSize, textColor, textStyle);
            DeviceEntry entry = new DeviceEntry(text, listPosition(slot), new float[]{1, 1});
            entry.slot = slot;
            entry.device = device;
            entry.name = name;
            discovered.add(entry);
        }

        /** The i-th line of the list under the icons. */
        public float[] listPosition(int i) {
            return new float[]{0, 0.05f * screenHeight - i * 0.16f};
        }

        /** Back to the start layout: both icons free, no list. */
        public void resetLayout() {
            hosting = false;
            searching = false;
            ready = false;
            hostIcon.color[3] = 1.0f;
            searchIcon.color[3] = 1.0f;
            // Sprites are removed before the lists are cleared so their texture slots come free.
            for (DeviceEntry e : discovered)
                removeSprite(e.sprite);
            discovered.clear();
            for (DeviceEntry e : players)
                removeSprite(e.sprite);
            players.clear();
            if (lastEntry != null)
                removeSprite(lastEntry.sprite);
            lastEntry = null;
            chosenEntry = null;
            // Only the entries are dropped; gameTextSprite keeps its texture and setGameText frees
            // it when it makes the next one.
            gameTextEntry = null;
            playerListEntry = null;
        }

        /** The game line of the setup layout, again when the client takes the host's game. */
        public void setGameText() {
            // The old texture slot is freed first, so repeated calls do not use up the 32 slots.
            if (gameTextSprite != null)
                removeSprite(gameTextSprite);
            gameTextSprite = createText("Game: " + GameActivity3.getGameName(host.gameIndex), textSize, textColor, textStyle);
            // An entry already on screen is pointed at the new sprite so the next frame shows the
            // new name.
            if (gameTextEntry != null)
                gameTextEntry.sprite = gameTextSprite;
        }

        public Sprite createText(String text, float size, int color, int style) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Sizes are given for a 360-pixel-wide screen: size 20 on a 1080-pixel screen is 60
            // pixels.
            paint.setTextSize(size * screenWidth / 360f);
            paint.setColor(color);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, style));
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // At least 1 pixel each way, since Bitmap.createBitmap takes no zero size; an empty
            // string still gives a 1 x 1 bitmap.
            int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
            int height = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The baseline goes at -ascent, so the tallest glyphs start at the bitmap's top row.
            new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
            // The view is 2 units wide, so pixels become units by 2 / screenWidth: 270 pixels on a
            // 1080-pixel screen are 0.5.
            return createSprite(bitmap, width * 2f / screenWidth);
        }

        /** Frees the sprite's texture slot; a sprite already freed is left alone. */
        public void removeSprite(Sprite sprite) {
            // textureId -1 marks a freed sprite, so a second removal does nothing.
            if (sprite == null || sprite.textureId < 0)
                return;
            // The offset picks the GL name stored at the sprite's slot.
            GLES20.glDeleteTextures(1, textureIds, sprite.textureId);
            textureSlotsFree[sprite.textureId] = true;
            sprite.textureId = -1;
        }

        /**
         * The first free slot in index order, or -1 once all 32 are taken.
         */
        public int allocateTextureSlot() {
            for (int i = 0; i < textureSlotsFree.length; i++) {
                if (textureSlotsFree[i]) {
                    textureSlotsFree[i] = false;
                    return i;
                }
            }
            return -1;
        }

        /** A quad of the given width in the bitmap's proportions, centred on its origin. */
        public Sprite createSprite(Bitmap bitmap, float width) {
            Sprite sprite = new Sprite();
            sprite.width = width;
            // The bitmap's proportions are kept: a 200 x 100 bitmap at width 0.6 gets height 0.3.
            sprite.height = width * bitmap.getHeight() / bitmap.getWidth();
            float w = sprite.width / 2, h = sprite.height / 2;
            // Two triangles of x, y, u, v; v is 1 at the bottom because bitmap rows run from the
            // top down.
            float[] data = {
                    -w, -h, 0f, 1f,
                    w, -h, 1f, 1f,
                    w, h, 1f, 0f,
                    -w, -h, 0f, 1f,
                    w, h, 1f, 0f,
                    -w, h, 0f, 0f
            };
            // Six vertices of four floats of four bytes: 96 bytes.
            sprite.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), data);
            sprite.textureId = allocateTextureSlot();
            textureIds[sprite.textureId] = TextureLoader.loadTexture(bitmap, sprite.textureId);
            // The bitmap is not used again once its texture has been loaded.
            bitmap.recycle();
            return sprite;
        }

        public Sprite loadSprite(AssetManager assets, String file, float width) throws IOException {
            InputStream in = assets.open(file);
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The asset is decoded at its own pixel size, without density scaling.
                options.inScaled = false;
                return createSprite(BitmapFactory.decodeStream(in, null, options), width);
            } finally {
                in.close();
            }
        }

        /** A bar across the top with the words centred. */
        public Sprite createTitle(String text) {
            Bitmap words = GlUtil.createTextBitmap(text, 24, Color.WHITE, Color.TRANSPARENT, Bitmap.Config.ARGB_8888, screenWidth);
            // Twice the words' height, with the words drawn half a height down, so they sit
            // centred in the bar.
            Bitmap bitmap = Bitmap.createBitmap(screenWidth, words.getHeight() * 2, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF495252);
            canvas.drawBitmap(words, (screenWidth - words.getWidth()) / 2f, words.getHeight() / 2f, null);
            words.recycle();
            // Width 2 spans the whole view.
            return createSprite(bitmap, 2);
        }

        @Override
        public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
            // The fragment shader multiplies the texture by u_Color, so a colour's fourth value
            // fades a sprite, as the icons' alpha and the pulse rings use.
            shaderProgram = LayoutUtils.createProgram(
                    ColorPalette.CLEAR[0], ColorPalette.CLEAR[1], ColorPalette.CLEAR[2], ColorPalette.CLEAR[3],
                    GLES20.GL_CULL_FACE, GLES20.GL_DEPTH_TEST, GLES20.GL_BLEND,
                    GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                    "uniform mat4 u_Matrix;\nattribute vec4 a_Position;\nattribute vec2 a_TextureCoordinates;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    v_TextureCoordinates = a_TextureCoordinates;\n    gl_Position = u_Matrix * a_Position;\n}",
                    "precision mediump float;\nuniform sampler2D u_TextureUnit;\nuniform vec4 u_Color;\nvarying vec2 v_TextureCoordinates;\nvoid main() {\n    gl_FragColor = texture2D(u_TextureUnit, v_TextureCoordinates) * u_Color;\n}");
            // The locations are looked up once and reused by draw.
            matrixUniform = GLES20.glGetUniformLocation(shaderProgram, "u_Matrix");
            colorUniform = GLES20.glGetUniformLocation(shaderProgram, "u_Color");
            textureUniform = GLES20.glGetUniformLocation(shaderProgram, "u_TextureUnit");
            positionAttrib = GLES20.glGetAttribLocation(shaderProgram, "a_Position");
            texCoordAttrib = GLES20.glGetAttribLocation(shaderProgram, "a_TextureCoordinates");
        }

        @Override
        public void onSurfaceChanged(GL10 glUnused, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            // A later size change only resets the viewport; the sprites were made for the size the
            // constructor read.
            if (initialized)
                return;

            AssetManager assets = host.activity.getAssets();
            try {
                Sprite wood = loadSprite(assets, "common/wooden-background.jpg", 2);
                // Stretched over the whole view whatever the picture's proportions
                wood.height = 2 * screenHeight;
                float h = screenHeight;
                wood.vertices = LayoutUtils.toFloatBuffer(ByteBuffer.allocateDirect(96), new float[]{
                        -1f, -h, 0f, 1f, 1f, -h, 1f, 1f, 1f, h, 1f, 0f,
                        -1f, -h, 0f, 1f, 1f, h, 1f, 0f, -1f, h, 0f, 0f});
                background = new DeviceEntry(wood, new float[]{0, 0}, new float[]{1, 1});
                hostIcon = new DeviceEntry(loadSprite(assets, "bluetooth/host-button.png", 0.6f),
                        new float[]{-0.45f, 0.45f * screenHeight}, new float[]{1, 1});
                searchIcon = new DeviceEntry(loadSprite(assets, "bluetooth/search-button.png", 0.6f),
                        new float[]{0.45f, 0.45f * screenHeight}, new float[]{1, 1});
                startButton = new DeviceEntry(loadSprite(assets, "common/start-button.png", 0.6f),
                        new float[]{0.5f, -0.675f * screenHeight}, new float[]{1, 1});
            } catch (IOException ignored) {
            }

            Sprite titleSprite = createTitle("Multi Player");
            // Centred at screenHeight minus half its height, so its top edge meets the view's top.
            title = new DeviceEntry(titleSprite, new float[]{0, screenHeight - titleSprite.height / 2}, new float[]{1, 1});

            setGameText();
            playerListSprite = createText("Players:", textSize, textColor, textStyle);
            playerListHeight = playerListSprite.height;
            for (int i = 0; i < slotPositions.length; i++)
                slotPositions[i] = listPosition(i);

            // Reset so the first frame's elapsed time does not include the loading.
            lastFrameTime = System.currentTimeMillis();
            // Set last: taps wait for it, and every sprite drawn each frame exists by then.
            initialized = true;
        }

        @Override
        public void onDrawFrame(GL10 glUnused) {
            long now = System.currentTimeMillis();
            // Measured in units of 1.5 seconds: a 16 ms frame adds about 0.0107 to each ring's
            // phase, so a ring takes 1.5 seconds.
            float elapsed = (now - lastFrameTime) / 1500f;
            lastFrameTime = now;

            if (listState.changed) {
                listState.changed = false;
                // Handled here because the player list is changed on the GL thread, so the Start
                // button shows once at least one player has joined.
                ready = !players.isEmpty();
            }

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Drawn from back to front, so later sprites cover earlier ones.
            draw(background, background.color, 1);
            draw(title, title.color, 1);

            draw(hostIcon, hostIcon.color, 1);
            if (hosting) {
                // Rings spread from the host icon while others can find this device
                for (int j = 0; j < pulsePhases.length; j++) {
                    pulsePhases[j] += elapsed;
                    // Wraps the phase: 1.2 becomes 0.2.
                    if (pulsePhases[j] > 1)
                        pulsePhases[j] -= 1;
                    if (pulsePhases[j] >= 0)
                        draw(hostIcon, new float[]{1, 1, 1, 0.4f * (1 - pulsePhases[j])}, 1 + 0.6f * pulsePhases[j]);
                }
            }
            draw(searchIcon, searchIcon.color, 1);
            if (searching) {
                // Taken from the wall clock instead of elapsed: 750 ms after the search began
                // gives phase 0.5.
                float phase = ((now - searchStartTime) % 1500) / 1500f;
                draw(searchIcon, new float[]{1, 1, 1, 0.4f * (1 - phase)}, 1 + 0.6f * phase);
            }

            if (gameTextEntry != null)
                draw(gameTextEntry, gameTextEntry.color, 1);
            if (playerListEntry != null)
                draw(playerListEntry, playerListEntry.color, 1);
            for (DeviceEntry e : players)
                draw(e, e.color, 1);
            for (DeviceEntry e : discovered)
                draw(e, e.color, 1);
            if (ready)
                draw(startButton, startButton.color, 1);
        }

        public void draw(DeviceEntry entry, float[] color, float scale) {
            Sprite sprite = entry.sprite;
            // A sprite whose texture was freed, or never made, is skipped.
            if (sprite == null || sprite.textureId < 0)
                return;
            GLES20.glUseProgram(shaderProgram);
            // The translation's result goes to mvpMatrix, so each call starts again from
            // projectionMatrix and no earlier draw's transform carries over.
            Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, entry.position[0], entry.position[1], 0);
            Matrix.scaleM(mvpMatrix, 0, entry.scale[0] * scale, entry.scale[1] * scale, 1);
            GLES20.glUniformMatrix4fv(matrixUniform, 1, false, mvpMatrix, 0);
            GlUtil.bindVertexAttributes(sprite.vertices, positionAttrib, texCoordAttrib);
            TextureLoader.bindTexture(textureUniform, textureIds, sprite.textureId);
            GLES20.glUniform4fv(colorUniform, 1, color, 0);
            // Six vertices: the two triangles built in createSprite.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
    }
}
