/*
 * Keeps process-wide state: a static visibility flag that other code sets and reads, and a leak
 * watcher that is handed out only when leak watching is configured. Startup first sets up
 * analytics. On SDK levels above 8 it then builds a Volley queue over an OkHttp-backed stack, and
 * last it applies the resource and view-configuration fixes. The memory callbacks log memory stats
 * and release Glide's in-memory images.
 */
package com.obvotra.components.activities;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.android.volley.toolbox.Volley;
import com.obvotra.components.download.ClientHttpStack;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.leakfixes.ZygoteResourceFix;
import com.obvotra.components.storage.MemoryUtils;
import com.obvotra.components.utils.AnalyticsHelper;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;
import com.squareup.leakcanary.RefWatcher;

import okhttp3.OkHttpClient;

/**
 * Application subclass holding process-wide state: a visibility flag, an optional leak watcher
 * and memory-pressure handling.
 */
public class MLApplication extends Application {
    /**
     * Static, so it is shared by the whole process; it holds whatever setVisible last stored and
     * is false until then.
     */
    private static boolean visible = false;
    /**
     * No code in this class assigns it, so getRefWatcher returns whatever it holds, null by
     * default.
     */
    private RefWatcher refWatcher;

    /**
     * Returns the leak watcher only when watchLeaks is set and null otherwise, so callers
     * must handle null. The cast throws unless the application context is an MLApplication.
     */
    public static RefWatcher getRefWatcher(Context c) {

        if(AppConfig.watchLeaks){
            MLApplication application = (MLApplication) c.getApplicationContext();
            return application.refWatcher;
        }

        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        AnalyticsHelper.initTracker(this);

        if(com.obvotra.components.utils.AppConfig.sdkVersion > 8){
            Volley.newRequestQueue(getApplicationContext(),new ClientHttpStack(new OkHttpClient()));
        }

        // Both fixes run after analytics and the request queue are set up, and both get this
        // application as the context.
        ZygoteResourceFix.fixResources(this);
        ZygoteResourceFix.fixViewConfiguration(this);

    }

    public static void setVisible(boolean visible){
        MLApplication.visible= visible;
    }

    public static boolean isVisible(){
        return visible;
    }


    @Override
    public void onLowMemory() {
        AppUtils.logError("MLApplication", "LOOOOOOOOOOOOWWWWWWWWWWWWWWWWW MEMORY!!!!!!!!!!!!!!!!!!!");

        MemoryUtils.logMemoryStats(getApplicationContext());
        // Only the in-memory image cache is cleared, after the stats are logged, so the log shows
        // usage from before the release.
        GlideHelper.clearMemoryCache(getApplicationContext());
        
        super.onLowMemory();
    }

    @SuppressLint("NewApi")
    @Override
    public void onTrimMemory(int level) {
        
        MemoryUtils.logMemoryStats(getApplicationContext());
        // Glide gets the raw level before any logging or SDK check, so image trimming happens on
        // every SDK level.
        GlideHelper.trimMemory(getApplicationContext(), level);
        
        AppUtils.logError("MLApplication", "TRIM MEMORY!!!!!!!!!!!!!!!!!!!");
        // Below SDK 14 the method stops after Glide's trim. The switch only logs the level's name,
        // and unlisted levels fall to default.
        if (AppConfig.sdkVersion >= 14) {
        	switch (level) {  
            case TRIM_MEMORY_UI_HIDDEN:  
            	AppUtils.logError("MLApplication", "TRIM_MEMORY_UI_HIDDEN!!!!!!!!!!!!!!!!!!!");
            	break;
            case TRIM_MEMORY_RUNNING_MODERATE:  
            	AppUtils.logError("MLApplication", "TRIM_MEMORY_RUNNING_MODERATE!!!!!!!!!!!!!!!!!!!");
              break;
            case TRIM_MEMORY_RUNNING_LOW:  
            	AppUtils.logError("MLApplication", "TRIM_MEMORY_RUNNING_LOW!!!!!!!!!!!!!!!!!!!");
              break;
            case TRIM_MEMORY_RUNNING_CRITICAL:  
            	AppUtils.logError("MLApplication", "TRIM_MEMORY_RUNNING_CRITICAL!!!!!!!!!!!!!!!!!!!");
              break;
            case TRIM_MEMORY_BACKGROUND:  
            	AppUtils.logError("MLApplication", "TRIM_MEMORY_BACKGROUND!!!!!!!!!!!!!!!!!!!");
              break;
            case TRIM_MEMORY_MODERATE:  
            	AppUtils.logError("MLApplication", "TRIM_MEMORY_MODERATE!!!!!!!!!!!!!!!!!!!");
              break;
            case TRIM_MEMORY_COMPLETE:
            	AppUtils.logError("MLApplication", "TRIM_MEMORY_COMPLETE!!!!!!!!!!!!!!!!!!!");
              break;
            default:  
              break;  
        	}
	        super.onTrimMemory(level);  
	    }
	}

}
