// Stand-in for the app's C++ side (Qt), which is not in this repository: a Robolectric shadow of the
// natives that MainActivity calls. Each call prints one line with its arguments and is kept in CALLS.
package org.quaralix.java;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MainActivityJavaNatives.class)
public class ShadowMainActivityJavaNatives {
    public static final List<String> CALLS = new ArrayList<>();

    private static void received(String call) {
        System.out.println("Qt side <- " + call);
        CALLS.add(call);
    }

    @Implementation
    protected static void sendSdCardPath(String path) {
        received("sendSdCardPath(" + path + ")");
    }

    @Implementation
    protected static void sendBarcodeResult(String code) {
        received("sendBarcodeResult(" + code + ")");
    }

    @Implementation
    protected static void sendLogMessage(String message) {
        received("sendLogMessage(" + message + ")");
    }

    @Implementation
    protected static void sendCheckSdkServiceInstalledResult(String res) {
        received("sendCheckSdkServiceInstalledResult(" + res + ")");
    }

    @Implementation
    protected static void sendServiceVersionResult(String version) {
        received("sendServiceVersionResult(" + version + ")");
    }

    @Implementation
    protected static void sendPayGateResult(String result, String paramsString) {
        received("sendPayGateResult(" + result + ", " + paramsString + ")");
    }

    @Implementation
    protected static void sendCodeScannerData(String data) {
        received("sendCodeScannerData(" + data + ")");
    }

    @Implementation
    protected static void sendGroServicesData(String data) {
        received("sendGroServicesData(" + data + ")");
    }

    @Implementation
    protected static void sendPaysProcessorData(String result, String params, String extraData) {
        received("sendPaysProcessorData(" + result + ", " + params + ", " + extraData + ")");
    }
}
