/*
 * Foreground service that samples the accelerometer into the static currentData while a partial
 * wake lock keeps the CPU running. onStartCommand starts a recording once: it acquires the lock,
 * allocates the buffer, registers the listener and marks the start time. Each sensor event appends
 * a reading, rolls over to a new recording near 200000 samples, updates the notification once and
 * can stop the service when the auto-save time has passed. onDestroy saves the data and releases
 * the lock. The static recording flag and currentData are shared with the activity and GraphView.
 */
package eu.draveto.gforcerec;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Accelerometer sampling - long running so does not stop when we move away from activity.
 * Accumulation of data.
 */

public class GForceService extends Service implements SensorEventListener {
	
	Sensor accelerometer;
	SensorManager sensorManager;
	NotificationCompat.Builder notificationBuilder;
	PendingIntent contentIntent;
	PowerManager.WakeLock wakeLock;
	
	/**
	 * True from the first onStartCommand until onDestroy; the activity reads it to reattach the
	 * graph and lock the sample speed.
	 */
	static boolean recording = false;
	static GForceRecording currentData;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Only started, never bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// The lock is acquired in onStartCommand and released in onDestroy, so sampling continues
		// with the screen off.
		wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "g-Force Recorder:lock");
		
		/** Notification */
		
		int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
		contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, GForceActivity.class), flag);
		
		// Notification channels exist only from Android 8; the id must match the one given to the
		// builder.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel gforceChannel = new NotificationChannel("channel1", "Notifications", NotificationManager.IMPORTANCE_LOW);
			gforceChannel.setDescription("Notification of on-going data acquisition");
			notificationManager.createNotificationChannel(gforceChannel);
		}
		
		notificationBuilder = new NotificationCompat.Builder(this, "channel1").setSmallIcon(R.drawable.stat_gforce)
				.setContentTitle("g-Force").setContentText("Sampling").setContentIntent(contentIntent).setOngoing(true)
				.setProgress(1, 0, true).setOnlyAlertOnce(true);
		
		// Notification id 1 is reused later to update the sampling text.
		startForeground(1, notificationBuilder.build());
	}

	@Override
	public void onDestroy() {
		if(recording) {
			recording = false;
			// The listener is removed before saving so no readings arrive during the save.
			sensorManager.unregisterListener(this);
			currentData.saveToFile(getExternalFilesDir(null));
		}
		// onCreate does not acquire the lock, so it may not be held here.
		if(wakeLock.isHeld()) wakeLock.release();
	}
	
	/**
	 * Wall-clock start of the recording, used for auto-stop.
	 */
	long startTime;

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(!recording) return;
		// The buffer holds 200100 readings, so at 200000 the recording is saved and a fresh one
		// begins with some headroom left.
		if(currentData.count >= 200000) {
			currentData.saveToFile(getExternalFilesDir(null));
			currentData = new GForceRecording(200100);
			GraphView.ready = true;
			if(GForceActivity.graphView != null) GForceActivity.graphView.setData(null);
		}
		currentData.addSensorReading(event.timestamp, event.values);
		// Runs once, at the 20th sample, showing times[count - 1] / 20 as the interval; for
		// example 400 becomes "every 20ms".
		if(currentData.sampleCount == 20) {
			int rate = currentData.times[currentData.count - 1] / 20;
			notificationBuilder.setContentText("Sampling every " + rate + "ms");
			startForeground(1, notificationBuilder.build());
		}
		// Redraws only while the activity is started and the graph shows live data.
		if(GForceActivity.visible && GraphView.live) GForceActivity.refreshGraph();
		long elapsed = (System.currentTimeMillis() - startTime) / 1000;
		// Example: if the selected stepSeconds entry is 60, the service stops after a minute, and
		// onDestroy then saves the recording.
		if(elapsed >= RecordSettings.stepSeconds[RecordSettings.autoSave]) stopSelf();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands while recording do not reset the data or register the listener
		// again.
		if(!recording) {
			wakeLock.acquire();
			currentData = new GForceRecording(200100);
			sensorManager.registerListener(this, accelerometer, RecordSettings.speedOrder[RecordSettings.sampleSpeed]);
			startTime = System.currentTimeMillis();
			recording = true;
		}
		GraphView.ready = true;
		if(GForceActivity.graphView != null) GForceActivity.graphView.setData(null);
		// The system may restart the service with a null intent; the intent is not used, so that
		// is harmless.
		return START_STICKY;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
