/*
 * Runs urt under Robolectric as a user would. It builds a Meter from the meter property and mounts
 * a folder as external storage. It plugs in the converter, launches the launcher activity, then
 * plays each tap from the taps property and prints the screen after each one. Every tap ends the
 * same way: it grants a pending USB permission and starts the meter answering, runs the main
 * looper, and grants a pending storage request, so the printed screen shows the work those steps
 * set off. UrtTest drives urt with the same static helpers.
 */
package ru.fenrara.urtusb;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is the phone and Meter the converter with the meter. Run by the
 * README's start command, which gives the meter as -Dmeter=ID,value,value (none: the meter is off)
 * and the user's taps as -Dtaps="start send date=DD.MM.YYYY list exit unplug plug". External
 * storage is the folder storage/ of the checkout, so the archive is storage/Archive/urt.csv.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Holds the controller of each activity that launch started, keyed by the activity, so an exit
     * tap can destroy that activity. It is static, and entries are never removed.
     */
    private static final Map<Activity, ActivityController<?>> launched = new HashMap<>();

    @Test
    public void run() throws Exception {
        // With -Dmeter=1234,1.2345,21.5 there are three fields, and the meter gets ID 1234 and
        // values 1.2345 and 21.5. An empty or missing property splits to one empty field, and
        // fewer than three fields give a meter that is off. Fields past the third are ignored, and
        // a field that is not a number throws.
        String[] values = System.getProperty("meter", "").split(",");
        Meter meter = values.length < 3 ? new Meter() : new Meter(Integer.parseInt(values[0].trim()),
                Float.parseFloat(values[1].trim()), Float.parseFloat(values[2].trim()));
        mount(new File("storage"));
        // The device is plugged in before launch, so UsbManager already lists it when urt starts;
        // its attach broadcast goes out while no activity exists.
        plug(meter, true);
        urt app = launch();
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) continue;
            System.out.println("== " + tap);
            tap(app, meter, tap);
            System.out.println(screen(app));
        }
    }

    static void mount(File folder) {
        folder.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(folder.getAbsoluteFile().toPath());
    }

    /** Launches the manifest's launcher activity, as Android does. */
    static urt launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<?> controller = Robolectric.buildActivity(activity, intent).setup();
        launched.put(controller.get(), controller);
        return (urt) controller.get();
    }

    /** Plugs the converter in (lists it and sends the attach broadcast) or pulls it out. */
    static void plug(Meter meter, boolean in) {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The device is listed without USB permission, so urt has to ask for it, and tap answers
        // that request.
        if (in) shadowOf(usb).addOrUpdateUsbDevice(meter.device, false);
        else shadowOf(usb).removeUsbDevice(meter.device);
        context.sendBroadcast(new Intent(in ? UsbManager.ACTION_USB_DEVICE_ATTACHED
                : UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, meter.device));
        settle(0);
    }

    /** Plays one tap, answers the prompts it brings as a user who allows, and lets urt work. */
    static void tap(urt app, Meter meter, String tap) {
        if (tap.equals("start")) app.startButton.performClick();
        else if (tap.equals("send")) app.sendButton.performClick();
        else if (tap.equals("list")) app.listButton.performClick();
        else if (tap.equals("exit")) {
            app.findViewById(R.id.buttonExit).performClick();
            // Robolectric does not destroy a finishing activity on its own, so its controller
            // drives onDestroy. An activity not started through launch has no controller in the
            // map, and this line throws.
            if (app.isFinishing()) launched.get(app).destroy(); // as Android does
        }
        else if (tap.equals("plug") || tap.equals("unplug")) plug(meter, tap.equals("plug"));
        else if (tap.startsWith("date=")) {
            // For date=16.12.2026 the parts are 16, 12 and 2026, so updateDate gets 2026, 11, 16,
            // because the month is zero-based. A date with fewer than three dot-separated parts
            // throws.
            String[] date = tap.substring(5).split("\\.");
            app.dateButton.performClick();
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateDate(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]));
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else throw new IllegalArgumentException("unknown tap: " + tap);
        // A device that urt holds but has not connected means it is waiting for USB permission, so
        // the grant is broadcast as an allowing user would give it. The meter starts answering
        // only once urt reports the connection. A later tap finds urt already connected and starts
        // no second server.
        if (app.device != null && !app.Connected()) {
            app.sendBroadcast(new Intent(app.ACTION_USB_PERMISSION)
                    .putExtra(UsbManager.EXTRA_DEVICE, app.device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            settle(0);
            if (app.Connected()) meter.serve(app);
        }
        // A send gets 700 ms of real time for the meter's reply or urt's time-out to land; other
        // taps only drain the looper.
        settle(tap.equals("send") ? 700 : 0);
        allowStorage(app);
    }

    /** Answers a pending storage permission request by granting it. */
    static void allowStorage(urt app) {
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        // Nothing is done when no request was made or its first permission is already granted, so
        // an answered request is not answered again. Only the first permission is checked.
        if (request == null || app.checkSelfPermission(request.requestedPermissions[0]) == PackageManager.PERMISSION_GRANTED) return;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The callback is called directly, with a single result however many permissions were
        // asked.
        app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle(0);
    }

    /** Runs the main looper for the given time, in which urt's timer closes a reply or times out. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while drains the looper at least once, even for settle(0). The 10 ms sleeps let
        // the meter's thread run between drains, and an interrupt ends the wait without the final
        // drain.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    static String screen(urt app) {
        // The message's later lines are indented by ten spaces, the width of "textView: ", so they
        // line up under its first line.
        return "headText: " + text(app, R.id.headText) + "\ndatetimeText: " + text(app, R.id.datetimeText)
                + "\ncol12: " + text(app, R.id.col12) + "\ncol22: " + text(app, R.id.col22)
                + "\ntextView: " + text(app, R.id.textView).replace("\n", "\n          ")
                + "\nbuttons: " + app.startButton.getText() + " | " + app.listButton.getText();
    }
}
