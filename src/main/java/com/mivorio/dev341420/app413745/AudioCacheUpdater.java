/*
 * On its worker thread, each request picks a map for the named cache file. It uses the live map
 * registered with AudioCacheService, whose status callback then sees the edits; failing that, a
 * fresh map read from the file; or an empty map when the file does not exist yet. It then sets the
 * path, the downloaded flag and the state in turn, and writes the whole map back to the file.
 */
package com.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one (SET_DOWNLOADED:
 * AUDIO_CACHE_FILENAME, KEY, PATH): the track becomes downloaded with that path, and the file is
 * saved. Uses the map registered under the file's name, else reads the file. Broadcasts SAVED,
 * or ERROR, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    public static final String BROADCAST_SAVED = "com.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app413745.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev341420.app413745.extra.KEY");
        String result = BROADCAST_SAVED;
        try
        {
            AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try
                {
                    // A missing file leaves the map empty, and save below creates the file.
                    map.load(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // A new cache file.
                }
            }
            // The path is set first, so each of the three status callbacks sees the record already
            // pointing at the downloaded file.
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev341420.app413745.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, including the file name, so the receiver
        // gets back all it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
