package com.mivorio.dev341420.app413745;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service
{
    public static void onPlaylistLoaded(Playlist playlist)
    {
    }

    public static void onPlaylistExpanded(Playlist playlist)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
