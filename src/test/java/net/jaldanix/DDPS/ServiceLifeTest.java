/*
 * Checks how MyService is started, kept and stopped by broadcasts and by the app's screens, with
 * Host playing the system's part. The boot tests build a Host without launching it, save the
 * running flag, send BOOT_COMPLETED and see whether the service was created. The other tests
 * launch the app and then fire the wake-up alarm, connectivity, idle and power-save broadcasts, or
 * close Main. They check the service, its alarm, notification, saved status and connection to a
 * TestCloud.
 */
package net.jaldanix.DDPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** Jobs 13 to 16: the receivers and MyService as the manifest and the start join them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceLifeTest {
    Host host;

    @After
    public void close() {
        host.close();
    }

    static final Intent BOOT = new Intent(Intent.ACTION_BOOT_COMPLETED);

    @Test
    public void bootStartsTheServiceWhenItWasRunning() {
        // A Host that is not launched has no activity, so only the boot receiver can create the
        // service here.
        host = new Host();
        // The saved running flag decides whether boot brings the service back.
        Common.save_myservice_running_status(host.app, true);
        host.app.sendBroadcast(BOOT);
        host.pump();

        assertTrue(host.serviceRunning());
    }

    @Test
    public void bootLeavesTheServiceWhenItWasStopped() {
        host = new Host();
        Common.save_myservice_running_status(host.app, false);
        host.app.sendBroadcast(BOOT);
        host.pump();

        assertFalse(host.serviceRunning());
    }

    ShadowAlarmManager.ScheduledAlarm alarm() {
        // The earliest alarm still scheduled, or null once it has been cancelled.
        return shadowOf((AlarmManager) host.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void startedServiceSetsItsWakeUpAlarmAndCancelsItWhenDestroyed() {
        host = Host.launch();

        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertNotNull(alarm);
        // Repeats every INTERVAL_CHECK_TIMEOUT seconds; with the default of 60 that is 60000 ms.
        assertEquals(Common.INTERVAL_CHECK_TIMEOUT * 1000, alarm.getIntervalMs());
        // The alarm's PendingIntent targets MyAlarmReceiver, with the package name plus .alarm as
        // its action and ALARM_CLOCK_WAKEUP as MSGTYPE.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MyAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals(host.app.getPackageName() + ".alarm", intent.getAction());
        assertEquals("ALARM_CLOCK_WAKEUP", intent.getStringExtra("MSGTYPE"));

        // stop_service makes the service stop itself. The pump sees that and destroys it, and the
        // destroy must cancel the alarm.
        host.service.get().stop_service();
        host.pump();
        assertNull(alarm());
    }

    @Test
    public void wakeUpAlarmStartsTheServiceWhenItIsNotRunningAndElsePokesIt() throws Exception {
        host = Host.launch();
        // Kept before the service stops, so its PendingIntent can still be fired afterwards.
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        host.service.get().stop_service();
        host.pump();
        assertFalse(host.serviceRunning());

        // Fired with no service running, the receiver starts the service and releases its wake
        // lock.
        alarm.operation.send();
        host.pump();
        assertTrue(host.serviceRunning());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Fired again while the service runs, the receiver instead sends a broadcast whose action
        // is the package name, with MSGTYPE ALARM_CLOCK_ACTION.
        alarm.operation.send();
        host.pump();
        boolean poked = false;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents())
            poked |= host.app.getPackageName().equals(sent.getAction()) && "ALARM_CLOCK_ACTION".equals(sent.getStringExtra("MSGTYPE"));
        assertTrue(poked);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void serviceFollowsConnectivityIdleAndPowerSave() {
        host = Host.launch();
        host.activities.peek().pause().resume();    // Main starts the service again
        host.pump();
        MyService service = host.service.get();
        List<Integer> toMain = new ArrayList<>();
        // Records the what of every message the service sends to Main.
        service.set_handler_main(new Handler(Looper.getMainLooper()) {
            public void handleMessage(android.os.Message msg) {
                toMain.add(msg.what);
            }
        });

        // An address different from the real one, so the check below shows the connectivity
        // broadcast reads the address again.
        service.m_strIP_me = "10.255.255.254";
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.pump();
        assertEquals(Common.getLocalIpV4Address(), service.m_strIP_me);

        // Idle mode is switched on in the shadow before the broadcast, and Main's handler must
        // then receive message 17.
        shadowOf((PowerManager) host.app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(true);
        host.app.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        host.pump();
        assertTrue(toMain.contains(17));

        // Clearing the log first makes the count cover only this broadcast, which must log
        // in_idle_mode() exactly once.
        ShadowLog.clear();
        host.app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        host.pump();
        assertEquals(1, ShadowLog.getLogsForTag("MyService").stream().filter(l -> l.msg.startsWith("in_idle_mode()")).count());
    }

    @Test
    public void closingMainStopsTheServiceAndTheClient() throws Exception {
        try (TestCloud cloud = new TestCloud()) {
            host = Host.launch();
            cloud.awaitSignIn(host);
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(NotificationManager.class);
            // While the service runs, one notification is shown.
            assertEquals(1, shadowOf(notifications).getAllNotifications().size());

            // Finishing Main must stop the service, remove its notification, save the stopped
            // status and drop the client. It must also end the cloud connection without opening
            // another one.
            host.top().finish();
            host.pump();

            assertFalse(host.serviceRunning());
            assertEquals(0, shadowOf(notifications).getAllNotifications().size());
            assertFalse(Common.read_myservice_running_status(host.app));
            assertNull(Common.class_TcpClient);
            assertTrue(host.until(() -> cloud.ended, 3000));
            assertEquals(1, cloud.connections);
        }
    }

    @Test
    public void serviceStoppedOnItsOwnClosesTheClient() throws Exception {
        try (TestCloud cloud = new TestCloud()) {
            host = Host.launch();
            cloud.awaitSignIn(host);

            // Stopped from the service itself while Main stays open, the client is dropped and the
            // connection ends too.
            host.service.get().stop_service();
            host.pump();

            assertNull(Common.class_TcpClient);
            assertTrue(host.until(() -> cloud.ended, 3000));
        }
    }

    @Test
    public void withAlwaysReceiveSavedClosingMainLeavesTheServiceAlsoWhenItsConnectionWasLost() {
        // Saved before launch, so the flag is already set when the app starts.
        Common.save_alwaysReceiveEvent(RuntimeEnvironment.getApplication(), true);
        host = Host.launch();
        // Host turned off onServiceDisconnected on unbind, so the lost connection is simulated by
        // calling it directly on the first recorded binding.
        shadowOf(host.app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(host.app, MyService.class));

        host.top().finish();
        host.pump();

        // With always-receive saved, closing Main leaves the service running and its saved status
        // still running.
        assertTrue(host.serviceRunning());
        assertTrue(Common.read_myservice_running_status(host.app));
    }
}
