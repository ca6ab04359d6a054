package com.zenveza.gmanrainy.huaweifirmwarefinder.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport;
import com.zenveza.gmanrainy.huaweifirmwarefinder.R;
import com.zenveza.gmanrainy.huaweifirmwarefinder.proxyserver.ProxyHolder;
import com.zenveza.gmanrainy.huaweifirmwarefinder.service.OnCloseService;
import com.zenveza.gmanrainy.huaweifirmwarefinder.service.VPNService;
import com.zenveza.gmanrainy.huaweifirmwarefinder.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.StubServer;

import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.bytes;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.latestDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.tapInDialog;
import static com.zenveza.gmanrainy.huaweifirmwarefinder.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app proxy, OnCloseService and the DNS method, from FirmwareInfoActivity's buttons. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareInfoActivityProxyTest {
    /**
     * Folder of the firmware openA opens; the checked answer's url and the registered changelog
     * link are both built from it.
     */
    private static final String FOLDER_A = "http://update.hicloud.com/TDS/data/files/p3/s15/G2116/g1699/v135843/f1/";
    private static final String NAME_A = "ALP-L29 8.0.0.143(C432)";
    /**
     * Two names in one string; the second-firmware test opens it first so the later start has to
     * replace a running proxy's settings.
     */
    private static final String NAME_PV = "ALP-L29 9.0.0.108(C432E4R1P9),ALP-L29C 9.0.0.108(C432E4R1P9)";

    /**
     * Robolectric gives each test a fresh application, so preferences and notifications start
     * empty.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in freePortAndReceiver and read by proxy(), the attention-alert check and assertStopped.
     */
    private int port;

    @BeforeClass
    public static void servers() {
        StubServer.ensureStarted();
    }

    @Before
    public void freePortAndReceiver() throws Exception {
        // Port 0 lets the OS pick an unused port; the socket closes at the end of the block so the
        // proxy can bind the same number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Utils.prefWrite(app, "pref_inapp_port", String.valueOf(port));
        // the stop receiver is registered once a process; each test has an application of its own
        Field receiver = ProxyHolder.ProxyNotification.class.getDeclaredField("proxyReceiver");
        receiver.setAccessible(true);
        // A null target sets the static field; the next start then registers the receiver with
        // this test's application, so the notification's stop action reaches it.
        receiver.set(null, null);
    }

    @After
    public void stopProxy() {
        ProxyHolder.stopProxyServer();
    }

    @Test
    public void inAppProxyAnswersUpdaterCheckWithChosenFirmware() throws Exception {
        startProxy(openA(), NAME_A);

        JSONObject emui8 = new JSONObject(check("EmotionUI_8.0.0"));
        JSONObject emui4 = new JSONObject(check("EmotionUI_4.1"));
        for (JSONObject answer : new JSONObject[]{emui8, emui4}) {
            JSONObject firmware = answer.getJSONArray("components").getJSONObject(0);
            assertEquals(NAME_A, firmware.getString("name"));
            assertEquals("135843", firmware.getString("versionID"));
            assertEquals(FOLDER_A, firmware.getString("url"));
        }
        assertEquals("1", emui8.getString("checkEnd"));
        assertFalse(emui4.has("checkEnd"));

        // other traffic passes through
        String models = "http://ff-server.example/projects/hwff/models.list";
        // The models list read directly and through the proxy must match, showing requests other
        // than the check are forwarded.
        assertEquals(read(new URL(models).openStream()), viaProxy(models, null)[1]);
        // The stub's 404 for a missing path must reach the client as 404.
        assertEquals("404", viaProxy("http://server.example/nothing-here", null)[0]);
        // packages arrive byte for byte
        for (String pack : new String[]{FOLDER_A + "full/update.zip", FOLDER_A + "full/hw/eu/update.zip"}) {
            byte[] served = bytes(new URL(pack).openStream());
            // Each package is read once directly and once through the proxy, and the two byte
            // arrays must be equal.
            assertArrayEquals(served, bytes(new URL(pack).openConnection(proxy()).getInputStream()));
        }
    }

    @Test
    public void secondFirmwareUpdatesTheRunningProxy() throws Exception {
        startProxy(open("G2251/g1699", 150733, NAME_PV, "FullOTA-MF-PV"), NAME_PV);
        startProxy(openA(), NAME_A);

        assertEquals(app.getString(R.string.proxy_server_settings_updated), ShadowToast.getTextOfLatestToast());
        JSONObject firmware = new JSONObject(check("EmotionUI_8.0.0")).getJSONArray("components").getJSONObject(0);
        assertEquals(NAME_A, firmware.getString("name"));
        assertEquals("135843", firmware.getString("versionID"));
        assertEquals("0", firmware.getString("pointVersion"));
    }

    @Test
    public void notificationStopActionStopsTheProxy() throws Exception {
        startProxy(openA(), NAME_A);
        // Fires the PendingIntent of the first notification's first action; the stop runs
        // asynchronously, so waitUntil polls until proxyServer is null.
        shadowOf(notifications()).getAllNotifications().get(0).actions[0].actionIntent.send();
        waitUntil(() -> ProxyHolder.proxyServer == null);
        assertStopped();
    }

    @Test
    public void taskRemovalStopsTheProxy() throws Exception {
        startProxy(openA(), NAME_A);
        // Calls onTaskRemoved directly on a created service; assertStopped checks right after it,
        // so the stop must have happened within this call.
        Robolectric.buildService(OnCloseService.class).create().get().onTaskRemoved(new Intent());
        assertStopped();
    }

    @Test
    public void manualDnsMethodRegistersAndCopiesDnsAddress() throws Exception {
        Activity activity = openA();
        selectDnsMethod(activity, R.string.manual_method);

        tapInDialog(app.getString(R.string.copy_dns_address_button));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("203.0.113.39", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tapInDialog(app.getString(R.string.register_update_button));
        assertRegistered();
        String shown = ((TextView) latestDialog().findViewById(R.id.custom_alert_dialog_message)).getText().toString();
        // Formatting with an empty second argument gives the text before the code, so what follows
        // the prefix must be exactly the eight characters, e.g. "…3FA09C1B".
        String prefix = app.getString(R.string.you_register_fw, NAME_A, "");
        assertTrue(shown, shown.startsWith(prefix) && shown.substring(prefix.length()).matches("[0-9A-F]{8}"));
    }

    @Test
    public void autoDnsMethodRegistersThenStartsVpnAfterConsent() throws Exception {
        Activity activity = openA();
        selectDnsMethod(activity, R.string.auto_method);
        tapInDialog(app.getString(R.string.run_vpn_service));
        assertRegistered();
        // VpnService.prepare asks the user first (Robolectric's default answer)
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(VPNService.class.getName(), service.getComponent().getClassName());
        assertEquals("start_vpn_updater", service.getAction());
    }

    private FirmwareInfoActivity open(String group, int versionId, String name, String type) throws Exception {
        return AppTestSupport.openFirmwareInfo(group, versionId, name, type);
    }

    private FirmwareInfoActivity openA() throws Exception {
        // Group G2116/g1699 and version id 135843 are the path segments of FOLDER_A.
        return open("G2116/g1699", 135843, NAME_A, "FullOTA-MF");
    }

    /** Taps the in-app proxy button, OK on the attention; waits for the notification naming the firmware. */
    private void startProxy(Activity activity, final String name) throws Exception {
        activity.findViewById(R.id.send_firmware_in_app_proxy_button).performClick();
        tapInDialog(app.getString(R.string.ok));
        String alert = ((TextView) latestDialog().findViewById(R.id.custom_alert_dialog_message)).getText().toString();
        // The attention alert must name the port written in freePortAndReceiver, showing the proxy
        // takes its port from the preference.
        assertTrue(alert, alert.contains(String.valueOf(port)));
        // Checks only the first notification, so after a second start this waits until that
        // notification's text names the new firmware.
        waitUntil(() -> {
            List<Notification> shown = shadowOf(notifications()).getAllNotifications();
            return !shown.isEmpty() && shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(name);
        });
    }

    private void assertStopped() throws Exception {
        // Checked without waiting: the null field and the empty notification list must already
        // hold when the stop call returns.
        assertNull(ProxyHolder.proxyServer);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // the port is free once the accepting thread has left accept()
        waitUntil(() -> {
            // A successful bind is closed at once by try-with-resources, so the probe does not
            // keep the port.
            try (ServerSocket again = new ServerSocket(port)) {
                return true;
            } catch (BindException e) {
                return false;
            }
        });
    }

    private void selectDnsMethod(Activity activity, int method) {
        // Register button, OK on its attention dialog, then the chosen method's item in the
        // chooser.
        activity.findViewById(R.id.firmware_info_register_for_update_button).performClick();
        tapInDialog(app.getString(R.string.ok));
        tapInDialog(app.getString(method));
    }

    private void assertRegistered() throws IOException {
        // The last "register" record must be "ip|changelog link|update", where ip is what the
        // stub's user-ip page returns to this client; only the last entry is compared, so
        // registrations by earlier tests do not matter.
        List<String> registered = StubServer.records("register");
        String ip = read(new URL("http://server.example/projects/hwff/info/ff_get_user_ip.php").openStream());
        assertEquals(ip + "|" + FOLDER_A + "full/changelog.xml|update", registered.get(registered.size() - 1));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The phone's updater asking the check service through the proxy; the answer's length must fit. */
    private String check(String saleinfo) throws IOException {
        String[] answer = viaProxy("http://query.hicloud.com/sp_ard_common/v2/Check.action?latest=true",
                "{\"rules\":{\"saleinfo\":\"" + saleinfo + "\",\"PackageType\":\"full\"}}");
        // Content-Length must equal the UTF-8 byte count, not the char count: a body with one
        // two-byte character and 99 ASCII ones needs 101.
        assertEquals(answer[2], String.valueOf(answer[1].getBytes(StandardCharsets.UTF_8).length));
        return answer[1];
    }

    /** {status code, body, Content-Length} of the request with the proxy as the HTTP proxy. */
    private String[] viaProxy(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy());
        try {
            // A 15-second read timeout makes a hung proxy fail the test instead of blocking it.
            connection.setReadTimeout(15000);
            if (body != null) {
                // Writing a body with doOutput set turns the request into a POST.
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above getInputStream throws, so the body comes from the error
            // stream, e.g. the stub's 404 page.
            String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            return new String[]{String.valueOf(code), text, connection.getHeaderField("Content-Length")};
        } finally {
            connection.disconnect();
        }
    }

    private Proxy proxy() {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
    }

    private static String read(InputStream in) throws IOException {
        // Decoded as UTF-8, the same charset check() uses to count bytes.
        return new String(bytes(in), StandardCharsets.UTF_8);
    }
}
