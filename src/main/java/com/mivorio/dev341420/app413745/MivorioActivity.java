/*
 * Common base of the app's screens. onCreate sets the layout and installs the toolbar, showing Up
 * only for a detail screen whose parent list screen can be started. onPostCreate reads the toolbar
 * theme's colours, hands them to onToolbarSwatchReady, and schedules onDelayedAdLoad for after the
 * window shows. A screen's parent is found by matching its class name against
 * getParentClassNamesArray, and the Up button returns to that parent instead of starting a new
 * copy.
 */
package com.mivorio.dev341420.app413745;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the list and episode screens: it sets the screen's layout and toolbar, hands the
 * toolbar theme's colours to onToolbarSwatchReady, loads the delayed ad once the screen is up,
 * and navigates Up from a detail screen to its list screen.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    /** Tells whether the list screen above a screen can be started. */
    public static class ParentChecker
    {
        /** True when the activity is a detail screen whose parent is declared in the manifest; the category is not used. */
        public boolean isReachable(Activity activity, String category)
        {
            // Only a MivorioActivity can name a parent, so any other activity gives false.
            String parent = activity instanceof MivorioActivity ? ((MivorioActivity) activity).getParentClassName() : null;
            // Resolving an explicit Intent against the package manager checks that the parent
            // class is a declared activity.
            return parent != null && new Intent().setClassName(activity, parent).resolveActivity(activity.getPackageManager()) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the list screens; the one that prefixes this class's name is its parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Checked both when the Up button is shown and when it is handled, so the two stay consistent.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout, which holds R.id.toolbar. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before findViewById, because the toolbar lives in the layout that this call
        // sets.
        setContentView();

        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if (toolbar != null)
            {
                // Without a toolbar in the layout, getSupportActionBar below may give the theme's
                // bar or null, and null is handled.
                setSupportActionBar(toolbar);
            }

            ActionBar ab = getSupportActionBar();

            // Up is shown only when all three hold. A list screen, or a detail screen without a
            // resolvable parent, gets no arrow.
            if (ab != null && isDetailActivity() && isParentReachable())
            {
                ab.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The subclass has built its views by now. -1 stands for a colour the theme does not give.
        int background = -1;
        int text = -1;
        // A zero theme id is taken to mean no toolbar theme, which leaves both colours at -1.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            // The colours are read through the toolbar theme overlay, not the screen's own theme.
            Context themed = ThemeUtils.wrapTheme(this, toolbarTheme);
            background = ThemeUtils.getAttrColor(themed, R.attr.colorPrimary);
            text = ThemeUtils.getPrimaryColor(themed);
        }

        onToolbarSwatchReady(background, text);

        // Runs once the window shows the screen.
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Posting to the decor view defers the ad load until after the first layout pass,
                // keeping it off the screen's startup path.
                onDelayedAdLoad();
            }
        });
    }

    /** The toolbar's background and text colours; -1 for either means none given. */
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
    }

    /** Called once the screen is up; screens load their banner here. */
    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int stringRes)
    {
        setTitle(stringRes);
    }

    /**
     * Ends each screen's onCreateOptionsMenu(Menu) once it has inflated its own menu. The podcast
     * screens pass true and the audio lists false; their menus are complete, so the base adds no
     * item for either.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        // The flag is not used. The base adds nothing and returns what the framework returns for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String parent = getParentClassName();

        // The parent is checked again, because a detail screen whose class name matches no entry
        // has no Up target.
        if (item.getItemId() == android.R.id.home && isDetailActivity() && parent != null && isParentReachable())
        {
            // The list screen below is brought back with its state rather than started anew.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // Finishing ensures this screen leaves the back stack even when no parent instance lay
            // below it.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private String getParentClassName()
    {
        String name = getClass().getName();

        for (String parent : getParentClassNamesArray())
        {
            // The "_" separator keeps one entry from matching another's longer name. For example,
            // an entry P matches a class named P_Episode but not one named PList. The first match
            // in array order is returned.
            if (name.startsWith(parent + "_"))
            {
                return parent;
            }
        }

        return null;
    }
}
