package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.activity.FirmwareInfoActivity;
import com.zenveza.gmanrainy.huaweifirmwarefinder.activity.MainActivity;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Waits for the app's worker threads and finds what a user would tap. */
public final class AppTestSupport {
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            Thread.sleep(20);
        }
    }

    /** All the stream's bytes; closes it. */
    public static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The first view under root that shows the text, or null. */
    public static View findByText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Taps the view showing the text in the latest dialog. */
    public static void tapInDialog(String text) {
        View view = findByText(latestDialog().getWindow().getDecorView(), text);
        if (view == null)
            fail("no \"" + text + "\" in the dialog");
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Chooses the language (its index in the settings), starts the launcher activity, picks the
     * drawer item and gives the intent it starts.
     */
    public static Intent openFromMainDrawer(String language, int itemId) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Utils.prefWrite(RuntimeEnvironment.getApplication(), "pref_attention_is_read", true);
        Utils.prefWrite(RuntimeEnvironment.getApplication(), "language", language);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View models = main.findViewById(R.id.content_main_recyclerview);
        waitUntil(() -> models.getVisibility() == View.VISIBLE);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * FirmwareInfoActivity as FirmwaresAdapter starts it for a firmware of the stand-in (group:
     * the "Gnnnn/gnnnn" part of its folder), once its changelog check is done.
     */
    public static FirmwareInfoActivity openFirmwareInfo(String group, int versionId, String name, String type) throws Exception {
        String folder = "http://update.hicloud.com/TDS/data/files/p3/s15/" + group + "/v" + versionId + "/f1/full/";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirmwareInfoActivity.class).putExtra("FIRMWARE_INDEX", 0L)
                .putExtra("FIRMWARE_NAME", name).putExtra("FIRMWARE_TYPE", type)
                .putExtra("FIRMWARE_FULL_SIZE", 200000L).putExtra("FIRMWARE_DATE", "2018-05-14")
                .putExtra("FIRMWARE_CHANGELOG_LINK", folder + "changelog.xml")
                .putExtra("FIRMWARE_FILELIST_LINK", folder + "filelist.xml").putExtra("FIRMWARE_VERSION_ID", versionId);
        FirmwareInfoActivity activity = Robolectric.buildActivity(FirmwareInfoActivity.class, intent).setup().get();
        final Dialog loading = latestDialog();
        waitUntil(() -> !loading.isShowing());
        return activity;
    }
}
