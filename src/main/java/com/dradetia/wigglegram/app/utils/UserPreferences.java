/*
 * Stores and reads app settings as integers in the activity's private shared preferences file,
 * named after the package. Every accessor reopens the preferences through get() instead of caching
 * them. Reads fall back to a default on a missing key or an exception, and any exception is logged
 * rather than thrown. Booleans are kept as 1 or 0, the output size as its own int serialization,
 * and a marker value records that the first-run check has already fired.
 */
package com.dradetia.wigglegram.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dradetia.wigglegram.app.OutputSize;

public class UserPreferences {

    private static final String TAG = UserPreferences.class.getName();

    private static final String FIRST_RUN_KEY = "first_run";
    /**
     * Any other stored value, including the missing-key default of -1, counts as a first run.
     */
    private static final int FIRST_RUN_VALUE = 1000;
    private static final String EXPORT_SETTINGS_KEY = "export_settings";
    private static final String OUTPUT_SIZE = "output_size";
    private static final String OUTPUT_INTERVAL = "output_interval";
    private static final String IS_STABILIZATION_ENABLED = "is_stabilization_enabled";
    private static final String SHUTTER_SPEED = "shutter_speed";
    private static final String FRAME_COUNT = "frame_count";

    private final Activity _activity;

    public UserPreferences(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("activity");
        }

        _activity = activity;
    }

    /**
     * Private mode with the package name as the file name; every public accessor calls this anew.
     */
    private SharedPreferences get() {
        return _activity.getSharedPreferences(_activity.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * apply() writes asynchronously, so a read right after sees the new value in memory while the
     * disk write may still be pending; failures are only logged.
     */
    private void setInt(String key, int value) {
        try {
            get()
                    .edit()
                    .putInt(key, value)
                    .apply();
        } catch (Throwable t) {
            logException(t);
        }
    }

    /**
     * Returns defaultValue when the key is absent and also when the read throws, for example when
     * the key holds a non-int value.
     */
    private int getInt(String key, int defaultValue) {
        try {
            return get().getInt(key, defaultValue);
        } catch (Throwable t) {
            logException(t);
        }

        return defaultValue;
    }

    private void logException(Throwable t) {
        Log.e(TAG, "Can read/write shared preferences.", t);
    }

    /**
     * The first call with no marker stores the marker and reports true, and later calls report
     * false. Any failure reading or writing also reports false.
     */
    public boolean isFirstRun() {
        try {
            final SharedPreferences pref = get();
            if (pref.getInt(FIRST_RUN_KEY, -1) != FIRST_RUN_VALUE) {
                pref
                        .edit()
                        .putInt(FIRST_RUN_KEY, FIRST_RUN_VALUE)
                        .apply();
                return true;
            }
        } catch (Throwable t) {
            logException(t);
        }

        return false;
    }

    /**
     * Tri-state: true for 1, false for 0, and null when the key was never written, holds another
     * number, or cannot be read.
     */
    public Boolean getHasExportSettings() {
        try {
            final int value = get().getInt(EXPORT_SETTINGS_KEY, -1);

            if (value == 1) {
                return true;
            } else if (value == 0) {
                return false;
            }
        } catch (Throwable t) {
            logException(t);
        }

        return null;
    }

    public void setHasExportSettings(boolean hasSettings) {
        setInt(EXPORT_SETTINGS_KEY, hasSettings ? 1 : 0);
    }

    /**
     * -1 is the missing-key sentinel. Any other stored int goes to OutputSize.deserialize, and an
     * exception from it also yields defaultValue.
     */
    public OutputSize getOutputSize(OutputSize defaultValue) {
        try {
            final int value = get().getInt(OUTPUT_SIZE, -1);

            if (value != -1) {
                return OutputSize.deserialize(value);
            }
        } catch (Throwable t) {
            logException(t);
        }

        return defaultValue;
    }

    /**
     * value must be non-null; serialize runs before setInt, so its exceptions are not caught here.
     */
    public void setOutputSize(OutputSize value) {
        setInt(OUTPUT_SIZE, value.serialize());
    }

    public int getOutputInterval(int defaultValue) {
        return getInt(OUTPUT_INTERVAL, defaultValue);
    }

    public void setOutputInterval(int value) {
        setInt(OUTPUT_INTERVAL, value);
    }

    public boolean getIsStabilizationEnabled() {
        // Defaults to enabled: only a stored value other than 1 disables it, and read failures
        // read as enabled.
        return getInt(IS_STABILIZATION_ENABLED, 1) == 1;
    }

    public void setIsStabilizationEnabled(boolean value) {
        setInt(IS_STABILIZATION_ENABLED, value ? 1 : 0);
    }

    public int getShutterSpeed(int defaultValue) {
        return getInt(SHUTTER_SPEED, defaultValue);
    }

    public void setShutterSpeed(int value) {
        setInt(SHUTTER_SPEED, value);
    }

    public int getFrameCount(int defaultValue) {
        return getInt(FRAME_COUNT, defaultValue);
    }

    public void setFrameCount(int value) {
        setInt(FRAME_COUNT, value);
    }

}
