/*
 * The two play modes for an episode; the enum holds no other data.
 */
package com.mivorio.dev341420.app413745;

/** How an episode is played: streamed from its URL, or downloaded into the cache first. */
public enum PlayerType
{
    STREAM,
    DOWNLOAD
}
