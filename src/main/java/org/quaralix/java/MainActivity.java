/*
 * Runs a Qt activity that links native code to terminal scanners, companion apps and a payment
 * gate service. When all permissions are held, onCreate registers a permission-guarded broadcast
 * receiver and starts a timer. The receiver passes results from those apps to the native callbacks
 * in MainActivityJavaNatives. The timer tries to bind the gate's AIDL service every 3 s until it
 * connects. Static methods reach the live activity through m_instance to launch apps, send
 * broadcasts and call the gate, but gate calls run only while binded is true. Results come back
 * later, through broadcasts or onActivityResult, never as return values.
 */
package org.quaralix.java;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt5.android.bindings.QtActivity;

import ru.quaralix.paygate.services.IGateServiceInterface;

public class MainActivity extends QtActivity{
    /**
     * Stays null when onCreate had to ask for permissions first, which is why onDestroy tests it.
     */
    private BroadcastReceiver                         serviceIntentReceiver;
    private Integer                                   maxCheckImageIndex = 0;
    public  String                                    toastMessage       = "";
    /**
     * Set by the constructor so the static methods below can reach the activity; each new
     * instance, such as one made by recreate(), replaces it.
     */
    private static MainActivity                       m_instance;
    public static final String SERVICE_AIDL = "ru.quaralix.paygate.services.IGateServiceInterface";
    // Held by the terminal's apps that broadcast their results to this activity
    public static final String BROADCAST_PERMISSION = "org.quaralix.java.permission.BROADCAST";
    /**
     * Matched in onRequestPermissionsResult to pick out this activity's own permission request.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1001;

    /**
     * Below API 23 permissions are granted at install time, so the check passes at once; otherwise
     * phone state, external storage read and write must all be granted.
     */
    private boolean hasPermissions(){
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                ((checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)&&
                        (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                        (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));
    }

    private void requestPermissions(){
        String[] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        // Asks for all three at once; the answer arrives in onRequestPermissionsResult with this
        // request code.
        requestPermissions(permissions, REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Необходимые разрешения получены", Toast.LENGTH_SHORT).show();
                // Only the first grant result picks the toast, so all three permissions are
                // checked again here before the activity restarts.
                if (hasPermissions()) {
                    // onCreate then registers the receiver and starts the bind timer
                    recreate();
                }
            } else {
                Toast.makeText(this, "Необходимые разрешения для работы не получены!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Written by the connection callbacks and read by bindPayGate and every gate call; while
     * false, no gate call reaches the service.
     */
    boolean binded = false;
    /**
     * Remote proxy to the gate service, usable only while binded is true.
     */
    private IGateServiceInterface gateService = null;
    private Timer timer;
    ServiceConnection gateServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface wraps the binder in a proxy for the AIDL interface, or returns the local
            // object when the service is in the same process.
            gateService = IGateServiceInterface.Stub.asInterface(service);
            binded = true;
            Log.d("quaralix", "paygate onServiceConnected "+SERVICE_AIDL);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binded = false;
            Log.d("quaralix", "paygate onServiceDisconnected "+SERVICE_AIDL);
            // Tries to bind again at once; the 3 s timer also keeps trying for as long as binded
            // stays false.
            bindPayGate();
        }
    };

    public MainActivity() {
        // Publishing the instance here makes it visible to the static methods before onCreate
        // runs.
        MainActivity.m_instance = this;
    } //MainActivity

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // A failure during Qt startup is logged and not rethrown, so the permission check and
            // receiver setup below still run.
            super.onCreate(savedInstanceState);
        }
        catch (Exception e){
            Log.d("quaralix","mainactivity oncreate exception = "+e.getMessage());
        }
        // Without permissions, only the request is made; the receiver and timer are set up by the
        // recreated activity after the grant.
        if (!hasPermissions()){
            requestPermissions();
        }
        else {
            // Each action added here also needs a branch in onReceive, or its broadcasts are
            // received and only logged.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.telpo.tps550.api.demo.BARCODE_SCAN_RESULT");
            filter.addAction("com.telpo.tps550.api.demo.SAVE_LOG_STRING");
            filter.addAction("com.telpo.tps550.api.demo.VERSION_RESULT");
            filter.addAction("ru.quaralix.paygate.PAYGATE_RESULT");
            filter.addAction("ru.quaralix.codescanner.NEWCODE");
            filter.addAction("ru.quaralix.groservices.SERVLIST");
            filter.addAction("ru.quaralix.paysprocessor.OPRESULT");
            serviceIntentReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d("Quaralix", "Got broadcast intent name=" + action);
                    // Each branch sends one string extra to native code and skips the broadcast
                    // when that extra is absent.
                    if (action.equals("com.telpo.tps550.api.demo.BARCODE_SCAN_RESULT")) {
                        if (intent.hasExtra("barcode")) {
                            MainActivityJavaNatives.sendBarcodeResult(intent.getStringExtra("barcode"));
                        }
                    } else if (action.equals("com.telpo.tps550.api.demo.SAVE_LOG_STRING")) {
                        if (intent.hasExtra("log")) {
                            MainActivityJavaNatives.sendLogMessage(intent.getStringExtra("log"));
                        }
                    } else if (action.equals("com.telpo.tps550.api.demo.VERSION_RESULT")) {
                        if (intent.hasExtra("version")) {
                            MainActivityJavaNatives.sendServiceVersionResult(intent.getStringExtra("version"));
                        }
                    } else if (action.equals("ru.quaralix.paygate.PAYGATE_RESULT")) {
                        if (intent.hasExtra("result")) {
                            // A missing extraParams extra is sent as an empty string, so a
                            // broadcast with only result gives (result, "").
                            MainActivityJavaNatives.sendPayGateResult(intent.getStringExtra("result"), intent.hasExtra("extraParams") ? intent.getStringExtra("extraParams") : "");
                        }
                    }
                    else if (action.equals("ru.quaralix.codescanner.NEWCODE")){
                        if (intent.hasExtra("code")) {
                            String data = intent.getStringExtra("code");
                            Log.d("quaralix","ru.quaralix.codescanner.NEWCODE data="+data);
                            // hasExtra is true even when the extra holds null, so the value is
                            // checked again before it is sent.
                            if (data != null) {
                                MainActivityJavaNatives.sendCodeScannerData(data);
                                Log.d("quaralix","after MainActivityJavaNatives.sendCodeScannerData");
                            }
                        }
                    }
                    else if (action.equals("ru.quaralix.groservices.SERVLIST")){
                        if (intent.hasExtra("servlist")) {
                            String data = intent.getStringExtra("servlist");
                            Log.d("quaralix","ru.quaralix.groservices.SERVLIST data="+data);
                            if (data != null) {
                                MainActivityJavaNatives.sendGroServicesData(data);
                                Log.d("quaralix","after MainActivityJavaNatives.sendGroServicesData");
                            }
                        }
                    }
                    else if (action.equals("ru.quaralix.paysprocessor.OPRESULT")){
                        if (intent.hasExtra("data")) {
                            String data = intent.getStringExtra("data");
                            // Optional extras default to empty strings so the native side always
                            // gets three arguments.
                            String inputParamsData = "";
                            String inputExtraData = "";
                            if (intent.hasExtra("inputParamsData")){
                                inputParamsData = intent.getStringExtra("inputParamsData");
                            }
                            if (intent.hasExtra("inputExtraData")){
                                inputExtraData = intent.getStringExtra("inputExtraData");
                            }
                            Log.d("quaralix","ru.quaralix.paysprocessor.OPRESULT data="+data);
                            Log.d("quaralix","ru.quaralix.paysprocessor.OPRESULT inputParamsData="+inputParamsData);
                            Log.d("quaralix","ru.quaralix.paysprocessor.OPRESULT inputExtraData="+inputExtraData);
                            if (data != null) {
                                MainActivityJavaNatives.sendPaysProcessorData(data, inputParamsData, inputExtraData);
                                Log.d("quaralix","after MainActivityJavaNatives.sendPaysProcessorData");
                            }
                        }
                    }
                }
            };
            // The broadcastPermission argument makes the system deliver only broadcasts whose
            // sender holds BROADCAST_PERMISSION; with a null handler, onReceive runs on the main
            // thread.
            registerReceiver(serviceIntentReceiver, filter, BROADCAST_PERMISSION, null);

            TimerTask bindPayGateTask = new BindPayGateTask();
            timer = new Timer();
            // The first attempt runs at once, then every 3000 ms on the Timer's own thread until
            // onDestroy cancels it; bindPayGate returns early once bound.
            timer.schedule(bindPayGateTask, 0, 3000);

        }
    } //onCreate
    // Periodically retries binding to the payment gate service
    class BindPayGateTask extends TimerTask {
        public void run() {
            bindPayGate();
        }
    }
    void bindPayGate(){
          try {
              // Skipping when bound keeps repeated timer ticks and onStart calls from binding the
              // same connection again.
              if (!binded) {
                  Log.d("quaralix","bind service paygate "+SERVICE_AIDL);
                  Intent payGateIntent = new Intent(SERVICE_AIDL);
                  // Since Android 5.0, bindService rejects implicit intents, so the action is
                  // first resolved to one concrete service.
                  Intent updatedIntent = createExplicitIntent(this, payGateIntent);
                  // A null intent means no matching service or several; nothing is bound and the
                  // next timer tick tries again.
                  if (updatedIntent != null) {
                      Log.d("quaralix","bind service paygate updatedIntent != null");
                      // BIND_AUTO_CREATE starts the service if needed; binded becomes true only
                      // later, in onServiceConnected.
                      bindService(updatedIntent, gateServiceConnection, Context.BIND_AUTO_CREATE);
                  }
              }
          }
          catch (Exception e){
              Log.d("quaralix","error bind service paygate "+e.getMessage());
          }
    }// bindPayGate
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each return to the foreground, alongside the timer.
        bindPayGate();
    }

    private Intent createExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        // With flags 0, all matching services are returned; only a single exact match is accepted,
        // so an action that matches several services is never bound.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        Log.d("quaralix","bind service packageName="+packageName+" className="+className);
        ComponentName component = new ComponentName(packageName, className);
        // Copying keeps the action and extras of the implicit intent and only adds the explicit
        // component.
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    public static void showToast(String message) {
        // The last message is kept in toastMessage; the toast is posted to the UI thread because
        // Toast needs a thread with a Looper.
        m_instance.toastMessage = message;
        m_instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(m_instance, message, Toast.LENGTH_LONG).show();
            }
        });
    } //showToast


    public static void startBarcodeScanner() {
        // Launches only when the scanner package has at least one activity; otherwise the call
        // does nothing.
        if (m_instance.checkPackage("com.telpo.tps550.api")) {
            Intent intent = new Intent();
            intent.setClassName("com.telpo.tps550.api", "com.telpo.tps550.api.barcode.Capture");
            try {
                // The result comes back in onActivityResult under request code 0x124, which also
                // stops the prompt timer.
                m_instance.startActivityForResult(intent, 0x124);
                // Started after the launch, so an ActivityNotFoundException leaves the timer idle.
                m_instance.barcodeCountDownTimer.start();
            } catch (android.content.ActivityNotFoundException ex) {
            }
        }
    }

    public static void startQuaralixCodeScanner() {
        Log.d("quaralix","startQuaralixCodeScanner ");
        String packge = "ru.quaralix.codescanner";
        // getLaunchIntentForPackage returns null when the app is not installed or has no launcher
        // activity; that case is reported through the native log callback.
        Intent launchIntent = m_instance.getPackageManager().getLaunchIntentForPackage(packge);
        if (launchIntent == null) {
            MainActivityJavaNatives.sendLogMessage("NO_INTENT_FOR_START_SERVICE");
        } else {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Log.d("quaralix","startActivity startQuaralixCodeScanner");
            m_instance.startActivity(launchIntent);
        }
    }

    public static void startQuaralixGROServices(String servicesList) {
        Log.d("quaralix","startQuaralixGROServices "+servicesList);
        String packge = "org.ru.quaralix.servicesapp_paymob";
        Intent launchIntent = m_instance.getPackageManager().getLaunchIntentForPackage(packge);
        if (launchIntent == null) {
            MainActivityJavaNatives.sendLogMessage("NO_INTENT_FOR_START_SERVICE");
        } else {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The services list string is passed on unchanged as the servicesList extra.
            launchIntent.putExtra("servicesList", servicesList);
            Log.d("quaralix","startActivity startQuaralixGROServices");
            m_instance.startActivity(launchIntent);
        }
    }

    public static void startQuaralixPayProcessor(String inputParams,String inputExtra) {
        Log.d("quaralix","startQuaralixPayProcessor java inputparams="+inputParams+" inputextra="+inputExtra);
        String packge = "ru.quaralix.paysprocessor";
        Intent launchIntent = m_instance.getPackageManager().getLaunchIntentForPackage(packge);
        if (launchIntent == null) {
            MainActivityJavaNatives.sendLogMessage("NO_INTENT_FOR_START_SERVICE startQuaralixPayProcessor");
        } else {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The OPRESULT branch in onCreate reads inputParamsData and inputExtraData extras next
            // to the result data.
            launchIntent.putExtra("inputparams", inputParams);
            launchIntent.putExtra("inputextra", inputExtra);
            Log.d("quaralix","startActivity startQuaralixPayProcessor");
            m_instance.startActivity(launchIntent);
        }
    }

    /**
     * Runs for 300000 ms with a tick every 2000 ms, so the toast repeats about 150 times over five
     * minutes unless onActivityResult cancels it first.
     */
    private CountDownTimer barcodeCountDownTimer = new CountDownTimer(300000, 2000) {
        public void onTick(long millisUntilFinished) {
            // Posting to the UI thread keeps the toast on the main thread whichever thread started
            // the timer.
            m_instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(m_instance, "РАЗМЕСТИТЕ ШТРИХКОД В РАМКЕ", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 33);
                    toast.show();
                }
            });
        }

        public void onFinish() {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0x124) {
            // Cancelled on any result for this request, whatever the result code.
            m_instance.barcodeCountDownTimer.cancel();
            // A barcode is read only for result code 0 with non-null data; a missing qrCode extra
            // is passed on as null.
            if (resultCode == 0) {
                if(data != null) {
                    String barcode = data.getStringExtra("qrCode");
                    Log.d("Qt", "onActivityResult BARCODE_: " + barcode);
                    MainActivityJavaNatives.sendBarcodeResult(barcode);
                }
            }
        }
    } //onActivityResult

    @Override
    public void onDestroy() {
        // The receiver is only registered when permissions were already granted in onCreate
        if (serviceIntentReceiver != null) {
            unregisterReceiver(serviceIntentReceiver);
        }
        if (timer != null) {
            // Stops the bind retries so the timer thread does not outlive the activity.
            timer.cancel();
        }
        if (binded) {
            // Skipped when not connected, since binded is false both before a connection and after
            // a disconnect.
            unbindService(gateServiceConnection);
        }
        super.onDestroy();
    }

    public static void getSdCardPath(String appName) {
        // appName is not used; the path of the primary external storage is sent back through the
        // native callback, not returned.
        MainActivityJavaNatives.sendSdCardPath(Environment.getExternalStorageDirectory().toString());
    } //getSdCardPath

    private boolean checkPackage(String packge) {
        PackageManager pm = getPackageManager();
        // An intent with only a package set matches that package's activities; one match or more
        // counts as installed.
        List<ResolveInfo> installedAppList = pm.queryIntentActivities(
                new Intent().setPackage(packge), PackageManager.GET_INTENT_FILTERS);
        return installedAppList != null && installedAppList.size() >= 1;
    }

    private void startNewExternalServiceActivity() {
        String packge = "com.zcs.ttlicn_apiservice";
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packge);
        if (launchIntent == null) {
            MainActivityJavaNatives.sendLogMessage("NO_INTENT_FOR_START_SERVICE");
        } else {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launchIntent);
        }
    }

    public static void startExternalService(String str) {
        m_instance.startNewExternalServiceActivity();
    }

    public static void checkSdkServiceInstalled(String str) {
        boolean isPackageInstalled = m_instance.checkPackage("com.zcs.ttlicn_apiservice");
        // Reports the result as the string 1 or 0.
        MainActivityJavaNatives.sendCheckSdkServiceInstalledResult(isPackageInstalled ? "1" : "0");
    }


    public static void sendMessageToMQTTLogger(Context context,String message,int terminalId,int dealerId){
        Log.d("mqtt","handyterm send message broadcast message="+message);
        Intent intent = new Intent();
        intent.setAction("ru.quaralix.armaxmqttlogger.MESSAGE");
        intent.putExtra("logmessage",message);
        intent.putExtra("terminalId",terminalId);
        intent.putExtra("dealerId",dealerId);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets apps that were force-stopped or never started receive
        // the broadcast.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }

    /**
     * Returns the telephony device id, falls back to ANDROID_ID when that is null, empty or
     * throws, and returns an empty string, never null, if both fail.
     */
    public static String getIMEI(Context context) {
        String ret = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                try {
                    // getDeviceId can throw without READ_PHONE_STATE; the exception is caught so
                    // the fallback below still runs.
                    ret = telephonyManager.getDeviceId();
                } catch (Exception e) {
                }
            }
            if (ret == null || ret.length() == 0) {
                ret = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        } catch (Exception ex) {
        }
        if (ret == null)
            ret = "";
        return ret;
    }

    /**
     * Expects paramsString to be a JSON object: {"amount":1500,"merchantId":7} calls
     * processPaymentByMerchantId(operationID, 1500, 7). Bad JSON or a missing key throws and is
     * only logged.
     */
    public static void runPayGatePay(String operationID, String paramsString) {
        try {
            if (m_instance.binded) {
                Log.d("quaralix", "handyterm not binded!!!");
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(paramsString).getAsJsonObject();
                long amount = jsonObject.get("amount").getAsLong();
                int merchantid = jsonObject.get("merchantId").getAsInt();
                m_instance.gateService.processPaymentByMerchantId(operationID, amount, merchantid);
            }
            else{
                Log.d("quaralix", "handyterm not binded!!!");
            }
        }
        catch (Exception e){
            Log.d("quaralix","handyterm runPayGatePay  Exception message="+e.getMessage());
        }
    }

    /**
     * Passes randomNum through unchanged; nothing happens while unbound.
     */
    public static void runPayGateConfirmTransaction(int randomNum) {
        try {
            if (m_instance.binded) {
                m_instance.gateService.processFinalizeTransaction(randomNum);
            }
        } catch (Exception e) {
            Log.d("quaralix","handyterm runPayGateConfirmTransaction Exception message="+e.getMessage());
        }
    }

    public static void runPayGateQRPayment(String qr, String params) {
        Log.d("QUARALIX","mainactivity runPayGateQRPayment m_instance.binded="+m_instance.binded);
        try {
            if (m_instance.binded) {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(params).getAsJsonObject();
                // All three fields must be present; Gson's get returns null for a missing key, so
                // getAsString throws and the call is only logged.
                String returnProcess = jsonObject.get("returnProcess").getAsString();
                String amount = jsonObject.get("amount").getAsString();
                String paymentPurpose = jsonObject.get("paymentPurpose").getAsString();
                Log.d("QUARALIX","mainactivity before m_instance.gateService.processQRPayTransaction returnprocess="+returnProcess+" amount="+amount+" paymentPurpose="+paymentPurpose);
                m_instance.gateService.processQRPayTransaction(returnProcess,qr,amount,paymentPurpose);
            }
        }
        catch (Exception e){
            Log.d("QUARALIX","mainactivity runPayGateQRPayment exception="+e.getMessage());
        }
    }


    public static void runPayGateRefundPayment(String rrn, String transactionId,String partial,String amount) {
        Log.d("QUARALIX","mainactivity runPayGateRefundPayment m_instance.binded="+m_instance.binded);
        try {
            if (m_instance.binded) {
                Log.d("QUARALIX","mainactivity before m_instance.gateService.runPayGateRefundPayment RRN="+rrn+" transactionId="+transactionId+" amount="+amount);
                // Converts the amount string to hundredths: "12.34" gives 1233.9999999999998 as a
                // double, and Math.round turns it into 1234. A non-numeric string throws
                // NumberFormatException, which is caught below.
                Double amountDouble = Double.valueOf(amount)*100;
                m_instance.gateService.processRefundWithTransactionId(rrn, transactionId, (int) Math.round(amountDouble));
            }
        }
        catch (Exception e){
            Log.d("QUARALIX","mainactivity runPayGateRefundPayment exception="+e.getMessage());
        }
    }

    /**
     * This and each gate call below does nothing while unbound; a RemoteException or other failure
     * is logged, not thrown to the caller.
     */
    public static void runPayGateSettlement() {
        try {
            if (m_instance.binded) {
                m_instance.gateService.processSettlement();
            }
        } catch (Exception e) {
            Log.d("quaralix","handyterm runPayGateSettlement Exception message="+e.getMessage());
        }
    }

    public static void runPayGateShortReport() {
        try {
            if (m_instance.binded) {
                m_instance.gateService.processShortReport();
            }
        } catch (Exception e) {
            Log.d("quaralix","handyterm runPayGateShortReport Exception message="+e.getMessage());
        }
    }

    public static void runPayGateCloseDay() {
        try {
            if (m_instance.binded) {
                m_instance.gateService.processCloseDayTransaction();
            }
        } catch (Exception e) {
            Log.d("quaralix","handyterm runPayGateCloseDay Exception message="+e.getMessage());
        }
    }

    public static void runPayGateCheckConnection() {
        try {
            if (m_instance.binded) {
                m_instance.gateService.processCheckConnection();
            }
        } catch (Exception e) {
            Log.d("quaralix","handyterm runPayGateCheckConnection Exception message="+e.getMessage());
        }
    }

    public static void processCancelPaymentByMerchantId(String operationID, String merchantAccount, int amount) {
        try {
            if (m_instance.binded) {
                m_instance.gateService.processCancelPaymentByMerchantId(operationID, merchantAccount, amount);
            }
        } catch (Exception e) {
            Log.d("quaralix","handyterm processCancelPaymentByMerchantId Exception message="+e.getMessage());
        }
    }

    public static void runPayGateCancelLastTransaction() {
        try {
            if (m_instance.binded) {
                m_instance.gateService.processCancelLastTransaction();
            }
        } catch (Exception e) {
            Log.d("quaralix","handyterm runPayGateCancelLastTransaction Exception message="+e.getMessage());
        }
    }

    public static void sendApiServerBroadcast(String message, String devicePackageName, String purse) {
        Log.d("quaralix","handyterm send api server broadcast message="+message+" package="+devicePackageName);
        Intent intent = new Intent("ru.quaralix.apiserver.MESSAGE");
        // setPackage limits delivery to receivers in devicePackageName, and the stopped-packages
        // flag lets that app receive the broadcast even if it has not been started.
        intent.setPackage(devicePackageName);
        intent.putExtra("message",message);
        intent.putExtra("purse",purse);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        m_instance.sendBroadcast(intent);
    }

} //MainActivity
