/*
 * Logs each broadcast's action and extras, then reacts to boot completion. It reads the MyService
 * running flag through Common into shared state and starts MyService only when that flag is true.
 */
package net.jaldanix.DDPS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing action or extra becomes an empty string, so the equalsIgnoreCase tests cannot
        // throw on null.
        String strAction = intent.getAction() != null ? intent.getAction() : "", //Intent 的 Action
                strCommand = intent.getStringExtra("COMMAND") != null ? intent.getStringExtra("COMMAND") : "",// Broadcast 的指令
                strMsgType = intent.getStringExtra("MSGTYPE") != null ? intent.getStringExtra("MSGTYPE") : "",// Broadcast 的對象類型
                strParam1 = intent.getStringExtra("P1") != null ? intent.getStringExtra("P1") : "",
                strParam2 = intent.getStringExtra("P2") != null ? intent.getStringExtra("P2") : "",
                strParam3 = intent.getStringExtra("P3") != null ? intent.getStringExtra("P3") : "";

        Log.d("BRcvr", "onReceive(), Action=" + intent.getAction() + ", COMMAND=" + strCommand + ", MSGTYPE=" + strMsgType + ", P1=" + strParam1 + ", P2=" + strParam2 + ", P3=" + strParam3); //Intent 的 Action data type 的相關資訊

        if (strAction.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {// 開機自動啟動 MyService
            Log.d("BRcvr","BootCompleted onReceive");

            //開始啟動服務
            Common.g_bRunningService = Common.read_myservice_running_status(context);
            if (Common.g_bRunningService) {// 如果已啟動
                context.startService(new Intent(context, MyService.class));// 啟動完成後開啟 MyService
            }

        } else if (strAction.equalsIgnoreCase("android.hardware.usb.action.USB_DEVICE_DETACHED")) {// 消息：偵測到 USB 裝置被拔除

        } else if (strAction.equalsIgnoreCase(context.getPackageName())) {

        }
    }
}
