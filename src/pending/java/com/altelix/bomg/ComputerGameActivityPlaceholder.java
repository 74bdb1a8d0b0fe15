package com.altelix.bomg;

import a.b.c.h;

/**
 * Placeholder for the Backgammon game screen that issue 7 brings in next; that issue deletes this file.
 * Package-private in a file of another name, so that the compiler's exclude of the real
 * ComputerGameActivity.java does not drop it too.
 */
class ComputerGameActivity extends h {
}
