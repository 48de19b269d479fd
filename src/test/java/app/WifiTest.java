package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.config.BaseActivity;
import app.config.BaseActivity2;
import com.mayank.srilaprabhupadavani.R;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import v.aWiFi;
import wifi.WifiPeer;

/**
 * Wi-Fi Direct sharing with the other phone played by stubs' WifiPeer on 127.0.0.1:1513. The
 * test plays the framework: it hands the app the peer list and the connection information.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiTest.P2p.class)
public class WifiTest {
    /** What Robolectric's WifiP2pManager leaves out: discovery, the peer list, the device name. */
    @Implements(WifiP2pManager.class)
    public static class P2p extends ShadowWifiP2pManager {
        static WifiP2pDeviceList peers;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
            l.onSuccess();
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener l) {
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener l) {
            l.onPeersAvailable(peers);
        }

        @Implementation
        protected void setDeviceName(WifiP2pManager.Channel c, String name, WifiP2pManager.ActionListener l) {
        }
    }

    WifiPeer peer;

    @AfterClass
    public static void stopServer() throws InterruptedException {
        server.ContentServer.stop();
    }

    /** A new process of the app has no connection. */
    @Before
    public void fresh() throws IOException {
        if (aWiFi.socket != null) aWiFi.socket.close();
        if (aWiFi.serverSocket != null) aWiFi.serverSocket.close();
        aWiFi.socket = null;
        aWiFi.connectionInfo = null;
        aWiFi.connected = aWiFi.transferring = false;
        aWiFi.peers.clear();
    }

    static byte[] write(File file, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    /** Starts the app and opens the sharing screen, naming the device "tester" the first time. */
    static aWiFi openSharing() {
        aWiFi app = Host.start();
        // The loader's downloads rebuild the lists the selection counts; sharing starts after them.
        Host.awaitFile(new File(app.getFilesDir(), QuoteAlarmTest.todaysPicture()));
        Host.settle(500);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.findViewById(R.id.initWifi).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(name).getView()).setText("tester");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(100);
        assertEquals(View.VISIBLE, app.wifiPanel.getVisibility());
        return app;
    }

    /** Runs the app until its transfer thread has done what the test waits for. */
    static void waitFor(BooleanSupplier done) {
        Host.waitFor(done, 30_000);
    }

    /** The framework tells the app it joined the group that the peer owns at 127.0.0.1, or that the app owns. */
    static void formGroup(aWiFi app, boolean owner) {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = owner;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        shadowOf(aWiFi.manager).setConnectionInfo(aWiFi.channel, info);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
        Host.settle(100);
    }

    /** The group forms and the exchange with the peer runs to its end. */
    void connect(aWiFi app) throws Exception {
        formGroup(app, false);
        // The greeting has to pass before the app's 5-second timer, so the looper waits for it in
        // real time (SystemClock.sleep would move the app's clock on, up to that timer).
        for (int i = 0; i < 500 && peer.greeting == null; i++) Thread.sleep(10);
        Thread.sleep(300);
        for (int i = 0; i < 600 && !peer.join(20); i++) Host.settle(100);
        assertTrue("exchange over", peer.done);
        waitFor(() -> aWiFi.selectedCount() == 0 && app.transferringPanel.getVisibility() == View.GONE);
        assertEquals(View.GONE, app.transferringPanel.getVisibility());
        assertEquals(0, aWiFi.selectedCount());
    }

    @Test
    public void selectedFilesGoToThePeerWhole() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        byte[] song = write(new File(files, "bsrm_1.mp3"), 5000), book = write(new File(files, "vedabase/bg.mht"), 3000);
        aWiFi app = openSharing();
        assertEquals("sp_tester", new String(Files.readAllBytes(new File(files, "wifi_name_").toPath())));
        // The three tabs: offline audio, art, Vedabase.
        assertEquals(1, app.dragGrid.getAdapter().getCount());
        app.dragGrid.performItemClick(null, 0, 0);
        app.wifiTabs.findViewById(R.id.tab2_).performClick();
        assertEquals(BaseActivity2.artNames.size(), app.dragGrid.getAdapter().getCount());
        app.wifiTabs.findViewById(R.id.tab3_).performClick();
        assertEquals(1, app.dragGrid.getAdapter().getCount());
        app.findViewById(R.id.selectAll).performClick();
        app.findViewById(R.id.unselectAll).performClick();
        assertEquals(1, aWiFi.selectedCount());
        app.findViewById(R.id.selectAll).performClick();
        assertEquals(app.getString(R.string.files_selected, 2), app.selectionCountText.getText().toString());

        File received = Files.createTempDirectory("peer").toFile();
        peer = new WifiPeer(received, null, false, BaseActivity::applyCharShift, BaseActivity::removeCharShift);
        peer.start();
        // As on a fresh install: Wi-Fi off and no location. Send turns Wi-Fi on, then asks for location.
        shadowOf(app.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BaseActivity2.wifiManager.setWifiEnabled(false);
        app.findViewById(R.id.wifiSend_).performClick();
        assertTrue(BaseActivity2.wifiManager.isWifiEnabled());
        app.findViewById(R.id.wifiSend_).performClick();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(app).getLastRequestedPermission().requestedPermissions);
        assertEquals(View.GONE, app.peerContainer.getVisibility());
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.findViewById(R.id.wifiSend_).performClick();
        Host.settle(100);
        assertEquals(View.VISIBLE, app.peerContainer.getVisibility());
        assertTrue(((TextView) app.findViewById(R.id.stat)).getText().toString().startsWith("Searching for Peers..."));
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = WifiPeer.NAME;
        device.deviceAddress = "02:00:00:00:00:01";
        P2p.peers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(device)));
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        Host.settle(100);
        View badge = app.peerContainer.findViewById(0);
        assertEquals("peer", ((TextView) badge.findViewById(R.id.name)).getText().toString());
        badge.performClick();
        try {
            connect(app);
        } finally {
            peer.close();
        }
        assertTrue(peer.greeting.endsWith(",sp_tester"));
        assertArrayEquals(song, Files.readAllBytes(new File(received, "bsrm_1.mp3").toPath()));
        assertArrayEquals(book, Files.readAllBytes(new File(received, "vedabase/bg.mht").toPath()));
        assertEquals("Connected to peer", app.connectedToText.getText().toString());
        assertEquals(book.length / 53, app.transferProgressBar.getMax());
        assertTrue(app.transferProgressBar.getProgress() > 0);
    }

    @Test
    public void peerFilesArriveAndAPeerThatClosesEndsWithTheDialog() throws Exception {
        File sent = Files.createTempDirectory("peer").toFile();
        byte[] song = write(new File(sent, "bsrm_1001.mp3"), 400_000);
        write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bsrm_1.mp3"), 400_000);
        aWiFi app = openSharing();
        peer = new WifiPeer(null, sent, true, BaseActivity::applyCharShift, BaseActivity::removeCharShift);
        peer.songIndex = id -> 3;
        peer.start();
        // This phone has a song selected and looks for peers too, but the peer picks it: only the peer sends.
        app.dragGrid.performItemClick(null, 0, 0);
        app.findViewById(R.id.wifiSend_).performClick();
        Host.settle(100);
        assertEquals(View.VISIBLE, app.peerContainer.getVisibility());
        try {
            connect(app);
            assertArrayEquals(song, Files.readAllBytes(new File(app.getFilesDir(), "bsrm_1001.mp3").toPath()));
            assertTrue(BaseActivity2.offlineAdapter.indices.contains(3));
        } finally {
            peer.close();
        }
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Connection Interrupted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(app.getString(R.string.exp_feature), app.connectedToText.getText().toString());
        // Back asks before leaving the group; after Cancel, the next alert has only its own buttons.
        if (app.peerContainer.getVisibility() == View.VISIBLE) app.onBackPressed();
        app.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect from peers and disable sharing", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.homeTabs.findViewById(R.id.tab2_).performClick();
        UserDataTest.createPlaylist(app, "Offline");
        AlertDialog reserved = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(reserved).getMessage().toString().startsWith("Reserved Names"));
        assertEquals(View.GONE, reserved.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, reserved.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    /** No phone answers at the group owner's address: the session ends only once and gives its wake lock back. */
    @Test
    public void aPeerThatDoesNotAnswerEndsTheSessionOnce() {
        aWiFi app = openSharing();
        app.findViewById(R.id.wifiReceive).performClick();
        formGroup(app, false);
        waitFor(() -> !aWiFi.connected);
        Host.settle(6000);
        assertEquals("Connection Interrupted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(BaseActivity.wakeLock.isHeld());
    }

    /** As group owner the app listens on the port: a wait that the cancel ends, or a peer that leaves, frees it for the next group. */
    @Test
    public void theGroupOwnerTakesEachNextGroup() throws Exception {
        aWiFi app = openSharing();
        for (int session = 0; session < 3; session++) {
            app.findViewById(R.id.wifiReceive).performClick();
            formGroup(app, true);
            // In the first group no peer comes; in the next two a peer joins, greets and leaves.
            if (session == 0) Host.settle(6000);
            else try (Socket phone = connectToApp()) {
                phone.getOutputStream().write((WifiPeer.GREETING + "," + WifiPeer.NAME + "\n").getBytes());
                assertTrue(new BufferedReader(new InputStreamReader(phone.getInputStream())).readLine().endsWith(",sp_tester"));
            }
            waitFor(() -> !aWiFi.connected);
        }
    }

    /** The peer's connection to the group owner's port, once the app listens; the peer reads for at most 3 s. */
    static Socket connectToApp() throws Exception {
        for (int i = 0; ; i++)
            try {
                Socket s = new Socket(InetAddress.getLoopbackAddress(), WifiPeer.PORT);
                s.setSoTimeout(3000);
                return s;
            } catch (ConnectException e) {
                if (i == 100) throw e;
                Thread.sleep(50);
            }
    }
}
