/*
 * Application start-up: it initialises the shared PrintDocumentUtils instance that the print
 * service reads and configures Google Analytics, setting dry run and the logger level from whether
 * the build is debuggable. Analytics trackers are created lazily, one per TrackerName.
 */
package com.mirivo.services.printing.ui;

import android.app.Application;

import com.mirivo.services.printing.R;
import com.mirivo.services.printing.utils.IntentUtils;
import com.mirivo.services.printing.utils.PrintDocumentUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MirivoPrintServiceApplication extends Application {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
    }

    final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        final boolean isDebug = IntentUtils.isDebuggable(this);

        // Must run before any service start, because MirivoPrintService reads settings from this
        // instance.
        PrintDocumentUtils.INSTANCE.init(this);

        // In debug builds hits are not sent to Google Analytics.
        GoogleAnalytics.getInstance(this).setDryRun(isDebug);
        // to increase the verbosity of the app analytics component
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(isDebug ? 0 : 1);
    }

    /**
     * Synchronized, so concurrent callers share one tracker per name; every name is built from the
     * same global_tracker configuration.
     */
    synchronized Tracker getTracker(final TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            Tracker t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
