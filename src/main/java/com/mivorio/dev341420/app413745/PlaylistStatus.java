/*
 * The constants fall into a loading group, an expanding group and a saving group, each with an
 * in-progress state and its outcomes. UNKNOWN stands outside them.
 */
package com.mivorio.dev341420.app413745;

/**
 * What a playlist manager last did with its playlist. The managers store it by name() and read it
 * back with valueOf(), so the names must not change.
 */
public enum PlaylistStatus
{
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
