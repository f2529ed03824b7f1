/*
 * An immutable value whose counters are public final fields; only the song title sits behind a
 * getter. The constructor is package-private, so instances are built inside this package or taken
 * from empty().
 */
package com.mivorio.dev341420.app413745;

/**
 * The statistics of a live stream, as its server's status page (/7.html) reports them.
 */
public class StreamStats {
    /**
     * Every counter is 0, so status reads as off the air, and the title is empty rather than null.
     */
    private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the stream is on the air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamStats(final int currentListeners, final int status, final int peakListeners, final int maxListeners,
            final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no statistics" (a failed or skipped lookup); callers
     * compare with it by reference.
     */
    public static StreamStats empty() {
        return EMPTY;
    }

    /** The title of the song on the air; never null, empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
