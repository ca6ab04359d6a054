/*
 * Opens FirmwareViewActivity with a model extra and reads its RecyclerView after the stub server's
 * list has loaded; child 0 is the logo header and the firmware rows follow. texts flattens a row
 * into its text views' strings, each followed by "|", so assertions can match the fields in their
 * order. Preferences switch between big and simple rows and keep only full packages; the alert
 * tests cover a model without firmware, an unreachable host and a screen that was left before the
 * answer. The tall h2000dp screen lets every row be laid out as a child.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.latestDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.tapInDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The firmware list of a model. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FirmwareViewActivityTest {

    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    private static FirmwareViewActivity open(String model) {
        return Robolectric.buildActivity(FirmwareViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FirmwareViewActivity.class)
                        .putExtra(FirmwareViewActivity.EXTRA_MODEL, model)).setup().get();
    }

    /** The rows under the logo header, once the list is loaded; each row's text views joined. */
    private static List<String> rows(FirmwareViewActivity activity, int count) throws Exception {
        final RecyclerView list = activity.findViewById(R.id.firmware_view_recyclerview);
        // Waits for exactly count rows plus the header, so a list longer than expected keeps
        // polling until the wait gives up.
        waitUntil(() -> list.getChildCount() == count + 1);
        List<String> rows = new ArrayList<>();
        for (int i = 1; i <= count; i++)
            rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    private static String texts(View view) {
        // A row whose text views hold "A" and "B" gives "A|B|"; other non-group views give "".
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        String text = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text += texts(((ViewGroup) view).getChildAt(i));
        return text;
    }

    @Test
    public void showsTheModelsFirmwaresInBigRows() throws Exception {
        // The third row's two firmware names are shown one per line.
        List<String> rows = rows(open("ALP-L29"), 3);
        assertTrue(rows.get(0), rows.get(0).startsWith("ALP-L29 8.0.0.143(C432)|FullOTA-MF|"));
        assertTrue(rows.get(0), rows.get(0).contains("|2018-05-14|135843|"));
        assertTrue(rows.get(1), rows.get(1).contains("|142201|"));
        assertTrue(rows.get(2), rows.get(2).startsWith("ALP-L29 9.0.0.108(C432E4R1P9)\nALP-L29C 9.0.0.108(C432E4R1P9)|FullOTA-MF-PV|"));
    }

    @Test
    public void simpleListSettingGivesSmallRows() throws Exception {
        // Simple rows put type, date, size and ID on one line separated by middle dots; the
        // parentheses in the name are escaped for the regex.
        Utils.prefWrite(RuntimeEnvironment.getApplication(), "pref_use_simple_firmware_list", true);
        List<String> rows = rows(open("EML-L29"), 2);
        assertTrue(rows.get(0), rows.get(0).matches("EML-L29 9.0.0.160\\(C432E2R1P5\\)\\|FullOTA-MF · 2018-12-10 · \\d+[MG]B · ID 151002\\|"));
        assertTrue(rows.get(1), rows.get(1).matches("EML-L29 9.0.0.168\\(C432E2R1P5\\)\\|OTA-MF · 2019-01-15 · \\d+[MG]B · ID 153577\\|"));
    }

    @Test
    public void fullOtaSettingKeepsFullPackagesOnly() throws Exception {
        // Of ALP-L29's three firmwares, 142201 is dropped, leaving 135843 and 150733.
        Utils.prefWrite(RuntimeEnvironment.getApplication(), "pref_show_fullota", true);
        List<String> rows = rows(open("ALP-L29"), 2);
        assertTrue(rows.get(0), rows.get(0).contains("|135843|"));
        assertTrue(rows.get(1), rows.get(1).contains("|150733|"));
    }

    /** The list's alert says the message; its OK closes the screen. */
    private static void alertsThenCloses(String model, int message) throws Exception {
        FirmwareViewActivity activity = open(model);
        // The list loads asynchronously, so the alert is awaited before its text is read.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(activity.getString(message),
                ((TextView) latestDialog().findViewById(R.id.custom_alert_dialog_message)).getText().toString());
        tapInDialog(activity.getString(R.string.ok));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void modelWithoutFirmwaresAlertsThenCloses() throws Exception {
        alertsThenCloses("ALP-L09", R.string.we_dont_have_firmwares);
    }

    @Test
    public void noAlertOnceTheScreenIsLeft() throws Exception {
        // Created but never resumed, then finished at once; ALP-L09 would otherwise raise the
        // no-firmware alert.
        Robolectric.buildActivity(FirmwareViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), FirmwareViewActivity.class)
                .putExtra(FirmwareViewActivity.EXTRA_MODEL, "ALP-L09")).create().get().finish();
        // The sleep lets the load answer arrive; idling then runs any posted alert, which must not
        // appear for a finished screen.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestDialog());
    }

    @Test
    public void unreachableServerAlertsThenCloses() throws Exception {
        // The firmware host going away must raise the connection alert; it is turned back on in
        // finally.
        stubs.StubServer.setAvailable("firmware-host.example", false);
        try {
            alertsThenCloses("ALP-L29", R.string.cant_have_connect);
        } finally {
            stubs.StubServer.setAvailable("firmware-host.example", true);
        }
    }
}
