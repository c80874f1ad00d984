/*
 * Looks up a drawable resource id by name at run time, so an action bar background can be picked
 * from a theme name without a compile-time reference.
 */
package com.obritra.Adan.beautiful;

import android.content.Context;

/**
 * Finds the action bar background of a theme by its name.
 */
public final class ActionBarThemer {
    public ActionBarThemer() {
    }

    /**
     * @return the drawable "actionbar_background_" + themeName, or 0 when there is none
     */
    int resolveTheme(Context context, String themeName) {
        return context.getResources().getIdentifier("actionbar_background_" + themeName, "drawable", context.getPackageName());
    }
}
