/*
 * Pushes a new Configuration into the application's Resources and into those of the activity last
 * passed to attach. That activity is held weakly, so a finished screen can still be collected. The
 * activity is skipped when it shares the application's Resources object, so one instance is not
 * updated twice.
 */
package com.rennenia.applib.billing;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.ref.WeakReference;

/**
 * Keeps the application's resources, and those of the last attached activity, on the current
 * configuration.
 */
public class ConfigurationHelper {

    /**
     * Starts empty, so an update before any attach reaches only the application.
     */
    private static WeakReference<Activity> attached = new WeakReference<Activity>(null);

    public static void attach(Activity activity) {
        attached = new WeakReference<Activity>(activity);
    }

    public static void updateConfiguration(Application application, Configuration configuration) {
        update(application.getResources(), configuration);
        Activity activity = attached.get();
        if (activity != null && activity.getResources() != application.getResources())
            update(activity.getResources(), configuration);
    }

    private static void update(Resources resources, Configuration configuration) {
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
