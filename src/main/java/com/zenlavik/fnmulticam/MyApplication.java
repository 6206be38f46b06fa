/*
 * Sets up process-wide state when the app starts and offers static helpers for running work and
 * showing toasts on the main thread. onCreate first calls an optional config hook by reflection
 * and applies the logging and crash settings from AppConfig. It then stores the application, its
 * context, the main thread and a main-thread Handler in static fields before starting the device,
 * file and map helpers. Next it builds the media, editing, image, font and record paths under
 * DCIM, creates the folders, copies bundled image and font assets when editing is enabled, and
 * records the storage roots. The static helpers depend on the Handler and thread set here, so they
 * work only after onCreate.
 */
package com.zenlavik.fnmulticam;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.zenlavik.common.Logger;
import com.zenlavik.device.DeviceManager;
import com.zenlavik.fnmulticam.file.FileManager;
import com.zenlavik.fnmulticam.map.MapSettings;
import com.zenlavik.fnmulticam.prefs.Preferences;
import com.zenlavik.fnmulticam.widget.ToastHelper;
import com.pgyersdk.crash.PgyCrashManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MyApplication extends MultiDexApplication
{
    /**
     * Each path is set once in onCreate and ends with a separator, so callers can append a file
     * name directly. Each is null when the platform call it is built from returned null.
     */
    public static String mediaPath;
    public static String cachePath;
    public static String editingPath;
    public static String imagePath;
    public static String fontsPath;
    public static String recordPath;
    public static String externalStoragePath;
    public static String appFilesPath;

    public static int designWidth = 720;
    public static int designHeight = 1080;

    /**
     * The lint warning about a static Context is suppressed because the stored objects are the
     * Application and its application context, both of which live as long as the process.
     */
    @SuppressLint("StaticFieldLeak")
    private static Application instance;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * runDelayed compares this to the caller's thread to decide whether a runnable can run inline.
     */
    private static Thread mainThread;
    private static Handler mainHandler;

    /**
     * Returns null until onCreate has run; getAppContext behaves the same way.
     */
    public static Application getApplication()
    {
        return instance;
    }

    public static Context getAppContext()
    {
        return appContext;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        /******************************************************
         * AppConfig Class
         */
        try {
            // Looks up a public static no-argument initConfig by name and calls it with a null
            // receiver. Each caught failure is ignored and startup continues, whether the class is
            // missing or initConfig itself threw (which arrives wrapped as
            // InvocationTargetException).
            Class<?> clazz = Class.forName("com.alrivel.fnmulticam.AppConfig");
            Method method = clazz.getMethod("initConfig");
            method.invoke(null);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InvocationTargetException e) {
        }

        // Copies the logging switch into Logger once, so later changes to AppConfig.logEnabled do
        // not reach it. The crash registration that follows needs crashReportEnabled true and
        // BuildFlags.debugEnabled false; because debugEnabled is parsed from "true", the condition
        // is false and register is not called.
        Logger.logEnabled = AppConfig.logEnabled;

        // PgyerSDK register
        if (AppConfig.crashReportEnabled && !BuildFlags.debugEnabled)
            PgyCrashManager.register(this);

        // These fields must be assigned before any caller uses getAppContext or the thread
        // helpers. new Handler() with no arguments binds to the current thread's Looper, which
        // here is the main thread because Application.onCreate runs there.
        instance = this;
        appContext = this.getApplicationContext();
        mainThread = Thread.currentThread();
        mainHandler = new Handler();

        DeviceManager.initialize(this);

        FileManager.init(this);

        MapSettings.getInstance(this);

        /**************************************************************************
         * Initial all storage path
         */

        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        // Builds the app-specific cache folder under the storage root: "/storage/emulated/0"
        // becomes "/storage/emulated/0/Android/data/<package>/cache/". This path uses "/", while
        // the DCIM paths below use File.separator.
        cachePath = externalStorageDirectory != null ? externalStorageDirectory.getAbsolutePath() + "/Android/data/" + getPackageName() + "/cache/" : null;
        File dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // mediaPath is DCIM plus the folder name from resources, as in "<DCIM>/<folder>/". The
        // editing path nests inside it, and Image, Fonts and Record nest inside the editing
        // folder, as in "<DCIM>/<folder>/<editing>/Image/".
        mediaPath = dcimDirectory != null ? dcimDirectory.getAbsolutePath() + "/" + getString(R.string.fn_folder_name) + "/" : null;
        dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        editingPath = dcimDirectory != null ? dcimDirectory.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator : null;
        dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        imagePath = dcimDirectory != null ? dcimDirectory.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator + "Image" + File.separator : null;
        dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        fontsPath = dcimDirectory != null ? dcimDirectory.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator + "Fonts" + File.separator : null;
        dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        recordPath = dcimDirectory != null ? dcimDirectory.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator + "Record" + File.separator : null;

        // The media folder is created whatever editingEnabled says. File's constructor throws
        // NullPointerException on a null path, so these lines rely on the DCIM lookup having
        // returned a directory; the result of mkdirs is not checked.
        File file = new File(MyApplication.mediaPath);
        if (!file.exists())
            file.mkdirs();


        // The editing-related folders are made only when editingEnabled is true. mkdirs also
        // creates missing parents, so the Image, Fonts and Record calls would create the editing
        // folder even if this call were skipped.
        file = new File(MyApplication.editingPath);
        if (AppConfig.editingEnabled && !file.exists())
            file.mkdirs();

        file = new File(MyApplication.imagePath);
        if (AppConfig.editingEnabled && !file.exists())
            file.mkdirs();

        file = new File(MyApplication.fontsPath);
        if (AppConfig.editingEnabled && !file.exists())
            file.mkdirs();

        file = new File(MyApplication.recordPath);
        if (AppConfig.editingEnabled && !file.exists())
            file.mkdirs();

        // Copying comes after the folders are created because FileOutputStream fails when the
        // target directory does not exist. Each start overwrites files of the same name.
        if (AppConfig.editingEnabled) {
            copyAssetFolder("image", imagePath);
            copyAssetFolder("fonts", fontsPath);
        }

        // externalStoragePath is the storage root with a trailing slash. appFilesPath comes from
        // the SD card that FileManager reports and stays null when none is found.
        File storageRoot = Environment.getExternalStorageDirectory();
        externalStoragePath = storageRoot != null ? storageRoot.getAbsolutePath() + "/" : null;
        File externalSdCard = FileManager.getInstance().findExternalSdCard();
        appFilesPath = externalSdCard != null ? externalSdCard.getAbsolutePath() + "/" : null;

        // Preferences is initialized last, after every path field has been set.
        Preferences.init(this);
    }

    /**
     * Runs the runnable at once when called on the main thread, otherwise posts it to the main thread.
     */
    public static void runOnMainThread(final Runnable runnable)
    {
        // A zero delay sends the runnable through runDelayed's main-thread check.
        runDelayed(runnable, 0);
    }

    public static void postToMainThread(final Runnable runnable)
    {
        // Always queues, even when called on the main thread, so the runnable runs after the
        // current message finishes instead of inline.
        mainHandler.post(runnable);
    }

    public static void runDelayed(final Runnable runnable, final long delay)
    {
        // Runs inline only when both conditions hold. runDelayed(r, 0) on the main thread runs r
        // immediately, while runDelayed(r, 0) from a worker, or runDelayed(r, 500) from any
        // thread, is posted. mainHandler is null before onCreate, so a call that needs to post
        // cannot work then.
        if (delay == 0 && Thread.currentThread() == mainThread)
            runnable.run();
        else
            mainHandler.postDelayed(runnable, delay);
    }

    /**
     * Resolves the string inside the runnable, so both the resource lookup and the toast happen on
     * the main thread.
     */
    public static void showToast(final int id, final int duration)
    {
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                ToastHelper.makeToast(getAppContext(), getAppContext().getString(id), duration).show();
            }
        });
    }

    public static void showToast(final String msg, final int duration)
    {
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                ToastHelper.makeToast(getAppContext(), msg, duration).show();
            }
        });
    }

    /**
     * Appends the code in parentheses when it is not null: resource text T with code -2 produces
     * "T (-2)", while a null code shows T alone.
     */
    public static void showToastWithCode(final int resID, final Integer code, final int duration)
    {
        runOnMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                ToastHelper.makeToast(getAppContext(), getAppContext().getString(resID) + (code != null ? (" (" + String.valueOf(code) + ")") : ""), duration).show();
            }
        });
    }

    /**
     * Copies each entry listed directly under the asset folder into the output directory, keeping
     * its file name. If listing fails, it logs and copies nothing. If one file fails, it logs that
     * file and moves on to the next, so only some of the files may arrive.
     */
    private void copyAssetFolder(String folder, String outputDirectoryPath)
    {
        AssetManager assetManager = getAssets();
        String files[] = null;
        try
        {
            files = assetManager.list(folder);
        } catch (IOException e)
        {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        if (files != null) for (String filename : files)
        {
            InputStream in = null;
            OutputStream out = null;
            try
            {
                in = assetManager.open(folder + File.separator + filename);
                // FileOutputStream creates the file or truncates an existing one, so the bundled
                // asset replaces any file of the same name.
                File outFile = new File(outputDirectoryPath, filename);
                out = new FileOutputStream(outFile);
                copyStream(in, out);
            } catch (IOException e)
            {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally
            {
                // Each stream is closed in its own try, so a failing close on the input still lets
                // the output be closed.
                if (in != null)
                {
                    try
                    {
                        in.close();
                    } catch (IOException e)
                    {
                        // NOOP
                    }
                }
                if (out != null)
                {
                    try
                    {
                        out.close();
                    } catch (IOException e)
                    {
                        // NOOP
                    }
                }
            }
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException
    {
        // Copies in 1024-byte chunks and writes only the bytes each read returned: a 2500-byte
        // asset is written as 1024, 1024 and 452 bytes before read returns -1. The caller closes
        // both streams.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }
}
