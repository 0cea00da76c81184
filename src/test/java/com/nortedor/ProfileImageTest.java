/*
 * Drives the profile image screen after a sign-up and checks each way a picture can arrive. The
 * sign-up listener must report first; then the screen is opened, and each later step reads the
 * next intent the screen started for a result and answers it with ShadowActivity.receiveResult.
 * The order is: the camera permission request, a cancelled capture, a gallery result with no data,
 * a captured JPEG, a refused upload, and Done. The last check downloads the uploaded picture from
 * the local game server and tests its width and colour.
 */
package com.nortedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.nortedor.activity.MainActivity;
import com.nortedor.activity.dialog.ProfileImageActivity;
import com.nortedor.api.serivce.SignUpTask;
import com.nortedor.api.serivce.UserService;
import com.nortedor.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Job 6: after sign-up the profile image screen: random avatar, a cancelled photo, an empty gallery pick, a photo → upload → home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileImageTest {
    /**
     * Starts non-null so the wait after the sign-up can tell "no answer yet" from success, which
     * the listener reports as null.
     */
    private Exception mSignUp = new Exception("pending");
    /**
     * Stores whatever the sign-up reports, so a failure leaves its exception here and the wait
     * below times out instead of passing.
     */
    private final SignUpTask.Listener mListener = e -> mSignUp = e;

    @Test
    public void uploadsCameraPhoto() throws Exception {
        AppRun.standIns();
        UserService.startRegistration("PicFan", mListener);
        // Waits up to 10 s for the listener to store null; the screen needs the registered player
        // in place before it opens.
        AppRun.pumpUntil(10000, () -> mSignUp == null);
        Activity screen = AppRun.open(ProfileImageActivity.getStartIntent(RuntimeEnvironment.getApplication(), true));
        AppRun.pump(1500);
        ShadowActivity shadow = shadowOf(screen);
        // An image is already shown before any photo is taken or picked.
        assertNotNull(((ImageView) screen.findViewById(R.id.imageView)).getDrawable());

        screen.findViewById(R.id.textTakePhoto).performClick();
        AppRun.pump(300);
        // Tapping "take photo" first asks for permissions; no camera intent is started until they
        // are granted.
        assertEquals(354, shadow.getLastRequestedPermission().requestCode);
        // The permissions are granted in the shadow application, and then the result callback is
        // called by hand with the same request code and permission list, as the platform would
        // after a dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(354, shadow.getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The camera intent carries the file URI the photo should be written to in EXTRA_OUTPUT;
        // its path is kept so the cancel can be checked.
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        File cancelled = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadow.receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture must leave no file at the prepared path.
        assertFalse(cancelled.exists());

        screen.findViewById(R.id.textPhotoLibrary).performClick();
        AppRun.pump(300);
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // RESULT_OK with an empty Intent gives the screen no image URI to read, so it can only
        // show error_get_image.
        shadow.receiveResult(gallery.intent, Activity.RESULT_OK, new Intent());
        assertEquals(screen.getString(R.string.error_get_image), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.textTakePhoto).performClick();
        AppRun.pump(300);
        // A second camera intent with a fresh output path; the test writes a 400 by 300 red JPEG
        // there itself, as a camera app would, before reporting RESULT_OK.
        camera = shadow.getNextStartedActivityForResult();
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        AppRun.pump(1000);

        // Empties the started-activity queue so the check after the refused upload sees only what
        // that upload started.
        while (shadow.getNextStartedActivity() != null) { } // the camera and gallery intents
        // An upload the server turns down is not taken as saved.
        ((ProfileImageActivity) screen).onResponse(null, new Response.Builder().protocol(Protocol.HTTP_1_1).code(500).message("Server Error")
                .request(new Request.Builder().url("http://127.0.0.1:18089/profiles/upload").build()).body(ResponseBody.create(null, "")).build());
        AppRun.pump(1000);
        // An HTTP 500 answer shows error_uploading_picture and starts no next screen.
        assertEquals(screen.getString(R.string.error_uploading_picture), ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.nextStarted(screen));
        screen.findViewById(R.id.textDone).performClick();
        Intent next = null;
        // Up to 100 rounds of a 50 ms sleep and a 200 ms pump, about 25 s, for the real upload and
        // the start of the home.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50); // Picasso and OkHttp work on their own threads
            AppRun.pump(200);
            next = AppRun.nextStarted(screen);
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The home is told, through check_clipboard, to look at the clipboard after onboarding.
        assertTrue(next.getBooleanExtra("check_clipboard", false));
        // The file is named by the player's Parse id, so it is the picture this player's Done
        // uploaded.
        Bitmap uploaded = BitmapFactory.decodeStream(new URL("http://127.0.0.1:18089/profiles/"
                + Settings.getPlayer().getParseId() + ".jpg").openStream());
        // A width of 240 shows the 400-pixel-wide photo was scaled down before upload.
        assertEquals(240, uploaded.getWidth());
        int pixel = uploaded.getPixel(120, 120);
        // The middle pixel must still be clearly red (red above 200, green below 60), which leaves
        // room for JPEG loss.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
    }
}
