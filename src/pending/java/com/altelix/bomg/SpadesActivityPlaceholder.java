package com.altelix.bomg;

import a.b.c.h;

/**
 * Placeholder for the screen that issue 5 (Spades against the computer) brings in; that issue deletes this file.
 * Package-private in a file of another name, so that the compiler's exclude of the real
 * SpadesActivity.java does not drop it too.
 */
class SpadesActivity extends h {
}
