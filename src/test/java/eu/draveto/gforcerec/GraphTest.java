/*
 * Robolectric tests of GraphView's drawing and touch handling on a loaded walk or a live
 * recording. drawn renders the graph through a Canvas that only collects the text passed to
 * drawText, so a test can check labels without reading pixels. touch and pinch build MotionEvents
 * around x = 160 to drive dragging and two-finger zoom, and the tests then read the static scale,
 * offset and view flags. Other tests cover view modes, time formatting and keeping the data across
 * activity recreation and configuration change.
 */
package eu.draveto.gforcerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    final Host host = new Host();

    /** Draws the graph on a canvas that keeps the text drawn. */
    static List<String> drawn() {
        List<String> texts = new ArrayList<>();
        GraphView view = GForceActivity.graphView;
        // The bitmap only gives the canvas the view's size; drawn text is trimmed because
        // formatTime pads its results with spaces.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text.trim()); }
        });
        return texts;
    }

    /**
     * One pointer per x value, with ids 0, 1, … in order and all at y = 100.
     */
    static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; pressure and size are 1, the rest zero.
        return MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two fingers start fromSpan apart around x = 160 and move in ten even steps to toSpan; for
     * 180 the fingers start at 70 and 250.
     */
    static void pinch(GraphView view, float fromSpan, float toSpan) {
        // Puts pointer index 1 into the action so POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 160 - fromSpan / 2));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 160 - fromSpan / 2, 160 + fromSpan / 2));
        for (int i = 1; i <= 10; i++) {
            float span = fromSpan + (toSpan - fromSpan) * i / 10;
            view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 160 - span / 2, 160 + span / 2));
        }
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 160 - toSpan / 2, 160 + toSpan / 2));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 160 - toSpan / 2));
    }

    @Test
    public void viewCyclesModesAndDrawsThem() throws IOException {
        host.loadWalk();
        // Mode 0 labels only g.
        assertTrue(drawn().contains("g"));
        assertFalse(drawn().contains("steps"));
        host.press("View");
        List<String> steps = drawn();
        // Mode 1 shows steps with the hip step type; the walk gives 39 / 39 here.
        assertTrue(steps.toString(), steps.contains("steps") && steps.contains("hip") && steps.contains("39 / 39"));
        host.press("View");
        List<String> xyz = drawn();
        // Mode 2 shows the three axes without g, and mode 3 shows all four.
        assertTrue(xyz.contains("x") && xyz.contains("y") && xyz.contains("z") && !xyz.contains("g"));
        host.press("View");
        List<String> all = drawn();
        assertTrue(all.contains("g") && all.contains("x") && all.contains("y") && all.contains("z"));
        host.press("View");
        // A fourth press wraps back to mode 0.
        assertEquals(0, GraphView.graphMode);
    }

    @Test
    public void pinchZoomsBetweenFullViewAndMaxScale() throws IOException {
        host.loadWalk();
        GraphView view = GForceActivity.graphView;
        double full = GraphView.scale;
        // Widening 180 to 310 zooms in and leaves full view.
        pinch(view, 180, 310);
        assertFalse(GraphView.fullView);
        assertTrue(GraphView.scale > full && GraphView.scale < view.maxScale);
        // Five more pinches hit the cap and stay there rather than going past maxScale.
        for (int i = 0; i < 5; i++) pinch(view, 180, 310);
        assertEquals(view.maxScale, GraphView.scale, 1e-9);
        // The same number of reverse pinches returns exactly to the full-view scale.
        for (int i = 0; i < 5; i++) pinch(view, 310, 180);
        assertTrue(GraphView.fullView);
        assertEquals(full, GraphView.scale, 1e-9);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void maxZoomGrowsWithDensity() throws IOException {
        host.loadWalk();
        // Spans above the 170 dp that a pinch needs at density 2.
        for (int i = 0; i < 6; i++) pinch(GForceActivity.graphView, 360, 620);
        // 0.2 px/ms at density 1 is 0.4 px/ms at density 2: the same physical width.
        assertEquals(0.4, GraphView.scale, 1e-9);
    }

    @Test
    public void dragPansWithinRecording() throws IOException {
        host.loadWalk();
        GraphView view = GForceActivity.graphView;
        // Zooms in first, since the whole walk fits on screen in full view.
        pinch(view, 180, 310);
        double offset = GraphView.offset;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 70));
        // From 100 to 80 to 70 the net shift is 10 px, not the 30 px from the down point.
        assertEquals(offset - 10, GraphView.offset, 1e-6);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10000));
        // A far right drag clamps the offset at 0, where the recording starts at the left edge.
        assertEquals(0, GraphView.offset, 0);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -10000));
        // A far left drag clamps so the last sample, at 9980 ms, sits at the right edge, which
        // sets lastView.
        assertEquals(view.getWidth() - GraphView.scale * 9980, GraphView.offset, 1e-6);
        assertTrue(GraphView.lastView);
    }

    @Test
    public void markerAndTimeAxisFollowTimeSetting() throws IOException {
        host.loadWalk();
        List<String> relative = drawn();
        // Relative mode labels times as seconds from the start; 0.60g is the walk's lower level of
        // 600.
        assertTrue(relative.toString(), relative.contains("5s") && relative.contains("0.60g") && relative.contains("2s"));
        RecordSettings.absTime = true;
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss", Locale.US);
        List<String> absolute = drawn();
        // Absolute mode shows the same points as clock times, start millis plus 5 s and plus 2 s.
        assertTrue(absolute.toString(), absolute.contains(clock.format(1767261605000L)) && absolute.contains(clock.format(1767261602000L)));
    }

    @Test
    public void formatTimeForms() {
        host.launch();
        GraphView view = GForceActivity.graphView;
        RecordSettings.absTime = false;
        // Inputs are seconds; zero parts are left out, so 120 is 2m and 7200 is 2h, and 58.95
        // becomes 59s.
        String[] forms = { " 59s ", " 2m ", " 2m5s ", " 2h ", " 1h1m ", " 1h1m1s " };
        double[] times = { 58.95, 120, 125, 7200, 3660, 3661 };
        for (int i = 0; i < times.length; i++) assertEquals(forms[i], view.formatTime(times[i]));
        RecordSettings.absTime = true;
        // Absolute mode takes seconds since the epoch; 1767261604.95 prints as the clock time of
        // 1767261605000 ms.
        assertEquals(" " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(1767261605000L) + " ", view.formatTime(1767261604.95));
    }

    @Test
    public void recreationReloadsLoadedFileByName() throws IOException {
        host.loadWalk();
        GForceRecording before = GraphView.currentData;
        host.activityController.recreate();
        Host.idle();
        // A new object with the same file name and count shows that the file was read again after
        // recreation.
        assertNotSame(before, GraphView.currentData);
        assertEquals(before.fileName, GraphView.currentData.fileName);
        assertEquals(before.count, GraphView.currentData.count);
        assertTrue(drawn().contains("g"));
    }

    @Test
    public void recreationReattachesLiveRecording() {
        host.withAccelerometer().launch();
        host.press("Start");
        host.send(0, 0, 0, 9.81f);
        host.activityController.recreate();
        // Recreation while recording asks for the service again.
        assertTrue(shadowOf(host.app).getNextStartedService() != null);
        // Start id 2, as a second start of the already running service.
        host.service.startCommand(0, 2);
        assertTrue(GraphView.live);
        // The graph shows the service's own recording object, not a copy.
        assertSame(GForceService.currentData, GraphView.currentData);
        assertEquals("g-Force LIVE Recording", GForceActivity.titleBar.getText().toString());
    }

    @Test
    public void configurationChangeKeepsGraph() throws IOException {
        host.loadWalk();
        GraphView before = GForceActivity.graphView;
        GForceRecording data = GraphView.currentData;
        Configuration landscape = new Configuration(host.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        host.activityController.configurationChange(landscape);
        // Same activity, so the configuration change was handled without recreating it, yet a new
        // GraphView was built that still shows the same static data.
        assertSame(host.activity, host.activityController.get());
        assertNotSame(before, GForceActivity.graphView);
        assertSame(data, GraphView.currentData);
    }
}
