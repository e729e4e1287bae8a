package eu.draveto.gforcerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    final Host host = new Host();

    /** Saves a 10 s walk and loads it through the Load button. */
    void loadWalk() throws IOException {
        File file = new File(host.app.getExternalFilesDir(null), "2026-Jan-01_10-00-00__10s__.csv");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("1767261600000,500,x,y,z\r\n");
            for (int i = 0; i < 500; i++) writer.write(i * 20 + "," + (i % 25 < 12 ? 1400 : 600) + ",1,2,3\r\n");
        }
        host.launch();
        host.press("Load");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
    }

    List<String> drawn() {
        List<String> texts = new ArrayList<>();
        GraphView view = GForceActivity.graphView;
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text.trim()); }
        });
        return texts;
    }

    @Test
    public void viewCyclesModes() throws IOException {
        loadWalk();
        System.out.println(GForceActivity.graphView.getWidth() + "x" + GForceActivity.graphView.getHeight() + " " + GraphView.currentData.resampled);
        for (int i = 0; i < 4; i++) {
            System.out.println(GraphView.graphMode + " " + drawn());
            host.press("View");
        }
    }

    @Test
    public void rotation() throws IOException {
        loadWalk();
        GForceRecording before = GraphView.currentData;
        host.activityController.recreate();
        Host.idle();
        System.out.println(before + " " + GraphView.currentData + " " + GraphView.currentData.fileName);
    }

    static MotionEvent touch(int action, float... xs) {
        int n = xs.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomPan() throws IOException {
        loadWalk();
        GraphView view = GForceActivity.graphView;
        System.out.println("scale " + GraphView.scale + " offset " + GraphView.offset + " full " + GraphView.fullView);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 140));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 180));
        for (int i = 1; i <= 5; i++) view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 140 - 20 * i, 180 + 20 * i));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 280));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 40));
        System.out.println("scale " + GraphView.scale + " offset " + GraphView.offset + " full " + GraphView.fullView);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 170));
        System.out.println("scale " + GraphView.scale + " offset " + GraphView.offset + " last " + GraphView.lastView);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -3000));
        System.out.println("scale " + GraphView.scale + " offset " + GraphView.offset + " last " + GraphView.lastView);
        System.out.println(drawn());
    }
}
