/*
 * Callback for a Wi-Fi Direct connect request: a failure shows a short retry toast on the owner's
 * activity, and success does nothing.
 */
package app.config;

import android.net.wifi.p2p.WifiP2pManager;
import android.widget.Toast;

import v.aWiFi;

public class ConnectActionListener implements WifiP2pManager.ActionListener {
    public final aWiFi owner;

    public ConnectActionListener(aWiFi wifiActivity) {
        this.owner = wifiActivity;
    }

    @Override
    public void onFailure(int errorCode) {
        Toast.makeText(this.owner.self, "Connect failed. Retry.", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess() {
    }
}
