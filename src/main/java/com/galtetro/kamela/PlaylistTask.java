package com.galtetro.kamela;

/**
 * A task that works on the screen's playlist. The screen declares one and resets it when the
 * cache service disconnects.
 */
class PlaylistTask {
}
