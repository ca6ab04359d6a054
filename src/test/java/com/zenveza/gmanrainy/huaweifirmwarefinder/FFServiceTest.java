/*
 * Robolectric tests that drive FFService against StubServer. They cover resuming a partial
 * update.zip, a three-thread ranged download, a download announced at twice the real size,
 * unpacking that must extract only the root UPDATE.APP, and unpack and move with no archive. Tests
 * either start the service directly with start or click a FirmwareInfo button and then run the
 * queued command with runService. waitUntil then idles the main looper until a button enables, a
 * toast appears or a broadcast is seen. Results are checked on the files under hwff or on the
 * broadcast intents.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.tapInDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.FirmwareInfoTest.fetch;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.FirmwareInfoTest.hwff;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.FirmwareInfoTest.link;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.FirmwareInfoTest.open;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.FirmwareInfoTest.runService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** FFService's rules, its tasks started as FirmwareInfo starts them, that screen receiving. */
@RunWith(RobolectricTestRunner.class)
public class FFServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    @Before
    public void enoughSpace() {
        // Registers 1 << 20 total, free and available blocks for the data directory, so StatFs
        // reports room there.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // The folder must exist before each test, because Files.write does not create parent
        // directories.
        hwff("").mkdirs();
    }

    @Test
    public void downloadResumesAPartialFile() throws Exception {
        String link = link("G2280/g1788/v153577");
        byte[] zip = fetch(link);
        // Only the first third is left on disk, for example 300 of 900 bytes, so the download has
        // a partial file to continue from.
        Files.write(hwff("update.zip").toPath(), Arrays.copyOf(zip, zip.length / 3));
        final FirmwareInfo info = open(link, zip.length);
        assertFalse(info.firmware_info_unpack_button.isEnabled());

        info.firmware_info_download_button.performClick();
        // Picks the continue choice in the dialog that the download button opens.
        tapInDialog(info.getString(R.string.continue_download));
        runService(app, "f_download");
        waitUntil(() -> info.firmware_info_unpack_button.isEnabled());
        assertArrayEquals(zip, Files.readAllBytes(hwff("update.zip").toPath()));
    }

    @Test
    public void threadedDownloadRangesMakeTheWholeFile() throws Exception {
        String link = link("G2252/g1788/v151002");
        byte[] zip = fetch(link);
        final FirmwareInfo info = open(link, zip.length);
        // the command FirmwareInfo sends when threaded download is set (donate build only)
        start("f_threaded_download", link, zip.length);
        waitUntil(() -> info.firmware_info_unpack_button.isEnabled());
        assertArrayEquals(zip, Files.readAllBytes(hwff("update.zip").toPath()));
    }

    @Test
    public void unpackTakesOnlyTheRootUpdateApp() throws Exception {
        // Builds an archive with three entries: a nested UPDATE.APP, a root UPDATE.APP and a
        // lowercase update.app. Each entry's content is its own name, so the extracted file shows
        // which entry it came from.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (String name : new String[]{"sub/UPDATE.APP", "UPDATE.APP", "update.app"}) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(name.getBytes("UTF-8"));
            zip.closeEntry();
        }
        zip.close();
        Files.write(hwff("update.zip").toPath(), bytes.toByteArray());
        final FirmwareInfo info = open(link("G2116/g1699/v135843"), bytes.size());

        info.firmware_info_unpack_button.performClick();
        runService(app, "f_unpack");
        waitUntil(() -> info.firmware_info_move_to_dload_button.isEnabled());
        Thread.sleep(200);
        // Exactly one file is expected, so neither the nested entry nor the lowercase one may be
        // written.
        assertArrayEquals(new String[]{"UPDATE.APP"}, hwff("update").list());
        // The content must be "UPDATE.APP", the root entry's text. The nested entry would read
        // "sub/UPDATE.APP".
        assertEquals("UPDATE.APP", new String(Files.readAllBytes(hwff("update/UPDATE.APP").toPath()), "UTF-8"));
    }

    /** FFService started with the extras FirmwareInfo sends; three threads for a threaded download. */
    private FFService start(String command, String link, int size) {
        // create() and then startCommand(0, 1) run onStartCommand on the test thread. firmwareSize
        // and threadsCount are sent as strings, and firmwareId is 7, the id the assertions look
        // for in the "7|..." broadcasts.
        return Robolectric.buildService(FFService.class, new Intent(app, FFService.class)
                .putExtra("service_command", command).putExtra("firmwareLink", link).putExtra("firmwareId", 7)
                .putExtra("firmwareSize", String.valueOf(size)).putExtra("threadsCount", "3")).create().startCommand(0, 1).get();
    }

    /** The values the service has broadcast under the key. */
    private List<String> sent(String key) {
        List<String> values = new ArrayList<>();
        // The list is copied first, so broadcasts sent meanwhile by service threads cannot change
        // it while it is being read.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            values.add(intent.getStringExtra(key));
        return values;
    }

    @Test
    public void aFileSmallerThanAnnouncedEndsBothDownloadsAndTheServiceOnlyThen() throws Exception {
        // the threaded download's range past the file's end fails: the user is told, no "ended" is sent
        String link = link("G2280/g1788/v153577");
        byte[] zip = fetch(link);
        for (String command : new String[]{"f_download", "f_threaded_download"}) {
            // Announces twice the real length, for example 2000 for a 1000-byte file, so the
            // server's data ends early.
            final FFService service = start(command, link, 2 * zip.length);
            Thread.sleep(100);
            // After 100 ms the service must still be running; it may stop itself only once the
            // download has ended.
            assertFalse(shadowOf(service).isStoppedBySelf());
            waitUntil(() -> shadowOf(service).isStoppedBySelf());
            assertArrayEquals(zip, Files.readAllBytes(hwff("update.zip").toPath()));
        }
        assertFalse(sent(FFService.FF_THREADED_DOWNLOAD_KEY).contains("7|download_ended"));
        waitUntil(() -> app.getString(R.string.cant_have_connect).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aMissingArchiveFailsTheUnpackAndThenTheMove() throws Exception {
        final FirmwareInfo info = open(link("G2116/g1699/v135843"), 1);
        info.firmware_info_unpack_button.performClick();
        runService(app, "f_unpack");
        waitUntil(() -> info.getString(R.string.unpack_failed).equals(ShadowToast.getTextOfLatestToast()));
        info.firmware_info_move_to_dload_button.performClick();
        runService(app, "f_move");
        // Once the unpack has failed, the move must broadcast a moving_error for id 7.
        waitUntil(() -> sent(FFService.FF_MOVE_KEY).contains("7|moving_error"));
    }
}
