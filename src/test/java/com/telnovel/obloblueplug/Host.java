package com.telnovel.obloblueplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import plugstub.Plug;
import plugstub.StartApp;

/**
 * Plays the system's part in the tests: starts the app from its launcher entry, opens the screens
 * the app starts, passes time, and finds what the user sees.
 */
class Host
{
    ActivityController<? extends Activity> main;

    static final String KITCHEN = "00:11:22:33:44:01";

    /** Bluetooth on, the given plugs placed by the caller, the app started and its scan run. */
    MainActivity start() throws Exception
    {
        main = StartApp.launch();
        idle(2500);
        return (MainActivity) main.get();
    }

    static Plug normalPlug()
    {
        StartApp.phoneWithBluetooth();
        Plug plug = Plug.place(KITCHEN, "RTRKSP-Kitchen", Plug.Kind.NORMAL);
        plug.setLoad(1500);
        return plug;
    }

    static void idle(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    ListView list()
    {
        return main.get().findViewById(android.R.id.list);
    }

    DeviceListAdapter adapter()
    {
        return (DeviceListAdapter) list().getAdapter();
    }

    /** Taps the row of the named plug. */
    void tap(String name)
    {
        ListView list = list();
        for (int i = 0; i < adapter().getCount(); i++)
            if (adapter().getDevice(i).getName().equals(name))
            {
                list.performItemClick(adapter().getView(i, null, list), i, i);
                return;
            }
        throw new AssertionError("no row " + name);
    }

    /** Opens the activity that the given one started last, pausing the one below as the system does. */
    <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(cls.getName()))
            throw new AssertionError("started: " + intent);
        if (from == main.get())
            main.pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        idle(1500);
        return c;
    }

    /** Taps the device screen's own button with the given word. */
    static void click(View root, String word)
    {
        View v = find(root, word);
        if (v == null)
            throw new AssertionError("no view " + word);
        v.performClick();
        idle(100);
    }

    static View find(View v, String word)
    {
        if (v instanceof TextView && !(v instanceof CompoundButton) && word.contentEquals(((TextView) v).getText()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            {
                View found = find(((ViewGroup) v).getChildAt(i), word);
                if (found != null)
                    return found;
            }
        return null;
    }

    static Dialog dialog()
    {
        return ShadowDialog.getLatestDialog();
    }

    static String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
