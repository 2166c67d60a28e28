/*
 * Declares the playback mode choice; it holds no logic of its own.
 */
package com.galtetro.kamela;

/**
 * How remote tracks are played: streamed from their address, or downloaded first.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
