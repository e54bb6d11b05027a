package net.mivorio.dev715649.app1008431;

/**
 * Stand-in for the ad service's configuration: only the ad slots that the screens name.
 */
public final class AdConfig {
    public enum AdSlot {
        BANNER
    }
}
