/*
 * Shows one TextView, asks for the camera permission when it is missing, and on each resume with
 * the permission opens the camera through a CameraController. The controller, and a ResilioModule
 * bound to the TextView, are made only the first time. On pause it marks the camera stopped and
 * closes it; a denial writes a message instead.
 */
package com.valbetra.valbetra;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.valbetra.valbetra.resilio.CameraController;
import com.valbetra.valbetra.resilio.ResilioModule;
import com.valbetra.valbetra.resilio.ResilioModuleHolder;

/**
 * The app's start: asks for the camera, runs the lit rear camera while it is shown and shows the
 * resilio result.
 */
public class MainActivity extends Activity {
    /**
     * Set true on each resume with the permission; onPause sets cameraStopped but leaves this one
     * as is.
     */
    public static boolean cameraActive;
    public static boolean cameraStopped;
    private static final int CAMERA_REQUEST = 1;
    /**
     * Package-private so tests can read the message or result shown.
     */
    TextView resultView;
    private CameraController cameraController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultView = new TextView(this);
        setContentView(resultView);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the permission dialog the activity resumes again, so the camera opens here.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraActive = true;
            cameraStopped = false;
            // Created once per activity instance, so the beat history in the ResilioModule
            // survives pause and resume.
            if (cameraController == null) {
                cameraController = new CameraController(this);
                ResilioModuleHolder.module = new ResilioModule(resultView);
            }
            cameraController.openCameraDefault();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as from a dismissed dialog, counts as a denial.
        if (requestCode == CAMERA_REQUEST
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            resultView.setText("The camera permission is needed to measure the pulse.");
        }
    }

    @Override
    protected void onPause() {
        cameraStopped = true;
        if (cameraController != null) {
            cameraController.closeCamera();
        }
        super.onPause();
    }
}
