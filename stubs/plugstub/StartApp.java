/*
 * Host stand-in for the start: plays the phone's part under Robolectric. It turns Bluetooth on,
 * puts one plug of each kind in range, starts the manifest's launcher activity as the system
 * would, lets the scan run and prints the list as the screen shows it, with the mode the app read.
 * Run with: mvn -q test -Pstart
 */
package plugstub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telnovel.obloblueplug.BLEService;
import com.telnovel.obloblueplug.DeviceListAdapter;
import com.telnovel.obloblueplug.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    /** Bluetooth on and LE present, as on the phone the app is meant for. */
    public static void phoneWithBluetooth()
    {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Plug.clearAll();
        // a fresh process: no local broadcast receivers left from an earlier start
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // the system creates the app's service for its bindService calls
        Intent service = new Intent(context, BLEService.class);
        IBinder binder = Robolectric.buildService(BLEService.class, service).create().get().onBind(service);
        shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, BLEService.class), binder);
    }

    /** The launcher activity from the manifest, started as the system starts it. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(context, info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup();
    }

    @Test
    public void start() throws Exception
    {
        phoneWithBluetooth();
        Plug.place("00:11:22:33:44:01", "RTRKSP-Kitchen", Plug.Kind.NORMAL);
        Plug.place("00:11:22:33:44:02", "RTRKSP-Garage", Plug.Kind.OLD_API);
        Plug.place("00:11:22:33:44:03", "RTRKSP-Desk", Plug.Kind.OAD_IMAGE);
        Activity activity = launch().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        ListView list = activity.findViewById(android.R.id.list);
        DeviceListAdapter adapter = (DeviceListAdapter) list.getAdapter();
        System.out.println(activity.getTitle() + ": " + adapter.getCount() + " plugs");
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View row = adapter.getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.textViewRowName)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.textViewRowAddress)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.textViewRowRssi)).getText()
                    + "  mode " + adapter.getmDeviceMode(i));
        }
    }
}
