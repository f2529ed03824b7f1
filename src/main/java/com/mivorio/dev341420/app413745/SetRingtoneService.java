/*
 * IntentService runs onHandleIntent on its worker thread, one intent at a time. The intent
 * supplies the item, the asset folder and the sound type. store opens the source, copies it and
 * inserts the media entry, and the returned entry becomes the default for the type. Any
 * IOException or RuntimeException along the way turns the reply into ERROR. The reply goes out
 * through LocalBroadcastManager, so only receivers in this app get it.
 */
package com.mivorio.dev341420.app413745;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its sound (a bundled
 * asset under the given folder, a local file or a remote file) into the shared audio collection,
 * sets that entry as the type's default, and broadcasts RINGTONE_SET or ERROR. The caller has
 * obtained the storage and WRITE_SETTINGS permissions.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.mivorio.dev341420.app413745.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // An intent without a type sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error reply, so any exception before the success assignment leaves it in
        // place.
        String result = BROADCAST_ERROR;
        try
        {
            Uri sound = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            // Reached only when both store and setActualDefaultRingtoneUri returned without
            // throwing.
            result = BROADCAST_RINGTONE_SET;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (RuntimeException e)
        {
            // A missing permission, or a sound the media store refuses.
            e.printStackTrace();
        }
        Intent reply = new Intent(result);
        // Intent filters match only when they list every category of the intent, so receivers must
        // declare CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Copies the sound into the media store, in the folder of its type, and returns its entry. */
    private Uri store(AudioItem item, String folder, int type) throws IOException
    {
        // The last path segment names the copy; for example, "sounds/bell.ogg" gives "bell.ogg" as
        // the display name, the file name and the input for the MIME guess.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The guess comes from the extension alone; a name it does not recognise is stored as
        // "audio/mpeg".
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // At most one of the three flags is true, and for a type other than these three all of
        // them are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // For example, TYPE_ALARM selects the Alarms folder, and every type other than
        // notification or alarm selects Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        // Opened before the try, so if opening fails the exception propagates with nothing to
        // close.
        InputStream in = item.isAsset() ? getAssets().open(AudioService.assetPath(folder, item.uri))
                : item.isLocalFile() ? new FileInputStream(Uri.parse(item.uri).getPath())
                : new URL(item.uri).openStream();
        try
        {
            // From Q on, the entry is placed by RELATIVE_PATH and its bytes are written through
            // the resolver. Before Q, the file is written directly into the public folder and
            // registered by its path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is not checked; a folder that already exists is simply used.
            dir.mkdirs();
            // A file of the same name already in that folder is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // getContentUriForPath chooses the internal or external audio collection by the file's
            // path.
            return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        finally
        {
            // The input is closed on every path; copy closes the output itself.
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; with this non-empty
            // buffer it never returns 0.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            // The output is closed even when a read or write fails, and closing it flushes what
            // was written.
            out.close();
        }
    }
}
