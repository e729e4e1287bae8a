/*
 * Tests of GForceRecording itself, without an activity or service. The tests cover sample
 * thinning, file and pretty names, a CSV save and load through the task classes called directly,
 * step normalization for both step types, and windowed resampling. recording builds a recording
 * from time and g arrays with spare capacity and axis values derived from the index.
 */
package eu.draveto.gforcerec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    static GForceRecording recording(int[] times, int[] g) {
        // 200 spare slots beyond the samples given.
        GForceRecording rec = new GForceRecording(times.length + 200);
        // x, y, z are i, 2i and 3i, so each axis is easy to tell apart.
        for (int i = 0; i < times.length; i++) rec.storeSample(times[i], g[i], i, 2 * i, 3 * i);
        return rec;
    }

    @Test
    public void thinningAdaptsTolerance() {
        GForceRecording rec = new GForceRecording(2000);
        // 903 identical samples collapse to 2 stored ones and set tolerance to 4.
        for (int i = 0; i < 903; i++) rec.filterSample(i, 1000, 0, 0, 1000);
        assertEquals(2, rec.count);
        assertEquals(4, rec.tolerance);
        for (int i = 0; i < 31; i++) {
            // 31 pairs of rising g values raise the tolerance to 5.
            rec.filterSample(1000 + i, 1100 + 50 * i, 0, 0, 1000);
            rec.filterSample(2000 + i, 1100 + 50 * i, 0, 0, 1000);
        }
        assertEquals(5, rec.tolerance);
    }

    @Test
    public void fileNameShowsDurationAndLabel() {
        int[][] cases = { { 59000 }, { 125000 }, { 600000 }, { 3720000 } };
        String[] forms = { "__59s__.csv", "__2m5s__.csv", "__10m__.csv", "__1h2m__walk.csv" };
        for (int i = 0; i < cases.length; i++) {
            // A single sample at time t makes the length t: 59000 is 59s, 125000 is 2m5s, 600000
            // is 10m.
            GForceRecording rec = recording(cases[i], new int[] { 1000 });
            if (i == 3) rec.label = "walk";
            assertTrue(rec.buildFileName(), rec.buildFileName().endsWith(forms[i]));
        }
    }

    @Test
    public void prettyNameWithAndWithoutLabel() {
        assertEquals("2026-Jan-01 10:00:00 (2m5s) walk", GForceRecording.prettyName("2026-Jan-01_10-00-00__2m5s__walk.csv"));
        assertEquals("2026-Jan-01 10:00:00 (59s) ", GForceRecording.prettyName("2026-Jan-01_10-00-00__59s__.csv"));
    }

    @Test
    public void csvRoundTrip() throws Exception {
        GForceRecording rec = recording(new int[] { 0, 20, 45 }, new int[] { 1000, -1200, 980 });
        rec.startMillis = 1767261600000L;
        rec.label = "run_1";
        File file = new File(folder.getRoot(), rec.buildFileName());
        // doInBackground is called directly, so both the save and the load run synchronously here.
        assertTrue(rec.new SaveRecordingTask().doInBackground(file));
        GForceRecording loaded = rec.new LoadRecordingTask().doInBackground(file);
        assertEquals(rec.startMillis, loaded.startMillis);
        assertEquals("run_1", loaded.label);
        assertEquals(3, loaded.count);
        assertArrayEquals(Arrays.copyOf(rec.times, 3), loaded.times);
        for (int v = 0; v < 4; v++)
            assertArrayEquals(Arrays.copyOf(rec.values[v], 3), loaded.values[v]);
        // The max is signed: -1200 is below 1000, so it does not count.
        assertEquals(1000, loaded.maxValues[0]);
    }

    static final int[] WALK = { 1000, 1200, 800, 700, 1100, 1300, 600, 1000 };

    GForceRecording normalizedWalk(int stepType) {
        RecordSettings.stepType = stepType;
        GForceRecording rec = recording(new int[] { 0, 20, 40, 60, 80, 100, 120, 140 }, WALK);
        rec.normalize();
        return rec;
    }

    @Test
    public void hipCountsEveryChangeOfLevel() {
        GForceRecording rec = normalizedWalk(0);
        // Row 1 holds the level reached and row 2 the step count; hip counts at indices 2, 4, 6
        // and 7.
        assertArrayEquals(new int[] { 1200, 1200, 700, 700, 1300, 1300, 800, 866 }, Arrays.copyOf(rec.values[1], 8));
        assertArrayEquals(new int[] { 0, 0, 1, 1, 2, 2, 3, 4 }, Arrays.copyOf(rec.values[2], 8));
    }

    @Test
    public void bodyCountsOnlyFalls() {
        GForceRecording rec = normalizedWalk(1);
        assertArrayEquals(new int[] { 1200, 1200, 700, 700, 1300, 1300, 825, 943 }, Arrays.copyOf(rec.values[1], 8));
        // Body adds a step only at the falls, at index 2 (1200 to 700) and 6 (1300 downward).
        assertArrayEquals(new int[] { 0, 0, 1, 1, 1, 1, 2, 2 }, Arrays.copyOf(rec.values[2], 8));
    }

    @Test
    public void resampleAveragesWindowsEveryStep() {
        int[] times = new int[301];
        for (int i = 0; i <= 300; i++) times[i] = 10 * i;
        // A ramp where each value equals its time, so a window's average equals its centre.
        GForceRecording ramp = recording(times, times);
        GForceRecording out = new GForceRecording(1000);
        assertTrue(ramp.resampleInto(out));
        // windows of +-80 ms every 20 ms over a ramp average to their centres
        assertEquals(142, out.count);
        for (int k = 0; k < out.count; k++) {
            assertEquals(80 + 20 * k, out.times[k]);
            assertEquals(80 + 20 * k, out.values[0][k]);
        }
        // A second call gives the same 142, so the target is overwritten, not appended to.
        assertTrue(ramp.resampleInto(out));
        assertEquals(142, out.count);
        // A target with capacity 150 is refused.
        assertFalse(ramp.resampleInto(new GForceRecording(150)));
    }
}
