/*
 * Opens Activity_Search from Main's title, after a sign-in that pairs two gateways where only GW
 * sends a KEEPALIVE. It then checks which nodes Search lists and what choosing one does. A gateway
 * is listed as MESH- plus the last four characters of its mac, tagged (Cloud), once it has sent a
 * KEEPALIVE. A mesh node is played by a UDP datagram sent to the loopback address on the app's
 * mesh port.
 */
package net.jaldanix.DDPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 12: Search opened from Main's title; the test plays the cloud and a mesh node. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    static final String GW = "0A1B2C3D4E01", GW2 = "0A1B2C3D4E02";

    Host host;
    TestCloud cloud;
    String mac;

    @Before
    public void open() throws Exception {
        cloud = new TestCloud();
        host = Host.launch();
        mac = cloud.awaitSignIn(host);
        long now = System.currentTimeMillis();
        // Only GW sends a KEEPALIVE here, so Search at first lists GW alone.
        cloud.send(host, "DPS;SIGNIN;APP;" + mac + ";" + GW + "=DDPS-GW~1.0~Shelf-A~8988~" + now + "," + GW2 + "=DDPS-GW~1.0~Shelf-B~8988~" + now,
                "KEEPALIVE;Shelf-A;" + GW + ";1;" + now);
    }

    @After
    public void close() throws Exception {
        host.close();
        cloud.close();
    }

    Activity_Main main() {
        return (Activity_Main) host.top();
    }

    Activity_Search openSearch() {
        // Clicking Main's title starts Search, and the pump builds it and puts it on top.
        main().linearBack.performClick();
        host.pump();
        return (Activity_Search) host.top();
    }

    List<String> listed() {
        ListView list = host.top().findViewById(R.id.lvServer);
        shadowOf(list).populateItems();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(String.join(" ", Host.texts(list.getChildAt(i))));
        return texts;
    }

    void choose(int position) {
        ListView list = host.top().findViewById(R.id.lvServer);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        // The pump lets the host act on what the choice starts and finishes, which leaves Main on
        // top as the later casts expect.
        host.pump();
    }

    static void answer(String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket node = new DatagramSocket()) {
            // Sent from a throwaway socket to loopback on Common.PORT__MESH_UDP, where the search
            // receives node answers.
            node.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), Common.PORT__MESH_UDP));
        }
    }

    @Test
    public void titleOpensSearchWhichListsGatewaysSeenAliveAndThoseThatSendKeepalive() throws Exception {
        openSearch();
        // GW ends in 4E01, so it shows as MESH-4E01 (Cloud); GW2 joins the list once it too sends
        // a KEEPALIVE.
        assertEquals(List.of("MESH-4E01 (Cloud)"), listed());

        cloud.send(host, "KEEPALIVE;Shelf-B;" + GW2 + ";2;" + System.currentTimeMillis());
        assertEquals(List.of("MESH-4E01 (Cloud)", "MESH-4E02 (Cloud)"), listed());
    }

    @Test
    public void meshNodeThatAnswersIsListedButTheOwnQueryIsNot() throws Exception {
        openSearch();
        host.run(500);
        assertEquals(1, listed().size());

        // A CQ answer is listed by the node id after the JALDANIX_MESH prefix and by its address,
        // without (Cloud).
        answer("JALDANIX_MESH;CQ;JALDANIX_MESH0A1B2C3D4E05;127.0.0.1;9620");
        assertTrue(host.until(() -> listed().size() == 2, 3000));
        assertEquals("MESH-0A1B2C3D4E05 127.0.0.1", listed().get(1));
    }

    @Test
    public void choosingANodeShowsItOnMainAlsoAfterARestart() throws Exception {
        openSearch();
        answer("JALDANIX_MESH;CQ;JALDANIX_MESH0A1B2C3D4E05;127.0.0.1;9620");
        assertTrue(host.until(() -> listed().size() == 2, 3000));

        choose(1);
        assertEquals("MESH-0A1B2C3D4E05", main().lblAppName.getText().toString());
        assertEquals(View.GONE, main().btnAdd.getVisibility());

        // Closing and relaunching builds a new Main, so the chosen name and the hidden add button
        // must outlive the old activity.
        host.close();
        host = Host.launch();
        assertEquals("MESH-0A1B2C3D4E05", main().lblAppName.getText().toString());
        assertEquals(View.GONE, main().btnAdd.getVisibility());
    }

    @Test
    public void choosingACloudNodeShowsItOnMain() {
        openSearch();
        choose(0);

        assertEquals("MESH-4E01", main().lblAppName.getText().toString());
        assertEquals(View.GONE, main().btnAdd.getVisibility());
    }

    @Test
    public void backOnMainTheAppSignsInOnTheNewConnectionAndStaysOnIt() throws Exception {
        openSearch();
        choose(0);

        // Choosing a node makes the app connect again, so the cloud sees a second connection and
        // sign-in. After the reply, the app must keep that connection for 3 s and show blue.
        cloud.awaitSignIn(host);
        assertEquals(2, cloud.connections);
        cloud.send(host, "DPS;SIGNIN");
        host.run(3000);
        assertFalse(cloud.ended);
        assertEquals(R.drawable.ic_blue_ok, MainTest.icon(main().ivStatus));
    }

    @Test
    public void backOnSearchClosesTheApp() {
        Activity_Search search = openSearch();
        // Back on Search ends the app: no activity remains and the service has been destroyed.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.pump();

        assertTrue(host.activities.isEmpty());
        assertTrue(!host.serviceRunning());
    }

    @Test
    public void searchMenuShowsAbout() {
        Activity_Search search = openSearch();
        search.findViewById(R.id.btnMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.menu_about).isVisible());
        // Search's menu offers About but hides the always-receive option.
        assertTrue(!popup.getMenu().findItem(R.id.menu_always_receive_event).isVisible());

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_about));
        TextView about = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(about.getText().toString().contains("1.1.0 (build 5)"));

        boolean debug = Common.g_bDebugMode;
        for (int tap = 0; tap < 4; tap++)
            about.performClick();
        assertEquals(!debug, Common.g_bDebugMode);
    }
}
