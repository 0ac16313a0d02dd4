/*
 * Robolectric tests that act as Android, the device's other apps and the native Qt side toward
 * MainActivity, checking what it shows, starts, broadcasts and passes to native code. Native calls
 * end up as formatted strings in ShadowMainActivityJavaNatives.CALLS. They are read here through
 * qtSide and emptied before each test, so assertions compare the exact calls in order. Helpers
 * grant permissions, register launchable activities in the shadow package manager and fetch the
 * last sent broadcast. Toasts, receiver deliveries and other posted work only happen once the main
 * looper is idled, so tests idle it before checking.
 */
package org.quaralix.java;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's application for the current test; the package manager shadow, permissions,
     * registered receivers and sent broadcasts used below are all read from or set on it.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Holds the same list object as CALLS, not a copy, so native calls made anywhere during a test
     * show up here.
     */
    private final List<String> qtSide = ShadowMainActivityJavaNatives.CALLS;

    @Before
    public void clearQtSide() {
        // CALLS is static, so without this clear one test's native calls would still be in the
        // list when the next test compares it.
        qtSide.clear();
    }

    // As the terminal's user and Android: grants the permissions and launches MainActivity
    private static MainActivity start() {
        // Granting before the build matters: with the permissions already held, setup registers
        // the broadcast receiver at once, while without them the activity only asks for them, as
        // startRegistersTheReceiverOnlyWithThePermissions checks.
        QtHostExample.grantPermissions();
        // setup() takes the activity through create, start and resume, so anything MainActivity
        // does on start has run when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // As the device: installs a terminal app whose launcher activity is className
    private void installApp(String packageName, String className) throws Exception {
        ComponentName component = new ComponentName(packageName, className);
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        // The MAIN/LAUNCHER filter added next lets launcher queries for packageName resolve to
        // this activity; tests call this before expecting MainActivity to find and start the app.
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        // Broadcasts are kept in sending order, so the last entry is the most recent; with none
        // sent this throws IndexOutOfBoundsException, so callers broadcast first.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void startRegistersTheReceiverOnlyWithThePermissions() {
        // Built without granting anything, so the activity should request permissions instead of
        // registering its receiver.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // 1001 is also the request code passed back to onRequestPermissionsResult below; comparing
        // lists also fixes the order of the three permissions.
        assertEquals(1001, request.requestCode);
        assertEquals(asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(request.requestedPermissions));
        // No receiver yet, as the permissions are still missing.
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());

        // the user grants them on the first start
        QtHostExample.grantPermissions();
        // The three results match the three requested permissions; 0 is
        // PackageManager.PERMISSION_GRANTED.
        controller.get().onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{0, 0, 0});
        // Idles the looper so any work the callback posted has run before receivers are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one receiver, not one per permission.
        assertEquals(1, shadowOf(application).getRegisteredReceivers().size());
        // Destroying the activity is expected to unregister it again.
        controller.destroy();
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());

        // The permissions granted above still hold in this test, so a second start registers the
        // receiver during setup, with no permission result and no idling.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, shadowOf(application).getRegisteredReceivers().size());
        controller.destroy();
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void permissionsResultShowsItsToast() {
        // No permissions are granted here; the toast follows the grant results passed in, not what
        // the application actually holds.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        // A single granted result gives the success message; the denied result in the next call
        // gives the failure message, each checked as the latest toast.
        activity.onRequestPermissionsResult(1001, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Необходимые разрешения получены", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1001, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Необходимые разрешения для работы не получены!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void terminalAppsBroadcastsReachTheQtSide() {
        MainActivity activity = start();
        // Indexes used below: 0 to 2 carry barcode, log and version, 3 the pay result, 4 the
        // scanned code, 5 the service list, 6 the processor result.
        List<String> actions = asList("com.telpo.tps550.api.demo.BARCODE_SCAN_RESULT",
                "com.telpo.tps550.api.demo.SAVE_LOG_STRING", "com.telpo.tps550.api.demo.VERSION_RESULT",
                "ru.quaralix.paygate.PAYGATE_RESULT", "ru.quaralix.codescanner.NEWCODE",
                "ru.quaralix.groservices.SERVLIST", "ru.quaralix.paysprocessor.OPRESULT");
        // an app without the permission
        activity.sendBroadcast(new Intent(actions.get(3)).putExtra("result", "OK"));
        // Both broadcasts carry extras that later produce native calls, yet nothing reaches
        // qtSide, because the receiver requires MainActivity.BROADCAST_PERMISSION and the sender
        // does not hold it yet.
        activity.sendBroadcast(new Intent(actions.get(6)).putExtra("data", "done"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(qtSide.isEmpty());

        // the terminal's apps, which hold it
        shadowOf(application).grantPermissions(MainActivity.BROADCAST_PERMISSION);
        // Each action is sent with no extras; the expected list has no entry for these seven, so a
        // broadcast lacking its data extra is expected to produce no native call.
        for (String action : actions) {
            activity.sendBroadcast(new Intent(action));
        }
        activity.sendBroadcast(new Intent(actions.get(0)).putExtra("barcode", "4601234567890"));
        activity.sendBroadcast(new Intent(actions.get(1)).putExtra("log", "printer ready"));
        activity.sendBroadcast(new Intent(actions.get(2)).putExtra("version", "2.1"));
        // extraParams becomes the second argument of sendPayGateResult.
        activity.sendBroadcast(new Intent(actions.get(3)).putExtra("result", "OK").putExtra("extraParams", "{\"rrn\":1}"));
        // Without extraParams the second argument is an empty string, giving
        // "sendPayGateResult(DECLINED, )".
        activity.sendBroadcast(new Intent(actions.get(3)).putExtra("result", "DECLINED"));
        activity.sendBroadcast(new Intent(actions.get(4)).putExtra("code", "QR-1"));
        activity.sendBroadcast(new Intent(actions.get(5)).putExtra("servlist", "[1,2]"));
        // The processor result passes data, inputParamsData and inputExtraData as three arguments
        // in that order.
        activity.sendBroadcast(new Intent(actions.get(6)).putExtra("data", "done")
                .putExtra("inputParamsData", "params").putExtra("inputExtraData", "extra"));
        shadowOf(Looper.getMainLooper()).idle();
        // Expected calls are in sending order, one per broadcast that carried its extras.
        assertEquals(asList("sendBarcodeResult(4601234567890)", "sendLogMessage(printer ready)",
                "sendServiceVersionResult(2.1)", "sendPayGateResult(OK, {\"rrn\":1})", "sendPayGateResult(DECLINED, )",
                "sendCodeScannerData(QR-1)", "sendGroServicesData([1,2])", "sendPaysProcessorData(done, params, extra)"),
                qtSide);
    }

    @Test
    public void showToastShowsTheQtSideMessage() {
        start();
        // showToast is static and is called as the native side would call it, not through the
        // activity; the toast only appears after the looper idles, so it is posted to the main
        // thread.
        MainActivity.showToast("Оплата прошла");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Оплата прошла", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void barcodeScannerStartsForResultAndSendsTheBarcode() throws Exception {
        MainActivity activity = start();
        // No scanner app is installed yet, so nothing is started for a result.
        MainActivity.startBarcodeScanner();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        installApp("com.telpo.tps550.api", "com.telpo.tps550.api.barcode.Capture");
        MainActivity.startBarcodeScanner();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The scanner is started by explicit component, with request code 0x124.
        assertEquals("com.telpo.tps550.api.barcode.Capture", started.intent.getComponent().getClassName());
        assertEquals(0x124, started.requestCode);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling shows the first prompt toast; after two more seconds of looper time a second one
        // has been shown, so the prompt repeats while the scanner is open.
        assertEquals("РАЗМЕСТИТЕ ШТРИХКОД В РАМКЕ", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, ShadowToast.shownToastCount());

        // The result arrives with result code 0 and the barcode in the qrCode extra; with that
        // code the barcode is still expected to be forwarded.
        shadowOf(activity).receiveResult(started.intent, 0, new Intent().putExtra("qrCode", "4601234567890"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten more seconds add no toast, so the repeating prompt stops once the result arrives.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(asList("sendBarcodeResult(4601234567890)"), qtSide);
    }

    @Test
    public void terminalAppsLaunchWithTheirExtrasOrAreReportedAbsent() throws Exception {
        MainActivity activity = start();
        launchTerminalApps();
        // With none of the apps installed nothing starts; instead each launcher reports the
        // absence to the native side, as the final assertion shows.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installApp("ru.quaralix.codescanner", "ru.quaralix.codescanner.MainActivity");
        installApp("org.ru.quaralix.servicesapp_paymob", "org.ru.quaralix.servicesapp_paymob.MainActivity");
        installApp("ru.quaralix.paysprocessor", "ru.quaralix.paysprocessor.MainActivity");
        installApp("com.zcs.ttlicn_apiservice", "com.zcs.ttlicn_apiservice.MainActivity");
        // After installing all four, each launcher starts its app.
        launchTerminalApps();
        // the latest started comes first
        launched(activity, "com.zcs.ttlicn_apiservice");
        Intent paysProcessor = launched(activity, "ru.quaralix.paysprocessor");
        // The JSON string and "extra" passed to startQuaralixPayProcessor arrive as the
        // inputparams and inputextra extras.
        assertEquals("{\"op\":1}", paysProcessor.getStringExtra("inputparams"));
        assertEquals("extra", paysProcessor.getStringExtra("inputextra"));
        // The list passed to startQuaralixGROServices arrives as servicesList.
        assertEquals("[1,2]", launched(activity, "org.ru.quaralix.servicesapp_paymob").getStringExtra("servicesList"));
        launched(activity, "ru.quaralix.codescanner");
        // Only the four messages from the first round appear, in call order; only the pay
        // processor's message adds its method name, and the round with the apps installed logs
        // nothing.
        assertEquals(asList("sendLogMessage(NO_INTENT_FOR_START_SERVICE)", "sendLogMessage(NO_INTENT_FOR_START_SERVICE)",
                "sendLogMessage(NO_INTENT_FOR_START_SERVICE startQuaralixPayProcessor)",
                "sendLogMessage(NO_INTENT_FOR_START_SERVICE)"), qtSide);
    }

    /**
     * Call order matters: launched() pops the most recent start first, so the test reads the
     * starts back in reverse.
     */
    private static void launchTerminalApps() {
        MainActivity.startQuaralixCodeScanner();
        MainActivity.startQuaralixGROServices("[1,2]");
        MainActivity.startQuaralixPayProcessor("{\"op\":1}", "extra");
        // Given an empty string, startExternalService is expected to start the package that the
        // test checks first.
        MainActivity.startExternalService("");
    }

    private static Intent launched(MainActivity activity, String packageName) {
        // Pops the next recorded start; if nothing was started this is null and the next line
        // throws NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(packageName, intent.getComponent().getPackageName());
        // Every launch must carry FLAG_ACTIVITY_NEW_TASK, which opens each app in its own task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    @Test
    public void sdCardPathAndSdkServiceCheckReachTheQtSide() throws Exception {
        start();
        // The expected path is the external storage directory itself; the "quaralix" argument does
        // not appear in it.
        MainActivity.getSdCardPath("quaralix");
        // Before the service app is installed the result is "0", after installing it "1"; the
        // empty argument does not change that.
        MainActivity.checkSdkServiceInstalled("");
        installApp("com.zcs.ttlicn_apiservice", "com.zcs.ttlicn_apiservice.MainActivity");
        MainActivity.checkSdkServiceInstalled("");
        assertEquals(asList("sendSdCardPath(" + Environment.getExternalStorageDirectory() + ")",
                "sendCheckSdkServiceInstalledResult(0)", "sendCheckSdkServiceInstalledResult(1)"), qtSide);
    }

    @Test
    public void mqttLoggerBroadcastGoesOut() {
        MainActivity activity = start();
        // Takes the context explicitly and sends through it; terminal and dealer ids travel as int
        // extras.
        MainActivity.sendMessageToMQTTLogger(activity, "started", 12, 34);
        Intent intent = lastBroadcast();
        assertEquals("ru.quaralix.armaxmqttlogger.MESSAGE", intent.getAction());
        assertEquals("started", intent.getStringExtra("logmessage"));
        assertEquals(12, intent.getIntExtra("terminalId", 0));
        assertEquals(34, intent.getIntExtra("dealerId", 0));
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in apps that are in the
        // stopped state.
        assertTrue((intent.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
    }

    @Test
    public void apiServerBroadcastGoesToTheDevicePackage() {
        start();
        // The second argument becomes the intent's package, limiting delivery to that one app; the
        // third goes out as the purse extra.
        MainActivity.sendApiServerBroadcast("hello", "ru.quaralix.apiservice", "purse-1");
        Intent intent = lastBroadcast();
        assertEquals("ru.quaralix.apiserver.MESSAGE", intent.getAction());
        assertEquals("ru.quaralix.apiservice", intent.getPackage());
        assertEquals("hello", intent.getStringExtra("message"));
        assertEquals("purse-1", intent.getStringExtra("purse"));
        assertTrue((intent.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
    }

    @Test
    public void imeiFallsBackToAndroidIdThenEmpty() {
        // The lookup order checked below is device id, then ANDROID_ID, then an empty string;
        // READ_PHONE_STATE is granted so that the device id can be read.
        QtHostExample.grantPermissions();
        // Neither id is set yet, so the result is empty rather than null.
        assertEquals("", MainActivity.getIMEI(application));
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", MainActivity.getIMEI(application));
        // Once a device id exists, it wins over the ANDROID_ID set above.
        shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("356938035643809", MainActivity.getIMEI(application));
    }
}
