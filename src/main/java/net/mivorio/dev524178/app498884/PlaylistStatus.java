/*
 * Steps of a manager's work: loading (ending FRESH, STALE, NOT_FOUND, error or cancelled),
 * expanding and saving, where saving has no cancelled state.
 */
package net.mivorio.dev524178.app498884;

/**
 * What a playlist manager is doing or last did with a screen's playlist. The names are stored in
 * SharedPreferences and sent in broadcasts, so they must stay stable.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
