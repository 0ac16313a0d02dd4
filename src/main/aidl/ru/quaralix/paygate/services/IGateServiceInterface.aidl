package ru.quaralix.paygate.services;

// The payment gate app's contract, as MainActivity calls it
interface IGateServiceInterface {
    void processPaymentByMerchantId(String operationId, long amount, int merchantId);
    void processFinalizeTransaction(int randomNum);
    void processQRPayTransaction(String returnProcess, String qr, String amount, String paymentPurpose);
    void processRefundWithTransactionId(String rrn, String transactionId, int amount);
    void processSettlement();
    void processShortReport();
    void processCloseDayTransaction();
    void processCheckConnection();
    void processCancelPaymentByMerchantId(String operationId, String merchantAccount, int amount);
    void processCancelLastTransaction();
}
