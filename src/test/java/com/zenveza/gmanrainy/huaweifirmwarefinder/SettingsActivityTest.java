/*
 * Robolectric tests for SettingsActivity exercise each switch and dialog by clicks. They read the
 * result from preferences through Utils.prefRead, or from a screen reopened after a full teardown,
 * which shows what survives a restart. open builds a screen and idles the main looper 100 ms so
 * posted work runs. The proxy addon is made present by registering its package with a chosen
 * versionName. Addon names and update checks are answered by the server that stubs.StubServer
 * starts.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.activity.MainActivity;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.findByText;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.latestDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.tapInDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The proxy addon's package name, which also appears in its download path.
     */
    private static final String ADDON = "com.zenveza.gmanrainy.huaweifirmwarefinderproxy";
    /**
     * Preference keys in the same order as the switches returned by switches: index i of one must
     * match index i of the other.
     */
    private static final String[] KEYS = {SettingsEnum.PREF_VIEW_NOTIFICATIONS, SettingsEnum.PREF_SOUND_NOTIFICATION,
            SettingsEnum.PREF_VIEW_OTA_UPDATES, SettingsEnum.PREF_SEARCH_BASED_ON_LOCALE, SettingsEnum.PREF_VIEW_LAST_FIRMWARE};

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    private static ActivityController<SettingsActivity> open(Intent intent) {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    private static SettingsActivity open() {
        return open(null).get();
    }

    private static Switch[] switches(SettingsActivity s) {
        // Returns the switches in KEYS order.
        return new Switch[]{s.view_notifications_checkbox, s.sound_notification_switch, s.view_ota_update_checkbox,
                s.search_basod_on_locale_switch, s.view_last_month_firmware_checkbox};
    }

    private String pref(String key) {
        // Preferences come back as strings, so a switch reads back "true" or "false".
        return Utils.prefRead(app, key);
    }

    private static String message() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void installAddon(String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = ADDON;
        info.versionName = versionName;
        // Installing the same package again replaces the earlier versionName; the proxy test
        // relies on this to go from 1.3 to 1.2.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void openedFromTheDrawerEachSwitchIsSavedAndShownOnTheNextStart() {
        Utils.prefWrite(app, "pref_attention_is_read", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.activity_main_drawer_settings, 0);
        // The drawer item starts SettingsActivity; its intent is reused for both opens below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(main).clearNextStartedActivities();

        ActivityController<SettingsActivity> controller = open(intent);
        SettingsActivity settings = controller.get();
        // unset settings: the download modes and the proxy are off, and nothing opens
        assertFalse(settings.use_threaded_download_switch.isChecked() || settings.use_sd_card_checkbox.isChecked()
                || settings.settings_view_use_proxy_switch.isChecked() || settings.view_last_month_firmware_checkbox.isChecked());
        // On a first open with nothing stored, no dialog appears and no picker or page is started.
        assertNull(latestDialog());
        assertNull(shadowOf(settings).getNextStartedActivity());

        boolean[] before = new boolean[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            // Records each switch's default, so the test holds whichever way it starts. Clicking
            // flips the switch, and the preference must hold the new state.
            before[i] = switches(settings)[i].isChecked();
            switches(settings)[i].performClick();
            assertEquals(String.valueOf(!before[i]), pref(KEYS[i]));
        }
        // After a full teardown, a new screen from the same intent must show every switch flipped.
        controller.pause().stop().destroy();
        settings = open(intent).get();
        for (int i = 0; i < KEYS.length; i++)
            assertEquals(KEYS[i], !before[i], switches(settings)[i].isChecked());
    }

    @Test
    public void languageIsStoredAndUsedByTheNextScreen() {
        SettingsActivity settings = open();
        // setSelection does not call the selection listener at once; idling lets it run and store
        // the language.
        settings.select_language_spinner.setSelection(LanguageEnum.RUSSIAN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Russian is stored as its index, "1".
        assertEquals("1", pref(SettingsEnum.PREF_LANGUAGE));

        SettingsActivity next = open();
        // The next screen applies the stored language to its resources and saves the matching code
        // ru under language_symb.
        assertEquals("ru", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ru", pref("language_symb"));
        assertEquals(LanguageEnum.RUSSIAN, next.select_language_spinner.getSelectedItemPosition());
    }

    @Test
    public void threadCountDialogStoresOneToSixtyFour() {
        SettingsActivity settings = open();
        // Seek bar positions 0 and 63 are the two ends. The stored count is position plus one, so
        // 0 stores "1" and 63 stores "64".
        for (int progress : new int[]{0, 63}) {
            settings.change_threads_button.performClick();
            ((SeekBar) latestDialog().findViewById(R.id.alert_select_threads_seekbar)).setProgress(progress);
            tapInDialog(settings.getString(android.R.string.yes));
            assertEquals(String.valueOf(progress + 1), pref(SettingsEnum.PREF_THREADS_COUNT));
        }
        settings.change_threads_button.performClick();
        // Reopening the dialog shows the stored 64 in its count text.
        assertEquals("64", ((TextView) latestDialog().findViewById(R.id.alert_select_threads_count_textview)).getText().toString());
    }

    @Test
    public void deleteRemovesTheHwffFolderExceptInSdCardMode() throws Exception {
        final File hwff = new File(Environment.getExternalStorageDirectory(), "HWFF");
        // A nested folder and a file check that deleting removes the folder with its contents.
        assertTrue(new File(hwff, "sub").mkdirs());
        assertTrue(new File(hwff, "update.zip").createNewFile());
        final SettingsActivity settings = open();

        // Storing a tree URI first means the next click turns SD card mode on without opening the
        // picker, as the SD card test shows.
        FFUtils.writeUriStringToFilesDir(settings, "content://tree/primary");
        settings.use_sd_card_checkbox.performClick();
        assertFalse(settings.delete_hwff_folder_button.isEnabled());
        // performClick does not check isEnabled, so the listener still runs. The sleep and idle
        // give any delete or toast time to appear before checking that neither did.
        settings.delete_hwff_folder_button.performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hwff.exists());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Turning SD card mode off allows deletion: the folder disappears and
        // delete_folder_complete is toasted.
        settings.use_sd_card_checkbox.performClick();
        settings.delete_hwff_folder_button.performClick();
        waitUntil(() -> !hwff.exists());
        waitUntil(() -> settings.getString(R.string.delete_folder_complete).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sdCardSwitchOpensThePickerOnceAndStoresTheTree() {
        ActivityController<SettingsActivity> controller = open(null);
        SettingsActivity settings = controller.get();
        settings.use_sd_card_checkbox.performClick();

        // With no tree stored, the first check opens the document tree picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3A");
        // Delivers the picked tree; its URI must then be in the files dir, and SD card mode must
        // be saved.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), FFUtils.readUriStringToFilesDir(settings));
        assertEquals("true", pref(SettingsEnum.PREF_USE_SD_CARD));
        // SD card mode disables the threaded download switch.
        assertFalse(settings.use_threaded_download_switch.isEnabled());

        settings.use_sd_card_checkbox.performClick();
        settings.use_sd_card_checkbox.performClick();
        // Unchecking and checking again opens no picker because a tree is already stored, and
        // neither does a restart.
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
        controller.pause().stop().destroy();
        settings = open();
        assertTrue(settings.use_sd_card_checkbox.isChecked());
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
    }

    @Test
    public void threadedDownloadInThisBuildTurnsOffAndOpensTheDonatePage() {
        SettingsActivity settings = open();
        // Turning threaded download on is refused: the switch flips back, "false" is saved, and
        // the donate page opens.
        settings.use_threaded_download_switch.performClick();

        assertFalse(settings.use_threaded_download_switch.isChecked());
        assertEquals("false", pref(SettingsEnum.PREF_USE_THREADED_DOWNLOAD));
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(settings.getString(R.string.firmware_finder_donate_link), page.getDataString());
    }

    @Test
    public void proxySwitchWithoutTheAddonOffersItsDownload() {
        SettingsActivity settings = open();
        settings.settings_view_use_proxy_switch.performClick();

        // Without the addon, the switch is not saved; a dialog titled Proxy addon offers the
        // download instead.
        assertEquals("false", pref(SettingsEnum.PREF_USE_PROXY_FOR_INSTALL));
        assertNotNull(findByText(latestDialog().getWindow().getDecorView(), "Proxy addon"));
        assertEquals(settings.getString(R.string.download_addon_info), message());
        tapInDialog(settings.getString(R.string.download_addon_button));

        DownloadManager manager = (DownloadManager) settings.getSystemService(DownloadManager.class);
        // Confirming enqueues exactly one DownloadManager request for the addon's app-release.apk
        // under its package path, titled Proxy addon.
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("http://firmware-host.example/projects/hwff/android_addons/" + ADDON + "/app-release.apk",
                shadowOf(request).getUri().toString());
        assertEquals("Proxy addon", shadowOf(request).getTitle().toString());
    }

    @Test
    public void proxySwitchWithTheAddonIsSavedAndAnOlderAddonGetsTheUpdateDialog() {
        // Version 1.3 gets no update dialog, neither on switching nor on reopening. After
        // reinstalling as 1.2, the screen shows need_update_addon as soon as it opens.
        installAddon("1.3");
        ActivityController<SettingsActivity> controller = open(null);
        controller.get().settings_view_use_proxy_switch.performClick();
        assertEquals("true", pref(SettingsEnum.PREF_USE_PROXY_FOR_INSTALL));
        assertNull(latestDialog());
        controller.pause().stop().destroy();
        assertTrue(open().settings_view_use_proxy_switch.isChecked());
        assertNull(latestDialog());

        installAddon("1.2");
        SettingsActivity settings = open();
        assertEquals(settings.getString(R.string.need_update_addon), message());
        assertNotNull(findByText(latestDialog().getWindow().getDecorView(), "Proxy addon"));
    }

    @Test
    public void longPressesShowTheHelpDialogs() {
        SettingsActivity s = open();
        // views[i] pairs with messages[i], so the two arrays must keep the same length and order.
        View[] views = {s.delete_hwff_folder_button, s.select_language_spinner, s.view_last_month_firmware_checkbox,
                s.search_basod_on_locale_switch, s.view_ota_update_checkbox, s.view_notifications_checkbox,
                s.change_threads_button, s.sound_notification_switch, s.settings_view_use_proxy_switch};
        int[] messages = {R.string.info_delete_folder_located_on, R.string.info_language_changes,
                R.string.info_view_firmwares, R.string.info_search_based_on_locale, R.string.info_view_ota_updates,
                R.string.info_view_notification, R.string.info_threaded_download, R.string.info_sound_notification,
                R.string.proxy_alert};
        for (int i = 0; i < views.length; i++) {
            assertTrue(views[i].performLongClick());
            // The "8080" format argument fills a placeholder in strings that have one and is
            // ignored by the rest. startsWith allows extra text after the message.
            assertTrue(message().startsWith(s.getString(messages[i], "8080")));
            // Closes each dialog before the next long press, so message reads the new one.
            tapInDialog(s.getString(android.R.string.yes));
        }
    }

    @Test
    public void anAddonTheServerDoesNotListHasNoNameAndNoUpdate() {
        // ProxyAddon and FFAddons are both given a package the server does not list: neither gets
        // a name, and neither reports an update.
        ProxyAddon addon = new ProxyAddon(app, "com.example.unlisted");
        FFAddons older = new FFAddons(app, "com.example.unlisted");
        assertNull(addon.getAddonNameFromServer());
        assertNull(older.getAddonNameFromServer());
        assertFalse(addon.checkUpdateExist() || older.checkUpdateExist());
    }
}
