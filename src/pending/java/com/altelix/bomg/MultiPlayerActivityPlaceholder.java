package com.altelix.bomg;

import a.b.c.h;

/**
 * Placeholder for the screen that issue 8 (the Bluetooth lobby) brings in; that issue deletes this file.
 * Package-private in a file of another name, so that the compiler's exclude of the real
 * MultiPlayerActivity.java does not drop it too.
 */
class MultiPlayerActivity extends h {
}
