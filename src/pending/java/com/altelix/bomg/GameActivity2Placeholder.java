package com.altelix.bomg;

import a.b.c.h;

/**
 * Placeholder for the Morris Bluetooth host settings that issue 10 brings in; that issue deletes this file.
 * Package-private in a file of another name, so that the compiler's exclude of the real
 * GameActivity2.java does not drop it too. The Bluetooth lobby opens it by its class name.
 */
class GameActivity2 extends h {
}
