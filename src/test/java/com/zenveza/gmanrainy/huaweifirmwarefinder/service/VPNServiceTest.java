package com.zenveza.gmanrainy.huaweifirmwarefinder.service;

import android.content.Context;
import android.content.Intent;
import android.net.IVpnManager;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The updater VPN, established through the host's VPN service. */
@RunWith(RobolectricTestRunner.class)
public class VPNServiceTest {

    @Test
    public void startVpnUpdaterEstablishesVpnWithTheDnsAddressAndDestroyClosesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final VpnConfig[] established = new VpnConfig[1];
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        final boolean[] closed = {false};
        final ParcelFileDescriptor tun = new ParcelFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // the host's VPN service: keeps the configuration it is asked to establish, hands out tun
        IVpnManager vpnManager = (IVpnManager) Proxy.newProxyInstance(IVpnManager.class.getClassLoader(),
                new Class<?>[]{IVpnManager.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("establishVpn"))
                        return null;
                    established[0] = (VpnConfig) args[0];
                    return tun;
                });
        ShadowServiceManager.addBinderService("vpn_management", IVpnManager.class, vpnManager);

        ServiceController<VPNService> controller = Robolectric.buildService(VPNService.class,
                new Intent(app, VPNService.class).setAction("start_vpn_updater")).create().startCommand(0, 1);

        // the address the manual DNS method copies (FirmwareInfoActivityProxyTest)
        assertEquals(Collections.singletonList("203.0.113.39"), established[0].dnsServers);
        assertEquals("10.0.0.2/32", established[0].addresses.get(0).toString());
        assertFalse(closed[0]);
        controller.destroy();
        assertTrue(closed[0]);
    }
}
