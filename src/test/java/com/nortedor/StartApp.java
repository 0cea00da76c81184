package com.nortedor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;



import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;


/**
 * The start command: runs the launcher activity from the manifest under Robolectric with the
 * stand-ins up, follows the screens it opens, writes a PNG of each under target/screens/ and
 * prints what each screen says. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Runs through JUnitCore so the Robolectric runner sets up the app; exits with 0 only when the
     * test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppRun.standIns();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Set with -Dscreens=N; 4 when the property is absent or not a number.
        int screens = Integer.getInteger("screens", 4);
        // Stops early when a screen starts nothing.
        for (int i = 1; intent != null && i <= screens; i++) {
            Activity activity = AppRun.open(intent);
            AppRun.pump(8000);
            String name = activity.getClass().getSimpleName();
            // Example name: 2-MainActivity.png. The index keeps repeated screens apart, and a
            // rerun overwrites the files.
            File png = new File("target/screens/" + i + "-" + name + ".png");
            AppRun.screenshot(activity, png);
            System.out.println("== Screen " + i + ": " + name + " (" + png + ")");
            for (String text : AppRun.texts(activity.getWindow().getDecorView())) {
                System.out.println("   " + text);
            }
            // The last screen this one started, or null.
            intent = AppRun.nextStarted(activity);
        }
    }
}
