/*
 * Tracks the app's activities for the SDK. onCreate publishes the instance in mInstance and
 * registers lifecycle callbacks that keep the latest created or resumed activity and count the
 * started ones. When the count goes from 0 to 1 the listener's onForeground is called, and from 1
 * to 0 its onBackground. The listener is optional and can be set at any time.
 */
package com.zentalia.lpvr.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zentalia.lpvr.lpvrlistener.AppStateListener;

/**
 * The application the SDK runs in: it keeps the current activity and tells its AppStateListener when
 * the app comes to the foreground (an activity starts) or goes to the background (the last one stops).
 */
public class BaseCoreApplication extends Application {
    /**
     * Null until onCreate runs; Logger reads it to find the files directory.
     */
    public static BaseCoreApplication mInstance;
    private Activity mCurrentActivity;
    private AppStateListener mAppStateListener;
    private int mStartedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The post-increment tests the old count, so only the first start, going from 0 to
                // 1, fires onForeground. When one activity opens another, the new one starts
                // before the old one stops, so the count stays above 0 and nothing fires.
                if (mStartedActivities++ == 0 && mAppStateListener != null) {
                    mAppStateListener.onForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (--mStartedActivities == 0 && mAppStateListener != null) {
                    mAppStateListener.onBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }
        });
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setAppStateListener(AppStateListener appStateListener) {
        mAppStateListener = appStateListener;
    }
}
