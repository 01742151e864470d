/*
 * Robolectric tests for the static MainActivity helpers that Unity calls: media store entries,
 * asset copying, device state, store links, dialogs, permission requests, launch extras and image
 * picking. Each test launches the app through UnitySide.launch and captures System.out, where
 * messages sent back to Unity appear as "UnitySendMessage(UnityBridge, method, message)" text that
 * assertUnityGot searches for. Dialogs are found through ShadowAlertDialog and clicked, with the
 * main looper idled afterwards. Started activities and permission requests are read from the
 * activity's shadow, while UnitySide's answerPermissions and pick play the user's answers.
 */
package ir.peltalio.gij_cb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import info.pelrevan.uam.UnityBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Everything printed during a test, searched by assertUnityGot; it keeps growing unless reset.
     */
    private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    /**
     * The real System.out, taken at construction and put back after each test so later output is
     * not swallowed.
     */
    private final PrintStream out = System.out;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Auto-flush makes each println visible in unity at once.
        System.setOut(new PrintStream(unity, true));
        // Launched after the redirect, so anything printed while the activity starts is captured
        // too.
        activity = (MainActivity) UnitySide.launch(new Intent());
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    private void assertUnityGot(String method, String message) {
        // The failure message is the whole captured output, which shows what Unity did receive.
        assertTrue(unity.toString(), unity.toString().contains("UnitySendMessage(UnityBridge, " + method + ", " + message + ")"));
    }

    @Test
    public void startHandsTheActivityToEveryHelper() {
        // Launching puts the same activity into both static fields.
        assertSame(activity, MainActivity.mContext);
        assertSame(activity, UnityBridge.mContext);
    }

    @Test
    public void existingFilesAreEnteredInTheMediaStore() throws Exception {
        // A real temp file whose .mp4 extension matches the audio/mp4 and video/mp4 types checked
        // below.
        File file = File.createTempFile("clip", ".mp4");
        assertTrue(MainActivity.addAudioToGallery(file.getPath()));
        assertTrue(MainActivity.addVideoToGallery(file.getPath()));
        // A missing file returns false and inserts nothing, so only two inserts are recorded.
        assertFalse(MainActivity.addAudioToGallery(file.getPath() + ".missing"));
        assertFalse(MainActivity.addVideoToGallery(file.getPath() + ".missing"));

        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(2, inserts.size());
        // Audio goes to the external audio table, with the absolute path in the DATA column.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("audio/mp4", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(file.getAbsolutePath(), inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, inserts.get(1).getUri());
        assertEquals("video/mp4", inserts.get(1).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void assetsAreCopiedIntoTheCacheWithoutOverwriting() throws Exception {
        File cache = Files.createTempDirectory("cache").toFile();
        // A file already in the cache keeps its content.
        Files.writeString(new File(cache, "readme.txt").toPath(), "mine");
        assertTrue(MainActivity.copyToooCache(cache.getPath()));
        assertEquals("mine", Files.readString(new File(cache, "readme.txt").toPath()));
        // Assets are copied along with their folders, e.g. CacheJasonContent/content.json with the
        // same content.
        assertEquals("{\"sample\": \"B\"}\n", Files.readString(new File(cache, "CacheJasonContent/content.json").toPath()));
    }

    @Test
    public void deviceStateIsReported() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Max 9 and current 4 on the music stream, read back by the two getters.
        shadowOf(audio).setStreamMaxVolume(9);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        assertEquals(9, MainActivity.GetMaxVolumeNumber());
        assertEquals(4, MainActivity.GetCurrentVolumeNumber());
        // 35 is the SDK level this Robolectric run emulates.
        assertEquals(35, MainActivity.GetSDKVersion());
        assertEquals("000", MainActivity.GetPhoneNumber());
        assertTrue(MainActivity.AAA("any"));

        // Pairs of ringer mode and the number reported for it: silent 1, vibrate 0, normal 2.
        int[][] ringer = {{AudioManager.RINGER_MODE_SILENT, 1}, {AudioManager.RINGER_MODE_VIBRATE, 0}, {AudioManager.RINGER_MODE_NORMAL, 2}};
        for (int[] mode : ringer) {
            audio.setRingerMode(mode[0]);
            assertEquals(mode[1], MainActivity.GetRingerMode());
        }

        // AC, USB and wireless each count as plugged and 0 does not; each case is a new sticky
        // battery broadcast.
        int[][] plugs = {{BatteryManager.BATTERY_PLUGGED_AC, 1}, {BatteryManager.BATTERY_PLUGGED_USB, 1},
                {BatteryManager.BATTERY_PLUGGED_WIRELESS, 1}, {0, 0}};
        for (int[] plug : plugs) {
            app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plug[0]));
            assertEquals(plug[1] == 1, MainActivity.isPlugged());
        }

        // Touch points follow the features: none 1, multitouch 2, and 5 once jazzhand is added.
        assertEquals(1, MainActivity.GetMaxMultiTouchRang());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        assertEquals(2, MainActivity.GetMaxMultiTouchRang());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND, true);
        assertEquals(5, MainActivity.GetMaxMultiTouchRang());
    }

    /**
     * Takes the next started activity in order, so calls are checked in the order they were made.
     */
    private void assertStarted(String action, String uri, String pkg) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(uri, started.getDataString());
        assertEquals(pkg, started.getPackage());
    }

    @Test
    public void storePagesOpenOrToastTheMessage() {
        MainActivity.StarOnMyket("p", "m");
        // Myket opens with no package set, while the other stores name their package.
        assertStarted(Intent.ACTION_VIEW, "myket://comment?id=p", null);
        MainActivity.StarOnIranApps("p", "m");
        assertStarted(Intent.ACTION_VIEW, "http://iranapps.ir/app/p?a=comment&r=5", "ir.tgbs.android.iranapp");
        MainActivity.OtherAppOnIranApps("k", "m");
        assertStarted(Intent.ACTION_VIEW, "http://iranapps.ir/user/k", "ir.tgbs.android.iranapp");
        MainActivity.StarOnBazar("p", "m");
        assertStarted(Intent.ACTION_EDIT, "bazaar://details?id=p", "com.farsitel.bazaar");
        MainActivity.OtherAppOnBazar("k", "m");
        assertStarted(Intent.ACTION_VIEW, "bazaar://collection?slug=by_author&aid=k", "com.farsitel.bazaar");

        // From here intents resolve only to declared activities, none of which handle these URIs,
        // so each call should toast its message.
        shadowOf(app).checkActivities(true);
        MainActivity.StarOnMyket("p", "no myket");
        MainActivity.StarOnIranApps("p", "no iranapps");
        MainActivity.OtherAppOnIranApps("k", "no iranapps list");
        MainActivity.StarOnBazar("p", "no bazaar");
        MainActivity.OtherAppOnBazar("k", "no bazaar list");
        for (String message : new String[] {"no myket", "no iranapps", "no iranapps list", "no bazaar", "no bazaar list"}) {
            assertTrue(message, ShadowToast.showedToast(message));
        }
        // None of the five failing calls started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playStoreFallsBackToTheWebPage() throws Exception {
        // Flags the web fallback must include; the mask below ignores any others.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        MainActivity.StarOnPlayStore("p");
        // While every intent resolves, the market: URI is opened directly.
        assertStarted(Intent.ACTION_VIEW, "market://details?id=p", null);

        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // Registers a browser for https VIEW, so of the two URIs only the web page resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        MainActivity.StarOnPlayStore("p");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=p", started.getDataString());
        // Checks that all three flags are set, whatever else is.
        assertEquals(flags, started.getFlags() & flags);
    }

    /**
     * Asserts the latest dialog is showing with this title and message, and returns it for
     * clicking.
     */
    private AlertDialog shownDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the main looper so work queued by the click is done before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helpDialogAnswersUnity() {
        // The help dialog has a fixed Persian title; positive sends video and negative sends wait.
        MainActivity.ShowAlertBox("watch?");
        click(shownDialog("راهنما", "watch?"), AlertDialog.BUTTON_POSITIVE);
        assertUnityGot("AlertBoxCallBack", "video");
        MainActivity.ShowAlertBox("watch?");
        click(shownDialog("راهنما", "watch?"), AlertDialog.BUTTON_NEGATIVE);
        assertUnityGot("AlertBoxCallBack", "wait");
    }

    @Test
    public void customDialogSendsTheGivenIds() {
        // Argument order: title, message, negative label, positive label, negative id, positive
        // id.
        MainActivity.ShowCustomAlertBox("T", "M", "No", "Yes", "neg_id", "pos_id");
        AlertDialog dialog = shownDialog("T", "M");
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertUnityGot("CustomAlertBoxCallBack", "pos_id");
        MainActivity.ShowCustomAlertBox("T", "M", "No", "Yes", "neg_id", "pos_id");
        click(shownDialog("T", "M"), AlertDialog.BUTTON_NEGATIVE);
        assertUnityGot("CustomAlertBoxCallBack", "neg_id");
    }

    @Test
    public void permissionsAreCheckedRequestedAndAnswered() throws Exception {
        // True under this run's SDK level.
        assertTrue(MainActivity.IsPermissionNeeded());
        // Columns: the name in Is…PermissionGranted, the name in Request…Permission, the
        // permission, its request code and the prefix sent to Unity.
        Object[][] kinds = {
                {"Camera", "Camera", Manifest.permission.CAMERA, 113, "camera"},
                {"RecordAudio", "Record", Manifest.permission.RECORD_AUDIO, 114, "record_audio"},
                {"PhoneState", "PhoneState", Manifest.permission.READ_PHONE_STATE, 115, "phone_state"},
                {"Write", "Write", Manifest.permission.WRITE_EXTERNAL_STORAGE, 116, "write"},
                {"Read", "Read", Manifest.permission.READ_EXTERNAL_STORAGE, 117, "read"}};
        for (Object[] kind : kinds) {
            String permission = (String) kind[2];
            // Methods are found by name, so each row's spelling must match MainActivity exactly.
            assertFalse(permission, (Boolean) MainActivity.class.getMethod("Is" + kind[0] + "PermissionGranted").invoke(null));
            shadowOf(app).grantPermissions(permission);
            assertTrue(permission, (Boolean) MainActivity.class.getMethod("Is" + kind[0] + "PermissionGranted").invoke(null));
            // Denied again so the request flow below starts from not granted.
            shadowOf(app).denyPermissions(permission);

            // Denied first, then granted; each request must use the row's code and ask for that
            // one permission.
            for (boolean grant : new boolean[] {false, true}) {
                MainActivity.class.getMethod("Request" + kind[1] + "Permission").invoke(null);
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                assertEquals(kind[3], request.requestCode);
                assertEquals(List.of(permission), List.of(request.requestedPermissions));
                // The permission dialog is the activity Robolectric started for the request.
                UnitySide.answerPermissions(activity, shadowOf(activity).getNextStartedActivity(), grant);
            }
            assertUnityGot("RequestPermissionsCallBack", kind[4] + "_not_granted");
            assertUnityGot("RequestPermissionsCallBack", kind[4] + "_granted");
        }

        // Reset so the checks below see only these two results.
        unity.reset();
        // An empty result for the camera code reports not granted.
        activity.onRequestPermissionsResult(113, new String[0], new int[0]);
        assertUnityGot("RequestPermissionsCallBack", "camera_not_granted");
        // A code outside 113–117 gets the fixed default message.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertUnityGot("RequestPermissionsCallBack", "default_is_selected_in_switch_case");
    }

    @Test
    public void launchExtrasAreRead() throws Exception {
        // Neither extra is present, so both read false.
        assertFalse(activity.GetStartFromNotifeValue(""));
        assertFalse(activity.GetonNewIntentValue(""));
        // startFromNotife alone sets only its own value.
        MainActivity notified = (MainActivity) UnitySide.launch(new Intent().putExtra("startFromNotife", true));
        assertTrue(notified.GetStartFromNotifeValue(""));
        assertFalse(notified.GetonNewIntentValue(""));
        MainActivity renewed = (MainActivity) UnitySide.launch(new Intent().putExtra("newIntent", true));
        assertTrue(renewed.GetonNewIntentValue(""));
    }

    @Test
    public void pickedImageNameIsKept() {
        // Opens a chooser for result, code 7030, that wraps a GET_CONTENT request for any image
        // type.
        activity.OpenImageGallery();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7030, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A cancelled pick leaves the path null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(activity.selectedImagePath);
        // Only the file name of the media store's path is kept: /sdcard/DCIM/cat.png gives
        // cat.png.
        UnitySide.pick(activity, chooser.intent, "/sdcard/DCIM/cat.png");
        assertEquals("cat.png", activity.selectedImagePath);

        // A provider without the data column, or with no row: no name is kept, and nothing throws.
        Uri document = Uri.parse("content://com.android.providers.media.documents/document/image%3A2");
        for (String column : new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA}) {
            RoboCursor cursor = new RoboCursor();
            cursor.setColumnNames(List.of(column));
            // First pass: a name column with one row but no data column; second pass: the data
            // column with no rows.
            cursor.setResults(column.equals(OpenableColumns.DISPLAY_NAME) ? new Object[][] {{"dog.png"}} : new Object[0][]);
            shadowOf(activity.getContentResolver()).setCursor(document, cursor);
            // Each result is delivered as a successful pick of that document.
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(document));
            assertNull(activity.selectedImagePath);
        }
    }
}
