/*
 * A FallbackAdNetwork that never shows anything: both show methods and isReady return false, and
 * its priority is 0.
 */
package com.obritra.Adan.beautiful;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The class is not final, but all its overrides are, so a subclass cannot change them.
 */
public class NoOpNetworkOne extends FallbackAdNetwork {
    @Override
    protected final boolean tryShowIn(Activity activity, View container) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    public final boolean tryShowInGroup(Activity activity, ViewGroup group, AdContainerOptions options) {
        return false;
    }
}
