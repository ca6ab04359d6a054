/*
 * Covers the main screen's first start and its model list. On first start an attention dialog must
 * be accepted once; accepting it requests storage permission and starts OnCloseService, while
 * cancelling finishes the activity. The list is built from system properties, and a tap on that
 * model opens FirmwareViewActivity with the firmwares of its region. Each test builds MainActivity
 * with setup and reads results through shadows, preferences and latestDialog.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.service.OnCloseService;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.findByText;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.latestDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.tapInDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartAsksAttentionOnceAndStartsOnCloseService() {
        // No preference is written beforehand, so this is a first start and the attention dialog
        // opens.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(latestDialog().isShowing());
        tapInDialog(activity.getString(R.string.ok));
        assertFalse(latestDialog().isShowing());
        assertTrue(Utils.prefReadBoolean(activity, "pref_attention_is_read", false));
        // Accepting the attention both requests the external storage permission and starts
        // OnCloseService.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].contains("EXTERNAL_STORAGE"));
        assertEquals(OnCloseService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        android.app.Dialog first = latestDialog();
        // A second start finds the stored flag and opens no new dialog, so the latest dialog is
        // still the first one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(first, latestDialog());
    }

    @Test
    public void cancelOnAttentionClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cancel finishes the activity without writing the flag.
        tapInDialog(activity.getString(R.string.cancel));
        assertTrue(activity.isFinishing());
        assertFalse(Utils.prefReadBoolean(activity, "pref_attention_is_read", false));
    }

    @Test
    public void listShowsModelFromSystemPropertiesSeparatorAndAddButton() throws Exception {
        // With the model, CustCVersion and display id set, the model is known without the server.
        // The first row joins model and region as ALP-L29C432.
        ShadowSystemProperties.override("ro.product.model", "ALP-L29");
        ShadowSystemProperties.override("ro.product.CustCVersion", "C432");
        ShadowSystemProperties.override("ro.build.display.id", "ALP-L29 8.0.0.151(C432)");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.content_main_recyclerview);

        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
        // The loading view is hidden once the list is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.reciving_data_content).getVisibility());
        assertEquals("ALP-L29C432", ((TextView) list.getChildAt(0)).getText().toString());
        // Child 1 is the separator between the current model and the add button.
        assertNotEquals(null, list.getChildAt(1));
        assertTrue(list.getChildAt(2).findViewById(R.id.add_model_button) != null);
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void propertyModelOpensTheFirmwaresOfItsRegion() throws Exception {
        // Only this test in the class needs the server, so it starts it here rather than in a
        // class-level setup.
        stubs.StubServer.ensureStarted();
        Utils.prefWrite(RuntimeEnvironment.getApplication(), "pref_attention_is_read", true);
        ShadowSystemProperties.override("ro.product.model", "BLA-L29");
        ShadowSystemProperties.override("ro.product.CustCVersion", "C432");
        ShadowSystemProperties.override("ro.build.display.id", "BLA-L29 8.0.0.137(C432)");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView models = activity.findViewById(R.id.content_main_recyclerview);
        waitUntil(() -> models.getChildCount() == 3);
        models.getChildAt(0).performClick();

        // Robolectric does not launch the next activity itself, so the recorded intent is used to
        // build FirmwareViewActivity.
        FirmwareViewActivity firmwares = Robolectric.buildActivity(FirmwareViewActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        final RecyclerView rows = firmwares.findViewById(R.id.firmware_view_recyclerview);
        // Waits for one firmware number to appear before counting, because rows fill
        // asynchronously.
        waitUntil(() -> findByText(rows, "136120") != null);
        assertEquals(3, rows.getChildCount()); // the header and the two C432 firmwares
        assertNotNull(findByText(rows, "144810"));
    }
}
