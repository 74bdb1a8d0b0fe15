package com.altelix.bomg;

import a.b.c.h;

/**
 * Placeholder for the Hearts game screen, until issue 6 (Hearts against the computer) brings the
 * real one in and deletes this file. Package-private in a file of another name, so that the
 * compiler's exclude of the real LevelGameActivity.java does not drop it too.
 */
class LevelGameActivity extends h {
}
