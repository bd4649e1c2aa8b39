/*
 * Robolectric tests of the plug's device screen, on both phone and tablet, run against the Plug
 * from plugstub. Each test places a plug through Host, starts the app so its scan lists the plug,
 * taps the row and builds the screen the app started. It then works the screen's buttons, radio
 * tabs and dialogs, and checks both what the screen shows and what the Plug recorded. Time passes
 * only through Host.idle, which runs the main looper forward in virtual time. Shared helpers hold
 * the phone checks so the tablet test can replay them.
 */
package com.telnovel.obloblueplug;

import static com.telnovel.obloblueplug.Host.click;
import static com.telnovel.obloblueplug.Host.idle;
import static com.telnovel.obloblueplug.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telnovel.obloblueplug.utils.BleDefinedUUIDs.Characteristics2;
import com.telnovel.obloblueplug.utils.BleDefinedUUIDs.Services2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import plugstub.Plug;

/**
 * JUnit creates a new instance for each test method, so host and plug start fresh every time.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreenTest
{
    private final Host host = new Host();
    private Plug plug;

    /** Taps the normal plug in the list and opens the screen it starts. */
    private <T extends Activity> T connect(Class<T> screen) throws Exception
    {
        // The plug is kept in a field because the helpers and assertions read and drive it after
        // connecting.
        plug = Host.normalPlug();
        return openScreen(screen).get();
    }

    /** Starts the app with the plug placed, taps it and opens the screen it starts. */
    private <T extends Activity> ActivityController<T> openScreen(Class<T> screen) throws Exception
    {
        MainActivity a = host.start();
        host.tap("RTRKSP-Kitchen");
        // Gives the connection begun by the tap time to finish, so the screen has been started by
        // the time open looks for it.
        idle(300);
        return host.open(a, screen);
    }

    private static Fragment shown(Activity d)
    {
        // Whichever tab the screen shows lives in this container, so tests tell tabs apart by the
        // fragment's class.
        return d.getFragmentManager().findFragmentById(R.id.frame_to_be_replaced);
    }

    private static String gauge(Activity d)
    {
        return ((TextView) shown(d).getView().findViewById(R.id.textViewValue)).getText().toString();
    }

    private static void check(Activity d, int radio)
    {
        ((RadioButton) d.findViewById(radio)).setChecked(true);
        idle(1100);
    }

    @Test
    public void setupShowsWaitDialogThenPlugConfiguration() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        // The wait dialog is the most recently shown dialog. By the time connect returns, the
        // configuration has been read and the dialog is already dismissed.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1);
        assertEquals("Please wait. Getting device configuration...", shadowOf(wait).getMessage().toString());
        assertFalse(wait.isShowing());
        assertEquals("Name: Kitchen", text(d, R.id.textViewDrawerNameDevice));
        assertEquals("Mac:" + Host.KITCHEN, text(d, R.id.textViewDrawerMac));
        assertEquals("Firmware version: 0124", text(d, R.id.textViewDrawerFirmware));
        // A freshly placed normal plug starts off, so only On is available.
        assertTrue(d.findViewById(R.id.buttonOn).isEnabled());
        assertFalse(d.findViewById(R.id.buttonOff).isEnabled());
    }

    private void switchesOnAndOff(Activity d)
    {
        // Each switch flips which button is enabled, so the enabled button always offers the
        // opposite of the plug's state.
        click(d.findViewById(R.id.buttonOn), "On");
        assertTrue(plug.on);
        assertFalse(d.findViewById(R.id.buttonOn).isEnabled());
        assertTrue(d.findViewById(R.id.buttonOff).isEnabled());
        click(d.findViewById(R.id.buttonOff), "Off");
        assertFalse(plug.on);
        assertTrue(d.findViewById(R.id.buttonOn).isEnabled());
        assertFalse(d.findViewById(R.id.buttonOff).isEnabled());
    }

    @Test
    public void onAndOffSwitchThePlug() throws Exception
    {
        switchesOnAndOff(connect(DeviceActivity.class));
    }

    private void showsMeasurements(Activity d)
    {
        // The 1500 W matches the load Host.normalPlug sets. The other figures are what the Plug
        // reports for that load.
        plug.on = true;
        idle(1100);
        assertEquals("1500 W", gauge(d));
        check(d, R.id.radioButtonReactive);
        assertEquals("810 VAR", gauge(d));
        check(d, R.id.radioButtonCurrent);
        assertEquals("7.41 A", gauge(d));
        check(d, R.id.radioButtonVoltage);
        assertEquals("230 V", gauge(d));
        check(d, R.id.radioButtonAngle);
        assertEquals("PF : 0.88", gauge(d));
    }

    @Test
    public void measurementsShowWithUnitAndScale() throws Exception
    {
        showsMeasurements(connect(DeviceActivity.class));
    }

    @Test
    public void readingWhileTabletScreenIsStoppedShowsOnceItIsBack() throws Exception
    {
        RuntimeEnvironment.setQualifiers("xlarge");
        plug = Host.normalPlug();
        ActivityController<DeviceActivityTablet> c = openScreen(DeviceActivityTablet.class);
        check(c.get(), R.id.radioButtonReactive);
        // The tablet is stopped with the Reactive tab chosen, and the plug changes while it is
        // stopped. After restart the gauge must show the reactive value, so both the tab choice
        // and the later reading survive the stop.
        c.pause().saveInstanceState(new Bundle()).stop();
        plug.on = true;
        idle(1100);
        c.restart().resume();
        idle(1100);
        assertEquals("810 VAR", gauge(c.get()));
    }

    @Test
    public void plugWithoutInfoAndConsumptionServicesShowsItsState() throws Exception
    {
        plug = Host.normalPlug();
        plug.on = true;
        // Without these two services the screen still learns that the plug is on, so Off is the
        // enabled button.
        plug.missingServices.add(Services2.mInfo);
        plug.missingServices.add(Services2.mConsumptionService);
        DeviceActivity d = openScreen(DeviceActivity.class).get();
        assertFalse(d.findViewById(R.id.buttonOn).isEnabled());
        assertTrue(d.findViewById(R.id.buttonOff).isEnabled());
    }

    @Test
    public void plugWithoutItsControlServiceClosesTheScreen() throws Exception
    {
        plug = Host.normalPlug();
        // Losing the control service is fatal: the screen reports it, finishes, and the plug's
        // link ends.
        plug.missingServices.add(Services2.mControlService);
        DeviceActivity d = openScreen(DeviceActivity.class).get();
        assertEquals("Unable to read services", Host.toast());
        assertTrue(d.isFinishing());
        assertFalse(plug.isLinked());
    }

    @Test
    public void graphPlotsReadingsAndKnobGoesBack() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        plug.on = true;
        d.findViewById(R.id.imageButtonGraph).performClick();
        // Three seconds of looper time yield three plotted readings. The test reads them from
        // GraphFragment's private mPoints because the fragment offers no getter.
        idle(3000);
        assertTrue(shown(d) instanceof GraphFragment);
        List<?> points = ReflectionHelpers.getField(shown(d), "mPoints");
        assertEquals(3, points.size());
        // Going back to the knob must show the gauge again with the current reading.
        d.findViewById(R.id.imageButtonKnob).performClick();
        idle(1000);
        assertEquals("1500 W", gauge(d));
    }

    private Dialog limitDialog(Activity d)
    {
        click(d.getWindow().getDecorView(), "Limit");
        return Host.dialog();
    }

    private void setsAndRemovesLimit(Activity d)
    {
        Dialog dialog = limitDialog(d);
        EditText field = dialog.findViewById(R.id.editTextLimit);
        field.setText("1000");
        dialog.findViewById(R.id.buttonOnLimitDialog).performClick();
        idle(100);
        assertEquals(1000, plug.limit);
        // The first two bytes are 1000 in little-endian order (0x03E8 stored as E8 03). The
        // remaining bytes are checked as the Plug holds them.
        assertArrayEquals(new byte[] { (byte) 0xE8, 0x03, 0, 115 }, plug.read(Characteristics2.mLimiter));
        // a load above the limit switches the plug off
        plug.on = true;
        // 1200 W exceeds the 1000 W limit just set, so the plug switches itself off and the screen
        // enables On again.
        plug.setLoad(1200);
        idle(100);
        assertFalse(plug.on);
        assertTrue(d.findViewById(R.id.buttonOn).isEnabled());

        limitDialog(d).findViewById(R.id.buttonRemoveLimitDialog).performClick();
        idle(100);
        assertEquals("Limit is reset", Host.toast());
        assertEquals(0, plug.limit);
    }

    @Test
    public void limitIsSetAndRemoved() throws Exception
    {
        setsAndRemovesLimit(connect(DeviceActivity.class));
    }

    @Test
    public void limitFieldRefusesOutOfRangeAndEmptyWritesNothing() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        Dialog dialog = limitDialog(d);
        EditText field = dialog.findViewById(R.id.editTextLimit);
        // setText passes through InputFilterMinMax. With an empty field the whole new text is the
        // candidate, so an out-of-range value is dropped entirely and the field stays empty.
        field.setText("3501");
        assertEquals("", field.getText().toString());
        field.setText("0");
        assertEquals("", field.getText().toString());
        field.setText("3500");
        assertEquals("3500", field.getText().toString());
        // An empty field passes the filter, and confirming it writes no limit.
        field.setText("");
        dialog.findViewById(R.id.buttonOnLimitDialog).performClick();
        idle(100);
        assertEquals("Limit is not set", Host.toast());
        assertEquals(0, plug.limit);
    }

    private Dialog timerDialog(Activity d, int seconds)
    {
        click(d.getWindow().getDecorView(), "Timer");
        Dialog dialog = Host.dialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker3)).setValue(seconds);
        return dialog;
    }

    private void timerSwitchesThePlug(Activity d)
    {
        Dialog dialog = timerDialog(d, 5);
        // the plug is off, so the dialog offers switching on
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonOn)).isChecked());
        dialog.findViewById(R.id.buttonOnTimerDialog).performClick();
        idle(1100);
        // For this switch-on timer the Plug records action 1.
        assertEquals(1, plug.timerAction);
        assertTrue(shown(d) instanceof TimerFragment);
        // After 1.1 s of a 5 s countdown, the clock shows 00:00:0 followed by the
        // remaining-seconds digit.
        assertTrue(((TextView) shown(d).getView().findViewById(R.id.textView1)).getText().toString().startsWith("00:00:0"));
        // 4.5 s more takes the total past 5 s, so the timer has fired, the plug is on and the
        // screen is back on the active power gauge.
        idle(4500);
        assertTrue(plug.on);
        assertFalse(d.findViewById(R.id.buttonOn).isEnabled());
        assertTrue(shown(d) instanceof ActivePowerFragment);
        assertTrue(((RadioButton) d.findViewById(R.id.radioButtonActive)).isChecked());
    }

    @Test
    public void timerSwitchesThePlugWhenTimeIsUp() throws Exception
    {
        timerSwitchesThePlug(connect(DeviceActivity.class));
    }

    @Test
    public void timerRunsOutWhileTheGaugeIsShown() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        // A 3 s timer is set, then the Active tab is chosen while it counts, so the countdown ends
        // while the timer tab is not shown.
        timerDialog(d, 3).findViewById(R.id.buttonOnTimerDialog).performClick();
        idle(100);
        check(d, R.id.radioButtonActive);
        idle(3000);
        assertTrue(plug.on);
        // the end of the countdown was heard: the Timer tab has no timer to show
        check(d, R.id.radioButtonTimer);
        assertTrue(shown(d) instanceof ActivePowerFragment);
    }

    @Test
    public void timerRemoveCancelsAndSameStateIsRefused() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        timerDialog(d, 30).findViewById(R.id.buttonOnTimerDialog).performClick();
        idle(100);
        assertEquals(30, plug.timerSeconds);
        // Remove clears both the seconds and the action on the plug, whatever the picker holds.
        timerDialog(d, 0).findViewById(R.id.buttonRemoveTimerDialog).performClick();
        idle(100);
        assertEquals(0, plug.timerSeconds);
        assertEquals(0, plug.timerAction);

        Dialog dialog = timerDialog(d, 5);
        // The plug is still off, so a timer to switch it off is refused at once, and the toast
        // needs no looper time.
        dialog.findViewById(R.id.radioButtonOff).performClick();
        dialog.findViewById(R.id.buttonOnTimerDialog).performClick();
        assertEquals("Device is already off", Host.toast());
        assertEquals(0, plug.timerSeconds);
    }

    @Test
    public void tabletScreenDoesTheSameJobs() throws Exception
    {
        RuntimeEnvironment.setQualifiers("xlarge");
        DeviceActivityTablet d = connect(DeviceActivityTablet.class);
        assertEquals("Firmware version: 0124", text(d, R.id.textViewDrawerFirmware));
        switchesOnAndOff(d);
        showsMeasurements(d);
        // showsMeasurements leaves the plug on, so it is turned off and the Active tab chosen
        // again before the limit steps. It is turned off once more afterwards so the timer dialog
        // offers switching on.
        plug.on = false;
        check(d, R.id.radioButtonActive);
        setsAndRemovesLimit(d);
        plug.on = false;
        idle(100);
        timerSwitchesThePlug(d);
    }

    /** Connects the tablet screen to a plug whose timer was set before the app connected. */
    private DeviceActivityTablet tabletWithPlugTimer(int seconds) throws Exception
    {
        RuntimeEnvironment.setQualifiers("xlarge");
        plug = Host.normalPlug();
        // Set before the app connects, so the screen can learn of the timer only by reading it
        // from the plug.
        plug.timerSeconds = seconds;
        plug.timerAction = 1;
        return openScreen(DeviceActivityTablet.class).get();
    }

    @Test
    public void tabletTimerTabSaysOffWhenThePlugHasNoTimer() throws Exception
    {
        DeviceActivityTablet d = tabletWithPlugTimer(6);
        // the plug's timer runs out after the app read it
        idle(5000);
        // Opening takes 2.5 + 0.3 + 1.5 = 4.3 s of looper time, so after 5 s more the 6 s timer
        // has run out and switched the plug on.
        assertTrue(plug.on);
        check(d, R.id.radioButtonTimer);
        assertEquals("Timer is OFF!", Host.toast());
    }

    @Test
    public void tabletTimerTabReadsThePlugsTimer() throws Exception
    {
        DeviceActivityTablet d = tabletWithPlugTimer(60);
        check(d, R.id.radioButtonTimer);
        assertTrue(shown(d) instanceof TimerFragment);
        // About 5.4 s of looper time pass between placing the plug and the tab check, so a 60 s
        // timer reads in the fifties.
        assertTrue(((TextView) shown(d).getView().findViewById(R.id.textView1)).getText().toString().startsWith("00:00:5"));
    }

    @Test
    public void plugLostClosesScreenAndListShowsAgain() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        // A second plug is placed before the first one goes, so the list shown afterwards can
        // prove the lost plug's row is gone rather than just being empty.
        Plug.place("00:11:22:33:44:04", "RTRKSP-Hall", Plug.Kind.NORMAL);
        plug.unplug();
        idle(100);
        assertTrue(d.isFinishing());
        host.main.restart().resume();
        idle(1000);
        // After the list screen is brought back and 1 s passes, only the hall plug is listed.
        assertEquals(1, host.adapter().getCount());
        assertEquals("RTRKSP-Hall", host.adapter().getDevice(0).getName());
    }

    @Test
    public void backDisconnectsThePlugAndTheNextPlugGetsTheOnlyClient() throws Exception
    {
        plug = Host.normalPlug();
        ActivityController<DeviceActivity> c = openScreen(DeviceActivity.class);
        assertTrue(plug.isLinked());
        c.get().onBackPressed();
        idle(100);
        assertFalse(plug.isLinked());
        assertTrue(c.get().isFinishing());

        // The finished screen is fully destroyed before the next connection. Afterwards the old
        // plug must hold no client while the new one is linked.
        c.pause().stop().destroy();
        Plug hall = Plug.place("00:11:22:33:44:04", "RTRKSP-Hall", Plug.Kind.NORMAL);
        host.main.restart().resume();
        idle(3000);
        host.tap("RTRKSP-Hall");
        idle(300);
        host.open(host.main.get(), DeviceActivity.class);
        assertTrue(hall.isLinked());
        assertEquals(0, plug.openClients());
    }

    @Test
    public void refusedWriteShowsAlert() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        // With writes refused, the On tap fails, an alert names the failure, and the plug stays
        // off.
        plug.refuseWrites = true;
        click(d.findViewById(R.id.buttonOn), "On");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Write bluetooth gatt characteristic failed!", shadowOf(alert).getTitle().toString());
        assertFalse(plug.on);
    }
}
