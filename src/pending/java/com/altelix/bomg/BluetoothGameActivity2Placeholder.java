package com.altelix.bomg;

import a.b.c.h;

/**
 * Placeholder for the Backgammon Bluetooth game screen (host and client) that issue 12 writes;
 * that issue deletes this file. The Bluetooth lobby opens it by its class name.
 */
class BluetoothGameActivity2 extends h {
}
