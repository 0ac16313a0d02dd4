package org.quaralix.java;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The start: on a terminal Android launches MainActivity and Qt's C++ side then calls it.
// Here this example does the host's part. Run it with: mvn -q test -Dtest=QtHostExample
@RunWith(RobolectricTestRunner.class)
public class QtHostExample {

    // As the terminal's user: grants the permissions that MainActivity asks for
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void run() throws Exception {
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MainActivity started: " + activity.getComponentName().flattenToShortString());

        // As the Qt side
        MainActivity.getSdCardPath("quaralix");
        MainActivity.checkSdkServiceInstalled("");
        MainActivity.showToast("Hello from the Qt side");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());

        // As the scanner app
        activity.sendBroadcast(new Intent("ru.quaralix.codescanner.NEWCODE").putExtra("code", "4601234567890"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
