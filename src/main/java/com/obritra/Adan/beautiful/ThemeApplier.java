/*
 * A static-only holder with a private constructor. apply accepts the activity and returns without
 * changing anything.
 */
package com.obritra.Adan.beautiful;

import android.app.Activity;

/**
 * Applies the active theme to a screen. The one theme comes from the manifest, so there is
 * nothing left to apply.
 */
final class ThemeApplier {
    private ThemeApplier() {
    }

    static void apply(Activity activity) {
    }
}
