package eu.draveto.gforcerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentOpensMainScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("eu.draveto.gforcerec");
        GForceActivity activity = Robolectric.buildActivity(GForceActivity.class, launch).setup().get();
        assertEquals("g-Force Recorder", ((TextView) activity.findViewById(R.id.title_bar)).getText().toString());
        assertNotNull(activity.findViewById(R.id.graph_view));
    }
}
