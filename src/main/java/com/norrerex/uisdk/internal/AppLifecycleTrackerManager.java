package com.norrerex.uisdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.norrerex.uisdk.utils.NorrerexUtils;

/**
 * Tracks whether the app has any screen alive (created and not yet destroyed) and keeps
 * NorrerexUtils.isAppActive up to date. The call screens are not counted: a call can bring up its
 * own screen in an otherwise closed app, and that screen then removes its task when the call ends.
 */
public class AppLifecycleTrackerManager implements Application.ActivityLifecycleCallbacks {

    private static final String CALL_SCREENS_PACKAGE = "com.norrerex.callsdk.pip";

    private Context mContext;
    private int aliveActivities;

    public AppLifecycleTrackerManager(Context context) {
        mContext = context.getApplicationContext();
        ((Application) mContext).registerActivityLifecycleCallbacks(this);
    }

    private boolean isCounted(Activity activity) {
        return !activity.getClass().getName().startsWith(CALL_SCREENS_PACKAGE + ".");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isCounted(activity) && aliveActivities++ == 0) {
            NorrerexUtils.getInstance().setAppActiveStatus(true);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The last app screen is gone: the app counts as closed.
        if (isCounted(activity) && --aliveActivities == 0) {
            NorrerexUtils.getInstance().setAppActiveStatus(false);
            NorrerexUtils.getInstance().appClosed(mContext);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
