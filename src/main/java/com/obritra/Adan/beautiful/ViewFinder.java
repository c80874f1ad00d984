/*
 * find ignores priority and returns the container it was given, whatever network asks.
 */
package com.obritra.Adan.beautiful;

import android.view.View;

/**
 * Finds where in an ad container a network of the given priority shows its ad. The screens have
 * one ad slot, the content layout itself.
 */
final class ViewFinder {
    static View find(View container, int priority) {
        return container;
    }
}
