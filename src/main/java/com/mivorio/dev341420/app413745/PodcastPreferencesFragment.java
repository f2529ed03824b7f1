package com.mivorio.dev341420.app413745;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public final void a()
    {
        PreferenceScreen root;

        if (this.a_4 != null)
        {
            root = this.a_4.a(d_3, b());
            PreferenceManager preferenceManager = this.a_4;
            boolean result = true;
            // Replace the current preference screen when the inflated one differs.
            if (root != preferenceManager.c)
            {
                if (preferenceManager.c != null)
                {
                    preferenceManager.c.l();
                }
                preferenceManager.c = root;
                result = false;
            }
            if (!result && root != null)
            {
                b = true;
                if (c && !e.hasMessages(1))
                {
                    e.obtainMessage(1).sendToTarget();
                }
            }

            playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
        }
        else
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPref != null)
        {
            sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPref != null)
        {
            sharedPref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference pref = a(key);

        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }

    private ListPreference playModePreference;
}
