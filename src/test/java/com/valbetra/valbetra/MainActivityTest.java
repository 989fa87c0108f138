/*
 * Starts MainActivity through PhoneRun with the camera permission granted and denied, and checks
 * which camera opens and what the screen says.
 */
package com.valbetra.valbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.PhoneRun;
import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void grantedOpensTheBackCamera() {
        assertEquals("com.valbetra.valbetra", RuntimeEnvironment.getApplication().getPackageName());
        PhoneRun.start(true);
        // PhoneRun registers "0" as the back camera and "1" as the front.
        assertEquals("0", StandInCamera.device.getId());
        assertTrue(MainActivity.cameraActive && !MainActivity.cameraStopped);
    }

    @Test
    public void deniedOpensNothingAndSaysWhy() {
        ActivityController<MainActivity> app = PhoneRun.start(false);
        // onResume ran without the permission, so no camera was opened.
        assertNull(StandInCamera.device);
        assertTrue(app.get().resultView.getText().toString().contains("camera permission is needed"));
    }
}
