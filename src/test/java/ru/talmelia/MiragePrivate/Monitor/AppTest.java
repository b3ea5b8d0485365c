package ru.talmelia.MiragePrivate.Monitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the system's start, a panel, screens opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PHONE = "+79001234567";
    MonitorService service;

    @Before
    public void startSystem() {
        service = AndroidSystem.start();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A unit as MainActivity adds it from a saved card. */
    MonitorService.PrivateUnit addUnit(int type, String password, int... partitions) {
        String[] names = new String[partitions.length], desc = new String[partitions.length];
        for (int i = 0; i < partitions.length; i++) {
            names[i] = "Раздел " + partitions[i];
            desc[i] = "";
        }
        MonitorService.PrivateUnit unit = service.addUnit(type, partitions, names, desc, new String[]{PHONE, ""}, password, false);
        service.saveUnitList();
        return unit;
    }

    static MainActivity openMain() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /** Opens the activity that `from` started last, with the intent it was given. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            throw new AssertionError("not started: " + type.getSimpleName() + ", got " + intent);
        T a = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return a;
    }

    /** Hands a finished child's result back to its starter, under the request that opened it. */
    static void returnResult(Activity from, Activity child) {
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void longClick(View v) {
        v.performLongClick();
        idle();
    }

    /** Presses a button of the dialog shown last (AlertDialog.BUTTON_POSITIVE for «Да»). */
    static void answerDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }
}
