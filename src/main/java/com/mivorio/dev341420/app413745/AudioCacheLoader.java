/*
 * Runs on the IntentService worker thread, one request at a time. It reads the cache file named by
 * EXTRA_FILENAME into a fresh AudioCacheMap that uses AudioCacheService's default size and has no
 * delete listener, and it registers that map under the file name only when the read succeeds. The
 * outcome then goes out as a local broadcast, so only receivers in this process hear it.
 */
package com.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into a new AudioCacheMap, registers the map
 * under the file's name with AudioCacheService and broadcasts LOADED, or FILE_NOT_FOUND or
 * ERROR. Each broadcast carries the file name and echoes the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public static final String BROADCAST_LOADED = "com.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app413745.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev341420.app413745.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = BROADCAST_LOADED;
        try
        {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.load(this, fileName);
            AudioCacheService.registerCache(fileName, map);
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so it must be caught before the general
            // case. A missing file is told apart from a damaged one, and neither case registers a
            // map.
            result = BROADCAST_FILE_NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        // LocalBroadcastManager matches categories like any IntentFilter, so receivers must list
        // CATEGORY_DEFAULT in their filter to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
