/*
 * Single-value enum whose name() is what the player_type preference stores.
 */
package net.mivorio.dev524178.app498884;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType {
    STREAM
}
