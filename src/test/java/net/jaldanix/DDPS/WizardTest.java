/*
 * Drives the add-device wizard from Main's add button through its pages and checks the message it
 * shows at each step. Each test starts a TestCloud first and then launches the app, so the port is
 * already listening when the app comes up. NB-IoT pairing is played by sending lines through the
 * cloud and expecting the app's messages. Wi-Fi smart config is played by a Device on UDP port
 * 17001, the port set in the esptouch property before launch.
 */
package net.jaldanix.DDPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 and 11: the add wizard opened from Main's add button, as the start joins the activities. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * GW is reported as already paired at sign-in; GW3 is the gateway a successful pairing adds.
     */
    static final String GW = "0A1B2C3D4E01", GW3 = "0A1B2C3D4E03";

    Host host;
    TestCloud cloud;
    String mac;

    @Before
    public void open() throws Exception {
        // Both properties are set before Host.launch. The 2000 ms timeout is shorter than the 2500
        // ms and 6000 ms waits of the Wi-Fi tests.
        System.setProperty("esptouch.port", "17001");
        System.setProperty("esptouch.timeout", "2000");
        cloud = new TestCloud();
        host = Host.launch();
    }

    @After
    public void close() throws Exception {
        host.close();
        cloud.close();
    }

    Activity_SettingsDeviceWizard wizard() {
        return (Activity_SettingsDeviceWizard) host.top();
    }

    String message() {
        return ((TextView) wizard().findViewById(R.id.textMessage)).getText().toString();
    }

    /**
     * Each click is followed by pump so the wizard has handled it before the test reads its views.
     */
    void click(int button) {
        wizard().findViewById(button).performClick();
        host.pump();
    }

    /** Opens the wizard from Main and enters digits on its second page. */
    void enter(String digits) {
        ((Activity_Main) host.top()).btnAdd.performClick();
        host.pump();
        click(R.id.btn_Next);
        ((EditText) wizard().findViewById(R.id.editEnterData)).setText(digits);
        click(R.id.btn_Next);
    }

    /**
     * The sign-in reply lists GW as already paired, with ccid 8988, name Shelf-A and the current
     * time. The wizard then shows Power On after the digits are entered and Press Message Button
     * one page later. By then the app must have sent PAIRING_ADD3 carrying its MAC and exactly the
     * entered digits.
     */
    void pairWith(String digits) throws Exception {
        mac = cloud.awaitSignIn(host);
        cloud.send(host, "DPS;SIGNIN;APP;" + mac + ";" + GW + "=DDPS-GW~1.0~Shelf-A~8988~" + System.currentTimeMillis());
        enter(digits);
        assertEquals(host.app.getString(R.string.NBIOT__Power_On), message());
        click(R.id.btn_Next);
        assertEquals(host.app.getString(R.string.NBIOT__Press_Msg_Button), message());
        assertEquals("DPS;ACTION;PAIRING_ADD3;" + mac + ";" + digits, cloud.expect(host, "DPS;ACTION;PAIRING_ADD3;"));
    }

    @Test
    public void nbIotPairingAddsTheGatewayAndMainListsIt() throws Exception {
        pairWith("5678");
        // One send carries two lines: the pairing result naming GW3 with OK, then the pairing list
        // holding both gateways.
        cloud.send(host, "DPS;DATA;PAIRING_ADD3;" + mac + ";" + GW3 + "~OK", "QUERY_PAIRING_LIST;" + mac + ";" + GW + "," + GW3);
        assertTrue(host.until(() -> message().equals(host.app.getString(R.string.NBIOT__Done)), 3000));

        // Going back to Main makes the app query its paired gateways. Once the reply lists GW3, it
        // queries GW3's quantities. The QTY reply places device D0D1D2D3D404 under GW3, which the
        // last assert reads back from Common's control list.
        click(R.id.btn_Next);
        assertTrue(host.top() instanceof Activity_Main);
        cloud.expect(host, "DPS;QUERY;PAIRED;" + mac + ";");
        long now = System.currentTimeMillis();
        cloud.send(host, "DPS;DATA;PAIRED;" + mac + ";" + GW + "=DDPS-GW~1.0~Shelf-A~8988~" + now + "," + GW3 + "=DDPS-GW~1.0~Shelf-C~5678~" + now);
        cloud.expect(host, "DPS;QUERY;QTY;" + mac + ";" + GW3 + ";");
        cloud.send(host, "DPS;DATA;QTY;" + mac + ";" + GW3 + ",D0D1D2D3D404=Bolts~OK~EQ.8~3~" + now);
        assertEquals(GW3, Common.g_lstItem_Control.get(Common.find_Item_Control_dev("D0D1D2D3D404")).getMacGw());
    }

    @Test
    public void nbIotPairingRefusedShowsNotAdded() throws Exception {
        pairWith("9999");
        // A refusal has an empty gateway field before ~NG, and the wizard's Next button becomes
        // Finish.
        cloud.send(host, "DPS;DATA;PAIRING_ADD3;" + mac + ";~NG");

        assertEquals(host.app.getString(R.string.NBIOT__No_Result), message());
        assertEquals(host.app.getString(R.string.Finish), ((Button) wizard().findViewById(R.id.btn_Next)).getText().toString());
    }

    @Test
    public void nbIotPairingWithoutCloudShowsCannotConnect() throws Exception {
        // no client for the whole wait: the cloud is gone and the service no longer reconnects
        cloud.close();
        // The test first waits up to 5000 ms for the app's client to be gone after the cloud
        // closes. Stopping the service then keeps it from reconnecting, so the pairing request
        // below gets no answer.
        assertTrue(host.until(() -> Common.class_TcpClient == null, 5000));
        host.service.get().stop_service();
        host.pump();
        enter("5678");
        click(R.id.btn_Next);

        assertTrue(host.until(() -> message().equals(host.app.getString(R.string.NBIOT__Can_Not_Add)), 70000));
    }

    /** Plays the ESP device: it answers with its BSSID when the network and password match. */
    static class Device implements AutoCloseable {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 17001));
        final List<String> heard = new CopyOnWriteArrayList<>();

        Device(String ssid, String password) throws Exception {
            Thread t = new Thread(() -> {
                byte[] buffer = new byte[512];
                try {
                    while (true) {
                        DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                        socket.receive(in);
                        // The packet holds a length byte, the SSID, six more bytes and then the
                        // password up to the packet's end.
                        int len = buffer[0];
                        String gotSsid = new String(buffer, 1, len, StandardCharsets.UTF_8);
                        String gotPassword = new String(buffer, 1 + len + 6, in.getLength() - 1 - len - 6, StandardCharsets.UTF_8);
                        // Each packet is recorded as SSID, first of the six bytes in hex, and
                        // password; the tests expect 11 in the middle.
                        heard.add(gotSsid + "/" + String.format("%02x", buffer[1 + len]) + "/" + gotPassword);
                        if (gotSsid.equals(ssid) && gotPassword.equals(password)) {
                            byte[] answer = { (byte) 0xa0, 0x20, (byte) 0xa6, 0, 0, 1, 127, 0, 0, 1 };
                            socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void close() {
            // Closing the socket makes receive throw, which ends the listening thread through its
            // catch.
            socket.close();
        }
    }

    /** Opens the wizard and goes through the reminders to the password page. */
    void toPasswordPage() {
        // Empty digits take the wizard down the smart-config path, whose first page is
        // SmartConfig_Reminder.
        enter("");
        assertEquals(host.app.getString(R.string.SmartConfig_Reminder), message());
        click(R.id.btn_Next);
        click(R.id.btn_Next);      // Yes, the blue light blinks
        String text = ((TextView) wizard().findViewById(R.id.textEnterData)).getText().toString();
        // The password page must name HomeNet, the SSID each Device is built with.
        assertTrue(text, text.contains("HomeNet"));
    }

    void configure(String password) {
        ((EditText) wizard().findViewById(R.id.editEnterData)).setText(password);
        click(R.id.btn_Next);
    }

    @Test
    public void wifiSetUpWithTheRightPasswordIsDoneAndThePasswordIsKept() throws Exception {
        try (Device device = new Device("HomeNet", "secret123")) {
            toPasswordPage();
            configure("secret123");

            assertTrue(host.until(() -> message().equals(host.app.getString(R.string.RESULT_DONE)), 5000));
            // The first packet heard already carries the right SSID and password. Reopening the
            // wizard afterwards shows the password from that run prefilled.
            assertEquals("HomeNet/11/secret123", device.heard.get(0));
            click(R.id.btn_Next);
            assertTrue(host.top() instanceof Activity_Main);

            toPasswordPage();
            assertEquals("secret123", ((EditText) wizard().findViewById(R.id.editEnterData)).getText().toString());
        }
    }

    @Test
    public void wifiSetUpWithAWrongPasswordCannotConfigure() throws Exception {
        try (Device device = new Device("HomeNet", "secret123")) {
            toPasswordPage();
            configure("wrong");

            // With a wrong password, Device never answers, so the wizard reports it cannot
            // configure within 6000 ms; the timeout set in open is 2000 ms.
            assertTrue(host.until(() -> message().equals(host.app.getString(R.string.RESULT_CANNOT_SMART_CONFIG)), 6000));
            assertTrue(device.heard.contains("HomeNet/11/wrong"));
        }
    }

    @Test
    public void wifiSetUpCancelledAtOnce() throws Exception {
        toPasswordPage();
        configure("secret123");
        // No Device listens here, so right after Next the wizard is still waiting for the pairing
        // button.
        assertEquals(host.app.getString(R.string.press_pairing_button), message());

        click(R.id.btn_Other);
        assertEquals(host.app.getString(R.string.CANCELED__SMART_CONFIG), message());
        // 2500 ms is past the 2000 ms timeout, so the cancelled message must not be replaced by a
        // timeout result.
        host.run(2500);
        assertEquals(host.app.getString(R.string.CANCELED__SMART_CONFIG), message());
    }

    @Test
    public void noBlueLightSuggestsAReset() {
        enter("");
        click(R.id.btn_Next);
        // Other on the blue-light page answers no, and the wizard suggests a reset.
        click(R.id.btn_Other);

        assertEquals(host.app.getString(R.string.RetrySuggestion), message());
    }
}
