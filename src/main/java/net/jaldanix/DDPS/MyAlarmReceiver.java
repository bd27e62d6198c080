/*
 * Handles an alarm broadcast by holding CPU, Wi-Fi and multicast locks while it makes sure
 * MyService is alive. If the service is not running it is started; otherwise a broadcast with
 * MSGTYPE ALARM_CLOCK_ACTION is sent on the package-name action. The three locks live in instance
 * fields shared by onReceive and request_lock. request_lock takes them when called with 0 or 1 and
 * drops them when called with any other value.
 */
package net.jaldanix.DDPS;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class MyAlarmReceiver extends WakefulBroadcastReceiver {

    final String TAG = "MyAlarmReceiver";
    /**
     * Held only between the two request_lock calls in onReceive; null means the lock is not held.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    private WifiManager.MulticastLock mMultiLock;


    @Override
    public void onReceive(Context context, Intent intent) {

        // Each value falls back to an empty string when the action or extra is missing, so the
        // comparisons below never see null.
        String strAction = intent.getAction() != null ? intent.getAction() : "", //Intent 的 Action
                strCommand = intent.getStringExtra("COMMAND") != null ? intent.getStringExtra("COMMAND") : "",// Broadcast 的指令
                strMsgType = intent.getStringExtra("MSGTYPE") != null ? intent.getStringExtra("MSGTYPE") : "",// Broadcast 的對象類型
                strParam1 = intent.getStringExtra("P1") != null ? intent.getStringExtra("P1") : "",
                strParam2 = intent.getStringExtra("P2") != null ? intent.getStringExtra("P2") : "",
                strParam3 = intent.getStringExtra("P3") != null ? intent.getStringExtra("P3") : "";

        Log.d(TAG, "onReceive(), Action=" + intent.getAction() + ", COMMAND=" + strCommand + ", MSGTYPE=" + strMsgType + ", P1=" + strParam1 + ", P2=" + strParam2 + ", P3=" + strParam3); // Intent 的 Action data type 的相關資訊

        // Both tests must pass: the action must equal the package name plus ".alarm" in any letter
        // case, and MSGTYPE must be exactly ALARM_CLOCK_WAKEUP. Any other broadcast is only
        // logged.
        if (strAction.equalsIgnoreCase(context.getPackageName() + ".alarm") && strMsgType.equals("ALARM_CLOCK_WAKEUP")) {

            request_lock(context, 0);// 要求甦醒

            // 如果 Service 服務並沒有執行則重啟
            if (!Common.isServiceRunning(context, Common.SERVICE_NAME)) {
                context.startService(new Intent(context, MyService.class));// 啟動 MyService server
            } else {// 已在執行
                Intent iFireAlarm = new Intent();
                iFireAlarm.setAction(context.getPackageName());
                iFireAlarm.putExtra("MSGTYPE", "ALARM_CLOCK_ACTION");
                context.sendBroadcast(iFireAlarm);
            }
            // Releases every lock taken above; this runs after both branches, so no lock outlives
            // onReceive.
            request_lock(context, -1);// 解除甦醒的鎖定
        }
    }


    // 要求 CPU 甦醒
    public void request_lock(Context context, int _option) {//  Requests CPU

        Log.i(TAG, "request_lock(), _option=" + _option + " (1=running, 0=standby, -1=release)");

        // Every call first drops whatever locks are held, so a new request replaces the old locks
        // instead of stacking them, and an option other than 0 or 1 only releases.
        if (mWakeLock != null) {//如果已持有鎖定
            mWakeLock.release();//取消鎖定
            mWakeLock = null;
        }
        if (mWifiLock != null) {
            mWifiLock.release();
            mWifiLock = null;
        }
        if (mMultiLock != null) {
            mMultiLock.release();
            mMultiLock = null;
        }
        if (_option==1) {//是否要求執行

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);//創造 PowerManager
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CloudDevice: MyAlarmReceiver 1");//創造 WakeLock(要求 CPU 與螢幕的鎖定)
            // With reference counting on, this single acquire is matched by the single release at
            // the start of the next call.
            mWakeLock.setReferenceCounted(true);// 啟用 Reference count
            mWakeLock.acquire();// CPU 開始甦醒運作

            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);//創造 WifiManager
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CloudDevice: MyAlarmReceiver 1");//創造 WifiLock
            mWifiLock.setReferenceCounted(true);// 啟用 Reference count
            mWifiLock.acquire();

            mMultiLock = wm.createMulticastLock("CloudDevice MyAlarmReceiver 1");//創造 MulticastLock
            mMultiLock.setReferenceCounted(true);// 啟用 Reference count
            mMultiLock.acquire();

        } else if (_option==0) {

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);//創造 PowerManager
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "CloudDevice: MyAlarmReceiver 0");//創造 WakeLock(要求 CPU 與螢幕變暗的鎖定)
            mWakeLock.setReferenceCounted(true);// 啟用 Reference count
            mWakeLock.acquire();// CPU 開始甦醒運作

            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);//創造WifiManager
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "CloudDevice: MyAlarmReceiver 0");//創造 WifiLock
            mWifiLock.setReferenceCounted(true);// 啟用 Reference count
            mWifiLock.acquire();


            mMultiLock = wm.createMulticastLock("CloudDevice: MyAlarmReceiver 0");//創造 MulticastLock
            mMultiLock.setReferenceCounted(true);// 啟用 Reference count
            mMultiLock.acquire();

        }
    }
}
