/*
 * Robolectric tests open the changelog from a firmware screen built by
 * AppTestSupport.openFirmwareInfo and check which language the text appears in, which depends on
 * the stored language preference. openChangelog first asserts the launch intent, that some text
 * loaded and that two languages are offered. Each test then checks the selected language and the
 * exact text.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport;
import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The changelog screen, from the firmware screen's changelog button. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareChangelogActivityTest {

    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    /** Opens ALP-L29's 150733 as a firmware row does, taps the changelog button, waits for the text. */
    private static FirmwareChangelogActivity openChangelog() throws Exception {
        // Passes the folder, id, comma-separated model names and firmware type as a firmware row
        // supplies them.
        FirmwareInfoActivity info = AppTestSupport.openFirmwareInfo("G2251/g1699", 150733,
                "ALP-L29 9.0.0.108(C432E4R1P9),ALP-L29C 9.0.0.108(C432E4R1P9)", "FullOTA-MF-PV");
        info.findViewById(R.id.firmware_info_changelog_button).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(FirmwareChangelogActivity.class.getName(), intent.getComponent().getClassName());

        FirmwareChangelogActivity activity = Robolectric.buildActivity(FirmwareChangelogActivity.class, intent).setup().get();
        final TextView text = activity.findViewById(R.id.firmware_chagelog_textview);
        // Returns once any text is shown, which is not necessarily the final language.
        waitUntil(() -> text.getText().length() > 0);
        Spinner languages = activity.findViewById(R.id.firmware_changelog_language_spinner);
        // Exactly two languages are offered, en first and ru second.
        assertEquals(2, languages.getCount());
        assertEquals("[en, ru]", "[" + languages.getItemAtPosition(0) + ", " + languages.getItemAtPosition(1) + "]");
        return activity;
    }

    private static String selected(FirmwareChangelogActivity activity) {
        return ((Spinner) activity.findViewById(R.id.firmware_changelog_language_spinner)).getSelectedItem().toString();
    }

    private static String text(FirmwareChangelogActivity activity) {
        return ((TextView) activity.findViewById(R.id.firmware_chagelog_textview)).getText().toString();
    }

    @Test
    public void showsTheChangelogInEnglishByDefault() throws Exception {
        FirmwareChangelogActivity activity = openChangelog();
        // With no language stored, en is selected and the English sections show, each title on its
        // own line followed by its description.
        assertEquals("en", selected(activity));
        assertEquals("System\nUpgrades the system to the new major version.\n"
                + "Battery\nOptimizes the power consumption in standby.\n", text(activity));
    }

    @Test
    public void russianLanguageSettingPicksTheRussianChangelog() throws Exception {
        // "1" is the value the settings screen stores for Russian.
        Utils.prefWrite(RuntimeEnvironment.getApplication(), "language", "1");
        FirmwareChangelogActivity activity = openChangelog();
        final TextView text = activity.findViewById(R.id.firmware_chagelog_textview);
        // openChangelog may return while English text is still shown, so this waits for the
        // Russian text before comparing.
        waitUntil(() -> text.getText().toString().startsWith("Система"));
        assertEquals("ru", selected(activity));
        assertEquals("Система\nСистема обновлена до новой основной версии.\n"
                + "Батарея\nСнижено энергопотребление в режиме ожидания.\n", text(activity));
    }
}
