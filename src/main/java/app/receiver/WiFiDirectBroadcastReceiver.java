/*
 * This receiver forwards Wi-Fi Direct broadcasts to an aWiFi instance. A peers change asks the
 * manager for the peer list, which is delivered to that instance's peerListListener. A connection
 * change either requests connection info for its connectionListener or clears the static
 * aWiFi.connected flag. State changes and this-device changes are received but ignored.
 */
package app.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Objects;

import v.aWiFi;

/**
 * Forwards Wi-Fi Direct broadcasts to the aWiFi screen.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {
    public aWiFi wifi;
    public WifiP2pManager.Channel channel;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel, aWiFi wifi) {
        this.wifi = wifi;
        this.channel = channel;
        this.manager = manager;
    }

    /**
     * This constructor leaves wifi and manager null, so onReceive returns at once for every
     * broadcast.
     */
    public WiFiDirectBroadcastReceiver() {}

    public WifiP2pManager manager;

    @Override
    @SuppressLint("MissingPermission")
    public void onReceive(Context context, Intent intent) {
        if (wifi == null || manager == null) {
            return;
        }

        // An intent with no action throws NullPointerException here.
        switch (Objects.requireNonNull(intent.getAction())) {
            case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                break;
            case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                if (manager != null) {
                    // The peer list arrives later through the listener callback, not as a return
                    // value.
                    manager.requestPeers(channel, wifi.peerListListener);
                }
                break;
            case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // A connection-changed intent without the network info extra throws
                // NullPointerException.
                if (Objects.requireNonNull(networkInfo).isConnected()) {
                    // We are connected with the other device, request connection info
                    manager.requestConnectionInfo(channel, wifi.connectionListener);
                } else {
                    // It's a disconnect
                    aWiFi.connected = false;
                }
                break;
            case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                break;
        }
    }
}
