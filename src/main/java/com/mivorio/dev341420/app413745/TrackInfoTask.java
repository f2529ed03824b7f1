package com.mivorio.dev341420.app413745;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: the stream statistics (Downloader) and the tags of an asset or
 * a remote file (AssetInfoTask, RemoteInfoTask). A screen keeps the running lookup in a field of
 * this type so that it can cancel it. Each lookup reports to its listener on the main thread; a
 * cancelled one reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
