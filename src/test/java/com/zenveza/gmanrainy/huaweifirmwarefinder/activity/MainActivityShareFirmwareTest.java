/*
 * Tests the drawer's share firmware flow. The activity fetches the public IP, records it on the
 * server as ip||sniffer, then starts VPNService with the action start_vpn_updater.
 * startVpnFromDrawer loads the main screen, fires the drawer item and taps "start VPN" in the
 * dialog it opens. startedVpnService scans the started services for VPNService. The second test
 * makes the server host unavailable and expects an error dialog, no new register record and no VPN
 * start.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.service.VPNService;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import stubs.StubServer;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.findByText;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.latestDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.tapInDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's share firmware item: it registers the public IP as a sniffer, then starts the VPN. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityShareFirmwareTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void servers() {
        StubServer.ensureStarted();
    }

    @Test
    public void shareFirmwareRegistersPublicIpAndStartsVpn() throws Exception {
        ShadowVpnService.setPrepareResult(null); // the user allowed the app's VPN before
        startVpnFromDrawer();

        // The last register record is the one this flow produced, because records accumulate
        // across tests.
        List<String> registered = StubServer.records("register");
        String ip;
        // Fetches the same IP endpoint the app uses, so the expected value is whatever the server
        // returns. With \A as delimiter, Scanner reads the whole body as one token.
        try (InputStream in = new URL("http://firmware-finder.example/projects/hwff/info/ff_get_user_ip.php").openStream()) {
            ip = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        assertEquals(ip + "||sniffer", registered.get(registered.size() - 1));
        Intent vpn = startedVpnService();
        assertEquals("start_vpn_updater", vpn.getAction());
    }

    @Test
    public void shareFirmwareWithoutPublicIpShowsSomethingWentWrong() throws Exception {
        // Counts the records first, since the other test may already have added one.
        int registered = StubServer.records("register").size();
        StubServer.setAvailable("firmware-finder.example", false);
        try {
            startVpnFromDrawer();
        } finally {
            StubServer.setAvailable("firmware-finder.example", true);
        }
        assertTrue(latestDialog().isShowing());
        assertTrue(findByText(latestDialog().getWindow().getDecorView(), "Something went wrong!") != null);
        assertEquals(registered, StubServer.records("register").size());
        assertNull(startedVpnService());
    }

    /** The main screen once loaded; drawer item "share firmware", then "start VPN". */
    private void startVpnFromDrawer() throws Exception {
        Utils.prefWrite(app, "pref_attention_is_read", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View list = activity.findViewById(R.id.content_main_recyclerview);
        // Waits only for visibility: the drawer item needs a loaded screen, not a particular row
        // count.
        waitUntil(() -> list.getVisibility() == View.VISIBLE);

        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.activity_main_drawer_share_firmware, 0);
        tapInDialog(activity.getString(R.string.start_vpn));
    }

    private Intent startedVpnService() {
        Intent started;
        // Drains the started services until one whose class is VPNService is found, skipping any
        // others. Returns null once none are left.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(VPNService.class.getName()))
                return started;
        }
        return null;
    }
}
