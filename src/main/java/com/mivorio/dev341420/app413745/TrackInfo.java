/*
 * Copies the five tags out of the retriever once, into final fields, so the object stays valid
 * after the retriever is released, as RemoteInfoTask does. Each value is the text extractMetadata
 * returned, year included.
 */
package com.mivorio.dev341420.app413745;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one audio file. A tag that the file does not hold is null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /** Reads the tags of the retriever's data source, which must already be set. */
    TrackInfo(final MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
