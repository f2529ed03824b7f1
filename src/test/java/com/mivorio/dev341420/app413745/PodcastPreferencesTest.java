/*
 * Opens PodcastPreferences as an activity and checks its DEFAULT_PLAY_MODE list preference. The
 * preference starts at STREAM with a matching summary. Setting it to DOWNLOAD changes both the
 * mode read back through getDefaultPlayMode and the summary shown.
 */
package com.mivorio.dev341420.app413745;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test
    public void choosingAnotherPlayModeChangesModeAndSummary()
    {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Runs pending main-thread work so the preference fragment is attached before it is looked
        // up by id.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");

        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Stream", mode.getSummary().toString());

        // Setting the value in code, as a user's choice would, must update the stored mode and the
        // summary together.
        mode.setValue(PlayerType.DOWNLOAD.name());

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download", mode.getSummary().toString());
    }
}
