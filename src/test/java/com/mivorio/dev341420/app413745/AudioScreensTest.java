/*
 * Drives each Audio list screen the way a user would, once per screen listed in screens(), and
 * checks the results on the screen and on the AudioService it is bound to. The constructor reads
 * the screen's track arrays, so rows and dialogs can be compared with them. Every tap, menu pick
 * or context-menu entry is followed by host.run() before anything is checked. The restart tests
 * destroy the activity and call start() again to see what is kept. The teardown destroys the
 * services the host created and clears the registered cache.
 */
package com.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev341420.app413745.stubs.StreamServer;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the Audio list screens, driven as a user drives them, each screen bound to a real
 * AudioService. A screen joins by adding its Screen to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest
{
    /** One Audio list screen: its class, its four track arrays, and whether its info dialog shows tags. */
    static final class Screen
    {
        /**
         * Activity under test; its simple name becomes the test case's name through toString.
         */
        final Class<? extends Activity> activity;
        /**
         * Resource id of the track-file string array. The files, titles, descriptions and types
         * arrays are read by the same index, so they must line up.
         */
        final int files;
        final int titles;
        final int descriptions;
        final int types;
        /** Whether its track-info dialog shows a file's artist, album and year. */
        final boolean showsTags;

        Screen(Class<? extends Activity> activity, int files, int titles, int descriptions, int types,
                boolean showsTags)
        {
            this.activity = activity;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            this.showsTags = showsTags;
        }

        @Override
        public String toString()
        {
            return activity.getSimpleName();
        }
    }

    /**
     * Each test runs once per row and is named by the Screen's toString, so a failing case shows
     * which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // Each row holds one Screen, matching the constructor's single argument.
        return Arrays.asList(new Object[][] {
                {new Screen(Audio146210.class, R.array.Audio146210_track_files, R.array.Audio146210_track_titles,
                        R.array.Audio146210_track_descriptions, R.array.Audio146210_track_types, false)},
                {new Screen(Audio146364.class, R.array.Audio146364_track_files, R.array.Audio146364_track_titles, R.array.Audio146364_track_descriptions, R.array.Audio146364_track_types, true)},
        });
    }

    private final Screen screen;
    private final Application context = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final String[] files;
    private final String[] titles;
    /**
     * Kept as a list so indexOf can find the first track of a type. Every screen needs ASSET,
     * STREAM and REMOTE tracks, because indexOf gives -1 otherwise and the row lookup then fails.
     */
    private final List<String> types;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreensTest(Screen screen)
    {
        this.screen = screen;
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        files = resources.getStringArray(screen.files);
        titles = resources.getStringArray(screen.titles);
        types = Arrays.asList(resources.getStringArray(screen.types));
    }

    @Before
    public void setUp() throws Exception
    {
        // Every track lasts a minute and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The service is taken from the host before the screen starts, so the screen binds to this
        // instance.
        service = host.service(AudioService.class);
        start();
    }

    @After
    public void tearDown()
    {
        // The cache service the host created would otherwise leave its cache registered for later tests.
        service.onDestroy();
        host.service(AudioCacheService.class).onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private void start() throws Exception
    {
        // setup() takes the activity through create, start and resume to a visible window.
        controller = Robolectric.buildActivity(screen.activity).setup();
        activity = controller.get();
        host.run();
    }

    private RecyclerView list()
    {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position)
    {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows on screen can be used.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception
    {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception
    {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and picks an entry of its context menu by its title. */
    private void contextMenu(int position, int title) throws Exception
    {
        row(position).performLongClick();
        host.run();
        // The long press opens an AlertDialog listing the entries, which is read as the latest
        // dialog.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
        {
            // Entries are matched by their displayed text, not by position.
            if (items.getItemAtPosition(i).toString().equals(context.getString(title)))
            {
                ((ShadowAlertDialog) shadowOf(menu)).clickOnItem(i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + context.getString(title));
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String sharedText()
    {
        // Each call takes one started activity, which must be a send intent.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void thePlaylistAppearsFromItsTrackArrays() throws Exception
    {
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the header shows the no-track text.
        assertEquals(context.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aRowTapPlaysItsTrackThroughTheService() throws Exception
    {
        row(1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(1, service.currentTrackIndex);
        assertEquals(titles[1], text(R.id.track_title));
        // While a track plays, pause is shown and play is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theTransportButtonsAndTheStopItemDriveThePlayer() throws Exception
    {
        // Before anything plays, next and previous move only the list's cursor.
        click(R.id.next);
        click(R.id.play);
        // The earlier next press moved the cursor to 1, so play starts track 1.
        assertEquals(1, service.currentTrackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Pausing brings the play button back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals(2, service.currentTrackIndex);
        click(R.id.prev);
        assertEquals(1, service.currentTrackIndex);
        assertEquals(titles[1], text(R.id.track_title));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stop resets the time to 0:00 and clears the header.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(context.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void theSeekBarFollowsAndSeeksAndThePausedTimeBlinks() throws Exception
    {
        row(0).performClick();
        host.run();
        // The 60000 ms duration from the setup shows as 1:00.
        assertEquals("1:00", text(R.id.time_total));
        // Two seconds of main-looper time advance the shown position to 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        seekBar.setProgress(30000);
        // setProgress reports its change as not coming from the user, so the listener is called by
        // hand with fromUser set to true, as a drag would report it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        // The service position is in milliseconds: 30000 / 1000 = 30.
        assertEquals(30, service.getPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // While paused, the time blinks in 500 ms steps: hidden after the first step, shown after
        // the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After another blink step, play must leave the time shown whatever phase the blink is in.
        click(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    private boolean checked(int id)
    {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu is called first so that the check marks reflect the current modes
        // before an item is read.
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        return toolbar.getMenu().findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatComeFromTheButtonsAndTheMenuAndAreRemembered() throws Exception
    {
        // Starting from the initial mode, one tap gives ONE_TRACK and a second tap gives
        // ALL_TRACKS, each with its own toast.
        click(R.id.indicator_repeat);
        assertEquals(context.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(context.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        // The menu items set the modes directly, whatever the indicators last showed.
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);

        // The old activity is fully torn down, so the modes must come back from what was stored,
        // not from that instance.
        controller.pause().stop().destroy();
        start();
        assertTrue(checked(R.id.repeat_mode_single));
        assertTrue(checked(R.id.shuffle_mode_on));
        // The repeat indicator continues from the restored ONE_TRACK, so one tap gives the
        // all-songs toast.
        click(R.id.indicator_repeat);
        assertEquals(context.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackFromTheMenuAndFromARow() throws Exception
    {
        menu(R.id.share);
        // With nothing playing, share names the first track.
        assertEquals(context.getString(R.string.listening_to, titles[0]), sharedText());
        int stream = types.indexOf("STREAM");
        row(stream).performClick();
        host.run();
        menu(R.id.share);
        // Once a stream plays, the shared text also carries the stream's file entry after a space.
        assertEquals(context.getString(R.string.listening_to, titles[stream]) + " " + files[stream], sharedText());
        int other = types.indexOf("REMOTE");
        // Sharing a REMOTE track from its context menu gives only the title.
        contextMenu(other, R.string.audio_context_menu_share);
        assertEquals(context.getString(R.string.listening_to, titles[other]), sharedText());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception
    {
        menu(R.id.goto_current_track);
        assertEquals(context.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private View info(int id)
    {
        // Returns the view from the latest dialog, which is the track-info dialog once showsInfo()
        // holds.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private boolean showsInfo()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The progress dialog shown while loading has no title_text, so this holds only once the
        // info dialog itself is up.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersStatistics() throws Exception
    {
        // The 128 is the bitrate the statistics must end with, and "Night Song" is the title shown
        // under the track's own title.
        StreamServer server = new StreamServer(new byte[] {1, 2, 3}, 128, 50, "Night Song");
        server.start();
        try
        {
            int stream = types.indexOf("STREAM");
            contextMenu(stream, R.string.audio_context_menu_track_info);
            // A progress dialog is shown while the stream's data is fetched.
            assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
            host.runUntil(this::showsInfo);
        }
        finally
        {
            // The server is stopped before the checks, which only read the dialog already built.
            server.stop();
        }
        String sep = System.getProperty("line.separator");
        // The dialog title is the track title, two line separators, then the title the server
        // reports.
        assertEquals(titles[types.indexOf("STREAM")] + sep + sep + "Night Song",
                ((TextView) info(R.id.title_text)).getText().toString());
        String stats = ((TextView) info(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.startsWith(context.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.endsWith(context.getString(R.string.metadata_bitrate, 128)));
    }

    /** The tag title of a bundled file is shown by every screen; its other tags only by some. */
    @Test
    public void trackInfoOfABundledFileShowsItsTagsWhereTheScreenReadsThem() throws Exception
    {
        // Every bundled file has these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        // Every descriptor maps to the key "bundled", so these tags apply to whichever asset the
        // screen opens.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone (tagged)");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        int asset = types.indexOf("ASSET");
        contextMenu(asset, R.string.audio_context_menu_track_info);
        host.runUntil(this::showsInfo);
        assertEquals("Tone (tagged)", ((TextView) info(R.id.title_text)).getText().toString());
        assertEquals(context.getResources().getStringArray(screen.descriptions)[asset],
                ((TextView) info(R.id.description_text)).getText().toString());
        // The artist line shows only on screens whose Screen has showsTags set.
        assertEquals(screen.showsTags, info(R.id.artist_text).getVisibility() == View.VISIBLE);
        // A bundled file shows no stream statistics.
        assertEquals(View.GONE, info(R.id.shoutcast_text).getVisibility());

        // A file that can't be read shows the track's own title. Robolectric prepares a managed
        // dialog only when it creates it, so the info dialog is removed first.
        activity.removeDialog(2);
        DataSource.setFileDescriptorTransform((fd, offset) -> "unreadable");
        // Reading metadata from this source throws, and the dialog must still open.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("unreadable"),
                new IllegalArgumentException("unreadable"));
        contextMenu(asset, R.string.audio_context_menu_track_info);
        host.runUntil(this::showsInfo);
        assertEquals(titles[asset], ((TextView) info(R.id.title_text)).getText().toString());
    }

    @Test
    public void aNotificationSoundIsSetThroughBothPermissionSteps() throws Exception
    {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Application.APP_OPS_SERVICE);
        // With write-settings denied, the first step sends the user to the settings screen for a
        // result.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(context));
        int asset = types.indexOf("ASSET");
        contextMenu(asset, R.string.audio_context_menu_notification_sound);
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed and settings returns, the second step asks for the storage
        // permission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // The screen's insert is expected at row 1 of external audio; a stream registered there
        // receives the copied bytes.
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(entry, copy);
        shadowOf(context).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        // After the grant, the new row becomes the default notification sound and holds a
        // non-empty copy.
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(copy.size() > 0);
    }

    @Test
    @Config(qualifiers = "h360dp")
    public void theListKeepsItsPlaceAcrossARestart() throws Exception
    {
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        list().scrollToPosition(titles.length - 1);
        host.run();
        int first = rows.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);

        controller.pause().stop().destroy();
        start();
        // The restarted screen must restore the same first fully visible row.
        assertEquals(first, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
