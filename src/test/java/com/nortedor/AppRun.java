package com.nortedor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app under Robolectric as a user's device would: lets the background work of the
 * stand-ins finish while the main looper's clock runs, follows started activities, and reads or
 * draws what a screen shows.
 */
public final class AppRun {
    private AppRun() {}

    /**
     * Brings up what the device and the outside world would give the app: the HTTP stand-in,
     * a network that reaches only this machine (any other host goes to the stand-in, which
     * answers no tunnel), media playback (a video plays for a second, a sound for an hour: a
     * looping sound that ends often floods the main looper), and the content providers that the
     * libraries' own manifests would add and a device would start (Picasso, androidx.startup
     * with WorkManager).
     */
    public static void standIns() {
        standin.HttpStandIn.start();
        // Requests to HOST go direct. Every other host goes through HOST:PORT as an HTTP proxy, so
        // no request leaves this machine.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(standin.HttpStandIn.HOST.equals(uri.getHost()) ? Proxy.NO_PROXY
                        : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(standin.HttpStandIn.HOST, standin.HttpStandIn.PORT)));
            }

            // Failures are ignored here; the failing request reports its own error.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Frames come as the app's clock runs, one a frame interval, as on a screen: endless view
        // animations then cost what they would on a device.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.toString().contains(".mp4") ? 1000 : 3600000, 0));
        // The authorities are the package name followed by each library's suffix, as a merged
        // manifest would declare them.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.nortedor.com.squareup.picasso");
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.nortedor.androidx-startup");
    }

    /** Runs the main looper for about ms of app time, letting background threads post back. */
    public static void pump(long ms) {
        // Each step sleeps 5 ms of real time so background threads can post, then runs 50 ms of
        // app time. ms is rounded up to a whole step: pump(120) runs 150 ms, and pump(500) runs 10
        // steps in about 50 ms of real time.
        long step = 50;
        for (long t = 0; t < ms; t += step) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Pumps until the condition holds or about ms of app time, and as much real time, has passed:
     * background work runs in real time, which a loaded machine stretches.
     */
    public static boolean pumpUntil(long ms, java.util.function.BooleanSupplier condition) {
        // There are two budgets. The first ms of app time pass in 100 ms pumps; after that the
        // loop waits in real time until the deadline. pumpUntil(1000, c) runs 10 pumps in roughly
        // 100 ms, then sleeps until a full second of wall time has gone.
        long deadline = System.currentTimeMillis() + ms;
        for (long t = 0; t < ms || System.currentTimeMillis() < deadline; t += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            if (t < ms) {
                pump(100);
            } else {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The no-argument idle runs only tasks already due; app time does not move on.
                ShadowLooper.idleMainLooper();
            }
        }
        // One last check, so a condition met during the final step still counts.
        return condition.getAsBoolean();
    }

    /** The next activity the given one started, or null. */
    public static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Builds and shows the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // The intent must name a component; an implicit intent gives null here and throws.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Invisible or gone views are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped and the rest are trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        // Kept to at least 1 px because createBitmap rejects a zero size, as a window not yet laid
        // out would give.
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // No frames are drawn here: a first one starts what views load when drawn (the pictures
        // of SubsamplingScaleImageView), and the second shows them.
        root.draw(new Canvas(bitmap));
        pump(500);
        root.draw(new Canvas(bitmap));
        // The file must have a parent directory; it is created if absent.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
