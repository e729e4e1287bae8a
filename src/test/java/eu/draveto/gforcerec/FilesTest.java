/*
 * Robolectric tests of the file side of the main screen: the Load picker, the More dialog's
 * settings and buttons, renaming, deleting, sharing and the help page. Each test writes its files
 * into the app's external files directory through Host, launches the activity, presses buttons,
 * then checks several things: static state on GraphView, GForceActivity and RecordSettings, the
 * files left on disk, toasts and started intents. After an action whose result is posted to the
 * main looper, such as loading or resampling, a test calls Host.idle before asserting.
 */
package eu.draveto.gforcerec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * A fresh Host per test, whose constructor clears the service's static recording state.
     */
    final Host host = new Host();

    /**
     * Header row is start millis, sample count 3 and the axis names, then one row per sample of
     * time in ms, g, x, y, z in thousandths of g; the last sample at 3000 ms matches the 3s in the
     * file names below.
     */
    static final String CSV = "1767261600000,3,x,y,z\r\n0,1000,0,0,1000\r\n1000,1500,0,0,1500\r\n3000,900,0,0,900\r\n";

    /**
     * Returns the dialog that the More button opened, taken as the latest dialog shown.
     */
    Dialog more() {
        host.press("More");
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Names in the directory that Host.save writes to and that the app saves, renames and deletes
     * in.
     */
    String[] files() {
        return host.app.getExternalFilesDir(null).list();
    }

    @Test
    public void loadListsNewestFirstAndLoadsPick() throws IOException {
        // Saved as Dec, Feb, Jan; neither this order nor reverse alphabetical order (Jan, Feb,
        // Dec) gives the expected Feb, Jan, Dec.
        host.save("2025-Dec-01_10-00-00__3s__.csv", CSV);
        host.save("2026-Feb-01_10-00-00__3s__my_walk.csv", CSV);
        host.save("2026-Jan-01_10-00-00__3s__.csv", CSV);
        host.launch();
        host.press("Load");
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Pretty names put a space between date and time, the length in brackets and the label
        // with underscores as spaces; an unlabelled file keeps the trailing space.
        assertArrayEquals(new String[] { "2026-Feb-01 10:00:00 (3s) my walk", "2026-Jan-01 10:00:00 (3s) ",
                "2025-Dec-01 10:00:00 (3s) " }, picker.getItems());
        picker.clickOnItem(0);
        Host.idle();
        // The title shows the pretty name, while the label itself keeps its underscores.
        assertEquals("g-Force 2026-Feb-01 10:00:00 (3s) my walk", GForceActivity.titleBar.getText().toString());
        assertEquals("my_walk", GraphView.currentData.label);
        assertEquals(3, GraphView.currentData.count);
        assertTrue(GraphView.fullView);
    }

    @Test
    public void badFileShowsLoadFailed() throws IOException {
        // A file with a valid name but unreadable content fails at load, not in the picker
        // listing.
        host.save("2026-Jan-01_10-00-00__3s__.csv", "not a recording\r\n");
        host.launch();
        host.press("Load");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
        assertEquals("Load failed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks all four static settings at once, in the order of the spinners in the More dialog.
     */
    static void assertSettings(int sampleSpeed, int autoSave, boolean absTime, int stepType) {
        assertEquals(sampleSpeed, RecordSettings.sampleSpeed);
        assertEquals(autoSave, RecordSettings.autoSave);
        assertEquals(absTime, RecordSettings.absTime);
        assertEquals(stepType, RecordSettings.stepType);
    }

    @Test
    public void settingsShowSetAndPersist() {
        host.launch();
        Dialog more = more();
        // Sample speed starts at index 1 when nothing has been stored.
        assertEquals(1, ((Spinner) more.findViewById(R.id.sample_speed)).getSelectedItemPosition());
        int[] ids = { R.id.sample_speed, R.id.auto_save, R.id.abs_time, R.id.step_type };
        // Index 1 of abs_time maps to absTime true, as assertSettings shows.
        int[] picks = { 3, 8, 1, 1 };
        for (int i = 0; i < ids.length; i++) ((Spinner) more.findViewById(ids[i])).setSelection(picks[i]);
        Host.idle();
        assertSettings(3, 8, true, 1);
        // Tearing the activity down first lets the relaunch below prove the values were stored,
        // not just left in the static fields.
        host.activityController.pause().stop().destroy();
        // Loading from a preferences file with nothing stored resets the statics to the defaults
        // 1, 0, false, 0.
        RecordSettings.load(host.app.getSharedPreferences("unused", 0));
        assertSettings(1, 0, false, 0);
        host.launch();
        assertSettings(3, 8, true, 1);
    }

    @Test
    public void newStepTypeResamplesLoadedRecording() throws IOException {
        host.loadWalk();
        // Kept as a reference so the read below proves resampling rewrites this same object in
        // place.
        GForceRecording steps = GraphView.currentData.resampled;
        // Row 2 of the resampled recording holds the running step count, so the last index holds
        // the total.
        int hip = steps.values[2][steps.lastIndex];
        ((Spinner) more().findViewById(R.id.step_type)).setSelection(1);
        Host.idle();
        int body = steps.values[2][steps.lastIndex];
        assertNotEquals(hip, body);
        // The body step type counts the walk's 20 steps.
        assertEquals(20, body);
    }

    @Test
    public void liveRecordingDisablesDeleteSendAndSpeed() {
        host.withAccelerometer().launch();
        host.press("Start");
        Dialog more = more();
        // While recording live, delete, send and sample speed are disabled, but edit stays
        // enabled.
        assertFalse(more.findViewById(R.id.delete_button).isEnabled());
        assertFalse(more.findViewById(R.id.send_button).isEnabled());
        assertFalse(more.findViewById(R.id.sample_speed).isEnabled());
        assertTrue(more.findViewById(R.id.edit_button).isEnabled());
    }

    @Test
    public void editRenamesFileWithCleanLabel() throws IOException {
        host.loadWalk();
        more().findViewById(R.id.edit_button).performClick();
        EditText tag = ShadowDialog.getLatestDialog().findViewById(R.id.tag_text);
        // Spaces become underscores and the '#' is dropped, giving My_run_2.
        tag.setText("My run #2");
        tag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("My_run_2", GraphView.currentData.label);
        String name = GraphView.currentData.buildFileName();
        // The walk file's 9s length is kept; only the label part of the name changes.
        assertTrue(name, name.endsWith("__9s__My_run_2.csv"));
        // The old file is gone, so the edit renamed it rather than saving a copy.
        assertArrayEquals(new String[] { name }, files());
        assertEquals("g-Force " + GForceRecording.prettyName(name), GForceActivity.titleBar.getText().toString());
    }

    @Test
    public void editWithoutRecordingDoesNothing() {
        host.launch();
        Dialog more = more();
        more.findViewById(R.id.edit_button).performClick();
        // No tag dialog opens on top of More when nothing is loaded.
        assertEquals(more, ShadowDialog.getLatestDialog());
        assertNull(host.activity.tagText);
    }

    @Test
    public void deleteRemovesLoadedFile() throws IOException {
        host.loadWalk();
        more().findViewById(R.id.delete_button).performClick();
        // The only file was the loaded walk, so the directory ends empty.
        assertEquals(0, files().length);
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
        assertNull(GraphView.currentData);
        assertTrue(GraphView.showLogo);
        // Deleting clears the graph back to the logo and the plain title.
        assertEquals("g-Force Recorder", GForceActivity.titleBar.getText().toString());
    }

    @Test
    public void sendSharesFileThroughProvider() throws IOException {
        host.loadWalk();
        more().findViewById(R.id.send_button).performClick();
        // Send starts a chooser wrapping an ACTION_SEND intent rather than the send intent itself.
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI comes from the app's FileProvider authority, with read permission granted by
        // flag.
        assertEquals("eu.draveto.gforcerec.fileprovider", uri.getAuthority());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(host.app.getContentResolver().openInputStream(uri)))) {
            // The first line equals the walk's header, so the provider serves the loaded file's
            // content.
            assertEquals("1767261600000,500,x,y,z", reader.readLine());
        }
    }

    @Test
    public void helpShowsPageFromAssets() throws IOException {
        host.launch();
        more().findViewById(R.id.help_button).performClick();
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.help_view);
        // The help dialog loads help.html from the app's assets by URL.
        assertEquals("file:///android_asset/help.html", shadowOf(web).getLastLoadedUrl());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(host.app.getAssets().open("help.html")))) {
            assertTrue(reader.readLine().startsWith("<html>"));
        }
    }
}
