/*
 * Holds a sensor recording as parallel arrays of millisecond offsets and four integer channels,
 * with per-channel minimum and maximum. Live readings enter through addSensorReading, which
 * converts them to 0.001 g and passes them through filterSample to storeSample; loaded files go
 * straight to storeSample. ResampleTask builds a second recording in resampled by window-averaging
 * channel 0 at uniform steps, then normalize derives step levels and counts from it. Saving,
 * loading and resampling run as AsyncTasks whose onPostExecute updates GForceActivity and
 * GraphView.
 */
package eu.draveto.gforcerec;

import android.os.AsyncTask;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

// stores graph points in an array
class GForceRecording {
    /**
     * Uniformly spaced copy built by ResampleTask; it is reused on later runs, so resampling
     * continues from its last time instead of starting over.
     */
    GForceRecording resampled;
    long startMillis;
    long startNanos;
    /**
     * Counts every reading passed to addSensorReading, including ones filterSample merges away, so
     * it can exceed count.
     */
    int sampleCount;
    /**
     * Number of stored samples; volatile because background tasks read it while readings may still
     * be appended.
     */
    volatile int count;
    /**
     * Set to count-1 on a resampled copy once normalize has run.
     */
    volatile int lastIndex;
    int capacity; // maximum number of samples

    /**
     * Sentinels of plus and minus 100000 ensure the first stored sample replaces both extremes on
     * every channel.
     */
    int[] minValues;
    int[] maxValues;
    /**
     * Milliseconds since the first sample, in store order.
     */
    int[] times;
    /**
     * For live readings slot 0 holds the magnitude and slots 1 to 3 the x, y and z axes, all in
     * 0.001 g; after normalize a resampled copy holds levels in slot 1 and running step counts in
     * slot 2.
     */
    int[][] values;

    // downsampling/thinning
    int tolerance = 5;
    /**
     * Whether the previous sample was within tolerance of the one stored before it.
     */
    boolean stable;
    int stableCount = 0;
    int unstableCount = 0;

    // resampling
    int step = 20;
    /**
     * Computed once at construction from the initial step, so later step increases leave it at 80
     * ms; each resample window spans 160 ms around its point.
     */
    int window = step * 4;

    /**
     * Cached by buildFileName; set from the file name when loading.
     */
    String fileName;
    String label = "";

    GForceRecording(int maxCapacity) {
        minValues = new int[] { 100000, 100000, 100000, 100000 };
        maxValues = new int[] { -100000, -100000, -100000, -100000 };
        sampleCount = 0;
        count = 0;
        lastIndex = 0;
        capacity = maxCapacity;
        times = new int[maxCapacity];
        values = new int[4][maxCapacity];
    }

    static void loadFile(File loadPath, String loadFile) {
        // The throwaway 1-sample instance only supplies the outer instance the inner task class
        // needs; the task builds its own recording.
        GForceActivity.setLoading(true);
        GForceRecording drec = new GForceRecording(1);
        drec.new LoadRecordingTask().execute(new File(loadPath, loadFile));
    }

    static String prettyName(String fileName) {
        // Underscores become spaces, the two double spaces around the duration become " (" and ")
        // ", then every hyphen becomes a colon and the first two turn back, so the date keeps
        // hyphens and the time gets colons: "Y-b-d_H-M-S__5s__walk.csv" becomes "Y-b-d H:M:S (5s)
        // walk".
        return fileName.replace('_', ' ').replace(".csv", "")
                .replaceFirst("  ", " (").replaceFirst("  ", ") ")
                .replace('-', ':').replaceFirst(":", "-").replaceFirst(":", "-");
    }

    static String[] prettyNames(String[] fileNames) {
        String[] prettyNames = new String[fileNames.length];

        for (int i = 0; i < fileNames.length; i++)
            prettyNames[i] = prettyName(fileNames[i]);

        return prettyNames;
    }

    // drop samples that barely differ from the previous one, adapting the tolerance
    void filterSample(int time, int x, int y, int z, int v) {
        // When all four channels differ from the last stored sample by less than tolerance, the
        // new sample takes the stored values; on the second such sample in a row count is
        // decremented so it overwrites the previous one, and a run of near-equal samples collapses
        // to its first and latest times.
        if (count > 0) {
            if (Math.abs(x - values[0][count-1]) < tolerance &&
                    Math.abs(y - values[1][count-1]) < tolerance &&
                    Math.abs(z - values[2][count-1]) < tolerance &&
                    Math.abs(v - values[3][count-1]) < tolerance) {
                x = values[0][count-1];
                y = values[1][count-1];
                z = values[2][count-1];
                v = values[3][count-1];
                if (stable) {
                    count--;
                    // After more than 450 merges since the last tolerance decrease the unstable
                    // tally is cleared; after more than 900 the tolerance drops by one, down to 2.
                    if (++stableCount > 450)
                        unstableCount = 0;
                    if (stableCount > 900) {
                        if (tolerance > 2) {
                            tolerance--;
                            stableCount = 0;
                        }
                    }
                }
                stable = true;
            } else {
                // Only a change right after a stable stretch is tallied; more than 30 raise
                // tolerance by one, up to 10, so noisy input merges more readily.
                if (stable) {
                    if (++unstableCount > 30) {
                        if (tolerance < 10) {
                            tolerance++;
                            unstableCount = 0;
                        }
                    }
                }
                stable = false;
            }
        }

        storeSample(time, x, y, z, v);
    }

    void addSensorReading(long nanos, float[] vector) {
        sampleCount++;

        // When count is 0, including after reset, the clock restarts and wall-clock startMillis is
        // captured for file naming.
        if (count == 0) {
            startNanos = nanos;
            startMillis = System.currentTimeMillis();
        }

        int time = (int)((nanos - startNanos)/1000000);

        float x = vector[0];
        float y = vector[1];
        float z = vector[2];

        // NOTE: values stored in units of 0.001 g not 1 m/s^2
        filterSample(time, (int)(Math.sqrt(x*x + y*y + z*z) * 101.97162F), (int)(x * 101.97162F), (int)(y * 101.97162F), (int)(z * 101.97162F));
    }

    void storeSample(int time, int x, int y, int z, int v) {
        // Samples beyond capacity are silently dropped.
        if (count >= capacity) {
            return;
        }

        times[count] = time;
        int[] maxV = maxValues;
        int[] minV = minValues;

        values[0][count] = x;
        if (x > maxV[0])
            maxV[0] = x;
        if (x < minV[0])
            minV[0] = x;

        values[1][count] = y;
        if (y > maxV[1])
            maxV[1] = y;
        if (y < minV[1])
            minV[1] = y;

        values[2][count] = z;
        if (z > maxV[2])
            maxV[2] = z;
        if (z < minV[2])
            minV[2] = z;

        values[3][count] = v;
        if (v > maxV[3])
            maxV[3] = v;
        if (v < minV[3])
            minV[3] = v;

        count++;
    }

    boolean resampleInto(GForceRecording newRec) {
        // Produces channel-0 points every step ms, each the mean over window ms either side, by
        // trapezoids: each (a+b)*dt term is twice a segment's area, so dividing by intervalWidth,
        // twice the 160 ms span, gives the mean; a constant 1000 gives 2000*160/320 = 1000.
        // Indices only move forward and stay at least 1, so index-1 is valid.
        int last = count-1;
        int windowStartI = 1; // first sample at or after the window start
        int windowEndI = 1; // first sample at or after the window end
        int intervalTime = window; // first window starts at time zero
        int intervalWidth = window * 4;
        int total;

        // each new x point must be spaced uniformly from the last
        if (newRec.count > 0)
            intervalTime = newRec.times[newRec.count-1] + step;

        // Stops once a window would reach the last sample, so every window has a sample at or
        // after its end.
        while (windowEnd(intervalTime) < times[last]) {
            while (times[windowStartI] < windowStart(intervalTime))
                windowStartI++;

            while (times[windowEndI] < windowEnd(intervalTime))
                windowEndI++;

            if (windowEndI > windowStartI) {
                total = 0;

                // Skipped when two samples share a time, avoiding division by zero; samples 900 at
                // 70 ms and 1100 at 90 ms with window start 80 interpolate to 1000.
                if (times[windowStartI] - times[windowStartI-1] > 0) {
                    // linear interpolation between the closest pair of samples either side of the window start
                    int y = values[0][windowStartI-1] + (values[0][windowStartI] - values[0][windowStartI-1]) * (windowStart(intervalTime) - times[windowStartI-1]) / (times[windowStartI] - times[windowStartI-1]);
                    total += (y + values[0][windowStartI]) * (times[windowStartI] - windowStart(intervalTime));
                }

                if (times[windowEndI] - times[windowEndI-1] > 0) {
                    int y = values[0][windowEndI-1] + (values[0][windowEndI] - values[0][windowEndI-1]) * (windowEnd(intervalTime) - times[windowEndI-1]) / (times[windowEndI] - times[windowEndI-1]);
                    total += (values[0][windowEndI-1] + y) * (windowEnd(intervalTime) - times[windowEndI-1]);
                }

                for (int i = windowStartI + 1; i < windowEndI; i++) {
                    total += (values[0][i] + values[0][i-1]) * (times[i] - times[i-1]);
                }

                // filterSample also thins the output, so flat stretches in newRec collapse.
                newRec.filterSample(intervalTime, total / intervalWidth, 0, 0, 0);
            } else {
                // No sample falls inside the window, so the first sample after it is used as is.
                newRec.filterSample(intervalTime, values[0][windowStartI], 0, 0, 0);
            }

            intervalTime += step;

            // Stops 100 short of capacity; ResampleTask reacts to false by enlarging the copy or
            // coarsening step.
            if (newRec.count >= newRec.capacity - 100) {
                return false;
            }
        }

        return true;
    }

    int windowStart(int intervalTime) {
        return intervalTime - window;
    }

    int windowEnd(int intervalTime) {
        return intervalTime + window;
    }

    String buildFileName() {
        // Computed once and cached; an empty recording with no name yields null. Durations of 45
        // s, 125 s, 600 s and 3725 s give "__45s__", "__2m5s__", "__10m__" and "__1h2m__"; the
        // label goes just before ".csv".
        if (fileName != null)
            return fileName;

        if (count == 0)
            return fileName;

        long duration = times[count-1] / 1000;
        String durationString;

        if (duration < 60)
            durationString = String.format(Locale.US, "__%ds__", duration);
        else if (duration < 5*60)
            durationString = String.format(Locale.US, "__%dm%ds__", duration/60, duration % 60);
        else if (duration < 60*60)
            durationString = String.format(Locale.US, "__%dm__", duration/60);
        else
            durationString = String.format(Locale.US, "__%dh%dm__", duration / (60*60), duration / 60 % 60);

        Time time = new Time();
        time.set(startMillis);
        fileName = time.format("%Y-%b-%d_%H-%M-%S") + durationString + label + ".csv";

        return fileName;
    }

    // derive step levels (values[1]) and step counts (values[2]) from the magnitude (values[0])
    void normalize() {
        // While rising, peak follows the maximum and threshold climbs by dt/20 per sample, at
        // least 1, up to limit; falling below threshold starts a fall, and climbing back to
        // threshold+100 ends it. Each finished phase fills values[1] from start with its peak or
        // low, making channel 1 a square wave.
        int stepType = RecordSettings.stepType;
        int limit = stepType != 1 ? 900 : 1000;
        int threshold = limit;
        int peak = threshold;
        int low = peak;
        int start = 0;
        boolean isFall = false;

        for (int i = 0; i < count; i++) {
            int y = values[0][i];

            if (isFall) {
                if (y < threshold + 100) {
                    if (y < low)
                        low = y;
                } else {
                    while (start < i)
                        values[1][start++] = low;

                    // Type 0 with low 700 gives 700+300/3 = 800; type 1 with low 700 and peak 1300
                    // gives 700+600/4 = 850; both are then capped by limit and by 300 below the
                    // peak.
                    threshold = low + (stepType != 1 ? (1000 - low)/3 : (peak - low)/4);

                    if (threshold > limit)
                        threshold = limit;

                    peak -= 300;

                    if (threshold > peak)
                        threshold = peak;

                    start = i;
                    peak = threshold;
                    low = peak;
                    isFall = false;
                }
            } else {
                if (y < threshold) {
                    while (start < i)
                        values[1][start++] = peak;

                    isFall = true;
                    start = i;
                } else {
                    if (y > peak)
                        peak = y;

                    if (i > 0) {
                        int increment = (times[i] - times[i - 1]) / 20;

                        if (increment <= 0)
                            increment = 1;

                        threshold += increment;

                        if (threshold > limit)
                            threshold = limit;
                    }
                }
            }
        }

        // Fills the unfinished final phase.
        if (isFall) {
            while (start < count)
                values[1][start++] = low;
        } else {
            while (start < count)
                values[1][start++] = peak;
        }

        // Type 1 counts only drops in level, from peak to low; other types count every change, so
        // one rise and fall counts twice.
        values[2][0] = 0;
        int steps = 0;

        if (stepType != 1) {
            for (int i = 1; i < count; i++) {
                if (values[1][i] != values[1][i-1])
                    steps++;

                values[2][i] = steps;
            }
        } else {
            for (int i = 1; i < count; i++) {
                if (values[1][i] < values[1][i-1])
                    steps++;

                values[2][i] = steps;
            }
        }
    }

    void reset() {
        // Arrays, startMillis, fileName and lastIndex keep their contents; startNanos is retaken
        // on the next reading because count is 0.
        count = 0;
        tolerance = 5;
        stableCount = 0;
        unstableCount = 0;
        sampleCount = 0;
        stable = false;
        for (int i = 0; i < 4; i++) {
            minValues[i] = 100000;
            maxValues[i] = -100000;
        }
    }

    void saveToFile(File filesPath) {
        // Empty recordings are not saved.
        if (count == 0)
            return;

        new SaveRecordingTask().execute(new File(filesPath, buildFileName()));
    }

    void resampleAsync() {
        new ResampleTask().execute();
    }

    class ResampleTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void ... params) {
            // count is read once, so samples appended during resampling are ignored this run.
            int lastCount = count;
            if (lastCount == 0)
                return false;

            int lastTime = times[lastCount-1];
            if (lastTime < 2000) // stay in raw mode until we have at least 2 s
                return false;

            // Room for one point per step plus 30000 spare, capped at 200000; 60000 ms at step 20
            // gives 3000 + 30000 = 33000.
            int newCapacity = lastTime / step + 30000;

            if (newCapacity > 200000)
                newCapacity = 200000;

            GForceRecording usedRec = resampled != null ? resampled : new GForceRecording(newCapacity + 100);

            if (!resampleInto(usedRec)) {
                // At the cap, step grows by 10 ms and resampling restarts from empty until it fits
                // or step exceeds window; below the cap a fresh copy is filled once.
                if (newCapacity >= 200000) {
                    do {
                        if ((step += 10) > window)
                            break;
                        usedRec.reset();
                    } while (!resampleInto(usedRec));
                } else {
                    newCapacity += 100;
                    usedRec = new GForceRecording(newCapacity);
                    resampleInto(usedRec);
                }
            }

            usedRec.normalize();
            usedRec.lastIndex = usedRec.count-1;
            // Assigned last, after normalize and lastIndex are set.
            resampled = usedRec;
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            GraphView graphView = GForceActivity.graphView;
            // The graph view may be absent, so the pending-redraw flag is cleared only when one
            // exists.
            if (graphView != null)
                graphView.clearRedrawPending();
        }
    }

    class LoadRecordingTask extends AsyncTask<File, Void, GForceRecording> {
        @Override
        protected GForceRecording doInBackground(File... files) {
            // The first line holds startMillis and the saved sample count, which sizes the new
            // recording; any read or parse failure returns null.
            try (BufferedReader reader = new BufferedReader(new FileReader(files[0]))) {
                String line = reader.readLine();
                String[] fields = line.split(",");
                long startMillis = Long.parseLong(fields[0]);
                int capacity = Integer.parseInt(fields[1]);
                GForceRecording loadedRec = new GForceRecording(capacity);
                loadedRec.startMillis = startMillis;
                loadedRec.fileName = files[0].getName();

                // try to recover collection/label name from file name
                fields = loadedRec.fileName.split("__|\\.");
                if (fields.length > 1)
                    loadedRec.label = fields[fields.length-2];

                line = reader.readLine();
                while (line != null && loadedRec.count < loadedRec.capacity) {
                    fields = line.split(",");
                    // A short line ends reading, keeping rows read so far.
                    if (fields.length < 5)
                        break;
                    loadedRec.storeSample(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                            Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]));
                    line = reader.readLine();
                }

                return loadedRec;
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(GForceRecording loadedRec) {
            if (loadedRec != null) {
                // Shows the loaded data, then resamples it in the background.
                GForceActivity.graphView.setData(loadedRec);
                loadedRec.resampleAsync();
            } else {
                GForceActivity.showToastIfVisible(GForceActivity.loadFailedToast);
            }
        }
    }

    class SaveRecordingTask extends AsyncTask<File, Void, Boolean> {
        @Override
        protected Boolean doInBackground(File ...files) {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(files[0]))) {
                // The header's second field is the count LoadRecordingTask uses as capacity; each
                // row is the time followed by all four channels.
                String line = String.format(Locale.US, "%d,%d,x,y,z\r\n", startMillis, count);
                writer.write(line, 0, line.length());

                for (int i = 0; i < count; i++) {
                    line = String.format(Locale.US, "%d,%d,%d,%d,%d\r\n", times[i], values[0][i], values[1][i], values[2][i], values[3][i]);
                    writer.write(line, 0, line.length());
                }
            } catch (IOException e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Outside a live recording the graph leaves live mode and the saved data is
                // resampled.
                if (!GForceService.recording) {
                    GraphView.live = false;
                    GForceActivity.updateTitle();
                    resampleAsync();
                }
                GForceActivity.showToastIfVisible(GForceActivity.savedToast);
            } else {
                GForceActivity.showToastIfVisible(GForceActivity.saveFailedToast);
            }
        }
    }
}
