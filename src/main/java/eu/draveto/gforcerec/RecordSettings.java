/*
 * Keeps recording options in static fields read across the app; load fills them from
 * SharedPreferences with defaults and save writes the same four keys back.
 */
package eu.draveto.gforcerec;

import android.content.SharedPreferences;
import android.hardware.SensorManager;

// recording settings persisted in shared preferences
class RecordSettings {
    static int sampleSpeed;
    static int autoSave;
    static int stepType;
    static boolean absTime;
    /**
     * SensorManager delay constants from slowest to fastest.
     */
    static final int[] speedOrder = { SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI, SensorManager.SENSOR_DELAY_GAME, SensorManager.SENSOR_DELAY_FASTEST };
    /**
     * Durations in seconds, from 15 minutes to 7 days.
     */
    static final int[] stepSeconds = { 900, 30*60, 60*60, 2*60*60, 4*60*60, 12*60*60, 24*60*60, 2*24*60*60, 7*24*60*60 };

    static void load(SharedPreferences prefs) {
        sampleSpeed = prefs.getInt("sampleSpeed", 1);
        autoSave = prefs.getInt("autoSave", 0);
        absTime = prefs.getBoolean("absTime", false);
        stepType = prefs.getInt("stepType", 0);
    }

    static void save(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("sampleSpeed", sampleSpeed);
        editor.putInt("autoSave", autoSave);
        editor.putBoolean("absTime", absTime);
        editor.putInt("stepType", stepType);
        // commit writes synchronously, blocking the caller until stored.
        editor.commit();
    }
}
