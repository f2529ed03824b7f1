/*
 * On the worker thread, each request looks up the map that AudioCacheService holds under
 * EXTRA_FILENAME and writes it with AudioCacheMap.save. A name with no registered map produces
 * ERROR without touching any file. The service goes into the foreground in onCreate, before any
 * request is handled, and AudioCacheUpdater shares runInForeground.
 */
package com.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a file name to that file of
 * the app's private files and broadcasts SAVED, or ERROR, with the file name. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    public static final String BROADCAST_SAVED = "com.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev341420.app413745.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** Puts a cache service in the foreground, on AudioCacheService's notification channel. */
    static void runInForeground(Service service)
    {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).build();
        // Android stops a service started with startForegroundService that does not call
        // startForeground soon enough. The saver and the updater pass the same id, so they share
        // one notification.
        service.startForeground(R.id.audio_cache_notification, notification);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        // ERROR is the default, so both a missing map and a failed save end there.
        String result = BROADCAST_ERROR;
        if (map != null)
        {
            try
            {
                map.save(this, fileName);
                result = BROADCAST_SAVED;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
