package com.teltevex.necon.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app as a whole comes to the foreground (its first activity starts)
 * and goes to the background (its last started activity stops). Switching between two of the
 * app's activities is no change, because the next one starts before the previous one stops.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
    private static Foreground sInstance;

    private final Application mApplication;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    private int mStarted = 0;
    private Activity mActivity;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private Foreground(Application application) {
        mApplication = application;
    }

    /**
     * Registers with the application once; later calls with it return the same instance. A
     * different Application object (a new process, or a new test) gets a fresh instance.
     */
    public static synchronized Foreground init(Application application) {
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * The activity that started last: while onBecameForeground runs, the one bringing the app
     * to the foreground.
     */
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mActivity = activity;
        if (mStarted++ == 0) {
            for (Listener l : mListeners) {
                l.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (mStarted > 0 && --mStarted == 0) {
            for (Listener l : mListeners) {
                l.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
