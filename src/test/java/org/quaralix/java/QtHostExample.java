package org.quaralix.java;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import ru.quaralix.paygate.services.StandInGateService;

// The start: on a terminal Android launches MainActivity and Qt's C++ side then calls it.
// Here this example does the host's part. Run it with: mvn -q test -Dtest=QtHostExample
@RunWith(RobolectricTestRunner.class)
public class QtHostExample {

    // As the terminal's user: grants the permissions that MainActivity asks for
    static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // As the device: installs the payment gate's stand-in as the service for MainActivity.SERVICE_AIDL
    static StandInGateService installGate() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        StandInGateService gate = new StandInGateService();
        ComponentName component = new ComponentName("ru.quaralix.paygate", "ru.quaralix.paygate.services.GateService");
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addServiceIfNotPresent(component);
        packageManager.addIntentFilterForService(component, new IntentFilter(MainActivity.SERVICE_AIDL));
        shadowOf(application).setComponentNameAndServiceForBindService(component, gate);
        return gate;
    }

    @Test
    public void run() throws Exception {
        grantPermissions();
        StandInGateService gate = installGate();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MainActivity started: " + activity.getComponentName().flattenToShortString());

        // As the Qt side
        MainActivity.getSdCardPath("quaralix");
        MainActivity.checkSdkServiceInstalled("");
        MainActivity.showToast("Hello from the Qt side");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());

        // As the scanner app, which holds MainActivity.BROADCAST_PERMISSION
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.BROADCAST_PERMISSION);
        activity.sendBroadcast(new Intent("ru.quaralix.codescanner.NEWCODE").putExtra("code", "4601234567890"));
        shadowOf(Looper.getMainLooper()).idle();

        // As the Qt side, a payment through the gate
        MainActivity.runPayGatePay("op-1", "{\"amount\":1500,\"merchantId\":7}");
        System.out.println("the gate received: " + gate.calls);
    }
}
