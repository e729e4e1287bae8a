package eu.draveto.gforcerec;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays the Android host, launches GForceActivity from its launcher intent
 * (create, start, resume, visible) and prints what the main screen shows.
 * Run with: mvn -q test -Dtest=ShowMainScreen
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {
    @Test
    public void start() {
        // A new Host also clears the service statics before launching.
        GForceActivity activity = new Host().launch();
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.title_bar)).getText());
        System.out.println("Graph: " + activity.findViewById(R.id.graph_view).getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /**
     * Prints buttons depth first, in layout order.
     */
    static void print(View view) {
        if (view instanceof Button) System.out.println("Button: " + ((Button) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
