package com.android.dk.simple;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import com.google.gson.Gson;

import app.database.SettingsStore;

import sdk.SdkConfig;
import sdk.SdkManager;

/**
 * Sets up app-wide state when the process starts: it configures and initializes SdkManager, stores
 * static references to the application and its context, initializes SettingsStore and creates a
 * shared Gson. debugMode starts true, and BaseActivity clears it on its first update check.
 */
public class DKApplication extends MultiDexApplication
{
    public Gson gson;

    public static boolean debugMode = true;

    /**
     * Callable from any thread: the toast is shown on the main thread.
     */
    public static void showToast(String message) {
        // Relies on appContext, which onCreate sets, so it must not be called before the
        // application is created.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Returns the application object itself, typed as Context.
     */
    public static Context getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    private static Context baseContext;
    public static Context appContext;//上下文

    private static DKApplication instance;


    @Override
    public void onCreate()
    {
        super.onCreate();
        SdkConfig config = new SdkConfig.SdkConfigBuilder(this)
                .setTitleHeight(100)
                .setTitleBarColor(R.color.white)
                .build();

        SdkManager.getInstance().init(config);

        // Assigned after SdkManager.init, so code running inside init cannot yet reach the
        // application through these statics.
        instance = this;
        appContext = getApplicationContext();
        baseContext = this;
        SettingsStore.init();
        gson = new Gson();
    }

}
