/*
 * Static helpers every screen shares for action bar setup, theme lookup, app name and the common
 * options menu. There is one fixed theme, so the theme methods return a constant or do nothing.
 */
package com.obritra.Adan.beautiful;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' shared action bar, theme and options-menu handling.
 */
final class AudioUiHelper {
    /**
     * Private constructor: only static use.
     */
    private AudioUiHelper() {
    }

    /**
     * The app has one theme, "classic", whose id is 0.
     */
    static int getThemeId(Context context) {
        return 0;
    }

    /**
     * Shows or hides the title and sets the action bar background, unless the resource is 0.
     */
    static void setupActionBar(ActionBar actionBar, boolean showTitle, int backgroundRes) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        if (backgroundRes != 0) {
            // The drawable is loaded through the bar's themed context, so it resolves against the
            // bar's theme.
            actionBar.setBackgroundDrawable(actionBar.getThemedContext().getResources().getDrawable(backgroundRes));
        }
    }

    /**
     * With one theme, setupActionBar has already applied it: nothing to change.
     */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
    }

    /**
     * With one theme, the action bar never needs refreshing for another one.
     */
    static void updateActionBar(ActionBar actionBar, int themeId) {
    }

    static String getAppName(Context context, int themeId) {
        // The same name for every themeId.
        return context.getString(R.string.app_name);
    }

    /**
     * Handles the items of R.menu.default_options_menu: About shows the screen's dialog 0.
     *
     * @return false for any other item, which the screen then handles itself
     */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.about) {
            // The screen's onCreateDialog must build dialog id 0.
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
