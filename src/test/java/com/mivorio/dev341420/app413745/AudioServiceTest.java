/*
 * Tests AudioService and SetRingtoneService directly, without a screen. Intents go straight to
 * onStartCommand or onHandleIntent, and the main looper is drained after each so posted work and
 * local broadcasts complete before the assertions. A three-track playlist (one bundled asset and
 * two remote URLs) is built fresh for each test. Every state, error and ringtone broadcast is
 * recorded as a short string, and the tests compare the order of those strings.
 */
package com.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Action prefix of the playlist manager named in play intents; its LOAD action and its
     * PLAYLIST_NOT_LOADED broadcast are built from it.
     */
    private static final String PREFIX = "com.mivorio.dev341420.app413745.Test.PlaylistManager.";

    private final Application context = RuntimeEnvironment.getApplication();
    /** Every local broadcast received, as "action" or "action=extra". */
    private final List<String> broadcasts = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp()
    {
        // Every track lasts one second and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addAction(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Matches broadcasts sent with the default category as well as those sent with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                // The state extra wins; otherwise the error message is used, and that may be
                // absent too.
                String extra = intent.hasExtra(AudioService.EXTRA_STATE) ? intent.getStringExtra(AudioService.EXTRA_STATE)
                        : intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                // The greedy pattern strips everything up to the last dot. An action ending in
                // .STATE_CHANGED with state Playing is recorded as STATE_CHANGED=Playing, and one
                // with no extra as the bare name.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + (extra != null ? "=" + extra : ""));
            }
        }, filter);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test");
        // The asset track silence.wav is looked up under this folder.
        builder.folder = "sounds";
        playlist = builder.addTracks(new String[] {"silence.wav", "http://localhost/b.mp3", "http://localhost/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"ASSET", "REMOTE", "REMOTE"}).build();
        service = Robolectric.setupService(AudioService.class);
    }

    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index means the intent carries no track index.
        if (trackIndex >= 0)
        {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Draining the main looper completes the state changes and broadcasts that the command
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseAndStopOfABundledTrackChangeAndBroadcastTheState()
    {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals("silence.wav", service.getCurrentItem().uri);
        assertEquals("A", service.getNowPlayingText());
        // The 1000 comes from the media-info provider in the setup.
        assertEquals(1000, service.getDuration());
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
        assertEquals(Arrays.asList("STATE_CHANGED=Preparing", "STATE_CHANGED=Playing", "STATE_CHANGED=Paused",
                "STATE_CHANGED=Stopped"), broadcasts);
    }

    @Test
    public void aTrackDownloadedIntoTheActiveCachePlaysFromItsFile()
    {
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // In this map b.mp3 is downloaded to a local path; the map is registered under
        // audio_cache.dat.
        cache.setFilePath("http://localhost/b.mp3", "/cache/b.mp3");
        cache.setDownloaded("http://localhost/b.mp3", true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try
        {
            service.setPlaylist(playlist);
            send(service.getPlayAction(), 1);
            // Cache use is still off, so the same track streams.
            assertTrue(service.isStreaming());
            service.setUseCache(true);
            send(service.getStopAction(), -1);
            // With the cache switched on, replaying the track plays it from the cached file.
            send(service.getPlayAction(), 1);
            assertTrue(service.isLocalPlayback());
        }
        finally
        {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    private void playToTheEnd(Playlist.RepeatMode repeatMode, int trackIndex)
    {
        service.setRepeatMode(repeatMode);
        send(service.getPlayAction(), trackIndex);
        // 1500 ms of looper time passes the end of the one-second track, so its completion runs
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void theEndOfATrackPlaysTheNextOneByTheRepeatMode()
    {
        service.setPlaylist(playlist);
        // ALL_TRACKS wraps from the last track, index 2, to index 0 and keeps playing.
        playToTheEnd(Playlist.RepeatMode.ALL_TRACKS, 2);
        assertEquals(0, service.currentTrackIndex);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // ONE_TRACK replays track 1.
        playToTheEnd(Playlist.RepeatMode.ONE_TRACK, 1);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // OFF stops at the last track without moving.
        playToTheEnd(Playlist.RepeatMode.OFF, 2);
        assertEquals(2, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    private Intent playIntent(String playlistId, int trackIndex)
    {
        Intent load = new Intent(PREFIX + "action.LOAD").setClassName(context, PREFIX + "Manager");
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlistId);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, PREFIX);
        intent.putExtra(AudioService.EXTRA_TITLE, "Bee");
        // The load intents are all equal, so the track index serves as the request code to keep
        // the PendingIntents for different indexes distinct.
        intent.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, trackIndex, load, PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    @Test
    public void aPlayWithoutItsPlaylistLoadsItAndPlaysOnceTheManagerHandsItOver() throws Exception
    {
        // No playlist is set, so the service fires the load PendingIntent, which shows up as the
        // manager's LOAD start.
        service.onStartCommand(playIntent("test", 1), 0, 1);
        assertEquals(PREFIX + "action.LOAD", shadowOf(context).getNextStartedService().getAction());
        // The title extra is shown while the playlist loads.
        assertEquals("Bee", service.getNowPlayingText());
        // The playlist is handed over from another thread; the play completes only after the main
        // looper is drained.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(playlist));
        manager.start();
        manager.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(playlist, service.getPlaylist());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // Another playlist that fails to load ends the wait with an error.
        broadcasts.clear();
        // The second request waits for the playlist "other" to load.
        service.onStartCommand(playIntent("other", 0), 0, 2);
        assertNotNull(shadowOf(context).getNextStartedService());
        Intent notLoaded = new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).sendBroadcast(notLoaded);
        shadowOf(Looper.getMainLooper()).idle();
        // The failed load stops playback and reports the loading error.
        assertEquals(Arrays.asList("STATE_CHANGED=Stopped", "ERROR=" + context.getString(R.string.audio_error_loading_playlist)),
                broadcasts);
    }

    private Intent ringtoneIntent(AudioItem item, int type)
    {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "sounds");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        return intent;
    }

    @Test
    public void setRingtoneServiceMakesTheTrackTheDefaultSoundOfEachType()
    {
        SetRingtoneService ringtones = Robolectric.setupService(SetRingtoneService.class);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++)
        {
            // Each copy is expected at the next row of external audio (ids 1 to 3), where its
            // stream is registered first.
            Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            shadowOf(context.getContentResolver()).registerOutputStream(entry, copy);
            ringtones.onHandleIntent(ringtoneIntent(playlist.getItem(0), types[i]));
            assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            // Each type's default sound points at its new row, and each copy holds 844 bytes.
            assertEquals(844, copy.size());
        }
        // A missing asset fails and broadcasts an error instead of the ringtone being set.
        ringtones.onHandleIntent(ringtoneIntent(new AudioItem("X", "", "missing.wav", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM));
        // Draining the main looper delivers the queued broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "ERROR"), broadcasts);
    }
}
