/*
 * Lists each stage of a playlist job (loading, expanding or saving) with its running, done, error
 * and cancelled outcomes, plus UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.mivorio.dev614087.app999467;

/**
 * State of a playlist manager's last job. The playlist managers store it with name() in their
 * preferences and read it back with valueOf(), so the constant names must stay as they are.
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
