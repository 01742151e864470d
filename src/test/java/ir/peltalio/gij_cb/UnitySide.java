/*
 * Runs either as a program or as a helper for the tests. main hands its arguments to one
 * Robolectric test run, whose run method launches the app and then performs each step in turn.
 * After every step it idles the main looper and reports, so a step's dialog, toast or started
 * activity is printed before the next step runs. The instance keeps the current activity, the last
 * activity started for result, the last dialog reported and the toast count. Later steps rely on
 * that state: grant, deny and pick answer whatever was last started. The static helpers launch,
 * answerPermissions, pick and wifi are shared with the test classes.
 */
package ir.peltalio.gij_cb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;

import info.pelrevan.uam.UnityBridge;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's example: plays Unity's side, and the user's and the device's, with Robolectric as the
 * Android host. It launches MainActivity from the manifest's launcher entry, runs each argument as one
 * step and prints what came back. Steps: "MainActivity.Name a|b" or "UnityBridge.name a|b" (Unity calls
 * that public method), "click positive|negative|neutral", "grant", "deny", "pick PATH", "open EXTRA...",
 * "plug ac|usb|wireless|none", "wifi on|off", "boot", "alarms".
 */
@RunWith(RobolectricTestRunner.class)
public class UnitySide {
    public static void main(String[] args) {
        // The steps reach the sandbox, which has its own class loader, through a system property.
        System.setProperty("unity.steps", String.join("\n", args));
        // Runs the single @Test method under RobolectricTestRunner; failures are printed and
        // turned into exit code 1.
        Result result = JUnitCore.runClasses(UnitySide.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private ShadowActivity.IntentForResult lastStarted;
    private Dialog lastDialog;
    private int toasts;

    @Test
    public void run() throws Exception {
        activity = launch(new Intent());
        report();
        // With no property set, "" splits into one blank step, which is skipped, so only the
        // launch is reported.
        for (String step : System.getProperty("unity.steps", "").split("\n")) {
            if (step.isBlank()) {
                continue;
            }
            System.out.println("> " + step);
            try {
                // Splits at the first space only, so in "MainActivity.ShowAlertBox watch now?" the
                // whole message stays the argument.
                String[] parts = step.trim().split(" ", 2);
                step(parts[0], parts.length > 1 ? parts[1] : "");
            } catch (InvocationTargetException e) {
                System.out.println("  threw " + e.getCause());
            } catch (Exception e) {
                // Any other failure, such as a number that does not parse, is printed the same
                // way.
                System.out.println("  failed: " + e);
            }
            // Lets queued main-thread work finish before the report.
            shadowOf(Looper.getMainLooper()).idle();
            report();
        }
    }

    private void step(String name, String arg) throws Exception {
        switch (name) {
            case "click":
                // neutral, negative and positive map to -3, -2 and -1, the AlertDialog button
                // constants; any other word gives -4.
                int which = Arrays.asList("neutral", "negative", "positive").indexOf(arg) - 3;
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
                break;
            case "grant":
            case "deny":
                // Answers the request recorded by the last report, so a Request…Permission step
                // must come first.
                answerPermissions(activity, lastStarted.intent, name.equals("grant"));
                break;
            case "pick":
                pick(activity, lastStarted.intent, arg);
                System.out.println("  selectedImagePath = " + ((MainActivity) activity).selectedImagePath);
                break;
            case "open":
                Intent extras = new Intent();
                for (String extra : arg.split(" ")) {
                    // Each word becomes a true boolean extra, e.g. "open startFromNotife
                    // newIntent".
                    extras.putExtra(extra, true);
                }
                // Later steps act on the newly launched activity.
                activity = launch(extras);
                break;
            case "plug":
                // The list index is the BatteryManager value: none 0, ac 1, usb 2, wireless 4,
                // with the blank filling slot 3; an unknown word gives -1.
                int plugged = Arrays.asList("none", "ac", "usb", "", "wireless").indexOf(arg);
                app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
                break;
            case "wifi":
                wifi(arg.equals("on"));
                break;
            case "boot":
                // Delivered to the app's receivers, which the step's idle then runs.
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "alarms":
                for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
                    Intent service = shadowOf(alarm.operation).getSavedIntent();
                    System.out.println("  alarm goes off: " + service.toUri(0));
                    // Each alarm's service class is loaded by name, and its intent is handled at
                    // once on this thread.
                    Robolectric.buildIntentService(Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class), service)
                            .create().handleIntent();
                    shadowOf(Looper.getMainLooper()).idle();
                    // Reports after each alarm, so a prompt from one alarm shows before the next
                    // alarm runs.
                    report();
                }
                break;
            default:
                // A name starting with UnityBridge selects that class and anything else selects
                // MainActivity; limit -1 keeps empty arguments, so "a|" gives two.
                call(name.split("\\.")[0].equals("UnityBridge") ? UnityBridge.class : MainActivity.class, name.split("\\.")[1],
                        arg.isEmpty() ? new String[0] : arg.split("\\|", -1));
        }
    }

    /** Unity calls the public method of that name with the given arguments converted to its parameter types. */
    private void call(Class<?> type, String name, String[] args) throws Exception {
        // Takes the first public method with that name and argument count that getMethods returns.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> parameter = method.getParameterTypes()[i];
                    // int and boolean parameters are parsed, and every other parameter gets the
                    // raw text; Boolean.valueOf gives false for anything but "true" in any case.
                    values[i] = parameter == int.class ? Integer.valueOf(args[i])
                            : parameter == boolean.class ? Boolean.valueOf(args[i]) : args[i];
                }
                // Static methods are called without a target, instance methods on the current
                // activity.
                Object value = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, values);
                System.out.println(method.getReturnType() == void.class ? "  done" : "  returned " + value);
                return;
            }
        }
        // Printed instead of failing, so the run goes on.
        System.out.println("  no public method " + name + " with " + args.length + " arguments");
    }

    // The device and the user, as the steps and the tests play them.

    /** Launches the manifest's launcher activity, as the launcher does, with the given extras. */
    public static Activity launch(Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, and the given extras are
        // added to it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        System.out.println("  launched " + launch.toUri(0));
        // setup takes the activity through its start-up lifecycle before it is returned.
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }

    /** The permission dialog that a request started answers for all the permissions it asked for. */
    public static void answerPermissions(Activity activity, Intent dialog, boolean grant) {
        // Reads the permissions from the activity's last request, so a request must have been
        // made.
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // A grant is also recorded on the application, so later permission checks see it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        // The answer comes back as the result of the dialog's intent, carrying the names and one
        // result per name.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The image at PATH is picked in the chooser; the media store answers for it with that path. */
    public static void pick(Activity activity, Intent chooser, String path) {
        // A media store URI for row 1; the cursor below answers queries on it with a DATA column
        // holding path.
        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][] {{path}});
        shadowOf(activity.getContentResolver()).setCursor(image, cursor);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
    }

    /** Wi-Fi is connected, or not. */
    public static void wifi(boolean on) {
        // Sets the Wi-Fi network info to connected or disconnected, marked available either way.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Prints any dialog now shown, toast or activity started. */
    private void report() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is reported once, only while new and showing, and it must be an AlertDialog.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            AlertDialog alert = (AlertDialog) dialog;
            StringBuilder buttons = new StringBuilder();
            String[] names = {"neutral", "negative", "positive"};
            // which runs from -3 to -1, and which + 3 indexes names; hidden buttons are left out.
            for (int which = -3; which < 0; which++) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE) {
                    buttons.append(" [").append(names[which + 3]).append(": ").append(button.getText()).append("]");
                }
            }
            System.out.println("  dialog: title \"" + shadowOf(alert).getTitle() + "\", message \"" + shadowOf(alert).getMessage() + "\"" + buttons);
        }
        // Compares with the count already reported; when several toasts come in one step, only the
        // latest text prints.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowActivity.IntentForResult started;
        // Drains every activity started since the last report, and lastStarted ends on the newest.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            lastStarted = started;
            // Set for a chooser, which wraps the intent it chooses among.
            Intent chosen = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // A negative code marks a plain start with no result.
            System.out.println("  started activity: " + started.intent.toUri(0) + (chosen == null ? "" : " choosing " + chosen.toUri(0))
                    + (started.requestCode < 0 ? "" : " for result " + started.requestCode));
        }
    }
}
