/*
 * Launches the app through Host as a tap on its icon would, then checks what the start produces.
 * Activity_Main must be on top and MyService created and published as Common.g_my_service. The
 * service must show a foreground notification with the service's title, and its running status
 * must be saved. The @After close finishes what is open and resets the shared Common state for the
 * next test.
 */
package net.jaldanix.DDPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void launcherOpensMainWhichStartsAndBindsTheForegroundService() {
        host = Host.launch();

        assertTrue(host.top() instanceof Activity_Main);
        assertTrue(host.serviceRunning());
        assertSame(host.service.get(), Common.g_my_service);
        Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("DDPS service started", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(Common.read_myservice_running_status(host.app));
    }
}
