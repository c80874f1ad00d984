package com.obritra.Adan.beautiful;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in: what every outside ad network of this app (FallbackNetworkSix ... FallbackNetworkFourteen,
 * LeadBoltNetwork) does here, where their SDKs cannot be had: never ready, shows nothing, returns
 * false from both show calls and reports priority 0, like NoOpNetworkOne.
 */
abstract class StandInAdNetwork extends FallbackAdNetwork {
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
