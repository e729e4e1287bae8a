/*
 * Draws acceleration recordings as time-series traces against a time axis and lets the user pan
 * and pinch-zoom them. View state lives in static fields (current recording, live flag, fit and
 * pin flags, layout mode, offset, scale), so it outlives any one view instance and is copied to
 * and from a Bundle by saveState and restoreState. On each draw, onDraw calls updateOffset and
 * then drawTrace once per panel for the chosen layout. drawTrace builds a thinned path, paints the
 * grid, labels and a marker at the sample under the view center. A sample at time t milliseconds
 * appears at screen x = offset + scale * t.
 */
package eu.draveto.gforcerec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.util.Locale;

public class GraphView extends View {
    
    /**
     * Shared recording being shown; times are in milliseconds and values are in thousandths of g,
     * as every conversion below multiplies by 0.001.
     */
    static GForceRecording currentData;
    
    /**
     * live follows the service's recording; fullView refits scale so the whole recording spans the
     * width; lastView pins the recording's end to the right edge; graphMode picks the panel layout
     * in onDraw.
     */
    static boolean live;
    static boolean fullView;
    static boolean lastView;
    static int graphMode;
    
    static boolean showLogo = true;
    /**
     * While false, setData only stores the recording and leaves the view settings alone.
     */
    static boolean ready;
    static boolean redrawPending;

    Bitmap logoBitmap;
    Bitmap tiliaBitmap;
    Bitmap scaledLogo;
    Bitmap scaledTilia;
    Rect logoRect;
    Rect tiliaRect;
    double density = 1;
    int viewWidth;
    int viewHeight;
    int cols;
    int rows;
    float baseStroke = 3;
    float strokeWidth = 3;
    float baseTextSize = 16;
    float textSize = 16;
    /**
     * Both are in pixels per millisecond and are rescaled by display density in onSizeChanged; for
     * example, 0.1 at density 1 shows one second as 100 pixels.
     */
    double maxScale = 0.5;
    double defaultScale = 0.1f;
    /**
     * offset is the screen x of time zero in pixels and is clamped to at most 0; scale is pixels
     * per millisecond.
     */
    static double offset;
    static double scale;
    boolean panning = false;
    int lastX;
    int lastY;
    int activePointer = -1;
    ScaleGestureDetector scaleDetector;
    
    Paint backgroundPaint = new Paint();
    Paint gridPaint = new Paint();
    Paint minorGridPaint = new Paint();
    Paint labelPaint = new Paint();
    Paint rightLabelPaint = new Paint();
    Paint valuePaint = new Paint();
    Paint markerTextPaint = new Paint();
    Paint tracePaint = new Paint();
    Paint stepPaint = new Paint();
    Paint markerPaint = new Paint();
    Paint centerLabelPaint = new Paint();
    Paint axisPaint = new Paint();
    Path path = new Path();
    Path stepPath = new Path();
    
    // preferred major and minor time axis steps (in seconds)
    static final double majorSteps[] = {10, 20, 60, 120, 300, 600, 1200, 3600, 2*3600, 4*3600, 10*3600, 20*3600, 100*3600};
    static final double minorSteps[] = {2, 5, 10, 30, 60, 120, 300, 600, 30*60, 3600, 2*3600, 14000, 10*3600};
   
    /**
     * Indexed by trace number 0..3; sensorNames is indexed by RecordSettings.stepType.
     */
    final static int[] traceColors = {Color.YELLOW, Color.MAGENTA, Color.GREEN, Color.CYAN};
    final static String[] traceNames = {"g", "x", "y", "z"};
    final static String[] sensorNames = {"hip", "body"};

    Time clock = new Time();
    
    /**
     * Waits off the UI thread, then on the UI thread either asks the live recording to resample
     * or, if no longer live, clears redrawPending. In the resample case the flag stays set, so no
     * second task can start meanwhile.
     */
    class RedrawTask extends AsyncTask<Integer, Void, Integer> {
        
        @Override
        protected Integer doInBackground(Integer... params) {
            SystemClock.sleep(params[0]);
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // live and currentData are rechecked because they may change while the task sleeps.
            if (live && currentData != null) {
                currentData.resampleAsync();
            } else {
                redrawPending = false;
            }
        }
    }

    /**
     * Pinch zoom anchored at the horizontal center of the view.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (currentData == null) {
                return true;
            }
            double s = detector.getScaleFactor();
            // Returning false for a change under 1% lets the gesture detector keep accumulating
            // movement instead of consuming tiny steps.
            if (s > 0.99 && s < 1.01) {
                return false;
            }
            // Marks the gesture as a pan, so that when a pinch turns into a one-finger drag it
            // pans at once without the 10 dp threshold.
            panning = true;
            double oldScale = scale;
            scale *= s;
            if (s > 1) {
                fullView = false;
            }
            if (scale > maxScale) {
                scale = maxScale;
                fullView = false;
            } else if (scale * currentData.times[currentData.count -1] < viewWidth) {
                scale = (double) viewWidth / currentData.times[currentData.count -1];
                fullView = true;
            }
            // Keeps the time under the center fixed: with width 1000, offset -500 and the scale
            // doubled, the new offset is 500 - 2 * 1000 = -1500, and the center time stays 1000 /
            // oldScale ms.
            offset = viewWidth / 2 - (scale / oldScale) * (viewWidth / 2 - offset);
            // Then clamps so the recording's end never sits left of the right edge and its start
            // never sits right of the left edge.
            if (offset + scale * currentData.times[currentData.count - 1] < viewWidth) {
                offset = viewWidth - scale * currentData.times[currentData.count - 1];
            }
            if (offset > 0) {
                offset = 0;
            }
            invalidate();
            return true;
        }
    }

    /**
     * Sets up fixed paint styles; sizes that depend on density are set later in onSizeChanged.
     */
    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        backgroundPaint.setColor(0xff404050);
        gridPaint.setColor(0xffc0c0d0);
        gridPaint.setAntiAlias(true);
        minorGridPaint.setColor(0xffa0a0b0);
        minorGridPaint.setAntiAlias(true);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setAntiAlias(true);
        labelPaint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        rightLabelPaint.setColor(Color.WHITE);
        rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
        rightLabelPaint.setAntiAlias(true);
        rightLabelPaint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        valuePaint.setColor(traceColors[0]);
        valuePaint.setTextAlign(Paint.Align.RIGHT);
        valuePaint.setAntiAlias(true);
        valuePaint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        centerLabelPaint.setColor(Color.WHITE);
        centerLabelPaint.setTextAlign(Paint.Align.CENTER);
        centerLabelPaint.setAntiAlias(true);
        centerLabelPaint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        axisPaint.setColor(Color.WHITE);
        axisPaint.setTextAlign(Paint.Align.LEFT);
        axisPaint.setAntiAlias(true);
        axisPaint.setTypeface(Typeface.create("serif", Typeface.BOLD));
        tracePaint.setColor(traceColors[0]);
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setAntiAlias(true);
        stepPaint.setColor(Color.RED);
        stepPaint.setStyle(Paint.Style.STROKE);
        stepPaint.setAntiAlias(true);
        markerPaint.setColor(Color.WHITE);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setAntiAlias(true);
        markerTextPaint.setColor(Color.WHITE);
        markerTextPaint.setTextAlign(Paint.Align.CENTER);
        markerTextPaint.setAntiAlias(true);
        markerTextPaint.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes bitmaps at their native pixel size, because onSizeChanged scales them to the
        // view.
        options.inScaled = false;
        logoBitmap = BitmapFactory.decodeResource(getResources(), R.raw.logo, options);
        logoBitmap.setDensity(Bitmap.DENSITY_NONE);
        tiliaBitmap = BitmapFactory.decodeResource(getResources(), R.raw.tilia, options);
        tiliaBitmap.setDensity(Bitmap.DENSITY_NONE);
    }

    /**
     * Starts at most one delayed redraw at a time, and only in live mode.
     */
    void scheduleRedraw(int ms) {
        if (!redrawPending && live) {
            redrawPending = true;
            new RedrawTask().execute(ms);
        }
    }
    
    /**
     * Draws one value column of a recording into a horizontal band from top to top + height. The
     * time window comes from the shared offset and scale. With showSteps, values[1] is overlaid as
     * a second line and values[2] is read as a running step count. Returns without drawing for
     * null or empty data.
     */
    void drawTrace(Canvas c, GForceRecording data, int trace, float top, float height, boolean drawAxis, boolean showSteps) {
        if (data == null) {
            return;
        }
        if (data.count == 0) {
            return;
        }
        // The g range is rounded to whole-g grid lines: a max of 1.4 g gives floor(2.1) = 2 and a
        // min of 0.8 g gives floor(1.1) = 1.
        int upper = (int) (Math.floor(0.001f * data.maxValues[trace] + 0.7f));
        int lower = (int) (Math.floor(0.001f * data.minValues[trace] + 0.3f));
        // mid maps to the band's top and lower - 0.5 to its bottom, so s is negative and larger g
        // plots higher. With upper 2 and lower 1, s = -height / 2.
        float mid = upper + 0.5f;
        float s =  height / (lower - 0.5f - mid);
        float x0 = (float) (offset + scale * data.times[0]);
        float y0 = top + s * (0.001f * data.values[trace][0] - mid);
        float x;
        float y;
        float minX = x0;
        float minY = y0;
        float maxX = x0;
        float maxY = y0;
        int maxIndex = 0;
        int steps = 0;
        int stepsAtStart = 0;
        int peak = 0;
        // With showSteps, plotting stops at lastIndex rather than count.
        int limit = showSteps ? data.lastIndex : data.count;

        // Recording time in ms at the view's horizontal center, used to pick the sample marked as
        // the peak.
        double center = (viewWidth / 2 - offset) / scale;
        path.rewind();
        stepPath.rewind();
        boolean pathStarted = false;
        for (int i = 1; i < limit; i++) {
            x = (float) (offset + scale * data.times[i]);
            y = top + s * (0.001f * data.values[trace][i] - mid);
            // Keeps whichever of the two samples that bracket the center is nearer in time.
            if (data.times[i - 1] < center && center <= data.times[i]) {
                peak = (data.times[i] - center) < (center - data.times[i - 1]) ? i : i - 1;
            }
            // Thinning: a new point is added only when it moves at least one stroke width right,
            // or extends the current column's y range by more than a stroke width. Many samples
            // per pixel therefore collapse to their extremes.
            if (pathStarted) {
                boolean drawPoint = false;
                if (x > x0 + strokeWidth) {
                    // Before starting a new column, the last skipped sample is added so the line
                    // keeps its real shape instead of jumping straight from an old extreme.
                    if (maxIndex != i - 1) {
                        float x1 = (float) (offset + scale * data.times[i - 1]);
                        float y1 = top + s * (0.001f * data.values[trace][i - 1] - mid);
                        path.lineTo(x1, y1);
                        if (showSteps) {
                            y1 = top + s * (0.001f * data.values[1][i - 1] - mid);
                            stepPath.lineTo(x1, y1);
                        }
                    }
                    minY = maxY = y;
                    minX = maxX = x;
                    drawPoint = true;
                } else if (y < minY - strokeWidth) {
                    minX = x;
                    minY = y;
                    drawPoint = true;
                } else if (y > maxY + strokeWidth) {
                    maxX = x;
                    maxY = y;
                    drawPoint = true;
                }
                if (drawPoint) {
                    path.lineTo(x, y);
                    if (showSteps) {
                        float stepY = top + s * (0.001f * data.values[1][i] - mid);
                        stepPath.lineTo(x, stepY);
                        steps = data.values[2][i];
                    }
                    // Stops after the first point past the right edge; that point is kept so the
                    // line reaches the edge.
                    if (x > viewWidth) {
                        break;
                    }
                    // Once the trace moves half a stroke right, the column's min and max restart
                    // from the new point.
                    if (x > minX + strokeWidth / 2) {
                        minX = x;
                        minY = y;
                    }
                    if (x > maxX + strokeWidth / 2) {
                        maxX = x;
                        maxY = y;
                    }
                    x0 = x;
                    y0 = y;
                    maxIndex = i;
                }
            } else {
                // Until a sample lands at x >= 0, only the latest off-screen sample is remembered,
                // so the first segment starts left of the edge and enters the view unbroken.
                if (x >= 0) {
                    pathStarted = true;
                    path.moveTo(x0, y0);
                    path.lineTo(x, y);
                    if (showSteps) {
                        float stepY = top + s * (0.001f * data.values[1][i] - mid);
                        stepPath.moveTo(x0, stepY);
                        stepPath.lineTo(x, stepY);
                        stepsAtStart = data.values[2][i];
                    }
                    minX = x;
                    minY = y;
                    maxX = x;
                    maxY = y;
                }
                x0 = x;
                y0 = y;
                maxIndex = i;
            }
        }
        
        // Background and grid are painted after the path is built and before it is stroked, so the
        // trace lies on top of them.
        c.drawRect(0, top, viewWidth, top + height, backgroundPaint);
        for (int i = lower; i <= upper; i++) {
            y = top + s * (i - mid);
            c.drawLine(0, y, viewWidth, y, gridPaint);
            c.drawText(String.format(Locale.US, " %dg", i), 0, y - 0.5f * textSize, labelPaint);
        }
        for (int i = lower; i < upper; i++) {
            y = top + s * (i + 0.5f - mid);
            c.drawLine(0, y, viewWidth, y, minorGridPaint);
        }
        // When the whole recording rounds to a single g line, two extra lines at a quarter g
        // either side keep the band labeled.
        if (lower == upper) {
            y = top + s * (lower - 0.25f - mid);
            c.drawLine(0, y, viewWidth, y, minorGridPaint);
            c.drawText(String.format(Locale.US, " %f", lower - 0.25f), 0, y - 0.5f * textSize, labelPaint);
            y = top + s * (lower + 0.25f - mid);
            c.drawLine(0, y, viewWidth, y, minorGridPaint);
            c.drawText(String.format(Locale.US, " %f", lower + 0.25f), 0, y - 0.5f * textSize, labelPaint);
        }
        if (drawAxis) {
            drawTimeAxis(c);
        }
        axisPaint.setColor(traceColors[trace]);
        c.drawText(showSteps ? "steps" : traceNames[trace], 3 * textSize, top + 1.2f * textSize, axisPaint);
        if (showSteps) {
            c.drawText(sensorNames[RecordSettings.stepType], 3 * textSize, top + 2.2f * textSize, labelPaint);
        }
        tracePaint.setColor(traceColors[trace]);
        c.drawPath(path, tracePaint);
        if (showSteps) {
            c.drawPath(stepPath, stepPaint);
            // Shows steps counted from the first visible point to the last drawn point, and the
            // total count at lastIndex - 1.
            c.drawText(String.format(Locale.US, "%d / %d ", steps - stepsAtStart, data.values[2][data.lastIndex - 1]),
                    viewWidth, top + 1.2f * textSize, valuePaint);
        }
        // peak stays 0 when no sample pair brackets the center, and then no marker is drawn.
        if (peak > 0) {
            float x1 = viewWidth / 2;
            y = top + s * (0.001f * data.values[trace][peak] - mid);
            c.drawCircle(x1, y, 3 * strokeWidth, markerPaint);
            // Only the panel at the top of the view also prints the time, so it is not repeated
            // for every panel.
            if (top == 0) {
                double time = 0.001 * data.times[peak];
                if (RecordSettings.absTime) {
                    time += 0.001 * data.startMillis;
                }
                c.drawText(formatTime(time), x1, top + textSize, markerTextPaint);
                c.drawText(String.format(Locale.US, "%.2fg", 0.001f * data.values[trace][peak]), x1, top + 2 * textSize, markerTextPaint);
            } else {
                c.drawText(String.format(Locale.US, "%.2fg", 0.001f * data.values[trace][peak]), x1, top + textSize, markerTextPaint);
            }
        }
    }
    
    /**
     * Draws vertical time gridlines and labels across the full view height, plus the sample count
     * at the top right. It reads currentData rather than any trace-specific data.
     */
    void drawTimeAxis(Canvas c) {
        // calculate axis start time and duration (in seconds)
        double start = -0.001 * offset / scale;
        double duration = 0.001 * viewWidth / scale;
        
        // With absolute time, tick positions are aligned to wall-clock seconds instead of
        // recording-relative ones.
        double offsetTime = RecordSettings.absTime ? 0.001 * currentData.startMillis : 0;
        double t;
        
        for (int i = 0; i < majorSteps.length; i++) {
            if (duration < majorSteps[i]) {
                // Rounds the first tick down to a multiple of the minor step: a start of 37 s with
                // 10 s steps gives 30. start is never negative because offset is clamped to at
                // most 0.
                double time = start + offsetTime - (start + offsetTime) % minorSteps[i];
                while (time < start + offsetTime + duration) {
                    t = time - offsetTime;
                    float x = (float) (offset + scale * t * 1000);
                    c.drawLine(x, 0, x, viewHeight, gridPaint);
                    c.drawText(formatTime(time), x , viewHeight - 0.5f * textSize, labelPaint);
                    // A minor gridline sits halfway between labeled ticks.
                    x = (float) (offset + scale * (t + minorSteps[i] / 2) * 1000);
                    c.drawLine(x, 0, x, viewHeight, minorGridPaint);
                    time += minorSteps[i];
                }
                break;
            }
        }
        c.drawText(String.format(Locale.US, "%d ", currentData.count), viewWidth, 1.2f * textSize, rightLabelPaint);
    }

    /**
     * A null argument switches to live mode on the service's recording, pinned to its end; a
     * recording argument shows it fitted to the width. Either way the layout mode and zoom are
     * reset.
     */
    void setData(GForceRecording data) {
        if (!ready) {
            currentData = data;
            invalidate();
            return;
        }
        if (data == null) {
            live = true;
            currentData = GForceService.currentData;
            fullView = false;
            lastView = true;
        } else {
            live = false;
            currentData = data;
            fullView = true;
            lastView = false;
        }
        graphMode = 0;
        scale = defaultScale;
        updateOffset();
        GForceActivity.updateTitle();
        invalidate();
    }
    
    /**
     * Needed because the state is static and would otherwise carry over to a new view.
     */
    void resetState() {
        currentData = null;
        live = false;
        fullView = false;
        lastView = false;
        graphMode = 0;
        ready = false;
        showLogo = true;
        redrawPending = false;
    }
    
    /**
     * Keys must match those written by saveState. Live mode reattaches to the service's recording;
     * otherwise the named recording is loaded from the app's external files directory.
     */
    void restoreState(Bundle savedState) {
        resetState();
        live = savedState.getBoolean("live");
        if (live) {
            currentData = GForceService.currentData;
        } else {
            String filename = savedState.getString("name");
            if (filename != null) {
                File saveDir = getContext().getExternalFilesDir(null);
                GForceRecording.loadFile(saveDir, filename);
            }
        }
        fullView = savedState.getBoolean("full");
        lastView = savedState.getBoolean("last");
        offset = savedState.getDouble("offset");
        scale = savedState.getDouble("scale");
        graphMode = savedState.getInt("graph");
    }

    void saveState(Bundle savedState) {
        savedState.putBoolean("live", live);
        savedState.putBoolean("full", fullView);
        savedState.putBoolean("last", lastView);
        savedState.putDouble("offset", offset);
        savedState.putDouble("scale", scale);
        savedState.putInt("graph", graphMode);
        // Only a non-live recording is saved by name, since live data is taken from the service
        // again on restore.
        if (currentData != null && !live) {
            savedState.putString("name", currentData.buildFileName());
        }
    }

    void clearRedrawPending() {
        redrawPending = false;
        invalidate();
    }
    
    /**
     * Called at every draw, so a fitted view keeps refitting and a pinned view keeps following a
     * growing recording. If the recording is narrower than the view, offset stays 0.
     */
    void updateOffset() {
        if (fullView) {
            offset = 0;
            scale = (double) viewWidth / currentData.times[currentData.count -1];
        } else if (lastView) {
            offset = 0;
            if (currentData.count > 0) {
                offset = viewWidth - scale * currentData.times[currentData.count -1];
            }
            if (offset > 0) {
                offset = 0;
            }
        }
    }
    
    /**
     * Relative labels drop zero parts: 60 gives " 1m ", 90 gives " 1m30s ", 7200 gives " 2h ", and
     * 3725 gives " 1h2m5s ".
     */
    String formatTime(double time) {
        String fmt = " %H:%M:%S ";
        String result;
        int t;
        if (RecordSettings.absTime) {
            // The cast applies before the multiply, so the clock is set to whole seconds.
            clock.set((long) (time + 0.1) * 1000L);
            result =  clock.format(fmt);
        } else {
            // Adding 0.1 absorbs rounding errors, so 59.9999 prints as " 1m " rather than " 59s ".
            t = (int) (time + 0.1);
            if (t < 60) {
                result = String.format(Locale.US, " %ds ", t);
            } else if (t < 3600) {
                if (t % 60 == 0) {
                    result = String.format(Locale.US, " %dm ", t / 60);
                } else {
                    result = String.format(Locale.US, " %dm%ds ", t / 60, t % 60);
                }
            } else if (t % 60 == 0) {
                if (t / 60 % 60 == 0) {
                    result = String.format(Locale.US, " %dh ", t / 3600);
                } else {
                    result = String.format(Locale.US, " %dh%dm ", t / 3600, t / 60 % 60);
                }
            } else {
                result = String.format(Locale.US, " %dh%dm%ds ", t / 3600, t / 60 % 60, t % 60);
            }
        }
        return result;
    }
    
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);

        float y0;
        float y1;
        float y2;
        float margin = (float) (2 * density);

        // Once any data exists the logo is hidden for good, until resetState shows it again.
        if (currentData != null && currentData.count > 0) {
            showLogo = false;
            GForceActivity.setLoading(false);
            updateOffset();
            switch (graphMode) {
            // Raw g on top, resampled data with the step overlay below, refreshed every 2 s while
            // live.
            case 1:
                y0 = (viewHeight - margin) / 2;
                drawTrace(c, currentData, 0, 0, y0, false, false);
                drawTrace(c, currentData.resampled, 0, y0 + margin, y0, true, true);
                scheduleRedraw(2000);
                break;
            case 2:
                y0 = (viewHeight - 2 * margin) / 3;
                drawTrace(c, currentData, 1, 0, y0, false, false);
                drawTrace(c, currentData, 2, y0 + margin, y0, false, false);
                drawTrace(c, currentData, 3, 2 * (y0 + margin), y0, true, false);
                break;
            // The g panel gets two of the five height units and each axis one; the last panel
            // draws the time axis so its labels sit at the bottom.
            case 3:
                y0 = (viewHeight - 3 * margin) / 5;
                y1 = 2 * y0;
                y2 = 3 * y0;
                drawTrace(c, currentData, 0, 0, y1, false, false);
                drawTrace(c, currentData, 1, y1 + margin, y0, false, false);
                drawTrace(c, currentData, 2, y2 + 2 * margin, y0, false, false);
                drawTrace(c, currentData, 3, 4 * y0 + 3 * margin, y0, true, false);
                break;
            default:
                drawTrace(c, currentData, 0, 0, viewHeight, true, false);
            }
        } else if (showLogo) {
            c.drawBitmap(scaledLogo, logoRect.left, logoRect.top, null);
            c.drawBitmap(scaledTilia, tiliaRect.left, tiliaRect.top, null);
            
        }
    }
    
    /**
     * Recomputes every size that depends on pixels and rescales the logos; onDraw's logo path uses
     * the bitmaps created here.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        density = getResources().getDisplayMetrics().density;
        // For example, density 2 gives a 6 px stroke and 32 px text.
        strokeWidth = (float) (baseStroke * density);
        textSize = (float) (baseTextSize * density);
        cols = (int) (w / strokeWidth);
        rows = (int) (h / strokeWidth);
        
        labelPaint.setTextSize(textSize);
        rightLabelPaint.setTextSize(1.2f * textSize);
        valuePaint.setTextSize(1.2f * textSize);
        centerLabelPaint.setTextSize(textSize);
        axisPaint.setTextSize(1.5f * textSize);
        tracePaint.setStrokeWidth(strokeWidth);
        stepPaint.setStrokeWidth(0.5f * strokeWidth);
        markerPaint.setStrokeWidth(strokeWidth);
        markerTextPaint.setTextSize(textSize);
        
        // The main logo is a centered square of the smaller view dimension; the second is a
        // quarter of that width, 1.1 times as tall, and inset 3 px from the bottom-right corner.
        int size = Math.min(viewWidth, viewHeight);
        logoRect = new Rect((viewWidth - size) / 2, (viewHeight - size) / 2,
                (viewWidth + size) / 2, (viewHeight + size) / 2);
        size /= 4;
        tiliaRect = new Rect(viewWidth - 3 - size, viewHeight - 3 - size * 11 / 10,
                viewWidth - 3, viewHeight - 3);
        scaledLogo = Bitmap.createScaledBitmap(logoBitmap, logoRect.width(), logoRect.height(), true);
        scaledTilia = Bitmap.createScaledBitmap(tiliaBitmap, tiliaRect.width(), tiliaRect.height(), true);
        
        maxScale = 0.2 * density;
        defaultScale = 0.1 * density;

        GForceActivity.updateTitle();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event is consumed but ignored when there is nothing to move.
        if (currentData == null || currentData.count == 0) {
            return true;
        }
        // The scale detector sees every event first, so pinch handling runs before the pan logic
        // below.
        scaleDetector.onTouchEvent(event);
        
        final int action = event.getActionMasked();
        final int actionIndex = event.getActionIndex();
        final int evtX = (int) event.getX();
        final int evtY = (int) event.getY();
        int first;
        
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            panning = false;
            lastX = evtX;
            lastY = evtY;
            activePointer = event.getPointerId(0);
            break;
        case MotionEvent.ACTION_MOVE:
            if (activePointer >= 0) {
                int pointerIndex = event.findPointerIndex(activePointer);
                int dx = ((int) event.getX(pointerIndex)) - lastX;
                int dy = ((int) event.getY(pointerIndex)) - lastY;
                boolean handled = true;
                // While scaling, the pointer position is still updated (handled stays true) so no
                // jump occurs when the pinch ends.
                if (scaleDetector.isInProgress()) {
                    // only keep track of the pointer while scaling
                } else if (panning) {
                    if (currentData != null) {
                        offset += dx;
                        // Clamps the pan like zoom does. Reaching the right end sets lastView, so
                        // later draws keep the end pinned as live data grows.
                        if (offset + scale * currentData.times[currentData.count - 1] < viewWidth) {
                            offset = viewWidth - scale * currentData.times[currentData.count -1];
                            lastView = true;
                        } else {
                            lastView = false;
                        }
                        if (offset > 0) {
                            offset = 0;
                        }
                        invalidate();
                    } else {
                        handled = false;
                    }
                } else if (Math.abs(dx) > 10 * density) {
                    panning = true;
                } else {
                    handled = false;
                }
                if (handled) {
                    lastX = lastX + dx;
                    lastY = lastY + dy;
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            activePointer = -1;
            if (panning) {
                panning = false;
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            activePointer = -1;
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // If the tracked finger lifts, tracking moves to the other finger (index 1 if index 0
            // lifted, else 0), so a pan continues without a jump.
            if (activePointer == event.getPointerId(actionIndex)) {
                first = (actionIndex == 0 ? 1 : 0);
                lastX = (int) event.getX(first);
                lastY = (int) event.getY(first);
                activePointer = event.getPointerId(first);
            }
            break;
        }
        return true;
    }
}
