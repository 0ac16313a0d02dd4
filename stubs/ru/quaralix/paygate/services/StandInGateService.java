// Stand-in for the payment gate app's service on the terminal, which is not rebuilt: it pays nothing,
// and prints and keeps each call it gets with its arguments.
package ru.quaralix.paygate.services;

import java.util.ArrayList;
import java.util.List;

public class StandInGateService extends IGateServiceInterface.Stub {
    public final List<String> calls = new ArrayList<>();

    private void received(String call) {
        System.out.println("gate <- " + call);
        calls.add(call);
    }

    @Override
    public void processPaymentByMerchantId(String operationId, long amount, int merchantId) {
        received("processPaymentByMerchantId(" + operationId + ", " + amount + ", " + merchantId + ")");
    }

    @Override
    public void processFinalizeTransaction(int randomNum) {
        received("processFinalizeTransaction(" + randomNum + ")");
    }

    @Override
    public void processQRPayTransaction(String returnProcess, String qr, String amount, String paymentPurpose) {
        received("processQRPayTransaction(" + returnProcess + ", " + qr + ", " + amount + ", " + paymentPurpose + ")");
    }

    @Override
    public void processRefundWithTransactionId(String rrn, String transactionId, int amount) {
        received("processRefundWithTransactionId(" + rrn + ", " + transactionId + ", " + amount + ")");
    }

    @Override
    public void processSettlement() {
        received("processSettlement()");
    }

    @Override
    public void processShortReport() {
        received("processShortReport()");
    }

    @Override
    public void processCloseDayTransaction() {
        received("processCloseDayTransaction()");
    }

    @Override
    public void processCheckConnection() {
        received("processCheckConnection()");
    }

    @Override
    public void processCancelPaymentByMerchantId(String operationId, String merchantAccount, int amount) {
        received("processCancelPaymentByMerchantId(" + operationId + ", " + merchantAccount + ", " + amount + ")");
    }

    @Override
    public void processCancelLastTransaction() {
        received("processCancelLastTransaction()");
    }
}
