/*
 * Checks RecordingActivity at startup. It must request a fixed permission list and report in its
 * toast when all of them are denied. When the permissions are granted before launch, a first run
 * in a fresh test environment must go straight to TutorialActivity.
 */
package com.dradetia.wigglegram.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.dradetia.wigglegram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * assertArrayEquals compares by position, so this order must match the order in which the
     * activity requests them.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.INTERNET,
            "com.android.vending.BILLING"
    };

    @Test
    public void asksForPermissionsAndRefusesToWorkWithoutThem() {
        RecordingActivity activity = Robolectric.setupActivity(RecordingActivity.class);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test expects request code 50; the denial below must be sent with the same code.
        assertEquals(50, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The result is passed straight to the activity's callback, with every entry denied.
        activity.onRequestPermissionsResult(50, PERMISSIONS, denied);

        TextView toast = activity.findViewById(R.id.toastTextView);
        assertEquals("Can not work without all permissions.", toast.getText().toString());
    }

    @Test
    public void firstRunWithPermissionsOpensTheTutorial() {
        // Granting before setup means no permission request has to be answered before the tutorial
        // is started.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);

        RecordingActivity activity = Robolectric.setupActivity(RecordingActivity.class);

        assertEquals(TutorialActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
