/*
 * Gives every screen one creation order. onCreate first has the subclass set its layout. It then
 * installs that layout's toolbar as the support action bar, showing the up arrow when
 * isParentReachable is true, and finally reports the theme colours through onToolbarSwatchReady.
 * The abstract methods let subclasses answer questions about title, type, parents and toolbar.
 * NavigationHelper answers the parent question from the manifest. setToolbarTitle writes through
 * the action bar when one was installed and through the window title otherwise.
 */
package com.galtetro.kamela;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: a subclass supplies its content view and says whether it has a
 * toolbar; the base sets the toolbar up as the action bar and hands its colours back.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    public static class NavigationHelper {
        /**
         * Whether the activity has a parent to go up to: one named in its manifest entry.
         */
        public boolean canNavigateToParent(Activity activity, String style) {
            // Only the manifest's parent entry is consulted; the style argument plays no part in
            // the answer.
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the subclass's layout, which holds a Toolbar with the id toolbar when one is enabled.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup, or findViewById finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a Toolbar of this id installs no action bar, and setToolbarTitle
            // then falls back to the window title.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The action bar was installed on the line above, so it is present here.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // The toolbar keeps its theme colours: -1 leaves the background and selects the theme's
        // foreground.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        // Before onCreate has installed a toolbar, or on a screen without one, the activity's own
        // title is set instead.
        if (actionBar != null) actionBar.setTitle(titleId);
        else setTitle(titleId);
    }

    /**
     * Called by a subclass once it has inflated its own menu items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSearch) {
        // The inflater and addSearch are not used; the result is the default answer for the given
        // menu.
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar's colours are known; -1 stands for a colour left as it is.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }
}
