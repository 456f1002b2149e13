/*
 * Starts Realm once for the process and keeps MainApplication.activity pointing at the activity in
 * front. The field is set on resume and cleared on pause or destroy.
 */
package com.brilarix.csht;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.realm.Realm;

public class MainApplication extends Application {
    /**
     * The activity currently resumed, or null. Dialogs that must show over whatever screen is in
     * front are built on it.
     */
    public static Activity activity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any Realm.getDefaultInstance() call, such as the one in
        // MqttService.onCreate.
        Realm.init(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                activity = a;
            }

            @Override
            public void onActivityPaused(Activity a) {
                // The identity check keeps a different activity that has already resumed from
                // being cleared; while the field is null, BaseHttpObserver.showToast shows
                // nothing.
                if (activity == a) activity = null;
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // A second guard, so the static field is not left holding a destroyed activity.
                if (activity == a) activity = null;
            }
        });
    }
}
