package com.altelix.bomg;

import a.b.c.h;

/**
 * Placeholder for the Chess Bluetooth host settings that issue 9 brings in; that issue deletes this file.
 * Package-private in a file of another name, so that the compiler's exclude of the real
 * ChessGameActivity.java does not drop it too. The Bluetooth lobby opens it by its class name.
 */
class ChessGameActivity extends h {
}
