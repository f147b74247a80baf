/*
 * Opens the app's store listing or the developer's list of apps: it tries the store app's market
 * URI first and falls back to the web page when no activity can handle it.
 */
package com.dradetia.wigglegram.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class LinkUtils {

    private final static String packageName = "com.dradetia.wigglegram";
    private final static String developerName = "example-dev";

    public static void openRateThisApp(Activity activity) {
        openMarketLink(activity,
                Uri.parse("market://details?id=" + packageName),
                Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
    }

    public static void openMoreApps(Activity activity) {
        openMarketLink(activity,
                Uri.parse("market://search?q=pub:\"" + developerName + "\""),
                Uri.parse("https://play.google.com/store/apps/developer?id=" + developerName));
    }

    private static void openMarketLink(Activity activity, Uri marketUri, Uri webUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            // These flags open the store in a separate task that does not stay in history.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The web fallback is a plain view intent without these flags.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, webUri));
        }
    }
}
