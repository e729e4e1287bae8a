/*
 * Test helper standing in for the Android host around the app's activity and service. It launches
 * GForceActivity from the launcher intent, finds and clicks buttons by their text, and builds,
 * starts or destroys GForceService when the activity asks Robolectric to. It also feeds
 * accelerometer readings, writes CSV files into external storage and drains the main looper.
 * AsyncTasks run directly on the calling thread, so a load or save finishes inside the click and
 * only its posted results need idle.
 */
package eu.draveto.gforcerec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Test helper: does the Android host's part around the app's own classes. */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system SensorManager, used to add or remove the accelerometer and push
     * readings to listeners.
     */
    final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Application.SENSOR_SERVICE));
    Sensor accelerometer;
    ActivityController<GForceActivity> activityController;
    GForceActivity activity;
    /**
     * Set only by press when the activity starts the service; it stays null otherwise.
     */
    ServiceController<GForceService> service;

    Host() {
        // Clears static service state that a previous test may have left, such as an unfinished
        // live recording.
        GForceService.recording = false;
        GForceService.currentData = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    GForceActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, resume and visible.
        activityController = Robolectric.buildActivity(GForceActivity.class, launch).setup();
        return activity = activityController.get();
    }

    Host withAccelerometer() {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        return this;
    }

    /** Presses a main screen button, then starts or stops the service the way Android would. */
    void press(String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // Builds the service from the very intent the activity started, then delivers start id 1.
        if (started != null) service = Robolectric.buildService(GForceService.class, started).create().startCommand(0, 1);
        // Assumes an earlier press in this Host started the service, since service is otherwise
        // null.
        if (shadowOf(app).getNextStoppedService() != null) service.destroy();
        idle();
    }

    /** Sends one reading in m/s^2 at the given millisecond. */
    void send(int millis, float x, float y, float z) {
        // Event timestamps are in nanoseconds, so 20 ms becomes 20,000,000.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { x, y, z }).setTimestamp(millis * 1000000L).build());
    }

    File save(String name, String csv) throws IOException {
        File file = new File(app.getExternalFilesDir(null), name);
        try (FileWriter writer = new FileWriter(file)) { writer.write(csv); }
        return file;
    }

    /** Saves a 10 s walk of 20 steps at 20 ms a sample, launches and loads it through Load. */
    void loadWalk() throws IOException {
        StringBuilder csv = new StringBuilder("1767261600000,500,x,y,z\r\n");
        // 500 rows 20 ms apart, 0 to 9980 ms; each 25-row cycle is 12 rows at 1400 then 13 at 600,
        // giving 20 cycles of 500 ms, with x, y, z fixed at 1, 2, 3.
        for (int i = 0; i < 500; i++) csv.append(i * 20).append(i % 25 < 12 ? ",1400" : ",600").append(",1,2,3\r\n");
        // The 9s in the name matches the last sample at 9980 ms.
        save("2026-Jan-01_10-00-00__9s__.csv", csv.toString());
        launch();
        press("Load");
        // The walk is the only file, so item 0 picks it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search by exact button text; returns null if no button matches.
     */
    static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }
}
