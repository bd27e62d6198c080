/*
 * Drives Activity_Main and MyService against a TestCloud that the test scripts. Each test launches
 * the app and waits for its sign-in to learn the phone's mac. It then sends cloud lines and reads
 * the results from Common's lists, the main screen's status icon and the list rows. The helper
 * signIn lists gateways, naming each from the last character of its mac, and expects one QTY query
 * per gateway. The helper rows sends three devices in one QTY reply. Common's fields are static,
 * so close shuts the host and cloud and restores the two timing values that one test lowers.
 */
package net.jaldanix.DDPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 9 through Activity_Main and MyService as the start joins them; the test plays the cloud. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Twelve-character gateway macs; signIn names each by its last character, so GW becomes
     * Shelf-1 and GW2 Shelf-2.
     */
    static final String GW = "0A1B2C3D4E01", GW2 = "0A1B2C3D4E02";
    static final String D1 = "D0D1D2D3D401", D2 = "D0D1D2D3D402", D3 = "D0D1D2D3D403";

    Host host;
    TestCloud cloud;
    String mac;
    /**
     * Epoch time taken after sign-in and used as the timestamp in the lines sent, so entries read
     * as just heard; now - 600000 makes one entry ten minutes old.
     */
    long now;

    @Before
    public void open() throws Exception {
        cloud = new TestCloud();
        host = Host.launch();
        // The mac the app sent in its sign-in; the cloud lines in these tests carry it to address
        // this phone.
        mac = cloud.awaitSignIn(host);
        now = System.currentTimeMillis();
    }

    @After
    public void close() throws Exception {
        host.close();
        cloud.close();
        // Restores the two timing values that periodicCheckMarksStaleRowsOffline lowers, since
        // Common is static and outlives each test.
        Common.INTERVAL_CHECK_TIMEOUT = 60;
        Common.TIMEOUT_DEVICE = 50;
    }

    Activity_Main main() {
        return (Activity_Main) host.top();
    }

    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    Item_Control item(String macDev) {
        return Common.g_lstItem_Control.get(Common.find_Item_Control_dev(macDev));
    }

    Item_Control gateway(String macGw) {
        return Common.g_lstItem_Control.get(Common.find_Item_Control_gw(macGw));
    }

    /** The row the list shows for a position. */
    View row(int position) {
        // The ListView builds no child views until populated, and getChildAt counts from the first
        // visible position, so the adapter position is shifted by it.
        ListView list = main().findViewById(R.id.lv_Control);
        shadowOf(list).populateItems();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    View row(String macDev) {
        // The device's index in Common.g_lstItem_Control, the list the adapter shows row by row.
        return row(Common.find_Item_Control_dev(macDev));
    }

    void signIn(String... gateways) throws Exception {
        StringBuilder list = new StringBuilder();
        // Builds comma-separated entries of the form mac=DDPS-GW~1.0~Shelf-<last char>~8988~now;
        // for GW, the entry names Shelf-1.
        for (String gw : gateways)
            list.append(list.length() == 0 ? "" : ",").append(gw).append("=DDPS-GW~1.0~Shelf-").append(gw.charAt(11)).append("~8988~").append(now);
        cloud.send(host, "DPS;SIGNIN;APP;" + mac + ";" + list);
        // After the sign-in reply, the app asks for each listed gateway's quantities, and expect
        // checks that each query arrived.
        for (String gw : gateways)
            cloud.expect(host, "DPS;QUERY;QTY;" + mac + ";" + gw + ";");
    }

    /** Screws EQ.3 under threshold 5, Nuts LE.5 ordering, Washers GE.10 not heard from for 10 minutes. */
    void rows() throws Exception {
        // One QTY line for GW, with each device as
        // mac=name~status~operator.quantity~threshold~time: D1 is EQ.3 under threshold 5, D2 has
        // status RQ, and D3's time is 600000 ms old.
        cloud.send(host, "DPS;DATA;QTY;" + mac + ";" + GW + "," + D1 + "=Screws~OK~EQ.3~5~" + now + ","
                + D2 + "=Nuts~RQ~LE.5~2~" + now + "," + D3 + "=Washers~OK~GE.10~4~" + (now - 600000));
    }

    @Test
    public void signInListsThePairedGatewaysAndTurnsTheStatusBlue() throws Exception {
        signIn(GW, GW2);

        // After sign-in the status is blue, two gateways are paired, and each heads a row labeled
        // with its name and mac.
        assertEquals(R.drawable.ic_blue_ok, icon(main().ivStatus));
        assertEquals(2, Common.g_lstPaired_Client.size());
        assertTrue(Host.texts(row(0)).contains("Shelf-1 (" + GW + ")"));
        assertTrue(Host.texts(row(1)).contains("Shelf-2 (" + GW2 + ")"));
    }

    @Test
    public void refusedSignInDropsTheClient() throws Exception {
        // The cloud refuses with SIGNNG, after an empty line; the app must drop its client and
        // fall back to the grey waiting icon.
        cloud.send(host, "", "SIGNNG");

        assertNull(Common.class_TcpClient);
        assertEquals(R.drawable.ic_grey_waiting, icon(main().ivStatus));
    }

    @Test
    public void beforeSignInDataIsDroppedAndASignInWithoutListIsAccepted() throws Exception {
        // PAIRED data that arrives before any SIGNIN reply adds nothing.
        cloud.send(host, "DPS;DATA;PAIRED;" + mac + ";" + GW + "=DDPS-GW~1.0~Shelf~8988~" + now);
        assertTrue(Common.g_lstItem_Control.isEmpty());

        // A bare DPS;SIGNIN with no gateway list is still accepted and turns the status blue
        // without adding rows; the same PAIRED line sent afterwards adds the gateway.
        cloud.send(host, "DPS;SIGNIN");
        assertEquals(R.drawable.ic_blue_ok, icon(main().ivStatus));
        assertTrue(Common.g_lstItem_Control.isEmpty());

        cloud.send(host, "DPS;DATA;PAIRED;" + mac + ";" + GW + "=DDPS-GW~1.0~Shelf~8988~" + now);
        assertEquals(1, Common.g_lstItem_Control.size());
    }

    @Test
    public void qtyFillsDeviceRowsUnderTheirGateway() throws Exception {
        signIn(GW);
        rows();

        // Each row shows its quantity as its operator reads: EQ.3 as 3, LE.5 as 5-, GE.10 as 10+,
        // next to the name and threshold.
        List<String> screws = Host.texts(row(D1));
        assertTrue(screws.containsAll(List.of("Screws", "3", "5")));
        assertTrue(Host.texts(row(D2)).containsAll(List.of("Nuts", "5-", "2")));
        assertTrue(Host.texts(row(D3)).containsAll(List.of("Washers", "10+", "4")));
        // Screws has 3, which is at or under threshold 5, so its quantity gets the fixed colour
        // checked here.
        assertEquals(0xFFB00000, ((TextView) row(D1).findViewById(R.id.textQty)).getCurrentTextColor());
        assertEquals(R.drawable.ic_baseline_notification_important_24_red, icon(row(D2).findViewById(R.id.imgStatusDevOrder)));
        assertEquals(R.drawable.ic_baseline_cancel_24_red, icon(row(D3).findViewById(R.id.imgStatusDev)));
        // Row 0 is the gateway, which sums up its devices: D3, silent for ten minutes, marks it
        // offline; D2's RQ marks an order; D1 marks it low.
        View gw = row(0);
        assertEquals(R.drawable.ic_baseline_phonelink_erase_24_red, icon(gw.findViewById(R.id.imgStatusGwDev)));
        assertEquals(R.drawable.ic_baseline_notification_important_24_red, icon(gw.findViewById(R.id.imgStatusGwOrder)));
        assertEquals(R.drawable.ic_baseline_save_alt_24_red, icon(gw.findViewById(R.id.imgStatusGwLow)));
    }

    @Test
    public void qtyEntriesWithMissingFields() throws Exception {
        signIn(GW);
        // D1 has neither quantity nor threshold; D2 has a quantity but no threshold.
        cloud.send(host, "DPS;DATA;QTY;" + mac + ";" + GW + "," + D1 + "=Screws~OK," + D2 + "=Nuts~OK~EQ.8");

        // An entry with only a name and status is not added at all. One with a quantity but no
        // threshold is kept with threshold -1 and device status -1 and shown with the grey icon.
        assertEquals(-1, Common.find_Item_Control_dev(D1));
        assertEquals(-1, item(D2).getTh());
        assertEquals(-1, item(D2).getStatusDev());
        assertEquals(R.drawable.ic_baseline_remove_circle_24_grey, icon(row(D2).findViewById(R.id.imgStatusDev)));
    }

    @Test
    public void aliveOrderAndConfigChangeTheRows() throws Exception {
        signIn(GW, GW2);
        rows();

        // A fresh ALIVE with GE.12 brings D3 back online and updates its quantity. D3 was the
        // gateway's only stale device, so the gateway's device status clears too.
        cloud.send(host, "DPS;DATA;ALIVE;" + mac + ";" + GW + "," + D3 + "=GE.12~" + now);
        assertEquals(0, item(D3).getStatusDev());
        assertTrue(Host.texts(row(D3)).contains("12+"));
        assertEquals(0, gateway(GW).getStatusGwDev());

        // NODEV=NOQTY reports the gateway itself alive without device data, clearing GW2's own
        // status and order mark.
        cloud.send(host, "DPS;DATA;ALIVE;" + mac + ";" + GW2 + ",NODEV=NOQTY~" + now);
        assertEquals(0, gateway(GW2).getStatusGw());
        assertEquals(0, gateway(GW2).getStatusGwOrder());

        // An RQ order on D3 sets its own order mark and the gateway's; the gateway stays low
        // because D1 still has 3, at or under 5.
        cloud.send(host, "DPS;ACTION;ORDER;" + mac + ";" + GW + "," + D3 + "=RQ");
        assertEquals(1, item(D3).getStatusDevOrder());
        assertEquals(1, gateway(GW).getStatusGwOrder());
        assertEquals(1, gateway(GW).getStatusGwLow());

        // Lowering D1's threshold to 1 puts its quantity of 3 above it, so neither D1 nor its
        // gateway is low any more.
        cloud.send(host, "DPS;DATA;CONFIG_DEVICE;" + mac + ";MACGW=" + GW + "~MACDEV=" + D1 + "~NAME=Bolts~TH=1~RESULT=OK");
        assertTrue(Host.texts(row(D1)).containsAll(List.of("Bolts", "1")));
        assertEquals(0, item(D1).getStatusDevLow());
        assertEquals(0, gateway(GW).getStatusGwLow());

        // With threshold 1, EQ.0 makes the gateway low again and EQ.4 clears it, so the mark
        // follows D1's quantity both ways.
        cloud.send(host, "DPS;DATA;ALIVE;" + mac + ";" + GW + "," + D1 + "=EQ.0~" + now);
        assertEquals(1, gateway(GW).getStatusGwLow());
        cloud.send(host, "DPS;DATA;ALIVE;" + mac + ";" + GW + "," + D1 + "=EQ.4~" + now);
        assertEquals(0, item(D1).getStatusDevLow());
        assertEquals(0, gateway(GW).getStatusGwLow());
    }

    @Test
    public void pairedKeepaliveAndPairingListChangeTheLists() throws Exception {
        signIn(GW);

        // A newly paired gateway goes to the front of the paired list, and the app then asks for
        // its quantities.
        cloud.send(host, "DPS;DATA;PAIRED;" + mac + ";" + GW2 + "=DDPS-GW~1.0~Shelf-B~8988~" + now);
        assertEquals(GW2, Common.g_lstPaired_Client.get(0).get_mac());
        cloud.expect(host, "DPS;QUERY;QTY;" + mac + ";" + GW2 + ";");

        // A KEEPALIVE for GW2 stamps its last-update time.
        cloud.send(host, "KEEPALIVE;Shelf-B;" + GW2 + ";7;" + now);
        assertTrue(Common.g_lstPaired_Client.get(0).get_lastUpdated() > 0);

        // A pairing list addressed to this phone's mac keeps both gateways; one addressed to
        // another mac leaves the list as it was.
        cloud.send(host, "QUERY_PAIRING_LIST;" + mac + ";" + GW + "," + GW2);
        assertEquals(2, Common.g_lstPaired_Client.size());
        cloud.send(host, "QUERY_PAIRING_LIST;000000000000;" + GW);
        assertEquals(2, Common.g_lstPaired_Client.size());
    }

    @Test
    public void periodicCheckMarksStaleRowsOffline() throws Exception {
        // The first launch is closed so the relaunch starts fresh with a check every second and a
        // two-second device timeout.
        host.close();
        Common.INTERVAL_CHECK_TIMEOUT = 1;
        Common.TIMEOUT_DEVICE = 2;
        host = Host.launch();
        cloud.awaitSignIn(host);
        signIn(GW);
        rows();
        assertEquals(0, item(D1).getStatusDev());

        // The rows carry time now, so within 6 s of real time the periodic check must pass the 2 s
        // timeout and mark D1 offline, and with it the gateway.
        assertTrue(host.until(() -> item(D1).getStatusDev() == 1, 6000));
        assertEquals(1, gateway(GW).getStatusGw());
        assertEquals(R.drawable.ic_baseline_cancel_24_red, icon(row(D1).findViewById(R.id.imgStatusDev)));
    }

    @Test
    public void gatewayButtonCollapsesAndExpandsItsDevices() throws Exception {
        signIn(GW);
        rows();

        // Each click is pumped before row() rebuilds the rows. The first click hides the gateway's
        // devices and switches its button to the expand icon, and the second shows them again.
        row(0).findViewById(R.id.btnGwMore).performClick();
        host.pump();
        assertEquals(View.GONE, row(D1).findViewById(R.id.layoutDevice).getVisibility());
        assertEquals(R.drawable.btn_expend, icon(row(0).findViewById(R.id.btnGwMore)));

        row(0).findViewById(R.id.btnGwMore).performClick();
        host.pump();
        assertEquals(View.VISIBLE, row(D1).findViewById(R.id.layoutDevice).getVisibility());
    }

    AlertDialog config(String macDev) {
        // The device's more button reveals its button bar, which must be visible before the config
        // button is clicked; the dialog returned is the latest one shown.
        row(macDev).findViewById(R.id.btnDeviceMore).performClick();
        host.pump();
        assertEquals(View.VISIBLE, row(macDev).findViewById(R.id.layoutDeviceButtons).getVisibility());
        row(macDev).findViewById(R.id.btnConfig).performClick();
        host.pump();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void configDialogSendsTheNewNameAndThreshold() throws Exception {
        signIn(GW);
        rows();

        AlertDialog dialog = config(D1);
        EditText name = dialog.findViewById(R.id.textDeviceName);
        EditText threshold = dialog.findViewById(R.id.textThreshold);
        // The dialog opens with the device's current name and threshold.
        assertEquals("Screws", name.getText().toString());
        assertEquals("5", threshold.getText().toString());
        name.setText("Bolts");
        threshold.setText("1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();

        // The sent line carries the gateway, device, new name and threshold. The app also applies
        // the change itself, and 3 above threshold 1 clears both low marks.
        assertEquals("DPS;CONFIG;DEVICE;" + mac + ";MACGW=" + GW + "~MACDEV=" + D1 + "~NAME=Bolts~TH=1",
                cloud.expect(host, "DPS;CONFIG;DEVICE;"));
        assertTrue(Host.texts(row(D1)).containsAll(List.of("Bolts", "1")));
        assertEquals(0, item(D1).getStatusDevLow());
        assertEquals(0, gateway(GW).getStatusGwLow());
    }

    @Test
    public void configWithAThresholdThatIsNotANumberSendsNothing() throws Exception {
        signIn(GW);
        rows();

        AlertDialog dialog = config(D1);
        ((EditText) dialog.findViewById(R.id.textDeviceName)).setText("Bolts");
        ((EditText) dialog.findViewById(R.id.textThreshold)).setText("many");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits in real time instead of one pump, so a send that comes late would still be seen
        // before checking that nothing went out.
        host.run(500);

        assertNull(cloud.find("DPS;CONFIG;DEVICE;"));
        assertEquals("Screws", item(D1).getName());
        // After the rejected dialog, the less button must still bring back the values panel.
        row(D1).findViewById(R.id.btnDeviceLess).performClick();
        assertEquals(View.VISIBLE, row(D1).findViewById(R.id.layoutDeviceValues).getVisibility());
    }

    @Test
    public void dismissSendsTheOrderAndClearsTheMarks() throws Exception {
        signIn(GW);
        rows();
        // D2 arrived with status RQ, so its dismiss button starts enabled.
        assertTrue(row(D2).findViewById(R.id.btnDismiss).isEnabled());

        row(D2).findViewById(R.id.btnDismiss).performClick();
        host.pump();

        // Dismissing sends GW,D2, clears D2's order mark, greys the gateway's order icon and
        // disables the button.
        assertEquals("DPS;CONTROL;DISMISS_ORDER;" + mac + ";" + GW + "," + D2, cloud.expect(host, "DPS;CONTROL;DISMISS_ORDER;"));
        assertEquals(0, item(D2).getStatusDevOrder());
        assertEquals(R.drawable.ic_baseline_notifications_none_24_grey, icon(row(0).findViewById(R.id.imgStatusGwOrder)));
        assertFalse(row(D2).findViewById(R.id.btnDismiss).isEnabled());
    }

    @Test
    public void droppedConnectionTurnsGreyAndTheServiceConnectsAgain() throws Exception {
        signIn(GW);

        // Once the cloud drops the link, the status must grey within 5 s. The service must then
        // open a second connection within 40 s and sign in again with the same mac.
        cloud.drop();
        assertTrue(host.until(() -> icon(main().ivStatus) == R.drawable.ic_grey_waiting, 5000));
        assertTrue(host.until(() -> cloud.connections == 2, 40000));
        cloud.expect(host, "DPS;SIGNIN;APP;" + mac);
    }

    @Test
    public void menuShowsAboutWhoseTextTogglesDebugModeOnThreeTaps() {
        main().btnMenu.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        int visible = 0;
        for (int i = 0; i < menu.size(); i++)
            visible += menu.getItem(i).isVisible() ? 1 : 0;
        // Main's menu shows exactly one item, About.
        assertEquals(1, visible);
        assertTrue(menu.findItem(R.id.menu_about).isVisible());

        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.findItem(R.id.menu_about));
        TextView about = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertNotNull(about);
        assertTrue(about.getText().toString().contains("1.1.0 (build 5)"));
        assertTrue(about.getText().toString().contains("Copyright"));

        // Checked relative to the starting value, because Common keeps debug mode across tests.
        // Two taps change nothing, and the third flips it, with a toast naming the new state. A
        // fourth tap leaves it flipped.
        boolean debug = Common.g_bDebugMode;
        about.performClick();
        about.performClick();
        assertEquals(debug, Common.g_bDebugMode);
        about.performClick();
        assertEquals(!debug, Common.g_bDebugMode);
        assertEquals(debug ? "Debug Mode is off" : "Debug Mode is on", ShadowToast.getTextOfLatestToast());
        about.performClick();
        assertEquals(!debug, Common.g_bDebugMode);
    }

    @Test
    public void isLowComparesEveryOperatorTheSameWay() {
        // Activity_Main and Adapter_Control each have their own isLow, and the loop checks that
        // both give the same answers.
        Adapter_Control adapter = new Adapter_Control(main(), R.layout.item_control, Common.g_lstItem_Control, null);
        // With threshold 5, LE, EQ and GE all compare the number after the dot the same way: 3 and
        // 5 are low and 6 is not. An unknown operator, a non-numeric or missing number, or an
        // empty string is never low.
        String[] quantities = { "LE.3", "EQ.5", "GE.5", "GE.6", "EQ.x", "XX.1", "EQ", "" };
        boolean[] low = { true, true, true, false, false, false, false, false };
        for (int i = 0; i < quantities.length; i++) {
            assertEquals(quantities[i], low[i], main().isLow(quantities[i], 5));
            assertEquals(quantities[i], low[i], adapter.isLow(quantities[i], 5));
        }
    }
}
