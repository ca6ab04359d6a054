package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport;
import com.zenveza.gmanrainy.huaweifirmwarefinder.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The firmware screen's share menu sends the changelog link or the file list link. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareInfoActivityShareTest {
    private static final String FOLDER = "http://update.hicloud.com/TDS/data/files/p3/s15/G2116/g1699/v135843/f1/full/";

    @BeforeClass
    public static void servers() {
        stubs.StubServer.ensureStarted();
    }

    @Test
    public void shareMenuSendsChangelogAndFileListLinks() throws Exception {
        // ALP-L29, versionId 135843 of stubs/data/firmwares.txt, as a row of the list opens it
        FirmwareInfoActivity activity = AppTestSupport.openFirmwareInfo("G2116/g1699", 135843, "ALP-L29 8.0.0.143(C432)", "FullOTA-MF");

        // the action bar's overflow menu, as the user opens it
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        menu.performIdentifierAction(R.id.action_share_changeloog, 0);
        assertShared(activity, FOLDER + "changelog.xml");
        menu.performIdentifierAction(R.id.action_share_filelist, 0);
        assertShared(activity, FOLDER + "filelist.xml");
    }

    private static void assertShared(FirmwareInfoActivity activity, String link) {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
