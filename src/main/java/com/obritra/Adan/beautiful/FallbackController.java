/*
 * Implemented by the fallback manager, which networks call to restart or advance the chain.
 */
package com.obritra.Adan.beautiful;

import android.app.Activity;
import android.view.View;

/**
 * What a network in fallback mode reports back to when it cannot show: the manager moves on to
 * the next network.
 */
interface FallbackController {
    void resetFallbackIndex();

    void showNextFallback(Activity activity, View container);
}
