/*
 * Checks which model the main list shows first when the system properties yield none, so the app
 * must use Build.DISPLAY and ask the server. The @Before step overrides the properties, confirms
 * that Utils.detectDeviceModel returns null and marks the attention as read so no dialog blocks
 * loading. currentModel then sets Build.DISPLAY, starts MainActivity and reads the first row once
 * the list shows its three children. The three tests vary the display string and whether a network
 * is present.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.latestDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The current model from the server when the system properties name none. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityModelTest {

    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    @Before
    public void noModelInSystemProperties() {
        ShadowSystemProperties.override("ro.product.model", "unknown");
        ShadowSystemProperties.override("ro.product.CustCVersion", "C000");
        ShadowSystemProperties.override("ro.build.display.id", "");
        // Guards the premise: if these overrides still let a model be detected, the tests below
        // would never reach the server path.
        assertNull(Utils.detectDeviceModel());
        Utils.prefWrite(RuntimeEnvironment.getApplication(), "pref_attention_is_read", true);
    }

    /** Starts the main screen and returns the current model its list shows. */
    private String currentModel(String buildDisplay) throws Exception {
        // Build.DISPLAY is a static field rather than a system property, so it is set through
        // ReflectionHelpers before the activity reads it.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", buildDisplay);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.content_main_recyclerview);
        // The list stays hidden while data loads. It then holds three children: the current model,
        // a separator and the add button.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 3);
        return ((TextView) list.getChildAt(0)).getText().toString();
    }

    @Test
    public void serverFindsTheModelInTheBuildString() throws Exception {
        assertEquals("ALP-L29", currentModel("ALP-L29 8.0.0.143(C432)"));
    }

    @Test
    public void unknownToTheServerGivesTheBuildStringCutAtDash() throws Exception {
        // When the server does not know the model, the display string is cut at its first dash, so
        // XYZ-AL00 gives XYZ.
        assertEquals("XYZ", currentModel("XYZ-AL00 1.0.0.1(C00)"));
    }

    @Test
    public void noNetworkAlertsAndFallsBackToTheBuildString() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection. It then skips the server, cuts
        // ALP-L29 at the dash to ALP and shows the no_connection alert checked below.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertEquals("ALP", currentModel("ALP-L29 8.0.0.143(C432)"));
        Dialog alert = latestDialog();
        assertTrue(alert.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_connection),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }
}
