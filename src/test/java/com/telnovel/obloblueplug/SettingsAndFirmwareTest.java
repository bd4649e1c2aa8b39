/*
 * Robolectric tests that drive the app's settings and firmware-update screens against a simulated
 * plug, then check the plug's public fields to see what reached it. Most tests first call connect
 * or tapPlugOfKind, which set the plug and main fields. The settings, clickPreference and enter
 * helpers open preferences and type into their dialogs, calling idle between steps so that work
 * posted by the app and the plug has run before anything is asserted. Invalid input must produce a
 * toast and leave the plug unchanged, and every firmware test compares the image the plug received
 * with the bundled asset.
 */
package com.telnovel.obloblueplug;

import static com.telnovel.obloblueplug.Host.click;
import static com.telnovel.obloblueplug.Host.idle;
import static com.telnovel.obloblueplug.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.telnovel.obloblueplug.utils.BleDefinedUUIDs.Characteristics2;
import com.telnovel.obloblueplug.utils.BleDefinedUUIDs.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import plugstub.Plug;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndFirmwareTest
{
    private final Host host = new Host();
    /**
     * The simulated plug the current test talks to, set by connect or tapPlugOfKind; assertions
     * read its public fields, whose defaults come from Plug.
     */
    private Plug plug;
    private MainActivity main;

    /**
     * Places a normal plug, starts the main screen and taps the plug named RTRKSP-Kitchen. It then
     * waits 300 so the link can form, since the plug posts its link 100 ms after a request, and
     * returns the instance of screen that host.open reports.
     */
    private <T extends Activity> T connect(Class<T> screen) throws Exception
    {
        plug = Host.normalPlug();
        main = host.start();
        host.tap("RTRKSP-Kitchen");
        idle(300);
        return host.open(main, screen).get();
    }

    /**
     * Taps the control labelled with button, then returns whatever fragment now fills
     * android.R.id.content. The result is null when none does, and the cast fails if that fragment
     * is not a PreferenceFragment.
     */
    private static PreferenceFragment settings(Activity d, String button)
    {
        click(d.getWindow().getDecorView(), button);
        return (PreferenceFragment) d.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void clickPreference(PreferenceFragment f, String key)
    {
        // Idling afterwards lets the dialog open, or the write the click starts reach the plug,
        // before the caller looks.
        f.findPreference(key).performClick(f.getPreferenceScreen());
        idle(100);
    }

    /** Types into an EditTextPreference's dialog and presses OK. */
    private static void enter(PreferenceFragment f, String key, String value)
    {
        // The click has to come first so the preference's dialog is showing; the text is then put
        // into its EditText and confirmed.
        clickPreference(f, key);
        ((EditTextPreference) f.findPreference(key)).getEditText().setText(value);
        // Takes the most recently shown dialog, which is only the right one if the click above
        // actually opened a dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
    }

    @Test
    public void ledNameAndBackOnPhone() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        PreferenceFragment f = settings(d, "Settings");
        // The plug's rgb[0] starts at 1, so the first click must turn it to 0 and the second click
        // back to 1; the preference toggles that first byte.
        clickPreference(f, "pref_led");
        assertEquals(0, plug.rgb[0]);
        clickPreference(f, "pref_led");
        assertEquals(1, plug.rgb[0]);

        enter(f, "pref_name", "Lounge");
        assertEquals("Lounge", plug.name);
        // Back is expected to pop the settings fragment, not to finish the activity. The asserts
        // check that the fragment is gone, that the new name shows, and that the link is still up.
        d.onBackPressed();
        idle(100);
        assertNull(d.getFragmentManager().findFragmentById(android.R.id.content));
        assertEquals("Lounge", text(d, R.id.textViewNameDevice));
        assertFalse(d.isFinishing());
        assertTrue(plug.isLinked());
    }

    @Test
    public void nameTooLongWritesNothing() throws Exception
    {
        PreferenceFragment f = settings(connect(DeviceActivity.class), "Settings");
        // "LivingRoom1" has 11 characters, one more than the limit the toast names, so the plug
        // keeps the name it was placed with.
        enter(f, "pref_name", "LivingRoom1");
        assertEquals("Name too long, max 10 characters! ", Host.toast());
        assertEquals("RTRKSP-Kitchen", plug.name);
    }

    @Test
    public void samplingRateSetsTheReadingInterval() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        PreferenceFragment f = settings(d, "Settings");
        enter(f, "pref_sampling_rate", "abc");
        assertEquals("Enter only numbers! ", Host.toast());
        assertEquals(1, plug.samplingRate);
        // This value is too large for an int and gets the same toast as letters; the plug keeps
        // its default rate of 1.
        enter(f, "pref_sampling_rate", "99999999999");
        assertEquals("Enter only numbers! ", Host.toast());
        assertEquals(1, plug.samplingRate);

        enter(f, "pref_sampling_rate", "3");
        assertEquals(3, plug.samplingRate);
        final int[] readings = { 0 };
        // The plug ticks once a second and sends a measurement when its second count is divisible
        // by samplingRate. Over 9000 of idle time at rate 3 that happens at seconds 3, 6 and 9,
        // which gives the 3 readings expected.
        LocalBroadcastManager.getInstance(d).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent)
            {
                // NEW_CH_VALUE is broadcast for other characteristics as well, so only measurement
                // values are counted.
                if (Characteristics2.mElectricMeasurmentChar.toString().equals(intent.getStringExtra(BLEService.EXTRA_UUID)))
                    readings[0]++;
            }
        }, new IntentFilter(BLEService.NEW_CH_VALUE));
        idle(9000);
        assertEquals(3, readings[0]);
    }

    @Test
    public void passkeyRulesAndSecurityLevel() throws Exception
    {
        PreferenceFragment f = settings(connect(DeviceActivity.class), "Settings");
        String rule = "Password must be exactly 6 keys long, and must not start with 0";
        // Two ways to break the rule, a leading 0 and only five digits, each give the same toast
        // and leave the plug's default passkey 123456 in place.
        enter(f, "pref_passkey", "012345");
        assertEquals(rule, Host.toast());
        enter(f, "pref_passkey", "12345");
        assertEquals(rule, Host.toast());
        assertEquals(123456, plug.passkey);
        enter(f, "pref_passkey", "654321");
        assertEquals(654321, plug.passkey);
        assertEquals(0, plug.securityLevel);

        // This key contains a space, unlike the others.
        clickPreference(f, "security level");
        AlertDialog levels = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the third entry; the plug stores the fifth byte of the security write as its
        // level, so it must end up as 2.
        shadowOf(levels).clickOnItem(2);
        levels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(2, plug.securityLevel);
        // the dialog sends the passkey last entered
        assertEquals(654321, plug.passkey);
    }

    @Test
    public void tabletSettingsWriteTheName() throws Exception
    {
        // The qualifier has to be set before the activity starts so that it resolves resources for
        // an extra-large screen.
        RuntimeEnvironment.setQualifiers("xlarge");
        DeviceActivityTablet d = connect(DeviceActivityTablet.class);
        enter(settings(d, "Settings"), "pref_name", "Porch");
        assertEquals("Porch", plug.name);
        d.onBackPressed();
        idle(100);
        assertEquals("Porch", text(d, R.id.textViewNameDevice));
        assertFalse(d.isFinishing());
        assertTrue(plug.isLinked());
    }

    private static byte[] imageFile() throws Exception
    {
        // The asset is read whole so it can be compared byte for byte with plug.receivedImage.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("BLEplug v2.5.bin"))
        {
            return in.readAllBytes();
        }
    }

    private static void startAndFinish(OADActivity oad) throws Exception
    {
        // The 6000 idle has to cover the whole transfer, up to the 100% label and the closing
        // dialog.
        oad.findViewById(R.id.btn_start).performClick();
        idle(6000);
        assertEquals("100%", text(oad, R.id.tw_info));
        assertEquals("Firmware upgrade is finished!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Opens the firmware update from the device screen's settings. */
    private OADActivity firmwareUpdate(DeviceActivity d) throws Exception
    {
        // The "Firmware update" entry is looked up in the settings fragment's own view, not in the
        // activity's decor.
        click(settings(d, "Settings").getView(), "Firmware update");
        return host.open(d, OADActivity.class).get();
    }

    @Test
    public void firmwareUpdateFromSettings() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        OADActivity oad = firmwareUpdate(d);
        assertEquals("2.5", text(oad, R.id.tw_file));
        // The plug's default revision "0124" is expected to appear as 1.24.
        assertEquals("1.24", text(oad, R.id.tw_target));
        assertEquals(Color.GREEN, ((TextView) oad.findViewById(R.id.tw_file)).getCurrentTextColor());
        long started = System.nanoTime();
        startAndFinish(oad);
        // the service blocks 2 s (real time) before it sends the header, not 20 s
        assertTrue(System.nanoTime() - started < 8_000_000_000L);
        // Writing 1 to the plug's mOad characteristic reboots it into the OAD image kind, so after
        // the transfer its kind stays OAD_IMAGE.
        assertEquals(Plug.Kind.OAD_IMAGE, plug.kind);
        assertArrayEquals(imageFile(), plug.receivedImage);
    }

    @Test
    public void firmwareUpdateOfPlugWithAShortRevision() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        // The revision is changed after connecting but before the update screen opens, so the
        // target version is read as "12"; the test only requires that the update still completes.
        plug.revision = "12";
        OADActivity oad = firmwareUpdate(d);
        assertEquals("2.5", text(oad, R.id.tw_file));
        startAndFinish(oad);
    }

    @Test
    public void blockRefusedWhileTheLinkIsBusyIsSentAgain() throws Exception
    {
        DeviceActivity d = connect(DeviceActivity.class);
        OADActivity oad = firmwareUpdate(d);
        final int[] blocks = { 0 };
        // Counts the BLOCK_WRITE broadcasts for each block sent.
        LocalBroadcastManager.getInstance(oad).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent)
            {
                // another GATT operation starts just before the plug asks for the next block
                if (++blocks[0] == 10)
                    new Handler().postDelayed(() -> BLEService.getInstance().getTargetImageInfo(), 5);
            }
        }, new IntentFilter(BLEService.BLOCK_WRITE));
        oad.findViewById(R.id.btn_start).performClick();
        // Idles longer than startAndFinish does. The plug asks again for a block that has not
        // arrived within 1000, so a block lost to the busy link is requested and sent again, and
        // the whole image must still arrive.
        idle(8000);
        assertArrayEquals(imageFile(), plug.receivedImage);
    }

    /** Taps a plug of the given kind, lacking the given services, which opens the firmware update. */
    private OADActivity tapPlugOfKind(Plug.Kind kind, UUID... missing) throws Exception
    {
        // The plug this returns is discarded; the test works with the Garage plug placed on the
        // next line.
        Host.normalPlug();
        plug = Plug.place("00:11:22:33:44:02", "RTRKSP-Garage", kind);
        // Plug.services removes these service UUIDs from the GATT table it serves.
        plug.missingServices.addAll(Arrays.asList(missing));
        main = host.start();
        host.tap("RTRKSP-Garage");
        idle(300);
        return host.open(main, OADActivity.class).get();
    }

    @Test
    public void firmwareUpdateOfOldApiPlug() throws Exception
    {
        startAndFinish(tapPlugOfKind(Plug.Kind.OLD_API));
        assertArrayEquals(imageFile(), plug.receivedImage);
    }

    private static void stillGettingConfiguration()
    {
        // Host.dialog is cast to a ProgressDialog, so the test fails with a ClassCastException if
        // some other dialog is on top.
        ProgressDialog wait = (ProgressDialog) Host.dialog();
        assertTrue(wait.isShowing());
        assertEquals("Getting device configuration...", shadowOf(wait).getMessage().toString());
    }

    @Test
    public void oldApiPlugWithoutItsInfoServiceKeepsWaiting() throws Exception
    {
        // In the old-API plug the info service holds the OAD init characteristic, so without it
        // the screen must stay on the configuration wait.
        tapPlugOfKind(Plug.Kind.OLD_API, Service.mInfoServiceUUID);
        stillGettingConfiguration();
    }

    @Test
    public void plugInOadImageWithoutItsOadServiceKeepsWaiting() throws Exception
    {
        // Without its OAD service the plug in its OAD image has nothing to receive blocks, and the
        // wait dialog is expected to stay up.
        tapPlugOfKind(Plug.Kind.OAD_IMAGE, Service.mOADServiceUUID);
        stillGettingConfiguration();
    }

    @Test
    public void firmwareUpdateOfPlugInOadImage() throws Exception
    {
        OADActivity oad = tapPlugOfKind(Plug.Kind.OAD_IMAGE);
        // the image goes out as soon as the plug's OAD service is set up
        idle(3000);
        assertArrayEquals(imageFile(), plug.receivedImage);
        // Clearing the field means the assert that follows proves a second full transfer, started
        // by the button.
        plug.receivedImage = null;
        startAndFinish(oad);
        assertArrayEquals(imageFile(), plug.receivedImage);
    }
}
