/*
 * Keeps per-track cache records in an insertion-ordered LinkedHashMap and bounds it by evicting
 * the oldest record, and deleting its file, once the count passes cacheSize. Setters go through
 * edit, which creates a blank record for a new key, and most of them then call changed, which
 * notifies the status callback while the map's lock is still held. save and load share one binary
 * layout, and merge copies another map's records in.
 */
package com.mivorio.dev341420.app413745;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries, by track uri: each entry's state, cached file, pinned flag and
 * saved playback position. It holds at most cacheSize entries; past that the oldest entry is
 * dropped and its file deleted. Every change of an entry but its position is reported to statusCallback. The
 * loader, saver and updater services use it from their worker threads, so it is synchronized.
 */
public class AudioCacheMap
{
    /**
     * Told of every file dropped by eviction, with whether File.delete succeeded. It runs on the
     * thread that added the entry, inside the map's lock.
     */
    public interface DeleteListener
    {
        void onDeleted(String key, String filePath, boolean deleted);
    }

    /** The map of no cache file. Its size is 0, so it never keeps an entry. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both callbacks are read into a local before use, so another thread can set or clear them
     * without the map's lock.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheSource.StatusCallback statusCallback;

    private final int cacheSize;
    /**
     * Without the access-order flag the map keeps insertion order, so editing an existing key
     * again does not make it younger.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>()
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest)
        {
            // LinkedHashMap calls this after each put of a new key, so at most one record goes per
            // insertion. Example: with cacheSize 2, keys a, b and c are added in turn; adding c
            // makes the size 3, so a is removed and its file deleted. A record with no path, or
            // whose file is already gone, is dropped without telling the listener.
            if (size() <= cacheSize)
            {
                return false;
            }
            String path = eldest.getValue().fileName;
            if (path.length() > 0 && new File(path).exists())
            {
                boolean deleted = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                {
                    listener.onDeleted(eldest.getKey(), path, deleted);
                }
            }
            return true;
        }
    };

    /** An entry: the CacheItem, whose fileName is the cached file's path, and the position. */
    private static final class Entry extends CacheItem
    {
        int progress;
    }

    public AudioCacheMap(int cacheSize, DeleteListener deleteListener)
    {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key)
    {
        return entries.containsKey(key);
    }

    public synchronized CacheItem getItem(String key)
    {
        Entry entry = entries.get(key);
        return entry != null ? entry : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key)
    {
        return getItem(key).state;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state)
    {
        edit(key).state = state;
        changed(key);
    }

    /** Whether the file was downloaded and is kept: CacheItem.pinned. */
    public synchronized boolean isDownloaded(String key)
    {
        return getItem(key).pinned;
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        edit(key).pinned = downloaded;
        changed(key);
    }

    /** The saved playback position in milliseconds, 0 for a track the cache does not hold. */
    public synchronized int getProgress(String key)
    {
        Entry entry = entries.get(key);
        return entry != null ? entry.progress : 0;
    }

    public synchronized void setProgress(String key, int progress)
    {
        edit(key).progress = progress;
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState state)
    {
        Entry entry = edit(key);
        entry.progress = progress;
        entry.state = state;
        changed(key);
    }

    /**
     * The path of a track's cached file, empty when it has none. A CacheItem's fileName, which
     * is no key, is already that path and comes back unchanged.
     */
    public synchronized String getFilePath(String key)
    {
        Entry entry = entries.get(key);
        return entry != null ? entry.fileName : (key != null ? key : "");
    }

    public synchronized void setFilePath(String key, String path)
    {
        // A null path is stored as the empty string, which removeEldestEntry and save need, since
        // both read the path without a null check.
        edit(key).fileName = path != null ? path : "";
        changed(key);
    }

    /** A new path in the cache directory for the track's file, named after its uri. */
    public String createFilePath(String key)
    {
        // The hex hash of the whole uri keeps apart two tracks whose uris end in the same file
        // name, unless their hashes collide. The method reads no entries, so it takes no lock.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** The cache directory: the Podcasts folder of external storage. */
    public String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    /** The key of a track: its uri. */
    public String getKey(String uri)
    {
        return uri;
    }

    /** Takes in the entries of other; where both hold a track, other's entry wins. */
    public void merge(AudioCacheMap other)
    {
        List<Map.Entry<String, Entry>> added;
        // The other map's records are copied under its own lock and then added under this one. The
        // two locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other)
        {
            added = new ArrayList<>(other.entries.entrySet());
        }
        synchronized (this)
        {
            for (Map.Entry<String, Entry> entry : added)
            {
                // The same Entry objects go into both maps, so later edits through either map show
                // in the other. Each put may also evict this map's oldest record.
                entries.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the entries to a file in the app's private files. */
    public synchronized void save(Context context, String fileName) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try
        {
            // Layout: the record count, then for each record the key, the state's enum name, the
            // file path, the pinned flag and the position. load reads exactly this order, so the
            // two must change together.
            out.writeInt(entries.size());
            for (Map.Entry<String, Entry> entry : entries.entrySet())
            {
                Entry item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
            }
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Adds the entries of a file written by save. A missing file throws FileNotFoundException,
     * an unreadable one IOException.
     */
    public synchronized void load(Context context, String fileName) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try
        {
            // Records are added to whatever the map already holds, and a key in the file replaces
            // the same key in memory. If reading fails midway, the records read so far stay.
            for (int count = in.readInt(); count > 0; count--)
            {
                String key = in.readUTF();
                Entry entry = new Entry();
                // valueOf throws IllegalArgumentException for a name that is no CacheState, which
                // is rethrown as an IOException below. A file cut short throws EOFException, which
                // is already an IOException.
                entry.state = CacheItem.CacheState.valueOf(in.readUTF());
                entry.fileName = in.readUTF();
                entry.pinned = in.readBoolean();
                entry.progress = in.readInt();
                entries.put(key, entry);
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new IOException("Not a cache file: " + fileName, e);
        }
        finally
        {
            in.close();
        }
    }

    private Entry edit(String key)
    {
        Entry entry = entries.get(key);
        if (entry == null)
        {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    private void changed(String key)
    {
        CacheSource.StatusCallback callback = statusCallback;
        if (callback != null)
        {
            callback.onStatusChanged(key, getItem(key).state);
        }
    }
}
