package info.pelrevan.uam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import ir.peltalio.gij_cb.UnitySide;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * The Robolectric application, whose AlarmManager and SharedPreferences the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths the server received, in arrival order; a copy-on-write list because server threads add
     * to it while the test thread reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Root folder the server answers from: a request for /x/y reads served/x/y.
     */
    private File served;
    /**
     * Save folder passed to UnityBridge; read resolves names against it.
     */
    private File save;
    private HttpServer server;
    /**
     * Base address with the port the server actually bound, since it asks for port 0.
     */
    private String url;
    /** While set, the server holds each answer until it is counted down (at most 3 s). */
    private volatile CountDownLatch hold;

    @Before
    public void start() throws Exception {
        // Launched first; MainActivityTest shows that a launch sets UnityBridge.mContext.
        UnitySide.launch(new Intent());
        served = Files.createTempDirectory("served").toFile();
        save = Files.createTempDirectory("save").toFile();
        // The download server: a static folder on 127.0.0.1.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path; it records the request before holding it, so a held
        // request already shows in requests.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            try {
                // Waits at most 3 s even if the latch is never counted down, so a forgotten latch
                // slows a test rather than stopping it.
                if (hold != null) hold.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The URI path is resolved under served; a missing file or a folder answers 404.
            File file = new File(served, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A length of -1 tells HttpServer to send no body, which covers 404s and empty files
            // alike.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Stops at once, dropping any exchange still held by a latch.
        server.stop(0);
    }

    /**
     * Writes body as a served file and creates its folders, e.g. serve("files/a.txt", "A") answers
     * /files/a.txt with A.
     */
    private void serve(String path, String body) throws Exception {
        File file = new File(served, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), body);
    }

    /**
     * Reads a saved file as text; throws if the download did not create it.
     */
    private String read(String path) throws Exception {
        return Files.readString(new File(save, path).toPath());
    }

    private ShadowAlarmManager alarms() {
        // Shadow of the app's AlarmManager, which holds every alarm the bridge scheduled.
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * All entries of the "uam.alarms" preferences: alarm data under request-code keys plus the
     * download settings.
     */
    private Map<String, ?> stored() {
        return app.getSharedPreferences("uam.alarms", 0).getAll();
    }

    /** Every scheduled alarm goes off, and the service it starts runs on its own worker thread. */
    private void fireAlarms() throws InterruptedException {
        // Each scheduled alarm must target DownloadAlarmReviever; its service is built, created
        // and handled right away, without waiting for the alarm time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent service = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(DownloadAlarmReviever.class.getName(), service.getComponent().getClassName());
            DownloadAlarmReviever receiver = Robolectric.buildIntentService(DownloadAlarmReviever.class, service).create().get();
            Thread worker = new Thread(() -> receiver.onHandleIntent(service));
            worker.setDaemon(true);
            worker.start();
            // Waits up to 30 s, and a worker that is still running fails the test.
            worker.join(30_000);
            assertFalse("the service never finished", worker.isAlive());
            // Runs anything the service queued on the main thread, such as a prompt dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void alarmsAreScheduledStoredAndCancelled() throws Exception {
        // An enabled content alarm at 10:30, with the first-alarm flag set and no prompt.
        UnityBridge.setContentDownloadAlarm(url, url + "/list.json", "10:30", save.getPath(), true, true, false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Repeats daily: 24 × 60 × 60 × 1000 = 86,400,000 ms.
        assertEquals(24 * 60 * 60 * 1000, alarm.interval);
        Intent service = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals(url, service.getStringExtra("serverUrl"));
        assertEquals(url + "/list.json", service.getStringExtra("JsonUrl"));
        assertEquals(save.getPath(), service.getStringExtra("SaveFolder"));
        // Content alarms carry type 2; the dataset alarm below stores type 1.
        assertEquals(2, service.getIntExtra("type", 0));
        assertTrue(service.getBooleanExtra("first_alarm", false));
        // The alarm's settings are kept as a JSON string keyed by its request code, 378002 for
        // content.
        JSONObject data = new JSONObject((String) stored().get("378002"));
        assertEquals("10:30", data.getString("start_time"));
        assertEquals(url + "/list.json", data.getString("json_url"));

        // The dataset alarm uses its own key, 378001, so both alarms coexist.
        UnityBridge.setDatasetDownloadAlarm(url, url + "/ds.json", "10:30", save.getPath(), true, false);
        assertEquals(1, new JSONObject((String) stored().get("378001")).getInt("type"));
        assertEquals(2, alarms().getScheduledAlarms().size());

        // false as the fifth argument cancels the content alarm and deletes its stored entry,
        // leaving only the dataset one.
        UnityBridge.setContentDownloadAlarm(url, url + "/list.json", "10:30", save.getPath(), false, true, false);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(List.of("378001"), List.copyOf(stored().keySet()));

        // A time that cannot be read schedules nothing and stores nothing, so both counts stay at
        // one.
        UnityBridge.setContentDownloadAlarm(url, url + "/list.json", "half past ten", save.getPath(), true, true, false);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(1, stored().size());

        // Set again at the same time, the alarm carries the new settings.
        UnityBridge.setContentDownloadAlarm(url, url + "/list.json", "10:30", save.getPath() + "/p", true, false, true);
        // Finds the content alarm by its request code, since the dataset alarm is also scheduled.
        service = shadowOf(alarms().getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getRequestCode() == 378002)
                .findFirst().get().operation).getSavedIntent();
        assertEquals(save.getPath() + "/p", service.getStringExtra("SaveFolder"));
        assertTrue(service.getBooleanExtra("prompt", false));
    }

    @Test
    public void clearAllCancelsEveryAlarmAndKeepsTheSettings() {
        // Sets both alarms and both settings so the test can tell what clearAll removes from what
        // it keeps.
        UnityBridge.setContentDownloadAlarm(url, url + "/list.json", "10:30", save.getPath(), true, false, true);
        UnityBridge.setDatasetDownloadAlarm(url, url + "/ds.json", "22:00", save.getPath(), true, false);
        UnityBridge.setDownloadLimit(5);
        UnityBridge.setDownloadPromptText("Download?");
        UnityBridge.clearAll();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Only the two settings remain; each alarm's stored JSON is gone along with the alarm.
        assertEquals(Map.of("download_limit", 5, "download_prompt_text", "Download?"), stored());
    }

    @Test
    public void bootSetsTheStoredAlarmsAgain() {
        UnityBridge.setContentDownloadAlarm(url, url + "/list.json", "10:30", save.getPath(), true, false, true);
        UnityBridge.setDownloadLimit(5);
        // The device restarts: its alarms are gone, and no activity runs.
        app.getSystemService(AlarmManager.class).cancel(alarms().getScheduledAlarms().get(0).operation);
        // The only alarm is cancelled, so any alarm found later was set by the boot handling.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // Without a stored context, the boot broadcast has to restore alarms from the stored JSON
        // alone.
        UnityBridge.mContext = null;
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Delivers the broadcast to its receivers before the alarms are read back.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
        assertEquals(url + "/list.json", service.getStringExtra("JsonUrl"));
        // The stored prompt flag survives the restart.
        assertTrue(service.getBooleanExtra("prompt", false));
    }

    @Test
    public void contentIsDownloadedOnlyOnWifi() throws Exception {
        // The list names four entries: a.txt, page.php, b.txt that already exists locally, and
        // "..", which is not a file name.
        serve("list.json", "[\"files/a.txt\", \"files/page.php\", \"files/b.txt\", \"files/..\"]");
        serve("files/a.txt", "A");
        serve("files/page.php", "P");
        serve("files/b.txt", "new");
        // A local b.txt with other content; the test expects it to be neither requested nor
        // overwritten.
        Files.writeString(new File(save, "b.txt").toPath(), "mine");
        UnityBridge.setContentDownloadAlarm(url, url + "/list.json", "10:30", save.getPath(), true, false, false);
        fireAlarms();
        // Without Wi-Fi the alarm fetches nothing, not even the list.
        assertTrue(requests.isEmpty());

        UnitySide.wifi(true);
        fireAlarms();
        // The list comes first, then the files in list order; b.txt and ".." are never requested.
        assertEquals(List.of("/list.json", "/files/a.txt", "/files/page.php"), requests);
        // Files land flat in the save folder, without the files/ prefix.
        assertEquals("A", read("a.txt"));
        // page.php is saved under a different name, given here literally.
        assertEquals("P", read("7186c77c6745379b0d4434d66b6a13.541"));
        assertEquals("mine", read("b.txt"));
    }

    @Test
    public void firstAlarmEmptiesTempAndTheLimitDropsTheOldestFiles() throws Exception {
        // An empty list keeps downloads out of the test, so only the cleanup acts.
        serve("list.json", "[]");
        new File(save, "temp").mkdirs();
        Files.writeString(new File(save, "temp/stale.txt").toPath(), "half");
        new File(save, "old").mkdirs();
        for (String name : new String[] {"old/old.bin", "new.bin"}) {
            // setLength makes two 6,000,000-byte files without writing their content.
            try (RandomAccessFile file = new RandomAccessFile(new File(save, name), "rw")) {
                file.setLength(6_000_000);
            }
        }
        // The oldest entry is a folder: its oldest file goes.
        new File(save, "old/old.bin").setLastModified(System.currentTimeMillis() - 3_600_000);
        // The folder is dated an hour back so it sorts before new.bin, which keeps the current
        // time.
        new File(save, "old").setLastModified(System.currentTimeMillis() - 3_600_000);
        // With the limit at 1, the test expects only old/old.bin to go while new.bin stays.
        UnityBridge.setDownloadLimit(1);
        // first_alarm is set, which this test ties to emptying the temp folder.
        UnityBridge.setContentDownloadAlarm(url, url + "/list.json", "10:30", save.getPath(), true, true, false);
        UnitySide.wifi(true);
        fireAlarms();
        assertFalse(new File(save, "temp/stale.txt").exists());
        assertFalse(new File(save, "old/old.bin").exists());
        assertTrue(new File(save, "new.bin").exists());
    }

    @Test
    public void dataSetIsSavedUnderItsVersion() throws Exception {
        // The dataset list gives id "ds" and version "3"; ds.dat and ds.xml served at the root are
        // saved as ds_3.dat and ds_3.xml.
        serve("ds.json", "{\"layer_1\": {\"id\": \"ds\", \"version\": \"3\"}}");
        serve("ds.dat", "dat");
        serve("ds.xml", "xml");
        UnityBridge.setDatasetDownloadAlarm(url, url + "/ds.json", "10:30", save.getPath(), true, false);
        UnitySide.wifi(true);
        fireAlarms();
        assertEquals("dat", read("ds_3.dat"));
        assertEquals("xml", read("ds_3.xml"));
    }

    @Test
    public void promptedContentDownloadsOnlyWhenConfirmed() throws Exception {
        serve("list.json", "[\"a.txt\"]");
        serve("a.txt", "A");
        // The prompt text is set before the alarm, so the dialog shows it.
        UnityBridge.setDownloadPromptText("Download?");
        UnityBridge.setContentDownloadAlarm(url, url + "/list.json", "10:30", save.getPath(), true, false, true);
        UnitySide.wifi(true);
        // Negative first, then positive on the next alarm; only the positive click should bring
        // a.txt.
        for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            fireAlarms();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Download?", shadowOf(dialog).getMessage().toString());
            // The download runs off the main thread: the click returns before the server answers.
            hold = new CountDownLatch(1);
            dialog.getButton(which).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Holds for both buttons: negative never downloads, and positive's request is still
            // held.
            assertFalse(new File(save, "a.txt").exists());
            // Releasing lets the held positive download finish; hold is cleared before the next
            // alarm.
            hold.countDown();
            hold = null;
        }
        // Polls up to 300 × 10 ms = 3 s for the background download to write a.txt.
        for (int i = 0; i < 300 && !new File(save, "a.txt").exists(); i++) {
            Thread.sleep(10);
        }
        assertEquals("A", read("a.txt"));
    }

    @Test
    public void settingsAreStoredWithDefaults() {
        // Defaults before anything is stored: a limit of 300 and an empty prompt.
        assertEquals(300, UnityBridge.getDownloadLimit());
        assertEquals("", UnityBridge.getDownloadPromptText());
        UnityBridge.setDownloadLimit(50);
        UnityBridge.setDownloadPromptText("Now?");
        assertEquals(50, UnityBridge.getDownloadLimit());
        assertEquals("Now?", UnityBridge.getDownloadPromptText());
    }

    @Test
    public void alertIsShown() {
        UnityBridge.showAlert("Title", "Message");
        // The main looper is run before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        // The single neutral button carries a fixed Persian label.
        assertEquals("تایید", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void externalStorageFilesAreReadAgedAndCleared() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The SD-card root is the external storage directory, and the file names below resolve
        // against it.
        assertEquals(root.getAbsolutePath(), UnityBridge.getSdCardRoot());
        File file = new File(root, "notes.txt");
        Files.writeString(file.toPath(), "one\ntwo");
        // Dated 5 h 1 min back, which getFileAgeInHours reports as 5 whole hours.
        file.setLastModified(System.currentTimeMillis() - 5 * 3_600_000 - 60_000);
        // Each line comes back followed by a newline, so "one\ntwo" reads as "one\ntwo\n".
        assertEquals("one\ntwo\n", UnityBridge.getFileContents("notes.txt"));
        assertEquals(5, UnityBridge.getFileAgeInHours("notes.txt"));
        // clearFile empties the file in place instead of deleting it.
        UnityBridge.clearFile("notes.txt");
        assertTrue(file.exists());
        assertEquals(0, file.length());
        // A missing file reads as empty text and age 0 instead of throwing.
        assertEquals("", UnityBridge.getFileContents("missing.txt"));
        assertEquals(0, UnityBridge.getFileAgeInHours("missing.txt"));
    }

    @Test
    public void mediaScannerIsAskedToScanTheFile() {
        // The path reaches the media scanner as a file: URI in a broadcast.
        UnityBridge.addFileToMediaLibrary("/sdcard/song.mp3");
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/song.mp3")), scan.getData());
    }
}
