package app.visibility;

/**
 * Shared flag: true between a lifecycle's ON_START and ON_STOP.
 */
public final class VisibilityState {
    public volatile boolean visible;
}
