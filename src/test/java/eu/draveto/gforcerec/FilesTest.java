package eu.draveto.gforcerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    final Host host = new Host();

    File save(String name, String csv) throws IOException {
        File file = new File(host.app.getExternalFilesDir(null), name);
        try (FileWriter writer = new FileWriter(file)) { writer.write(csv); }
        return file;
    }

    static final String CSV = "1700000000000,3,x,y,z\r\n0,1000,0,0,1000\r\n1000,1500,0,0,1500\r\n3000,900,0,0,900\r\n";

    @Test
    public void loadListsNewestFirstAndLoadsPick() throws IOException {
        save("2025-Dec-01_10-00-00__3s__.csv", CSV);
        save("2026-Feb-01_10-00-00__3s__walk.csv", CSV);
        save("2026-Jan-01_10-00-00__3s__.csv", CSV);
        host.launch();
        host.press("Load");
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        System.out.println(Arrays.toString(picker.getItems()));
        picker.clickOnItem(0);
        Host.idle();
        System.out.println(GForceActivity.titleBar.getText() + " label=" + GraphView.currentData.label + " count=" + GraphView.currentData.count + " full=" + GraphView.fullView);
    }

    @Test
    public void badFileShowsLoadFailed() throws IOException {
        save("2026-Jan-01_10-00-00__3s__.csv", "not a recording\r\n");
        host.launch();
        host.press("Load");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
        System.out.println(ShadowToast.getTextOfLatestToast());
    }

    Dialog more() {
        host.press("More");
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void moreDialog() throws IOException {
        save("2026-Jan-01_10-00-00__3s__.csv", CSV);
        host.launch();
        host.press("Load");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.idle();
        Dialog more = more();
        Spinner steps = more.findViewById(R.id.step_type);
        steps.setSelection(1);
        Host.idle();
        System.out.println("stepType=" + RecordSettings.stepType);
        more.findViewById(R.id.send_button).performClick();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        System.out.println(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        System.out.println(uri);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(host.app.getContentResolver().openInputStream(uri)))) {
            System.out.println(r.readLine());
        }
        more = more();
        more.findViewById(R.id.edit_button).performClick();
        Host.idle();
        EditText tag = ShadowDialog.getLatestDialog().findViewById(R.id.tag_text);
        tag.setText("My run #2");
        tag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle();
        System.out.println(Arrays.toString(host.app.getExternalFilesDir(null).list()) + " " + GForceActivity.titleBar.getText());
        more = more();
        more.findViewById(R.id.help_button).performClick();
        Host.idle();
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.help_view);
        System.out.println(shadowOf(web).getLastLoadedUrl());
        more = more();
        more.findViewById(R.id.delete_button).performClick();
        Host.idle();
        System.out.println(Arrays.toString(host.app.getExternalFilesDir(null).list()) + " " + GForceActivity.titleBar.getText() + " " + ShadowToast.getTextOfLatestToast());
    }
}
