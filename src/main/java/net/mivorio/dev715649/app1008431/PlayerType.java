package net.mivorio.dev715649.app1008431;

/**
 * How the players play their tracks.
 */
public enum PlayerType {
    /** Tracks play from their address as they arrive. */
    STREAM
}
