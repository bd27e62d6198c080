/*
 * Launches the app through Host, lets it run, then draws the top activity's window into a bitmap
 * saved as a PNG and prints the texts Host finds in it. It also reports whether the service runs
 * and the title of its foreground notification. main lets the same test run as a plain program
 * through JUnitCore.
 */
package net.jaldanix.DDPS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the app from the launcher under Robolectric, runs it for -Dseconds=N seconds
 * against the cloud at -Dddps.cloud (default 127.0.0.1), then writes the screen to -Dpng
 * (default target/screen.png) and prints the texts shown. Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit status is 0 only when every test passed and 1 otherwise, so a calling script
        // can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = Host.launch();
        // The seconds property is read as a long and turned into milliseconds, so the default 20
        // runs the app for 20000 ms.
        host.run(Long.getLong("seconds", 20) * 1000);
        Activity top = host.top();
        // With no activity on top there is nothing to draw, and only the service check below runs.
        if (top != null) {
            View root = top.getWindow().getDecorView();
            // The bitmap takes the laid-out size of the decor view; the NATIVE graphics mode on
            // the class is what lets draw fill it with real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("png", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so Android ignores the quality value 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png + " (" + top.getClass().getSimpleName() + ")");
            for (String text : Host.texts(root))
                System.out.println("  " + text);
        }
        if (host.serviceRunning()) {
            // getLastForegroundNotification gives null when the service never went to the
            // foreground, which the next line prints as a bare "MyService runs".
            Notification n = shadowOf(host.service.get()).getLastForegroundNotification();
            System.out.println("MyService runs" + (n == null ? "" : " in the foreground: "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        host.close();
    }
}
