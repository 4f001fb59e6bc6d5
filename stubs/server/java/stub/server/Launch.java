/*
 * Polls the main looper up to 100 times, 50 ms apart, and prints the screen's visible text once it
 * stops changing after the tenth poll, instead of drawing anything.
 */
package stub.server;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalvizo.controllers.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: the stand-in server, then CCApplication and the
 * launcher MainActivity as a device starts them, then the screen MainActivity routes to. It prints
 * that screen and the text it shows once the server has answered.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        StubServer.start();
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();

        String shown = "";
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            String now = text(activity.getWindow().getDecorView());
            if (now.equals(shown) && i > 10) {
                break;
            }
            shown = now;
            Thread.sleep(50);
        }
        System.out.println("Screen: " + screen.getSimpleName());
        System.out.println(shown);
    }

    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.append(text(list.getAdapter().getView(i, null, list)).replace("\n  ", " ").replace("  ", "  - "));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }
}
