package enginestub;

import android.content.Intent;

import com.g5e.MainActivity;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under the stand-ins: Robolectric, as the Android host, launches MainActivity the
 * way the launcher does, with the "args" extra taken from the system property "args", takes it
 * through start, resume, pause and stop, and prints what reached the engine stand-in.
 * Run: mvn -q test -Dtest=AppHost -Dargs="..." (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void start() {
        Engine.reset();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.g5e.app", MainActivity.class.getName());
        String args = System.getProperty("args");
        if (args != null)
            intent.putExtra("args", args);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.pause().stop();

        System.out.println("== env given to the engine (kdSetenvNative)");
        for (Map.Entry<String, String> entry : new TreeMap<>(Engine.env).entrySet())
            System.out.println(entry.getKey() + "=" + entry.getValue());
        System.out.println("== calls that reached the engine");
        for (Engine.Call call : Engine.calls())
            System.out.println(call);
    }
}
