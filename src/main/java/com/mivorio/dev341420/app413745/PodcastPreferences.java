/*
 * An activity for the podcast settings screen. It inflates its layout, places a
 * PodcastPreferencesFragment in the content container and makes the toolbar an action bar with an
 * up button. getDefaultPlayMode reads the DEFAULT_PLAY_MODE value from the default
 * SharedPreferences, the same key the fragment's list preference uses.
 */
package com.mivorio.dev341420.app413745;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    /**
     * Falls back to STREAM when the key is absent. A stored value that is not a PlayerType
     * constant name makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context)
    {
        PlayerType result = PlayerType.STREAM;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (settings != null)
        {
            result = PlayerType.valueOf(settings.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // The container is replaced rather than added to, so re-running onCreate does not stack a
        // second fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar ab = getSupportActionBar();

        if (ab != null)
        {
            ab.setDisplayUseLogoEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up button finishes the activity and returns to the previous screen.
            case android.R.id.home:
                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        AdLoader.onActivityStopped(this);
    }

    protected Toolbar toolbar;
}
