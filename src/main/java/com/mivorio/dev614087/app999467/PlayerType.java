/*
 * A single-value enum; streaming is the only playback mode defined.
 */
package com.mivorio.dev614087.app999467;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
