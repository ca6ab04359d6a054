/*
 * Tests FirmwareInfoActivity opened the way a user opens it: tapRow loads FirmwareViewActivity for
 * a model, clicks the row showing the version id and returns the intent it started, which open or
 * loaded then hand to a new FirmwareInfoActivity. loaded waits for the loading dialog to close;
 * after that, the header, download dialog and access check can be used. Dialog helpers read the
 * download dialog's multi-choice list, click its rows by position and read an alert's text from
 * either the app's custom layout or the platform message view. Tests that switch a stub host off
 * turn it back on in finally, so later tests find it up. The tall h2000dp screen lets the list and
 * dialog rows be laid out, which choose relies on.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.FirmwareDownloadHelper;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.bytes;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.findByText;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.latestDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.tapInDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The firmware screen: header, deleted firmware, file list; download, share, region filter; the access check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FirmwareInfoActivityTest {
    /**
     * Name the access check reports for version 150733, both with and without the IMEI.
     */
    private static final String APPROVED = "ALP-L29 9.0.0.108(C432E4R1P9)";

    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    /** The intent a tap on the model's firmware row starts. */
    private static Intent tapRow(String model, String versionId) throws Exception {
        FirmwareViewActivity list = Robolectric.buildActivity(FirmwareViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FirmwareViewActivity.class)
                        .putExtra(FirmwareViewActivity.EXTRA_MODEL, model)).setup().get();
        final RecyclerView rows = list.findViewById(R.id.firmware_view_recyclerview);
        // The rows come from an asynchronous load, so the lookup is polled before it is used.
        waitUntil(() -> findByText(rows, versionId) != null);
        View row = findByText(rows, versionId);
        // findByText returns the inner text view; climbing to the RecyclerView's direct child
        // reaches the item view that handles the click.
        while (row.getParent() != rows)
            row = (View) row.getParent();
        row.performClick();
        // Robolectric records the started intent instead of launching the activity.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(FirmwareInfoActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static FirmwareInfoActivity open(Intent intent) {
        return Robolectric.buildActivity(FirmwareInfoActivity.class, intent).setup().get();
    }

    /** The screen of ALP-L29's version, once its check and file list are done. */
    private static FirmwareInfoActivity loaded(String versionId) throws Exception {
        FirmwareInfoActivity activity = open(tapRow("ALP-L29", versionId));
        // Right after setup the latest dialog is the loading one; keeping the reference makes the
        // wait follow that dialog even if another opens.
        final Dialog loading = latestDialog();
        waitUntil(() -> !loading.isShowing());
        return activity;
    }

    private static AlertDialog tapDownload(FirmwareInfoActivity activity) {
        activity.findViewById(R.id.firmware_info_download_button).performClick();
        // Runs the work posted to the main looper, so the download dialog exists before
        // latestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) latestDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        // Reads the adapter, not the views, so every entry is listed.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            items.add(dialog.getListView().getAdapter().getItem(i).toString());
        return items;
    }

    private static void choose(AlertDialog dialog, int... positions) {
        ListView list = dialog.getListView();
        // In a multi-choice list each performItemClick toggles a row, so a repeated position would
        // uncheck it; getChildAt needs the row laid out, which the tall screen gives.
        for (int position : positions)
            list.performItemClick(list.getChildAt(position), position, position);
    }

    private static String message(Dialog dialog) {
        TextView view = dialog.findViewById(R.id.custom_alert_dialog_message);
        // Falls back to the platform AlertDialog's message view; null when neither view exists.
        view = view != null ? view : dialog.findViewById(android.R.id.message);
        return view == null ? null : view.getText().toString();
    }

    private static void awaitMessage(String expected) throws Exception {
        // Keeps polling while a different dialog is on top or the text differs.
        waitUntil(() -> latestDialog().isShowing() && expected.equals(message(latestDialog())));
    }


    @Test
    public void headerAndFileListOfTheTappedFirmware() throws Exception {
        FirmwareInfoActivity activity = loaded("150733");
        String header = ((TextView) activity.findViewById(R.id.firmware_info_changelog_button)).getText().toString();
        assertTrue(header, header.startsWith(APPROVED + " FullOTA-MF-PV\n2018-12-03 "));
        assertTrue(header, header.matches("(?s).* \\d+[MG]B"));
        assertTrue(activity.findViewById(R.id.firmware_info_download_button).isEnabled());

        assertEquals(Arrays.asList(" update.zip", "hw/eu update.zip", "hw/ru update.zip"), items(tapDownload(activity)));
    }

    @Test
    public void pauseUnregistersTheDownloadReceiver() throws Exception {
        ActivityController<FirmwareInfoActivity> screen = Robolectric.buildActivity(FirmwareInfoActivity.class, tapRow("ALP-L29", "150733")).setup();
        screen.pause().resume();
        Intent download = new Intent("com.zenveza.gmanrainy.huaweifirmwarefinder.service.DownloadService.SYSTEM_DOWNLOAD");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(download).size());
    }

    @Test
    public void deletedFirmwareAlertsAndCloses() throws Exception {
        FirmwareInfoActivity activity = open(tapRow("BLA-L29", "144810"));
        awaitMessage(activity.getString(R.string.fw_deleted));
        assertFalse(activity.findViewById(R.id.firmware_info_download_button).isEnabled());
        tapInDialog(activity.getString(R.string.ok));
        assertTrue(activity.isFinishing());
    }


    @Test
    public void chosenFilesDownloadWholeAndANewScreenShowsTheProgress() throws Exception {
        FirmwareInfoActivity activity = loaded("150733");
        AlertDialog dialog = tapDownload(activity);
        choose(dialog, 0, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final ProgressBar bar = activity.findViewById(R.id.firmware_info_download_progressbar);
        waitUntil(() -> bar.getProgress() == 100);

        // The package folder is the file list link with "filelist.xml" removed.
        String folder = activity.getIntent().getStringExtra("FIRMWARE_FILELIST_LINK").replace("filelist.xml", "");
        List<byte[]> served = new ArrayList<>();
        for (String link : new String[]{folder + "update.zip", folder + "hw/eu/update.zip"})
            served.add(bytes(new URL(link).openStream()));
        List<byte[]> written = new ArrayList<>();
        addFiles(FirmwareDownloadHelper.getDownloadLocation(150733), written);
        assertEquals(served.size(), written.size());
        for (byte[] data : served)
            assertTrue(written.stream().anyMatch(file -> Arrays.equals(file, data)));

        // A new screen from the same intent must show 100 at once, without downloading again.
        FirmwareInfoActivity second = open(activity.getIntent());
        assertEquals(100, ((ProgressBar) second.findViewById(R.id.firmware_info_download_progressbar)).getProgress());
    }

    @Test
    public void failedFilesAddNoProgress() throws Exception {
        FirmwareInfoActivity activity = loaded("135843");
        AlertDialog dialog = tapDownload(activity);
        choose(dialog, 0, 1);
        // The host goes away after the dialog's list was built, so only the downloads fail; the
        // sleep lets the background attempts end before the looper is idled.
        stubs.StubServer.setAvailable("update.hicloud.com", false);
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Thread.sleep(2000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, ((ProgressBar) activity.findViewById(R.id.firmware_info_download_progressbar)).getProgress());
        } finally {
            stubs.StubServer.setAvailable("update.hicloud.com", true);
        }
    }

    @Test
    public void shareSendsTheChosenLinks() throws Exception {
        FirmwareInfoActivity activity = loaded("150733");
        AlertDialog dialog = tapDownload(activity);
        // Positions 0 and 2 pick the root and hw/ru packages; the neutral button shares them, one
        // link per line with a trailing newline.
        choose(dialog, 0, 2);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String folder = activity.getIntent().getStringExtra("FIRMWARE_FILELIST_LINK").replace("filelist.xml", "");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(folder + "update.zip\n" + folder + "hw/ru/update.zip\n", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void currentRegionSettingListsOnlyThisRegionsPackages() throws Exception {
        // without getprop the vendor country is "/": no region package is this device's
        Utils.prefWrite(RuntimeEnvironment.getApplication(), "show_packages_current_region", true);
        FirmwareInfoActivity activity = loaded("150733");
        // With the filter on, only the root package, which belongs to no region, is left.
        assertEquals(Arrays.asList(" update.zip"), items(tapDownload(activity)));
    }


    private static void checkAccess(FirmwareInfoActivity activity, boolean withImei) {
        activity.findViewById(R.id.firmware_info_check_firmware_access_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View button = findByText(latestDialog().getWindow().getDecorView(), activity.getString(R.string.with_imei));
        // A click asks with the IMEI; a long click on the same button asks without it.
        if (withImei)
            button.performClick();
        else
            button.performLongClick();
    }

    @Test
    public void withoutImeiApprovedShowsTheVersionElseNotApproved() throws Exception {
        int imeis = stubs.StubServer.records("imei").size();
        FirmwareInfoActivity activity = loaded("150733");
        checkAccess(activity, false);
        awaitMessage("Approved. Version: " + APPROVED);

        activity = loaded("142201");
        checkAccess(activity, false);
        awaitMessage(activity.getString(R.string.not_approved));
        assertEquals(imeis, stubs.StubServer.records("imei").size());
    }

    @Test
    public void withImeiAsksThePermissionThenSendsTheImei() throws Exception {
        FirmwareInfoActivity activity = loaded("150733");
        checkAccess(activity, true);
        // The request is made asynchronously, so the test waits until it is recorded.
        waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // Robolectric does not answer the request, so the granted result is delivered by hand
        // after the permission and device id are set.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});

        awaitMessage(activity.getString(R.string.approved) + APPROVED);
        // The stub records each IMEI check as "versionId|imei".
        assertTrue(stubs.StubServer.records("imei").contains("150733|356938035643809"));
    }

    @Test
    public void appsOwnServerAnswersWhenTheAuthoriseServiceIsAway() throws Exception {
        FirmwareInfoActivity activity = loaded("150733");
        stubs.StubServer.setAvailable("query.hicloud.com", false);
        try {
            checkAccess(activity, false);
            awaitMessage(activity.getString(R.string.approved) + APPROVED);
        } finally {
            stubs.StubServer.setAvailable("query.hicloud.com", true);
        }
    }

    @Test
    public void errorAlertWhenNeitherServerAnswers() throws Exception {
        FirmwareInfoActivity activity = loaded("150733");
        stubs.StubServer.setAvailable("query.hicloud.com", false);
        stubs.StubServer.setAvailable("server.example", false);
        try {
            checkAccess(activity, false);
            awaitMessage(activity.getString(R.string.server_error));
        } finally {
            stubs.StubServer.setAvailable("server.example", true);
            stubs.StubServer.setAvailable("query.hicloud.com", true);
        }
    }

    private static void addFiles(File dir, List<byte[]> contents) throws Exception {
        // Walks subfolders recursively, since region packages are saved below the download folder.
        for (File child : dir.listFiles())
            if (child.isDirectory())
                addFiles(child, contents);
            else
                contents.add(Files.readAllBytes(child.toPath()));
    }
}
