package net.jaldanix.DDPS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The host's part, as Android would do it, for the start and the tests: opens the launcher
 * activity, creates MyService when the app starts it, tells the activity manager that it runs,
 * and hands its binder to bindService, builds
 * each activity the app starts, resumes the one below when the top one finishes, destroys the
 * service when it stops itself, and runs the main looper on real time.
 * Settings (system properties): ddps.cloud (the cloud's address, default 127.0.0.1),
 * ddps.broadcast (where the mesh query goes, default 127.0.0.1), ddps.ssid and ddps.bssid (the
 * phone's Wi-Fi).
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    public ServiceController<MyService> service;
    private boolean serviceCreated;
    private int boundBefore = 0;
    private int startId = 0;

    /** Opens the launcher activity, as a tap on the app's icon does. */
    public static Host launch() {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        ResolveInfo info = host.app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(host.app, info.activityInfo.name);
        host.start(launcher);
        host.pump();
        return host;
    }

    /** The phone as it is before anything of the app runs. */
    public Host() {
        syncClock();
        Common.IP__GTRACKER_CLOUD_SERVICE = System.getProperty("ddps.cloud", "127.0.0.1");
        Common.IP__UDP_BROADCAST = System.getProperty("ddps.broadcast", "127.0.0.1");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowWifi = shadowOf(wifi);
        shadowWifi.setSSID(System.getProperty("ddps.ssid", "HomeNet"));
        shadowWifi.setBSSID(System.getProperty("ddps.bssid", "11:22:33:44:55:66"));
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);

        // as on Android, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        prepareService();
    }

    /** The next service object exists for its binder; it is created when the app starts or binds it. */
    private void prepareService() {
        Intent serviceIntent = new Intent(app, MyService.class);
        service = Robolectric.buildService(MyService.class, serviceIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyService.class), service.get().onBind(serviceIntent));
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!activities.isEmpty())
                activities.peek().pause().stop();
            activities.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the system's fake clock follow real time, so the app's times are real epoch times. */
    private void syncClock() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    /** Does what the system would do for what the app asked, until nothing is left. */
    public void pump() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // Robolectric records each bindService as a started service too: those are not starts
            int bound = shadowOf(app).getBoundServiceConnections().size();
            int binds = bound - boundBefore;
            boundBefore = bound;
            if (binds > 0) {
                createService();
                busy = true;
            }
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (binds-- > 0)
                    continue;
                createService();
                service.withIntent(started).startCommand(0, ++startId);
                busy = true;
            }
            if (serviceCreated && shadowOf(service.get()).isStoppedBySelf()) {
                destroyService();
                busy = true;
            }
            Intent activity;
            while ((activity = shadowOf(app).getNextStartedActivity()) != null) {
                if (activity.getComponent() != null) {
                    start(activity);
                    busy = true;
                }
            }
            if (!activities.isEmpty() && activities.peek().get().isFinishing()) {
                activities.pop().pause().stop().destroy();
                if (!activities.isEmpty())
                    activities.peek().restart().resume();
                busy = true;
            }
        }
    }

    private void createService() {
        if (!serviceCreated) {
            service.create();
            serviceCreated = true;
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = new ComponentName(app, MyService.class);
            shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        }
    }

    private void destroyService() {
        service.destroy();
        serviceCreated = false;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(List.of());
        prepareService();
    }

    /** Runs the main looper on real time for ms milliseconds. */
    public void run(long ms) {
        until(() -> false, ms);
    }

    /** Runs the main looper on real time until cond holds or ms milliseconds passed. */
    public boolean until(BooleanSupplier cond, long ms) {
        long end = Instant.now().toEpochMilli() + ms;
        while (true) {
            syncClock();
            pump();
            if (cond.getAsBoolean())
                return true;
            if (Instant.now().toEpochMilli() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    public boolean serviceRunning() {
        return serviceCreated;
    }

    /** Closes what is open, as the system does when the app's process ends. */
    public void close() {
        while (!activities.isEmpty()) {
            activities.peek().get().finish();
            pump();
        }
        if (serviceCreated)
            destroyService();
        Common.g_my_service = null;
        Common.handler_search = null;
        Common.handler_sdw = null;
        Common.g_bRunningAPP = true;
        Common.g_lstItem_Control.clear();
        Common.g_lstPaired_Client.clear();
    }

    /** The texts shown in a view tree, visible ones only, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
