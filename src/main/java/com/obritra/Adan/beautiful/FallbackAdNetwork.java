/*
 * Base class for ad networks in a fallback chain. Subclasses report readiness and priority and try
 * to show an ad in a view or a view group. The lifecycle hooks are empty by default, so a subclass
 * overrides only those it needs.
 */
package com.obritra.Adan.beautiful;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network as FallbackNetworkManager sees it. The manager sets controller and fallbackMode
 * before it asks the network to show, and hands it the activity's create, resume and pause steps,
 * which a network without an SDK to drive ignores.
 */
abstract class FallbackAdNetwork {
    FallbackController controller;
    boolean fallbackMode;

    protected abstract boolean tryShowIn(Activity activity, View container);

    protected abstract boolean isReady();

    protected abstract int getPriority();

    public abstract boolean tryShowInGroup(Activity activity, ViewGroup group, AdContainerOptions options);

    void onActivityCreate(Activity activity) {
    }

    void onActivityResume(Activity activity) {
    }

    void onActivityPause(Activity activity) {
    }
}
