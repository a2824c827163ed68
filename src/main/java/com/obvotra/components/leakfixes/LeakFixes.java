/*
 * Clears InputMethodManager fields that still hold a view of an activity being destroyed. install
 * hooks onActivityDestroyed on the Application. On each destroy, the listed private fields are
 * read by reflection. A field is set to null only when its view's context unwraps to that very
 * activity, so views of other activities are left alone.
 */
package com.obvotra.components.leakfixes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obvotra.components.utils.AppUtils;

import java.lang.reflect.Field;

/**
 * Works around a framework leak: the InputMethodManager keeps the last focused views, and with
 * them their destroyed activity. When an activity is destroyed, the fields that still point into
 * it are cleared.
 */
public class LeakFixes {

    /**
     * Private field names read by reflection; a name the running platform lacks is skipped.
     */
    private static final String[] IMM_VIEW_FIELDS = {"mServedView", "mNextServedView", "mLastSrvView"};

    /**
     * Guarded by the class lock in install.
     */
    private static boolean installed = false;

    /** Registers the fix once per process; later calls do nothing. */
    public static synchronized void install(Application application) {
        if (installed) return;
        installed = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                releaseInputMethodViews(activity);
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
    }

    private static void releaseInputMethodViews(Activity activity) {
        // The application context gives the process-wide manager, not one tied to the activity
        // being destroyed.
        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        for (String name : IMM_VIEW_FIELDS) {
            try {
                // getDeclaredField sees only fields declared on InputMethodManager itself, not on
                // a superclass.
                Field field = InputMethodManager.class.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(imm);
                // Compared by identity with the destroyed activity; a view whose context wraps no
                // activity gives null and is left in place.
                if (value instanceof View && activityOf(((View) value).getContext()) == activity) {
                    field.set(imm, null);
                }
            } catch (NoSuchFieldException e) {
                // This platform version does not keep that view.
            } catch (Exception e) {
                // Other failures, such as refused access, are logged, and the next field is still
                // tried.
                AppUtils.logErrorWithThrowable("LeakFixes", "Cannot clear " + name, e);
            }
        }
    }

    private static Activity activityOf(Context context) {
        // Follows getBaseContext through the wrappers until an Activity appears; a context that is
        // not a wrapper ends the walk with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
