/*
 * The phone run, the README's start command: Robolectric plays the phone. It grants the camera
 * permission (or denies it with -Dcamera=denied), registers a back and a front camera, starts
 * MainActivity, hands it the frames of the file given as -Dframes (one line a frame: R G B, 0..255)
 * at 30 a second of the clock the app reads, prints once a second what the app shows and steers,
 * then pauses the activity and prints whether the camera closed. Its name matches no test pattern,
 * so the normal test run leaves it out.
 */
package standin;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valbetra.valbetra.MainActivity;
import com.valbetra.valbetra.resilio.CameraController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhoneRun {
    /** The smallest YUV size of the back camera, so the size of every frame. */
    public static final Size FRAME_SIZE = new Size(16, 12);

    /** Registers a back and a front camera and starts MainActivity with the camera permission granted or denied. */
    public static ActivityController<MainActivity> start(boolean cameraGranted) {
        StandInCamera.reset();
        if (cameraGranted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        StandInCamera.addCamera("0", LENS_FACING_BACK, 1.8f, new Range<>(100, 3200), 0.1f, new Size(640, 480), FRAME_SIZE);
        StandInCamera.addCamera("1", LENS_FACING_FRONT, 2.2f, new Range<>(100, 1600), 0.2f, new Size(320, 240));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        if (!cameraGranted) {
            ShadowActivity.PermissionsRequest request = shadowOf(app.get()).getLastRequestedPermission();
            app.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED});
        }
        StandInCamera.runLoopers();
        return app;
    }

    public static String screenText(Activity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> app = start(!"denied".equals(System.getProperty("camera")));
        List<String> frames = Files.readAllLines(Paths.get(System.getProperty("frames")));
        long start = SystemClock.uptimeMillis();
        for (int frame = 0; frame < frames.size(); frame++) {
            if (StandInCamera.reader != null) {
                String[] rgb = frames.get(frame).trim().split("\\s+");
                StandInCamera.deliverColour(Color.rgb(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2])));
                StandInCamera.runLoopers();
            }
            long next = start + (frame + 1) * 1000L / 30;
            shadowOf(Looper.getMainLooper()).idleFor(next - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
            if ((frame + 1) % 30 == 0) {
                System.out.println((frame + 1) / 30 + " s: screen \"" + screenText(app.get()).replace('\n', ' ')
                        + "\" ISO " + CameraController.sensitivity + " exposure level " + CameraController.exposureLevel
                        + " averages " + Arrays.toString(CameraController.lastAverages));
            }
        }
        app.pause();
        System.out.println("paused: camera closed " + (StandInCamera.device == null && StandInCamera.session == null
                && StandInCamera.reader == null));
    }
}
