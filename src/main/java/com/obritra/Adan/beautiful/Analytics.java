/*
 * Fixed off: isEnabled always returns false, so analytics branches in callers never run.
 */
package com.obritra.Adan.beautiful;

/**
 * Analytics is off in this build: nothing is collected, and the About dialog's notice stays hidden.
 */
final class Analytics {
    static boolean isEnabled() {
        return false;
    }
}
