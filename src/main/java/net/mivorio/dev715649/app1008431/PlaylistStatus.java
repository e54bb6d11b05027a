/*
 * Lists the states of a playlist's load, expand and save; since the name is what gets stored,
 * renaming a constant strands saved values.
 */
package net.mivorio.dev715649.app1008431;

/**
 * The state of a playlist manager's last load, expand or save, kept by name in preferences and in
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, ERROR_LOADING, CANCELLED_LOADING, STALE, NOT_FOUND, FRESH,
    EXPANDING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED,
    SAVING, SAVED, ERROR_SAVING
}
