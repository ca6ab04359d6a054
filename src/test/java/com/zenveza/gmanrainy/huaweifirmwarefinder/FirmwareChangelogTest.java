/*
 * A single Robolectric test of the changelog path. The changelog button on the FirmwareInfo screen
 * starts FirmwareChangelog, which fills its text from StubServer asynchronously with the features
 * joined by tabs. A long press on that text copies it to the clipboard and shows a toast.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareChangelogTest {

    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    @Test
    public void changelogButtonListsTheFeaturesAndALongPressCopiesThem() throws Exception {
        FirmwareInfo info = FirmwareInfoTest.open(FirmwareInfoTest.link("G2116/g1699/v135843"), 1);
        info.findViewById(R.id.firmware_info_changelog_button).performClick();
        // The intent captured here is reused to build the activity, so the extras FirmwareInfo put
        // in it reach FirmwareChangelog.
        Intent intent = shadowOf(info).getNextStartedActivity();
        assertEquals(FirmwareChangelog.class.getName(), intent.getComponent().getClassName());

        final FirmwareChangelog changelog = Robolectric.buildActivity(FirmwareChangelog.class, intent).setup().get();
        assertEquals("Firmware", ((TextView) changelog.findViewById(R.id.firmware_changelog_view_model)).getText().toString());
        final TextView text = changelog.findViewById(R.id.firmware_changelog_view_changelog);
        // Holds the English and then the Russian features, each followed by a tab, the last one
        // included.
        final String features = "Optimizes system stability.\tIntegrates the latest security patches.\t"
                + "Улучшена стабильность системы.\tДобавлены последние патчи безопасности.\t";
        waitUntil(() -> features.equals(text.getText().toString()));

        text.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) changelog.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is read right after the long click with no wait; only the toast is waited
        // for.
        assertEquals(features, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitUntil(() -> changelog.getString(R.string.changelog_copied).equals(ShadowToast.getTextOfLatestToast()));
    }
}
