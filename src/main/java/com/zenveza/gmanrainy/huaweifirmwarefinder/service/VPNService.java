/*
 * Builds a VPN interface whose only route is a single DNS server, so the device's DNS lookups go
 * to that address and all other traffic keeps its normal path. An intent with action
 * start_vpn_updater rebuilds the interface. The resulting descriptor is kept in vpnInterface until
 * the next start or onDestroy closes it.
 */
package com.zenveza.gmanrainy.huaweifirmwarefinder.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.zenveza.gmanrainy.huaweifirmwarefinder.R;

import java.io.IOException;
import java.net.InetAddress;

public class VPNService extends VpnService {
    private final String TAG = "VPNService";
    // the same DNS address the manual DNS method tells the user to copy
    private static final String DNS_ADDRESS = "203.0.113.39";
    private ParcelFileDescriptor vpnInterface;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "start_vpn_updater".equals(intent.getAction())) {
            startVpnUpdater();
        }
        return START_NOT_STICKY;
    }

    private void startVpnUpdater() {
        try {
            // The previous interface is closed first, so repeated starts never leave an old
            // descriptor open alongside the new one.
            closeVpnInterface();
            // the InetAddress forms: the String ones parse through a call only Android's runtime has
            InetAddress dns = InetAddress.getByName(DNS_ADDRESS);
            vpnInterface = new Builder()
                    .addAddress(InetAddress.getByName("10.0.0.2"), 32)
                    .addDnsServer(dns)
                    .addRoute(dns, 32)
                    .setSession(getString(R.string.vpn_session_name))
                    .establish();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void closeVpnInterface() {
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            vpnInterface = null;
        }
    }

    @Override
    public void onDestroy() {
        closeVpnInterface();
        super.onDestroy();
    }
}
