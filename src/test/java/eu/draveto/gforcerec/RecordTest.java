/*
 * Robolectric tests of live recording through GForceService, driven by Host with a shadow
 * accelerometer. record launches, presses Start, which makes Host build and start the service, and
 * sends readings every 20 ms. The tests then check the foreground notification, wake lock, sensor
 * listener and stored samples. Other tests cover saving on Stop, stopping after the recording
 * length, rolling over a full recording and the missing-sensor case.
 */
package eu.draveto.gforcerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Every test here gets the accelerometer unless it removes it.
     */
    final Host host = new Host().withAccelerometer();

    void record(int readings) {
        host.launch();
        host.press("Start");
        // x stays 0, y alternates 0 and 3 m/s², z is 9.81 m/s², about 1 g.
        for (int i = 0; i < readings; i++) host.send(i * 20, 0, i % 2 * 3, 9.81f);
    }

    File[] saved() {
        return host.app.getExternalFilesDir(null).listFiles();
    }

    @Test
    public void startRecordsIntoForegroundServiceWithNotification() {
        record(25);
        GForceService service = host.service.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("g-Force", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sampling every 19ms", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(host.sensors.hasListener(service, host.accelerometer));
        assertEquals(25, GForceService.currentData.count);
        // thousandths of g: g, x, y, z
        assertEquals(1000, GForceService.currentData.values[0][0]);
        assertEquals(1000, GForceService.currentData.values[3][0]);
        // Reading 1 has y = 3 m/s², stored as 305, about 0.3 g.
        assertEquals(305, GForceService.currentData.values[2][1]);
        // The graph shows the service's recording directly.
        assertSame(GForceService.currentData, GraphView.currentData);
        assertEquals("g-Force LIVE Recording", GForceActivity.titleBar.getText().toString());
    }

    @Test
    public void stopSavesCsvAndLeavesLiveMode() throws IOException {
        record(150);
        host.press("Stop");
        GForceRecording data = GraphView.currentData;
        File file = saved()[0];
        // The saved name is the one buildFileName gives for the data.
        assertEquals(data.buildFileName(), file.getName());
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            assertEquals(data.startMillis + ",150,x,y,z", reader.readLine());
            // The first sample has y = 0, so g and z are both 1000.
            assertEquals("0,1000,0,0,1000", reader.readLine());
        }
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());
        assertFalse(GraphView.live);
        assertEquals("g-Force " + GForceRecording.prettyName(file.getName()), GForceActivity.titleBar.getText().toString());
        // Stop also builds the resampled copy used by the steps view.
        assertNotNull(data.resampled);
    }

    @Test
    public void stoppingIdleServiceWritesNothing() {
        // Created and destroyed without any start command, so there is no recording to save.
        Robolectric.buildService(GForceService.class).create().destroy();
        assertEquals(0, saved().length);
    }

    @Test
    public void recordingLengthStopsAndSaves() {
        // Setting index 0 here stops after 900 s, as the two steps below show.
        RecordSettings.autoSave = 0;
        record(2);
        // Moving the start back 899 s is not yet enough to stop.
        host.service.get().startTime -= 899000;
        host.send(40, 0, 0, 1);
        assertFalse(shadowOf(host.service.get()).isStoppedBySelf());
        // One more second reaches 900 s, and the next reading stops the service.
        host.service.get().startTime -= 1000;
        host.send(60, 0, 0, 2);
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
        // Destroying the service is what saves the file.
        host.service.destroy();
        Host.idle();
        assertEquals(1, saved().length);
    }

    @Test
    public void fullRecordingIsSavedAndFreshOneStarted() {
        record(2);
        GForceRecording full = GForceService.currentData;
        // Pretending the buffer holds 200000 samples makes the next reading roll over.
        full.count = 200000;
        host.send(60, 0, 0, 1);
        Host.idle();
        assertEquals(1, saved().length);
        // The full recording is saved and a new one starts with just the new reading.
        assertEquals(1, GForceService.currentData.count);
        assertSame(GForceService.currentData, GraphView.currentData);
        assertTrue(GraphView.live);
        // A service restarted by the system has no activity and so no graph view.
        GForceActivity.visible = false;
        GForceActivity.graphView = null;
        // The rollover also works with no visible activity and no graph view.
        GForceService.currentData.count = 200000;
        host.send(80, 0, 0, 1);
        assertEquals(1, GForceService.currentData.count);
    }

    @Test
    public void startWithoutAccelerometerStartsNothing() {
        host.sensors.removeSensor(host.accelerometer);
        host.launch();
        host.press("Start");
        assertEquals("Accelerometer not found", ShadowToast.getTextOfLatestToast());
        // Start is refused before any service intent is sent, so Host never builds one.
        assertNull(host.service);
    }
}
