/*
 * Robolectric tests drive the FirmwareInfo screen against the HTTP server that stubs.StubServer
 * starts. They cover downloading, unpacking and moving firmware through FFService, MD5 checks,
 * menu sharing, voting and reporting, handing off to the proxy addon, and FFNotification. Helpers
 * build the screen from the intent extras a firmware row carries, then idle the main looper so
 * posted work runs. FFService never runs by itself here: after a click starts it, runService pops
 * that intent and runs the service by hand, so runService must follow the click that queued it.
 * Disk-space figures are set by enoughSpace before each test, and files live under HWFF on
 * external storage.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.latestDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.tapInDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.StubServer.records;

@RunWith(RobolectricTestRunner.class)
public class FirmwareInfoTest {
    /**
     * The Robolectric application for the current test, whose preferences, package manager and
     * notification shadows the tests read and change.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() {
        // Must run before any screen loads, because fetch, the vote records and the report records
        // all come from the server it starts.
        stubs.StubServer.ensureStarted();
    }

    @Before
    public void enoughSpace() {
        // Registers 1 << 20 (1,048,576) total, free and available blocks for the data directory so
        // space checks pass. The unpack test overrides this with 100, 10 and 10 to force the
        // low-space dialog.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Makes sure HWFF exists before a test writes update.zip into it; the boolean result is
        // ignored because the folder may already be there.
        hwff("").mkdirs();
    }

    static String link(String folder) {
        // The changelog link used by the menu test is this same string with update.zip replaced by
        // changelog.xml.
        return "http://update.hicloud.com/TDS/data/files/p3/s15/" + folder + "/f1/full/update.zip";
    }

    /** The stand-in's bytes of a file. */
    static byte[] fetch(String url) throws Exception {
        // Reads the server's copy in full, so a test can compare it with what landed on disk or
        // write it as update.zip itself.
        return AppTestSupport.bytes(new URL(url).openStream());
    }

    static File hwff(String name) {
        // hwff("") resolves to the HWFF folder itself.
        return new File(Environment.getExternalStorageDirectory(), "HWFF/" + name);
    }

    static FirmwareInfo open(String link, int size) {
        // firmwareSize goes in as a String and firmwareId and firmwareCount as ints. Size is the
        // real zip length in the unpack and MD5 tests, which work on a file on disk, and 1
        // elsewhere.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirmwareInfo.class)
                .putExtra("firmwareName", "Firmware").putExtra("firmwareType", "FullOTA-MF")
                .putExtra("firmwareLink", link).putExtra("firmwareSize", String.valueOf(size))
                .putExtra("firmwareLastmod", "2018-05-14").putExtra("firmwareId", 7).putExtra("firmwareCount", 1);
        // setup runs create, start, postCreate, resume and visible, so the views are attached
        // before the looper idles.
        FirmwareInfo info = Robolectric.buildActivity(FirmwareInfo.class, intent).setup().get();
        // Advancing the main looper 100 ms runs work posted during setup, including delayed posts
        // up to that point, before the test touches the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return info;
    }

    static void runService(Application app, String command) {
        // getNextStartedService removes the intent from the queue, so each call consumes one
        // start. Calling it before the click that starts the service returns null and fails on the
        // next line.
        Intent intent = shadowOf(app).getNextStartedService();
        // Checks that the click asked for the expected step: f_download, f_unpack or f_move.
        assertEquals(command, intent.getStringExtra("service_command"));
        // Runs onCreate, then onStartCommand with flags 0 and start id 1. Callers then poll with
        // waitUntil for the screen to show the result.
        Robolectric.buildService(FFService.class, intent).create().startCommand(0, 1);
    }

    private static Menu menu(FirmwareInfo info) {
        // The screen's menu hangs off the Toolbar with id action_bar, so menu actions are fired on
        // that Menu.
        return ((Toolbar) info.findViewById(R.id.action_bar)).getMenu();
    }

    /** The text the share provider holds. */
    private static String shared(Context context) throws Exception {
        // ActivityChooserModel.get returns the model registered for a history file name. Asking
        // with the default name reaches the one the share provider filled; the model is reached
        // through reflection.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"),
                "get", ClassParameter.from(Context.class, context),
                ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        // The model's intent is the share intent last set on the provider, and its EXTRA_TEXT
        // carries the shared link.
        return ((Intent) ReflectionHelpers.callInstanceMethod(model, "getIntent")).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String message() {
        // Reads the newest dialog's message view; it throws if no dialog has been created yet.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static long crc(String path) throws Exception {
        CRC32 crc = new CRC32();
        // Computes CRC-32 over the whole file. This is comparable with ZipEntry.getCrc, the CRC-32
        // of the uncompressed entry, so a match shows the extracted file has the entry's content.
        crc.update(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), path).toPath()));
        return crc.getValue();
    }

    @Test
    public void downloadFromAViewIntentLandsTheWholeFileAndEnablesUnpackAndMd5() throws Exception {
        // Turns notifications on, so the progress notification with id 0 checked below is
        // expected.
        Utils.prefWrite(app, SettingsEnum.PREF_VIEW_NOTIFICATIONS, "true");
        String link = link("G2116/g1699/v135843");
        // Only the link arrives, as ACTION_VIEW data with no extras, so the title and the
        // day.month.year lastmod text asserted next cannot come from intent extras.
        final FirmwareInfo info = Robolectric.buildActivity(FirmwareInfo.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertEquals("ALP-L29 8.0.0.143(C432) FullOTA-MF", info.getTitle().toString());
        assertEquals(info.getString(R.string.last_mod) + " 14.05.2018", info.firmware_info_lastmod_textview.getText().toString());
        // Unpack stays disabled until update.zip is on disk.
        assertFalse(info.firmware_info_unpack_button.isEnabled());

        info.firmware_info_download_button.performClick();
        // The download asks for confirmation first, and the service is started only after
        // continue_download is tapped.
        tapInDialog(info.getString(R.string.continue_download));
        runService(app, "f_download");
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final String done = info.getString(R.string.progress_notyfication) + " 100%";
        // Polls three conditions together: unpack is enabled, notification 0 exists, and its text
        // is the progress string followed by 100%. All of them change after runService returns.
        waitUntil(() -> info.firmware_info_unpack_button.isEnabled() && shadowOf(manager).getNotification(0) != null
                && done.equals(shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEXT)));
        assertTrue(info.firmware_info_check_md5_button.isEnabled());
        assertEquals(100, info.firmware_info_download_progressbar.getProgress());
        // The byte-for-byte comparison with a fresh fetch shows the whole file landed, not just a
        // prefix.
        assertArrayEquals(fetch(link), Files.readAllBytes(hwff("update.zip").toPath()));
    }

    /** How many registrations the screen's four service receivers hold. */
    private long registered(FirmwareInfo info) {
        // Compares against this screen's own receiver objects, so registrations held by other
        // screens built in the same test are not counted.
        List<BroadcastReceiver> own = Arrays.asList(info.FFServiceDownloadReciever,
                info.FFServiceThreadedDownloadReciever, info.FFServiceUnpackReciever, info.FFServiceMoveReciever);
        // Each registration counts separately, so a receiver left registered twice also fails the
        // zero check.
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> own.contains(w.broadcastReceiver)).count();
    }

    @Test
    public void serviceReceiversAreReleasedWhenTheScreenCloses() {
        // The first screen is opened only to obtain a complete intent. Its receivers are not
        // counted, because registered filters by the second screen's objects.
        Intent intent = open(link("G2116/g1699/v135843"), 1).getIntent();
        ActivityController<FirmwareInfo> controller = Robolectric.buildActivity(FirmwareInfo.class, intent).setup();
        // Runs the full teardown; after destroy, none of the four receivers may remain registered.
        controller.pause().stop().destroy();
        assertEquals(0, registered(controller.get()));
    }

    @Test
    public void unpackAfterTheSpaceDialogThenMoveToDload() throws Exception {
        String link = link("G2251/g1699/v150733");
        byte[] zip = fetch(link);
        // Places the fetched zip directly on disk, so unpacking starts without a download.
        Files.write(hwff("update.zip").toPath(), zip);
        // Keeps the zip's UPDATE.APP entry, whose CRC is checked after unpacking and again after
        // the move.
        ZipEntry entry = new ZipFile(hwff("update.zip")).getEntry("UPDATE.APP");
        // With 100 total and 10 free blocks, space is low enough that the click shows
        // need_more_memory_updateapp instead of unpacking.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        final FirmwareInfo info = open(link, zip.length);

        info.firmware_info_unpack_button.performClick();
        assertEquals(info.getString(R.string.need_more_memory_updateapp), message());
        // Continuing past the warning still starts the f_unpack step.
        tapInDialog(info.getString(R.string.continue_unpacking));
        runService(app, "f_unpack");
        waitUntil(() -> info.firmware_info_move_to_dload_button.isEnabled());
        assertEquals(entry.getCrc(), crc("HWFF/update/UPDATE.APP"));
        // The unpack step records "unpacked" in preferences under the zip's file name.
        assertEquals("unpacked", Utils.prefRead(app, "update.zip"));

        info.firmware_info_move_to_dload_button.performClick();
        runService(app, "f_move");
        final String reboot = info.getString(R.string.hold_buttons_and_reboot);
        // The move ends with the reboot-instructions dialog, so seeing it means the copy to dload
        // has run.
        waitUntil(() -> latestDialog() != null && reboot.equals(message()));
        // The same CRC after the move shows the copy in dload kept every byte.
        assertEquals(entry.getCrc(), crc("dload/UPDATE.APP"));
    }

    @Test
    public void md5MatchesTheFileListAndNotACorruptFile() throws Exception {
        String link = link("G2252/g1788/v151002");
        byte[] zip = fetch(link);
        Files.write(hwff("update.zip").toPath(), zip);
        FirmwareInfo info = open(link, zip.length);
        // The first pass expects check_md5_complete on the intact file; the second expects
        // check_md5_error after one bit is flipped.
        for (int expected : new int[]{R.string.check_md5_complete, R.string.check_md5_error}) {
            final String text = info.getString(expected);
            info.firmware_info_check_md5_button.performClick();
            // Requires a showing dialog with the expected text, because the result appears only
            // after the check has run.
            waitUntil(() -> latestDialog() != null && latestDialog().isShowing() && text.equals(message()));
            // Dismissing means isShowing can only be true on the next pass for the new result
            // dialog.
            latestDialog().dismiss();
            // XOR 1 flips the lowest bit of the middle byte; for a 10,000-byte zip that is byte
            // 5,000, and one changed bit is enough to change the MD5.
            zip[zip.length / 2] ^= 1;
            Files.write(hwff("update.zip").toPath(), zip);
        }
    }

    @Test
    public void ratingIconFollowsTheVoteSum() throws Exception {
        String good = link("G2190/g1699/v142201");
        String bad = link("G2280/g1788/v153577");
        // Three rounds give the good link three good votes and the bad link three bad votes.
        for (int device = 0; device < 3; device++) {
            menu(open(good, 1)).performIdentifierAction(R.id.action_rate_firmware_good, 0);
            menu(open(bad, 1)).performIdentifierAction(R.id.action_rate_firmware_bad, 0);
            // Clearing APP_VOTE lets the same install vote again. Without it, only the first round
            // would be sent, since the menu test shows a repeat vote is dropped.
            app.getSharedPreferences(SettingsEnum.APP_VOTE, 0).edit().clear().commit();
        }
        final FirmwareInfo goodInfo = open(good, 1);
        final FirmwareInfo badInfo = open(bad, 1);
        // The first menu item's icon is checked by its source drawable id. It is polled because
        // the icon may be set after open returns.
        waitUntil(() -> shadowOf(menu(goodInfo).getItem(0).getIcon()).getCreatedFromResId() == R.drawable.circle_rating_good
                && shadowOf(menu(badInfo).getItem(0).getIcon()).getCreatedFromResId() == R.drawable.circle_rating_bad);
    }

    @Test
    public void menuSharesTheLinksReportsOnlyAGoneChangelogAndVotesOnce() throws Exception {
        String live = link("G2117/g1702/v136120");
        String changelog = live.replace("update.zip", "changelog.xml");
        FirmwareInfo info = open(live, 1);
        Menu menu = menu(info);
        menu.performIdentifierAction(R.id.action_share_changelog, 0);
        // Sharing the changelog puts the changelog URL into the share provider; sharing the
        // firmware then replaces it with the update.zip link.
        assertEquals(changelog, shared(info));
        menu.performIdentifierAction(R.id.action_share_firmware, 0);
        assertEquals(live, shared(info));

        int votes = records("vote").size();
        menu.performIdentifierAction(R.id.action_rate_firmware_good, 0);
        menu.performIdentifierAction(R.id.action_rate_firmware_good, 0);
        menu.performIdentifierAction(R.id.action_rate_firmware_bad, 0);
        // Of the three rate actions only the first is sent: the second good vote and the bad vote
        // after it add nothing.
        assertEquals(votes + 1, records("vote").size());
        // A vote record is the changelog URL, a pipe, and 1 for a good vote.
        assertEquals(changelog + "|1", records("vote").get(votes));

        int reports = records("report").size();
        menu.performIdentifierAction(R.id.action_report_firmware, 0);
        // Confirming a report for this firmware sends nothing.
        tapInDialog(info.getString(android.R.string.yes));
        assertEquals(reports, records("report").size());
        String deleted = link("G2203/g1702/v144810");
        // For this link, a confirmed report sends exactly one record, its changelog URL, and shows
        // the report_firmware_sent toast.
        menu(open(deleted, 1)).performIdentifierAction(R.id.action_report_firmware, 0);
        tapInDialog(info.getString(android.R.string.yes));
        List<String> sent = records("report");
        assertEquals(reports + 1, sent.size());
        assertEquals(deleted.replace("update.zip", "changelog.xml"), sent.get(reports));
        assertEquals(info.getString(R.string.report_firmware_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendToUpdaterOpensTheAddonWithTheFirmwareElseSettings() throws Exception {
        // With the proxy install preference on, the download button is hidden.
        Utils.prefWrite(app, SettingsEnum.PREF_USE_PROXY_FOR_INSTALL, "true");
        String link = link("G2116/g1699/v135843");
        FirmwareInfo info = open(link, 1);
        assertEquals(View.GONE, info.firmware_info_download_button.getVisibility());
        info.firmware_info_send_to_updater_button.performClick();
        // No addon is installed yet, so the click leads to SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        // Registers the addon package with a MAIN/LAUNCHER activity, so a launch intent for it
        // resolves on the next click.
        String addon = "com.zenveza.gmanrainy.huaweifirmwarefinderproxy";
        PackageInfo installed = new PackageInfo();
        installed.packageName = addon;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(installed);
        ComponentName launcher = new ComponentName(addon, addon + ".MainActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        info.firmware_info_send_to_updater_button.performClick();
        Intent started = shadowOf(info).getNextStartedActivity();
        assertEquals(launcher, started.getComponent());
        // EXTRA_TEXT joins the link, the firmwareName extra and the language code with commas, as
        // in link,Firmware,en.
        assertEquals(link + ",Firmware,en", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aNotificationShowsAsSoonAsMadeAndClosesThoughNeverShown() {
        Utils.prefWrite(app, SettingsEnum.PREF_VIEW_NOTIFICATIONS, "true");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Closing a notification that was never shown must not throw.
        new FFNotification(app, "Title", "Text", 5).closeNotification();
        // The five-argument form adds the launcher icon. Content text set after construction must
        // still reach the posted notification.
        FFNotification notification = new FFNotification(app, "Title", "", R.mipmap.ic_launcher, 5);
        notification.setContentText("Text");
        notification.viewNotification();
        // Reads notification id 5 back from the manager's shadow.
        assertEquals("Text", shadowOf(manager).getNotification(5).extras.getString(Notification.EXTRA_TEXT));
    }
}
