/*
 * Declares the native methods through which the activity hands scanner, payment, service-list and
 * status results back to native code; each takes only strings.
 */
package org.quaralix.java;

class MainActivityJavaNatives {
    public static native void sendSdCardPath(String path);
    public static native void sendBarcodeResult(String code);
    public static native void sendLogMessage(String message);
    public static native void sendCheckSdkServiceInstalledResult(String res);
    public static native void sendPrinterInitResult(String res);
    public static native void sendPrinterVersion(String version);
    public static native void sendServiceVersionResult(String version);
    public static native void sendPayGateResult(String result,String paramsString);
    public static native void sendCodeScannerData(String data);
    public static native void sendGroServicesData(String data);
    /**
     * The last two arguments are empty strings when the broadcast lacks those extras.
     */
    public static native void sendPaysProcessorData(String result, String params, String extraData);
}
