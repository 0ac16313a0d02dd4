/*
 * Robolectric tests of MainActivity's static pay gate calls: each should reach the bound gate
 * service with its arguments parsed or converted. StandInGateService keeps every call as a string
 * in calls, and the tests compare that list in order. startWithGate installs that service for
 * MainActivity.SERVICE_AIDL before the activity starts. It then idles the looper so the binding is
 * in place before any call.
 */
package org.quaralix.java;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quaralix.paygate.services.StandInGateService;

@RunWith(RobolectricTestRunner.class)
public class PayGateTest {

    private static StandInGateService startWithGate() throws Exception {
        // A new gate on each call, so calls holds only what the current test sent.
        StandInGateService gate = QtHostExample.installGate();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The bind completes through the main looper, so calls made before this idle would find no
        // connected gate.
        shadowOf(Looper.getMainLooper()).idle();
        return gate;
    }

    @Test
    public void bindsOnlyToAnInstalledGate() throws Exception {
        StandInGateService notInstalled = new StandInGateService();
        // The service is bindable but is neither declared nor given an intent filter in the
        // package manager, so it counts as not installed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("ru.quaralix.paygate", "ru.quaralix.paygate.services.GateService"), notInstalled);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Calls made without a bound gate must not throw; they reach nothing.
        MainActivity.runPayGatePay("op-1", "{\"amount\":1500,\"merchantId\":7}");
        MainActivity.runPayGateCheckConnection();
        assertTrue(notInstalled.calls.isEmpty());

        // A second activity, this time with the gate installed, binds and forwards calls.
        StandInGateService gate = startWithGate();
        MainActivity.runPayGateCheckConnection();
        assertEquals(asList("processCheckConnection()"), gate.calls);
    }

    @Test
    public void payReadsAmountAndMerchantFromTheParams() throws Exception {
        StandInGateService gate = startWithGate();
        // Amount and merchantId are read from the JSON, the amount handed on as a long.
        MainActivity.runPayGatePay("op-7", "{\"amount\":1500,\"merchantId\":7}");
        // Without merchantId no call reaches the gate, so only op-7 is recorded.
        MainActivity.runPayGatePay("op-8", "{\"amount\":1500}");
        assertEquals(asList("processPaymentByMerchantId(op-7, 1500, 7)"), gate.calls);
    }

    @Test
    public void qrPaymentHandsOnItsFieldsInOrder() throws Exception {
        StandInGateService gate = startWithGate();
        // The gate gets returnProcess first and the QR data second, and the amount stays the
        // string "15.00".
        MainActivity.runPayGateQRPayment("qr-data",
                "{\"returnProcess\":\"shop\",\"amount\":\"15.00\",\"paymentPurpose\":\"coffee\"}");
        assertEquals(asList("processQRPayTransaction(shop, qr-data, 15.00, coffee)"), gate.calls);
    }

    @Test
    public void refundSendsTheAmountInKopecks() throws Exception {
        StandInGateService gate = startWithGate();
        // Amounts are converted to kopecks: "12.34" gives 1234 and "200000.01" gives 20000001,
        // which still fits an int; the third argument, "0", is not passed on.
        MainActivity.runPayGateRefundPayment("rrn-1", "tr-2", "0", "12.34");
        MainActivity.runPayGateRefundPayment("rrn-3", "tr-4", "0", "200000.01");
        assertEquals(asList("processRefundWithTransactionId(rrn-1, tr-2, 1234)",
                "processRefundWithTransactionId(rrn-3, tr-4, 20000001)"), gate.calls);
    }

    @Test
    public void cancelConfirmAndTheDaysOperationsReachTheGate() throws Exception {
        StandInGateService gate = startWithGate();
        // Operation id, account and amount are passed through unchanged.
        MainActivity.processCancelPaymentByMerchantId("op-9", "40702810", 500);
        MainActivity.runPayGateCancelLastTransaction();
        // The number is handed on as processFinalizeTransaction's argument.
        MainActivity.runPayGateConfirmTransaction(42);
        MainActivity.runPayGateSettlement();
        MainActivity.runPayGateShortReport();
        MainActivity.runPayGateCloseDay();
        MainActivity.runPayGateCheckConnection();
        // Each of the seven calls produces exactly one gate call, in the order made.
        assertEquals(asList("processCancelPaymentByMerchantId(op-9, 40702810, 500)", "processCancelLastTransaction()",
                "processFinalizeTransaction(42)", "processSettlement()", "processShortReport()",
                "processCloseDayTransaction()", "processCheckConnection()"), gate.calls);
    }
}
