/*
 * Both store checks return false and resolveMarketLink returns null; getAmazonAppId reads the id
 * query parameter from a details sublink, and openUrl launches a VIEW intent with one fallback.
 */
package com.obritra.Adan.beautiful;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for Market65467 and Market65468. This is the Play build: neither the Amazon nor an
 * alternate store's branch runs.
 */
final class MarketHelper {
    static boolean isAmazon() {
        return false;
    }

    static boolean isAlternateMarket() {
        return false;
    }

    /**
     * The package of a "details?id=..." sublink, or "" when the sublink names no app.
     */
    static String getAmazonAppId(String sublink) {
        // "details?id=a.b" gives "a.b"; "details?q=x" gives "" because it has no id, and
        // "search?id=a.b" gives "" because it does not start with details?.
        String appId = sublink.startsWith("details?") ? Uri.parse(sublink).getQueryParameter("id") : null;
        return appId != null ? appId : "";
    }

    /**
     * The alternate store's link for a sublink; null, as this build knows no alternate store.
     */
    static String resolveMarketLink(Context context, String sublink) {
        return null;
    }

    /**
     * Views url, or fallbackUrl when no activity handles url.
     */
    static void openUrl(Context context, String url, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(context, url));
        } catch (ActivityNotFoundException e) {
            // This second launch is not caught, so when nothing handles fallbackUrl either, the
            // ActivityNotFoundException reaches the caller.
            context.startActivity(viewIntent(context, fallbackUrl));
        }
    }

    private static Intent viewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
