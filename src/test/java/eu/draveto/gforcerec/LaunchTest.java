/*
 * Robolectric tests that launching from the launcher intent shows the main screen, with its title,
 * the GraphView, five buttons and the logo, and that the icon helpers read back the resource id
 * and package from an Icon made from the app's drawable.
 */
package eu.draveto.gforcerec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Icon;
import android.widget.TextView;

import app.icon.IconResourceId;
import app.icon.IconResourcePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    final Host host = new Host();

    @Test
    public void launcherIntentOpensMainScreen() {
        GForceActivity activity = host.launch();
        assertEquals("g-Force Recorder", ((TextView) activity.findViewById(R.id.title_bar)).getText().toString());
        assertTrue(activity.findViewById(R.id.graph_view) instanceof GraphView);
        // Host.find returns null for a missing button, so each label must exist.
        for (String text : new String[] { "Start", "Stop", "View", "Load", "More" })
            assertNotNull(text, Host.find(activity.getWindow().getDecorView(), text));
        assertTrue(GraphView.showLogo);
    }

    @Test
    public void iconHelpersGiveResourceIdAndPackage() {
        Icon icon = Icon.createWithResource(host.app, R.drawable.stat_gforce);
        assertEquals(R.drawable.stat_gforce, IconResourceId.resolveResId(icon));
        // The package read from the Icon is the app's own package.
        assertEquals("eu.draveto.gforcerec", IconResourcePackage.resolvePackage(icon));
    }
}
