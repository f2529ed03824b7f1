/*
 * A settings fragment that inflates the preference XML and keeps each list preference's summary
 * showing its chosen entry. onResume fills in the play-mode summary and registers for changes,
 * onPause unregisters, and onSharedPreferenceChanged refreshes the summary of whichever list
 * preference changed.
 */
package com.mivorio.dev341420.app413745;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The XML must declare DEFAULT_PLAY_MODE as a ListPreference with a value, because
        // onResume reads its entry with no null check.
        playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPref != null)
        {
            // Registering in onResume and unregistering here keeps the listener active only while
            // the fragment is in the foreground.
            sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPref != null)
        {
            sharedPref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference pref = findPreference(key);

        // Changes to other preference types leave their summaries unchanged.
        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    private ListPreference playModePreference;
}
