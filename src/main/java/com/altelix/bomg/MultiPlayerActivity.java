package com.altelix.bomg;

import android.app.Activity;

import android.content.Intent;
import android.os.Bundle;

import app.bluetooth.game.GameActivity;
import util.GlUtil;

/**
 * The Bluetooth lobby's screen for the game picked on the mode screen. The lobby itself is
 * app.bluetooth.game.GameActivity; this activity hands it the system's answers and its life
 * cycle. A player without a name is sent to NameEntryActivity first, once.
 */
public class MultiPlayerActivity extends Activity {

    public GameActivity game;
    public int gameIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameIndex = getIntent().getIntExtra("SELECTED_GAME_INDEX", 0);

        // The name is what the other devices list this player under
        if (GlUtil.getPlayerName(this) == null) {
            Intent intent = new Intent(this, NameEntryActivity.class);
            intent.putExtra("SELECTED_GAME_INDEX", gameIndex);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_game);
        game = new GameActivity(this, gameIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (game != null)
            game.bluetoothGame.onActivityResult(requestCode, resultCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (game != null)
            game.bluetoothGame.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onPause() {
        if (game != null) {
            game.surfaceView.onPause();
            // A system request pauses the lobby too; the search goes on behind it
            if (!game.bluetoothGame.waiting) {
                game.bluetoothGame.discoveryPaused = true;
                game.bluetoothGame.adapter.cancelDiscovery();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (game != null) {
            game.surfaceView.onResume();
            if (game.bluetoothGame.discoveryPaused) {
                game.bluetoothGame.discoveryPaused = false;
                game.surfaceView.queueEvent(new app.bluetooth.game.StartDiscoveryTask(game.bluetoothGame, true, false));
            }
        }
    }

    @Override
    public void onDestroy() {
        if (game != null)
            game.bluetoothGame.close();
        super.onDestroy();
    }
}
