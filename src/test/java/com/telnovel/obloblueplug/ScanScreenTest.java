/*
 * Robolectric tests of the scan list screen. They cover how the scan fills and clears the list,
 * search, pull to refresh, what a tap opens for each kind of plug, the help menu and the Bluetooth
 * enable request. Plugs are placed before Host.start launches the app, which then scans for 2.5 s
 * of looper time. Tests read the list through Host.adapter, so counts and positions are those of
 * the rows passing the current search.
 */
package com.telnovel.obloblueplug;

import static com.telnovel.obloblueplug.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.WebView;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import plugstub.Plug;
import plugstub.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest
{
    private final Host host = new Host();

    /**
     * One plug of each kind, so the list holds three modes at once.
     */
    private void threePlugs()
    {
        Host.normalPlug();
        Plug.place("00:11:22:33:44:02", "RTRKSP-Garage", Plug.Kind.OLD_API);
        Plug.place("00:11:22:33:44:03", "RTRKSP-Desk", Plug.Kind.OAD_IMAGE);
    }

    /**
     * Returns -1 when no shown row has the name.
     */
    private int modeOf(String name)
    {
        for (int i = 0; i < host.adapter().getCount(); i++)
            if (host.adapter().getDevice(i).getName().equals(name))
                return host.adapter().getmDeviceMode(i);
        return -1;
    }

    @Test
    public void scanListsEachPlugOnceWithItsMode() throws Exception
    {
        threePlugs();
        // A plug with a truncated advertisement is still listed, with mode 0. The count stays at 4
        // despite repeated advertisements because the adapter merges rows by address.
        Plug.place("00:11:22:33:44:04", "RTRKSP-Hall", Plug.Kind.NORMAL).truncatedAdvertisement = true;
        host.start();
        // the plugs advertised several times during the 2 s scan
        assertEquals(4, host.adapter().getCount());
        assertEquals(3, modeOf("RTRKSP-Kitchen"));
        assertEquals(2, modeOf("RTRKSP-Garage"));
        assertEquals(1, modeOf("RTRKSP-Desk"));
        assertEquals(0, modeOf("RTRKSP-Hall"));
        // Host.start idles 2.5 s, past the 2 s scan, so the scan has ended and no callback remains
        // registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void menuStopEndsTheScanAndStartBeginsAFreshList() throws Exception
    {
        threePlugs();
        MainActivity a = host.start();
        // Starting a scan empties the list at once, and half a second is enough to list all three
        // plugs again.
        shadowOf(a).clickMenuItem(R.id.scanning_start);
        assertEquals(0, host.adapter().getCount());
        idle(500);
        assertEquals(3, host.adapter().getCount());
        shadowOf(a).clickMenuItem(R.id.scanning_stop);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // The new plug is placed after stopping, so a count still at 3 shows that no scan is
        // running.
        Plug.place("00:11:22:33:44:04", "RTRKSP-Hall", Plug.Kind.NORMAL);
        idle(1000);
        assertEquals(3, host.adapter().getCount());
    }

    @Test
    public void pullToRefreshRescansAndHidesTheIndicator() throws Exception
    {
        Host.normalPlug();
        MainActivity a = host.start();
        Plug.place("00:11:22:33:44:04", "RTRKSP-Hall", Plug.Kind.NORMAL);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipe_container);
        // what the pull gesture does when it is released: indicator on, then the listener
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private, so reflection is the only way for the test to reach it.
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle(1000);
        // At 1 s the rescan is still running but has already listed the new plug. By 2.5 s it has
        // ended and the indicator is off.
        assertTrue(swipe.isRefreshing());
        assertEquals(2, host.adapter().getCount());
        idle(1500);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void searchLeavesMatchingPlugsAndClearingShowsAll() throws Exception
    {
        threePlugs();
        MainActivity a = host.start();
        SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.search).getActionView();
        // With false the query is typed but not submitted. The list is narrowed by the adapter's
        // filter, which matches names case-insensitively.
        search.setQuery("Gar", false);
        waitForRows(1);
        assertEquals("RTRKSP-Garage", host.adapter().getDevice(0).getName());
        search.setQuery("", false);
        waitForRows(3);
    }

    private void waitForRows(int rows) throws InterruptedException
    {
        // the filter runs on its own thread and publishes on the main looper
        for (int i = 0; i < 200 && host.adapter().getCount() != rows; i++)
        {
            Thread.sleep(10);
            idle(0);
        }
        assertEquals(rows, host.adapter().getCount());
    }

    @Test
    public void tapOnNormalPlugOpensDeviceScreen() throws Exception
    {
        Host.normalPlug();
        MainActivity a = host.start();
        host.tap("RTRKSP-Kitchen");
        // The connecting dialog is up right after the tap, before any looper time passes.
        assertEquals("Connecting...", shadowOf((android.app.ProgressDialog) Host.dialog()).getMessage().toString());
        idle(300);
        DeviceActivity d = host.open(a, DeviceActivity.class).get();
        assertEquals("Kitchen", Host.text(d, R.id.textViewNameDevice));
        assertEquals("Mac:" + Host.KITCHEN, Host.text(d, R.id.textViewDrawerMac));
        // The mode passed to the screen is the one the scan gave the row: 3 for a normal plug.
        assertEquals(3, d.getIntent().getIntExtra("PLUG_MODE", 0));
    }

    @Test
    public void tapOnLargeScreenOpensTabletScreen() throws Exception
    {
        // The large qualifier is enough to pick the tablet screen.
        RuntimeEnvironment.setQualifiers("large");
        Host.normalPlug();
        MainActivity a = host.start();
        host.tap("RTRKSP-Kitchen");
        idle(300);
        DeviceActivityTablet d = host.open(a, DeviceActivityTablet.class).get();
        assertEquals("Kitchen", Host.text(d, R.id.textViewNameDevice));
    }

    @Test
    public void tapOnOldApiOrOadPlugOpensFirmwareUpdate() throws Exception
    {
        threePlugs();
        MainActivity a = host.start();
        host.tap("RTRKSP-Garage");
        idle(300);
        // The Garage plug has mode 2, and that mode is passed on to the firmware update screen.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(OADActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("PLUG_MODE", 0));
    }

    @Test
    public void tapOnUnpluggedPlugTimesOut() throws Exception
    {
        Plug plug = Host.normalPlug();
        MainActivity a = host.start();
        plug.unplug();
        host.tap("RTRKSP-Kitchen");
        // The plug was unplugged after the scan listed it. After 3.1 s the attempt has timed out,
        // the dialog is closed and no screen was started.
        idle(3100);
        assertEquals("Connection timeout. Try again", Host.toast());
        assertFalse(Host.dialog().isShowing());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void helpMenuOpensTroubleshootingPage() throws Exception
    {
        Host.normalPlug();
        MainActivity a = host.start();
        shadowOf(a).clickMenuItem(R.id.help);
        HelpActivity h = host.open(a, HelpActivity.class).get();
        WebView web = h.findViewById(R.id.webView);
        // The help page is handed to the web view as loaded data, so the test checks its text
        // directly.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("TROUBLESHOOTING GUIDE"));
    }

    private Intent enableRequest(Activity a)
    {
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        return request;
    }

    @Test
    public void bluetoothOffCancelledClosesTheApp() throws Exception
    {
        StartApp.phoneWithBluetooth();
        // Bluetooth is off before launch, so the app asks for it to be enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity a = host.start();
        // Cancelling the request shows the disabled message and closes the app.
        shadowOf(a).receiveResult(enableRequest(a), Activity.RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.ble_disabled), Host.toast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void bluetoothOffAcceptedSaysOn() throws Exception
    {
        StartApp.phoneWithBluetooth();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity a = host.start();
        Intent request = enableRequest(a);
        // Bluetooth is turned on before the result arrives, as it would be after the user accepts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Bluetooth on", Host.toast());
        assertFalse(a.isFinishing());
    }
}
