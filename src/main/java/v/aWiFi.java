/*
 * Shares the app's offline audio, art and vedabase files between two phones over Wi-Fi Direct. The
 * initWifi button has to run first, because it creates the P2P manager, the channel and the
 * broadcast receiver, and it allocates the selection arrays of three SelectableAdapters that the
 * selection handlers and sendFilesTask index into. On the sending side, peerListListener draws a
 * badge for each peer whose name starts with "sp_", and tapping a badge asks for a connection.
 * When a group forms, connectionListener starts a TransferTask on its own thread, which opens a
 * socket, trades a greeting and then reads a line protocol. The task posts every UI effect of that
 * protocol to the UI thread, while sendFilesTask writes the selected files through the same shared
 * writer.
 */
package v;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mayank.srilaprabhupadavani.R;

import app.config.BaseActivity;
import app.config.BaseActivity2;
import app.config.BaseActivity2.SelectableAdapter;
import app.config.ConnectActionListener;
import app.receiver.WiFiDirectBroadcastReceiver;
import app.ui.DragGridView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Build.VERSION.SDK_INT;
import static app.config.BaseActivity.applyCharShift;
import static app.config.BaseActivity.filesDir;
import static app.config.BaseActivity.removeCharShift;
import static app.config.BaseActivity.screenSize;
import static app.config.BaseActivity.tenDp;
import static app.config.BaseActivity.wakeLock;
import static app.config.SongActivity.songs;
import static app.config.SongActivity.vedabaseFiles;
import static java.lang.Math.min;

/**
 * Keeps the connection, the streams and the selection adapters in static fields, so the transfer
 * thread, the send thread and the UI thread all reach the same objects; the peer views and
 * listeners are per-instance.
 */
public class aWiFi extends BaseActivity2 {
    /**
     * Set by the initWifi click, together with channel. Every P2P call in this class goes through
     * this pair, so those calls need initWifi to have run.
     */
    public static WifiP2pManager manager;
    public static WifiP2pManager.Channel channel;
    /**
     * Holds the name with its "sp_" prefix, either as read back from the wifi_name_ file or as
     * entered at the prompt. It is sent as the second field of the greeting.
     */
    public static String deviceName = "";
    /**
     * The most recent peer list. A peer's position in it is also the view id of its badge, which
     * is how old badges are found and removed.
     */
    public static List<WifiP2pDevice> peers = new ArrayList<>();
    /**
     * Written by connectionListener. connectSocket reads isGroupOwner and groupOwnerAddress from
     * it, so it must be set before a transfer starts.
     */
    public static WifiP2pInfo connectionInfo;
    /**
     * Reused while it is open. finishTransfer closes it, and the next connectSocket then makes a
     * new one.
     */
    public static Socket socket = null;
    /**
     * The group owner's listener. finishTransfer closes it, which frees the port for the next group,
     * also when the 5-second cancel ended a wait in accept.
     */
    public static ServerSocket serverSocket;
    /**
     * Created with auto-flush, so each println goes out at once. The transfer thread and the
     * sendFilesTask thread both write through it.
     */
    public static PrintWriter writer;
    public static BufferedReader reader;
    /**
     * Fixed order of offline audio, arts and vedabase. sendFilesTask uses the array position 0, 1
     * or 2 as the type field of each file header.
     */
    public static SelectableAdapter[] adapters;
    /**
     * Only when this is true does peerListListener rebuild the badges, so only the device that
     * tapped Send shows peers.
     */
    public static boolean isSender;
    /**
     * True from group formation until finishTransfer or a failed group report. While it is true,
     * updateSelectionCount keeps the initial buttons hidden and the discovery pulse stops.
     */
    public static boolean connected;
    /**
     * The group owner listens on this port and the client connects to it, so both devices must use
     * the same value.
     */
    public static int port = 1513;
    public final IntentFilter intentFilter = new IntentFilter();
    /**
     * Set when a peer badge is tapped. A non-null value marks this device as the one that starts
     * sending right after the greeting. finishTransfer clears it.
     */
    public WifiP2pDevice targetDevice;
    public WiFiDirectBroadcastReceiver receiver;
    public FrameLayout peerContainer;
    /**
     * Five badge slots as fractions of the smaller screen side. Peer i uses slot i % 5, so a sixth
     * peer lands on the first slot.
     */
    public float [][] peerPositions = {
            {0.00f, -0.24f},
            {-0.24f, 0.00f},
            {0.25f, 0.00f},
            {-0.15f, 0.23f},
            {0.17f, 0.23f}
    };
    public View selectionButtons, transferringPanel, initialButtons;
    public ProgressBar transferProgressBar;
    public TextView selectionCountText, progressText, connectedToText;
    public DragGridView dragGrid;
    /**
     * Recorded at initWifi so that disconnect can put Wi-Fi back the way it was.
     */
    public boolean wifiWasEnabled;
    /**
     * Called with each new peer list. It replaces the badges for the sender, and each badge's tap
     * sends a push-button connect request to that peer.
     */
    public WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {
            Collection<WifiP2pDevice> updatedPeers = peerList.getDeviceList();
            // Skips the rebuild when the stored list already equals the new one, so the badges do
            // not flicker on repeated reports of the same peers.
            if (isSender && !updatedPeers.equals(peers)) {
                // Badges were given ids equal to their list positions, so looping over the old
                // size finds every badge the previous rebuild added.
                for (int i = 0; i < peers.size(); i++)
                    peerContainer.removeView(peerContainer.findViewById(i));
                peers.clear();
                peers.addAll(updatedPeers);
                for (int i = 0; i < peers.size(); i++) {
                    String name = peers.get(i).deviceName;
                    // Shows only peers whose name carries the "sp_" prefix that initWifi adds to
                    // this app's device names. The three prefix characters are cut off for the
                    // label.
                    if (name.startsWith("sp_")) {
                        View view = View.inflate(self, R.layout.device, null);
                        // The view id is the list position, and the next rebuild's removal loop
                        // depends on that.
                        view.setId(i);
                        peerContainer.addView(view);
                        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        ((TextView) view.findViewById(R.id.name)).setText(name.substring(3));
                        // Centres the badge, shifted up and left by multiples of tenDp, then
                        // adds the slot offset scaled by the smaller screen side.
                        float size = min(screenSize.x, screenSize.y), x, y;
                        // For example, on a 1080 by 1920 screen, slot 1 gives x = 540 - 5 tenDp -
                        // 259.2 and y = 960 - 10 tenDp + 0, because size is 1080.
                        x = screenSize.x / 2f - tenDp * 5;
                        x += size * peerPositions[i % peerPositions.length][0];
                        y = screenSize.y / 2f - tenDp * 10;
                        y += size * peerPositions[i % peerPositions.length][1];
                        view.setX(x);
                        view.setY(y);
                        // The tap reads peers.get(index) when it happens, so it picks up whatever
                        // device holds that position in the current list.
                        final int index = i;
                        view.setOnClickListener(view1 -> {
                            targetDevice = peers.get(index);
                            WifiP2pConfig config = new WifiP2pConfig();
                            config.deviceAddress = targetDevice.deviceAddress;
                            config.wps.setup = WpsInfo.PBC;
                            // From Android 6 onward, a missing fine-location grant makes this tap
                            // request the permission under code 2 and skip the connect.
                            if (SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                                requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 2);
                            else
                                manager.connect(channel, config, new ConnectActionListener(aWiFi.this));
                        });
                    }
                }
            }
        }
    };
    /**
     * Called with the group state after a connection change. A formed group starts a transfer, and
     * any other report clears connected.
     */
    public WifiP2pManager.ConnectionInfoListener connectionListener = info -> {
        connectionInfo = info;

        if (info.groupFormed) {
            connected = true;
            // Lets onBackPressed close whatever is showing. With the peer badges visible, that
            // hides them and stops discovery.
            onBackPressed();
            TransferTask t = new TransferTask();
            // 10 × 60 × 1000 = 600000 ms, so the lock is held for at most ten minutes.
            // finishTransfer releases it when the task ends.
            wakeLock.acquire(10 * 60 * 1000L); // 10 minutes
            // Posting through progressText runs cancel on the UI thread 5000 ms later. cancel has
            // no effect if the greeting has completed by then.
            progressText.postDelayed(t::cancel, 5000);
            // The socket work blocks, so it runs on a new thread rather than on the UI thread.
            new Thread(t::runTransfer).start();
        } else connected = false;
    };
    /**
     * Keeps selectedCount in step with selectedStates. The unselect-all button shows only when every item
     * in the list is checked.
     */
    public AdapterView.OnItemClickListener itemClickListener = (parent, v, position, id) -> {
        SelectableAdapter adapter = ((SelectableAdapter) parent.getAdapter());
        adapter.selectedStates[position] = !adapter.selectedStates[position];
        // For example, checking an item while three are already selected makes the count four, and
        // unchecking it brings the count back to three.
        adapter.selectedCount += adapter.selectedStates[position] ? 1 : -1;
        adapter.notifyDataSetChanged();
        // The lookup goes through the activity, so this always refers to the single unselectAll
        // view.
        findViewById(R.id.unselectAll).setVisibility(adapter.selectedCount == adapter.getCount() ? View.VISIBLE : View.GONE);
        updateSelectionCount();
    };

    /**
     * Opens the connection if none is open. The group owner blocks in accept until the peer
     * connects. The client connects to the owner's host address on the same port, with a 1000 ms
     * timeout. A failure is thrown as IOException to runTransfer, which ends the task.
     */
    public static void connectSocket() throws IOException {
        if (socket == null || socket.isClosed()) {
            // A fresh listener is bound for each accept. This works only because finishTransfer
            // closed the previous listener.
            if (connectionInfo.isGroupOwner) socket = (serverSocket = new ServerSocket(port)).accept();
            else {
                socket = new Socket();
                socket.connect(new InetSocketAddress(connectionInfo.groupOwnerAddress.getHostAddress(), port), 1000);
            }
        }
    }

    /**
     * Adds the counts of the three adapters. For example, 2 audio, 0 art and 3 vedabase selections
     * give 5. That total is what the "info: sending" line announces.
     */
    public static int selectedCount() {
        return offlineAdapter.selectedCount + artsAdapter.selectedCount + vedabaseAdapter.selectedCount;
    }

    /**
     * Tears down the sharing session: it hides the panel, leaves the group, stops listening for
     * P2P broadcasts, drops all selection state and restores the Wi-Fi state that was saved at
     * initWifi.
     */
    public final void disconnect() {
        wifiPanel.setVisibility(View.GONE);
        manager.removeGroup(channel, null);
        // The receiver may already be unregistered, for example by onPause. Any exception from
        // that is ignored so the rest of the teardown still runs.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        for (SelectableAdapter adapter : adapters) {
            // selectedStates stays null until initWifi or onBackPressed allocates it again.
            adapter.selectedStates = null;
            adapter.selectedCount = 0;
        }
        ((TextView) findViewById(R.id.conn_to)).setText(R.string.exp_feature);
        wifiManager.setWifiEnabled(wifiWasEnabled);
    }

    /**
     * Shows the count and switches between the selection buttons and the initial buttons. With
     * nothing selected, the initial buttons come back only while not connected.
     */
    public void updateSelectionCount() {
        int n = selectedCount();
        selectionCountText.setText(getString(R.string.files_selected, n));
        if (n > 0) {
            selectionButtons.setVisibility(View.VISIBLE);
            initialButtons.setVisibility(View.GONE);
        } else {
            selectionButtons.setVisibility(View.GONE);
            if (!connected) initialButtons.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTabSelected(int viewId, int position) {
        // 8 is the pageId that onStart gives the Wi-Fi tabs, so only that tab bar switches lists
        // here. The unselect-all button is hidden on every switch because it belongs to the
        // previous list.
        if (viewId == 8) {
            TextView t = findViewById(R.id.w);
            findViewById(R.id.unselectAll).setVisibility(View.GONE);
            switch (position) {
                case 0:
                    ((ImageView) wifiTabs.findViewById(R.id.arte)).setImageResource(R.drawable.haribol);
                    // Positions 0 and 2 get the drag listener and position 1, the art list, gets
                    // none. Only positions 0 and 1 change the header image.
                    dragGrid.setAdapter(offlineAdapter);
                    dragGrid.setDragListener(dragListener);
                    t.setText(R.string.offline_audio);
                    break;
                case 1:
                    ((ImageView) wifiTabs.findViewById(R.id.arte)).setImageResource(R.color.colorPrimaryDark);
                    dragGrid.setAdapter(artsAdapter);
                    dragGrid.setDragListener(null);
                    t.setText(R.string.offline_arte);
                    break;
                case 2:
                    dragGrid.setDragListener(dragListener);
                    dragGrid.setAdapter(vedabaseAdapter);
                    t.setText(R.string.offline_vb_files);
            }
        }
        super.onTabSelected(viewId, position);
    }

    /**
     * Tries to begin peer discovery, either as sender or as receiver. It returns true when nothing
     * was started yet, either because Wi-Fi is being switched on or because the location
     * permission is being requested, and the caller then shows the "Enabling Wifi" toast. It
     * returns false once the discovery request has been made.
     */
    public boolean startDiscovery(boolean send) {

        // Set before the early returns, so even a call that does not start discovery changes how
        // peerListListener treats later peer lists.
        isSender = send;

        if (!wifiManager.isWifiEnabled()) {
            // Enabling Wi-Fi happens asynchronously, so the user has to tap again once it is on.
            wifiManager.setWifiEnabled(true);
            return true;
        } else if (SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Requests the location permission under request code 1, and discovery is not started
            // on this call.
            requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 1);
            return true;
        }

        // The request is asynchronous. The peer list arrives later through the broadcast receiver,
        // which feeds peerListListener.
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                peerContainer.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.stat)).setText(send ? ("Searching for Peers...\n\nAsk your friend to tap on Receive button.\n") :
                        "Waiting for Sender to Connect...\n\nChant Hare Krishna and Be Happy");
                // Toggles the pulse view's pressed state every 300 ms. It keeps going while not
                // connected and either the activity is in the background or the peer badges are
                // visible, and it stops after a connection or once the badges are hidden in the
                // foreground.
                progressText.postDelayed(new Runnable() {
                    boolean pressed = false;

                    @Override
                    public void run() {
                        findViewById(R.id.pulse).setPressed(pressed = !pressed);
                        if (!connected && (!inForeground || peerContainer.getVisibility() == View.VISIBLE))
                            progressText.postDelayed(this, 300);
                    }
                }, 300);
            }

            @Override
            public void onFailure(int reasonCode) {
                // The raw reason code from the framework is shown in the toast.
                Toast.makeText(self, "Discovery Failed : " + reasonCode + "\nPlease try again later.", Toast.LENGTH_SHORT).show();
            }
        });
        return false;
    }

    @Override
    public void onBackPressed() {

        if (peerContainer.getVisibility() == View.VISIBLE) {
            peerContainer.setVisibility(View.GONE);
            // Hiding the badges also stops discovery, so peers stop being reported.
            manager.stopPeerDiscovery(channel, null);
        } else if (transferringPanel.getVisibility() == View.VISIBLE && wifiPanel.getVisibility() == View.VISIBLE)
            alertBuilder.setMessage("Transfer will Continue in Background.\nYou can not initiate new transfer until current task is finished")
                    .setPositiveButton("Ok", (dialog, which) -> wifiPanel.setVisibility(View.GONE))
                    .setNegativeButton("Cancel", null).show();
        else if (selectionButtons.getVisibility() == View.VISIBLE) {
            findViewById(R.id.unselectAll).setVisibility(View.GONE);
            for (SelectableAdapter a : adapters) {
                // Fresh arrays sized to each adapter's current count replace the old ones, so a
                // list that has grown since initWifi gets enough entries.
                a.selectedStates = null;
                a.selectedStates = new boolean[a.getCount()];
                a.notifyDataSetChanged();
                a.selectedCount = 0;
            }
            updateSelectionCount();
        } else if (wifiPanel.getVisibility() == View.VISIBLE && connectionInfo != null && connectionInfo.groupFormed) {
            alertBuilder.setMessage("Disconnect from peers and disable sharing")
                    .setPositiveButton("ok", (dialog, which) -> disconnect())
                    .setNegativeButton("Cancel", null).show();
        } else if (wifiPanel.getVisibility() == View.VISIBLE) disconnect();
        else super.onBackPressed();
        // The shared builder drops the buttons of the dialogs shown above, so later alerts show only their own.
        alertBuilder.setPositiveButton(null, null).setNegativeButton(null, null);
    }

    @Override
    public void onClick(View view) {
        // Send and receive fall through to the shared "Enabling Wifi" toast only when
        // startDiscovery returns true. Every other case returns directly.
        switch (view.getId()) {
            case R.id.selectAll: {
                findViewById(R.id.unselectAll).setVisibility(View.VISIBLE);
                // Acts on the list that is currently shown, which is whichever adapter
                // onTabSelected put in dragGrid.
                SelectableAdapter a = ((SelectableAdapter) dragGrid.getAdapter());
                // Assumes selectedStates has at least getCount() entries. initWifi allocates them.
                a.selectedCount = a.getCount();
                for (int i = 0; i < a.getCount(); i++)
                    a.selectedStates[i] = true;
                a.notifyDataSetChanged();
                updateSelectionCount();
            }
            return;
            case R.id.unselectAll: {
                view.setVisibility(View.GONE);
                SelectableAdapter a = ((SelectableAdapter) dragGrid.getAdapter());
                a.selectedCount = 0;
                // Clears only the visible list. Selections in the other two tabs stay as they
                // were.
                for (int i = 0; i < a.getCount(); i++)
                    a.selectedStates[i] = false;
                a.notifyDataSetChanged();
                updateSelectionCount();
            }
            return;
            case R.id.wifiSend:
            case R.id.wifiSend_:
                // With a formed group and no send in progress, files go out at once on a new
                // thread. Otherwise, including while a send is already running, this falls back to
                // discovery as sender.
                if (connectionInfo != null && connectionInfo.groupFormed && !transferring) {
                    new Thread(sendFilesTask).start();
                    return;
                } else if (!startDiscovery(true)) return;
                break;
            case R.id.wifiReceive:
                // The receiver only discovers and waits. isSender is false, so no badges are drawn
                // on this side.
                if (!startDiscovery(false)) return;
                break;
            case R.id.initWifi:
                // Read before anything here changes Wi-Fi, so disconnect can restore the user's
                // own setting.
                wifiWasEnabled = wifiManager.isWifiEnabled();
                // The same three adapters are used by name elsewhere. This array fixes their order
                // for type numbers and for loops.
                adapters = new SelectableAdapter[]{offlineAdapter, artsAdapter, vedabaseAdapter};
                // Indicates a change in the Wi-Fi P2P status.
                intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
                // Indicates a change in the list of available peers.
                intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
                // Indicates the state of Wi-Fi P2P connectivity has changed.
                intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
                // Indicates this device's details have changed.
                intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

                manager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
                // Callbacks on this channel run on the main looper, so the listeners can touch
                // views directly.
                channel = manager.initialize(this, getMainLooper(), null);
                receiver = new WiFiDirectBroadcastReceiver(manager, channel, this);
                // Registering here starts delivery of the four P2P actions added above to the
                // receiver.
                registerReceiver(receiver, intentFilter);

                wifiPanel.setVisibility(View.VISIBLE);

                // All selection code indexes these arrays by list position, so they must exist
                // before any item click, select-all or send.
                for (SelectableAdapter a : adapters)
                    a.selectedStates = new boolean[a.getCount()];

                wifiTabs.setTabButtons(0);

                // Holds the device name, prefix included, on its first line. If the file cannot be
                // opened, the catch below prompts for a name instead.
                File devName = new File(filesDir, "wifi_name_");
                try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(devName)))) {
                    deviceName = r.readLine();
                } catch (IOException e) {
                    // This prompt runs only when no saved name could be read, and its input
                    // becomes the P2P device name.
                    final EditText t = new EditText(self);
                    alertBuilder.setTitle("Set Device Name").setMessage("This name will be visible to your peers.").setPositiveButton("Set", (dialog, which) -> {
                        // The "sp_" prefix added here is what peerListListener filters on, and it
                        // is why the greeting's name is cut at index 3.
                        deviceName = "sp_" + t.getText().toString();
                        try {
                            // setDeviceName is looked up by name at runtime and invoked through
                            // reflection. If the lookup or the call throws, the name is neither
                            // applied nor written to the file, so the prompt appears again on the
                            // next initWifi.
                            Method method = manager.getClass().getMethod("setDeviceName", WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class);
                            method.invoke(manager, channel, deviceName, null);
                            try (FileOutputStream o = new FileOutputStream(devName)) {
                                // Written with the platform default charset, which is what
                                // readLine above decodes with.
                                o.write(deviceName.getBytes());
                            }
                        } catch (Exception ignored) {}
                        // The shared alertBuilder was made non-cancelable for this prompt, with its
                        // title, field and Cancel button. Both buttons make it cancelable again and
                        // drop those so later dialogs built from it behave normally.
                        alertBuilder.setCancelable(true).setTitle(null).setView(null).setNegativeButton(null, null);
                    })
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                // Cancelling backs out through onBackPressed, which with the panel
                                // open and no group calls disconnect.
                                onBackPressed();
                                alertBuilder.setCancelable(true).setTitle(null).setView(null).setNegativeButton(null, null);
                            })
                            .setView(t).setCancelable(false).show();
                    // The Set button applies the name itself, so the code after the catch is
                    // skipped.
                    return;
                }
                try {
                    // The saved name is applied again on every initWifi, so the device keeps
                    // advertising the prefixed name.
                    Method method = manager.getClass().getMethod("setDeviceName", WifiP2pManager.Channel.class, String.class, WifiP2pManager.ActionListener.class);
                    method.invoke(manager, channel, deviceName, null);
                } catch (Exception ignored) {
                }
            return;
            default:
                super.onClick(view);
                return;
        }

        // Reached only through the break statements of the send and receive cases, when
        // startDiscovery returned true.
        Toast.makeText(self, "Enabling Wifi. Please try again.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDestroy() {
        // If initWifi never ran, manager is null, and the resulting exception is swallowed so that
        // destruction still completes.
        try {manager.stopPeerDiscovery(channel, null);} catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, and
        // that case is ignored here.
        try {unregisterReceiver(receiver);} catch (IllegalArgumentException ignored) {}
        // inForeground is true only between onResume and onPause,
        // and it gates the pulse and the result dialog.
        inForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(receiver, intentFilter);
        inForeground = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart already runs on the UI thread, so this lookup runs immediately.
        runOnUiThread(() -> {
            initialButtons = findViewById(R.id.wifiBtns);
            selectionButtons = findViewById(R.id.wifiBtns_);
            transferringPanel = findViewById(R.id.wifi_transferring);
            selectionCountText = findViewById(R.id.wifiCount);
            progressText = findViewById(R.id.wifi_progress);
            transferProgressBar = findViewById(R.id.wifiProgressBar);
            connectedToText = findViewById(R.id.conn_to);
            peerContainer = findViewById(R.id.waiting);

            wifiTabs = findViewById(R.id.wifiTab);
            dragGrid = wifiTabs.findViewById(R.id.list);
            // onTabSelected compares against this id to recognise taps on this tab bar.
            wifiTabs.pageId = 8;
            ((ImageView) wifiTabs.findViewById(R.id.arte)).setImageResource(R.drawable.haribol);
            wifiTabs.findViewById(R.id.arte).setVisibility(View.VISIBLE);
            ((Button) wifiTabs.findViewById(R.id.tab1_)).setText(R.string.audio);
            ((Button) wifiTabs.findViewById(R.id.tab2_)).setText(R.string.arte);
            ((Button) wifiTabs.findViewById(R.id.tab3_)).setText(R.string.vb);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) dragGrid.getLayoutParams();
            // Pushes the list below the tab buttons by four tenDp units.
            p.topMargin = tenDp * 4;
            dragGrid.setLayoutParams(p);
            dragGrid.setOnItemClickListener(itemClickListener);
        });
    }

    /**
     * One instance is made per group formation. Its fields are written on the UI thread by the
     * posted dispatchers and by cancel, and read on the transfer thread.
     */
    public class TransferTask {
        /**
         * This flag is separate from aWiFi.connected. It records that the greeting succeeded,
         * which turns cancel() into a no-op.
         */
        public boolean greeted = false, cancelled = false, ended = false;
        /**
         * index starts at -1 and each "newFile: " line adds one, so the first file is counted as 0
         * files done.
         */
        public int total = 0, index = -1, received = 0, chunks = 0; // chunks: file size / 53, the expected number of received lines
        /**
         * Picks the "receiving" label when true and the "transferring" label when false, for the
         * progress text.
         */
        public boolean receiving;

        /**
         * Connects, exchanges greetings, then loops over incoming lines. Protocol lines are
         * answered on the socket and mirrored to the UI, and file bodies are written to disk. The
         * loop ends at "hk_done", or by exception when the peer closes the connection.
         */
        public void runTransfer() {
            // The 5-second cancel may already have fired before this thread started.
            if (cancelled) return;
            try {
                connectSocket();

                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                writer = new PrintWriter(socket.getOutputStream(), true);
                // Each side writes its greeting before reading, so neither blocks waiting for the
                // other to speak first.
                writer.println("Hare Krishna...sp_vani," + deviceName);

                String line = reader.readLine();
                // For example, "Hare Krishna...sp_vani,sp_Tab" splits into "Hare
                // Krishna...sp_vani" and "sp_Tab". Any other first field ends the task with
                // "connection failed".
                if (!line.split(",")[0].equals("Hare Krishna...sp_vani")) {
                    finishTransfer("connection failed");
                    return;
                }
                // From here on cancel does nothing, so the 5-second timer cannot interrupt a
                // transfer that has started.
                greeted = true;

                // Catches a cancel that fired while the greeting was being read.
                if (cancelled) return;

                {
                    // Wraps the line in a one-element array so the lambda can capture it.
                    final String[] s = {line};
                    runOnUiThread(() ->
                    {
                        // The UI dispatcher. It reacts to the greeting, to the two count lines, to
                        // file headers, to "+" acknowledgements and to "Hari Bol", and then
                        // refreshes the progress text and bar for every line it gets.
                        String line1 = s[0];
                        if (line1.startsWith("Hare Krishna") && greeted) {
                            // The side that picked the peer starts sending its selected files as
                            // soon as the greeting arrives, so only one side sends at a time. Both
                            // sides show the peer's name with the "sp_" prefix cut off.
                            if (targetDevice != null && selectedCount() > 0) new Thread(sendFilesTask).start();
                            String[] d = line1.split(",");
                            String name = d[1];
                            // For example, the greeting "...,sp_Tab" shows "Connected to Tab".
                            connectedToText.setText(String.format("Connected to %s", name.substring(3)));
                        } else if (line1.startsWith("info: sending ")) {
                            receiving = true;
                            total = Integer.parseInt(line1.replace("info: sending ", ""));
                            progressText.setText(getString(R.string.receiving_files, 0, total));
                            transferringPanel.setVisibility(View.VISIBLE);
                        } else if (line1.startsWith("info: receiving ")) {
                            receiving = false;
                            total = Integer.parseInt(line1.replace("info: receiving ", ""));
                            progressText.setText(getString(R.string.transferring_files, 0, total));
                            transferringPanel.setVisibility(View.VISIBLE);
                        } else if (line1.equals("Hari Bol")) {
                            transferringPanel.setVisibility(View.GONE);
                            index = -1;
                            for (SelectableAdapter a : adapters) {
                                a.selectedStates = new boolean[a.getCount()];
                                a.selectedCount = 0;
                                a.notifyDataSetChanged();
                            }
                            updateSelectionCount();
                        } else if (line1.startsWith("newFile: ")) {
                            String[] d = line1.replace("newFile: ", "").split(",");
                            index++;
                            received = 0;
                            switch (d[0]) {
                                case "0":
                                    int i = Integer.parseInt(d[3]);
                                    if (!offlineAdapter.indices.contains(i)) offlineAdapter.indices.add(i);
                                    break;
                                case "1":
                                    if (!artNames.contains(d[1])) artNames.add(d[1]);
                                    break;
                                case "2":
                                    if (!vedabaseFiles.contains(d[1])) vedabaseFiles.add(d[1]);
                            }
                            try {
                                // For example, a size of 5300 bytes gives 100 chunks. After 25 "+"
                                // lines the text reads 25%. A file under 53 bytes gives 0 chunks,
                                // so the percentage is shown as 0.
                                chunks = (int) (Long.parseLong(d[2]) / 53);
                            } catch (Exception e) {
                                // A size that fails to parse shows the raw header in a dialog, and
                                // the progress maximum drops to 0.
                                alertBuilder.setMessage(line1).show();
                                chunks = 0;
                            }
                            transferProgressBar.setMax(chunks);
                        } else if (line1.equals("+")) received++;
                        // index counts files already started and total comes from the count line.
                        // For example, index 1 with total 4 and 50 of 100 chunks shows the label
                        // with 1 and 4, followed by (50%).
                        progressText.setText(String.format("%s (%d%%)", getString(receiving ? R.string.receiving_files : R.string.transferring_files, index, total), chunks == 0 ? 0 : received * 100 / chunks));
                        transferProgressBar.setProgress(received);
                    });
                }

                line = reader.readLine();
                // Gives the stream a second read when the first one returns null. If that is null
                // too, the loop condition throws and the catch ends the task.
                if (line == null) line = reader.readLine();
                // The main loop. Every protocol line goes through applyCharShift before it is
                // compared, and replies go out through removeCharShift, so both sides must apply
                // the same pair.
                while (!line.equals("hk_done")) {
                    if (cancelled) return;
                    // Decoded once here; every branch below compares the decoded text.
                    String l = applyCharShift(line);
                    // The peer's announcement of how many files it will send. This side mirrors it
                    // to the UI and echoes it back as "info: receiving N".
                    if (l.startsWith("info: sending ")) {
                        final String[] s = {l};
                        // The dispatcher gets a line starting with "info: sending ", so only that
                        // branch runs.
                        runOnUiThread(() ->
                        {
                            String line1 = s[0];
                            if (line1.startsWith("Hare Krishna") && greeted) {
                                if (selectedCount() > 0) new Thread(sendFilesTask).start();
                                String[] d = line1.split(",");
                                String name = d[1];
                                connectedToText.setText(String.format("Connected to %s", name.substring(3)));
                            } else if (line1.startsWith("info: sending ")) {
                                receiving = true;
                                total = Integer.parseInt(line1.replace("info: sending ", ""));
                                progressText.setText(getString(R.string.receiving_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.startsWith("info: receiving ")) {
                                receiving = false;
                                total = Integer.parseInt(line1.replace("info: receiving ", ""));
                                progressText.setText(getString(R.string.transferring_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.equals("Hari Bol")) {
                                transferringPanel.setVisibility(View.GONE);
                                index = -1;
                                for (SelectableAdapter a : adapters) {
                                    a.selectedStates = new boolean[a.getCount()];
                                    a.selectedCount = 0;
                                    a.notifyDataSetChanged();
                                }
                                updateSelectionCount();
                            } else if (line1.startsWith("newFile: ")) {
                                String[] d = line1.replace("newFile: ", "").split(",");
                                index++;
                                received = 0;
                                switch (d[0]) {
                                    case "0":
                                        int i = Integer.parseInt(d[3]);
                                        if (!offlineAdapter.indices.contains(i)) offlineAdapter.indices.add(i);
                                        break;
                                    case "1":
                                        if (!artNames.contains(d[1])) artNames.add(d[1]);
                                        break;
                                    case "2":
                                        if (!vedabaseFiles.contains(d[1])) vedabaseFiles.add(d[1]);
                                }
                                try {
                                    chunks = (int) (Long.parseLong(d[2]) / 53);
                                } catch (Exception e) {
                                    alertBuilder.setMessage(line1).show();
                                    chunks = 0;
                                }
                                transferProgressBar.setMax(chunks);
                            } else if (line1.equals("+")) received++;
                            progressText.setText(String.format("%s (%d%%)", getString(receiving ? R.string.receiving_files : R.string.transferring_files, index, total), chunks == 0 ? 0 : received * 100 / chunks));
                            transferProgressBar.setProgress(received);
                        });
                        // The echo tells the sender that its count arrived, and the sender's own
                        // loop handles the echo in the next branch.
                        writer.println(removeCharShift(l.replace("info: sending ", "info: receiving ")));
                        line = reader.readLine();
                    } else if (l.startsWith("info: receiving ")) {
                        final String[] s = {l};
                        runOnUiThread(() ->
                        {
                            String line1 = s[0];
                            if (line1.startsWith("Hare Krishna") && greeted) {
                                if (selectedCount() > 0) new Thread(sendFilesTask).start();
                                String[] d = line1.split(",");
                                String name = d[1];
                                connectedToText.setText(String.format("Connected to %s", name.substring(3)));
                            } else if (line1.startsWith("info: sending ")) {
                                receiving = true;
                                total = Integer.parseInt(line1.replace("info: sending ", ""));
                                progressText.setText(getString(R.string.receiving_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.startsWith("info: receiving ")) {
                                receiving = false;
                                total = Integer.parseInt(line1.replace("info: receiving ", ""));
                                progressText.setText(getString(R.string.transferring_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.equals("Hari Bol")) {
                                transferringPanel.setVisibility(View.GONE);
                                index = -1;
                                for (SelectableAdapter a : adapters) {
                                    a.selectedStates = new boolean[a.getCount()];
                                    a.selectedCount = 0;
                                    a.notifyDataSetChanged();
                                }
                                updateSelectionCount();
                            } else if (line1.startsWith("newFile: ")) {
                                String[] d = line1.replace("newFile: ", "").split(",");
                                index++;
                                received = 0;
                                switch (d[0]) {
                                    case "0":
                                        int i = Integer.parseInt(d[3]);
                                        if (!offlineAdapter.indices.contains(i)) offlineAdapter.indices.add(i);
                                        break;
                                    case "1":
                                        if (!artNames.contains(d[1])) artNames.add(d[1]);
                                        break;
                                    case "2":
                                        if (!vedabaseFiles.contains(d[1])) vedabaseFiles.add(d[1]);
                                }
                                try {
                                    chunks = (int) (Long.parseLong(d[2]) / 53);
                                } catch (Exception e) {
                                    alertBuilder.setMessage(line1).show();
                                    chunks = 0;
                                }
                                transferProgressBar.setMax(chunks);
                            } else if (line1.equals("+")) received++;
                            progressText.setText(String.format("%s (%d%%)", getString(receiving ? R.string.receiving_files : R.string.transferring_files, index, total), chunks == 0 ? 0 : received * 100 / chunks));
                            transferProgressBar.setProgress(received);
                        });
                        // No reply is needed here, so the loop simply moves on.
                        line = reader.readLine();
                    } else if (l.startsWith("newFile: ")) {
                        final String[] s = {l};
                        runOnUiThread(() ->
                        {
                            String line1 = s[0];
                            if (line1.startsWith("Hare Krishna") && greeted) {
                                if (selectedCount() > 0) new Thread(sendFilesTask).start();
                                String[] d = line1.split(",");
                                String name = d[1];
                                connectedToText.setText(String.format("Connected to %s", name.substring(3)));
                            } else if (line1.startsWith("info: sending ")) {
                                receiving = true;
                                total = Integer.parseInt(line1.replace("info: sending ", ""));
                                progressText.setText(getString(R.string.receiving_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.startsWith("info: receiving ")) {
                                receiving = false;
                                total = Integer.parseInt(line1.replace("info: receiving ", ""));
                                progressText.setText(getString(R.string.transferring_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.equals("Hari Bol")) {
                                transferringPanel.setVisibility(View.GONE);
                                index = -1;
                                for (SelectableAdapter a : adapters) {
                                    a.selectedStates = new boolean[a.getCount()];
                                    a.selectedCount = 0;
                                    a.notifyDataSetChanged();
                                }
                                updateSelectionCount();
                            } else if (line1.startsWith("newFile: ")) {
                                String[] d = line1.replace("newFile: ", "").split(",");
                                index++;
                                received = 0;
                                switch (d[0]) {
                                    case "0":
                                        int i = Integer.parseInt(d[3]);
                                        if (!offlineAdapter.indices.contains(i)) offlineAdapter.indices.add(i);
                                        break;
                                    case "1":
                                        if (!artNames.contains(d[1])) artNames.add(d[1]);
                                        break;
                                    case "2":
                                        if (!vedabaseFiles.contains(d[1])) vedabaseFiles.add(d[1]);
                                }
                                try {
                                    chunks = (int) (Long.parseLong(d[2]) / 53);
                                } catch (Exception e) {
                                    alertBuilder.setMessage(line1).show();
                                    chunks = 0;
                                }
                                transferProgressBar.setMax(chunks);
                            } else if (line1.equals("+")) received++;
                            progressText.setText(String.format("%s (%d%%)", getString(receiving ? R.string.receiving_files : R.string.transferring_files, index, total), chunks == 0 ? 0 : received * 100 / chunks));
                            transferProgressBar.setProgress(received);
                        });
                        line = reader.readLine();
                    } else if (l.equals("Hari Bol")) {
                        final String[] s = {l};
                        runOnUiThread(() ->
                        {
                            String line1 = s[0];
                            if (line1.startsWith("Hare Krishna") && greeted) {
                                if (selectedCount() > 0) new Thread(sendFilesTask).start();
                                String[] d = line1.split(",");
                                String name = d[1];
                                connectedToText.setText(String.format("Connected to %s", name.substring(3)));
                            } else if (line1.startsWith("info: sending ")) {
                                receiving = true;
                                total = Integer.parseInt(line1.replace("info: sending ", ""));
                                progressText.setText(getString(R.string.receiving_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.startsWith("info: receiving ")) {
                                receiving = false;
                                total = Integer.parseInt(line1.replace("info: receiving ", ""));
                                progressText.setText(getString(R.string.transferring_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.equals("Hari Bol")) {
                                transferringPanel.setVisibility(View.GONE);
                                index = -1;
                                for (SelectableAdapter a : adapters) {
                                    a.selectedStates = new boolean[a.getCount()];
                                    a.selectedCount = 0;
                                    a.notifyDataSetChanged();
                                }
                                updateSelectionCount();
                            } else if (line1.startsWith("newFile: ")) {
                                String[] d = line1.replace("newFile: ", "").split(",");
                                index++;
                                received = 0;
                                switch (d[0]) {
                                    case "0":
                                        int i = Integer.parseInt(d[3]);
                                        if (!offlineAdapter.indices.contains(i)) offlineAdapter.indices.add(i);
                                        break;
                                    case "1":
                                        if (!artNames.contains(d[1])) artNames.add(d[1]);
                                        break;
                                    case "2":
                                        if (!vedabaseFiles.contains(d[1])) vedabaseFiles.add(d[1]);
                                }
                                try {
                                    chunks = (int) (Long.parseLong(d[2]) / 53);
                                } catch (Exception e) {
                                    alertBuilder.setMessage(line1).show();
                                    chunks = 0;
                                }
                                transferProgressBar.setMax(chunks);
                            } else if (line1.equals("+")) received++;
                            progressText.setText(String.format("%s (%d%%)", getString(receiving ? R.string.receiving_files : R.string.transferring_files, index, total), chunks == 0 ? 0 : received * 100 / chunks));
                            transferProgressBar.setProgress(received);
                        });
                        // Confirms the end of the batch to the sender, whose loop handles it in
                        // the next branch.
                        writer.println(removeCharShift("Radhe Radhe"));
                        line = reader.readLine();
                    } else if (l.equals("Radhe Radhe")) {
                        final String[] s = {"Hari Bol"};
                        runOnUiThread(() ->
                        {
                            String line1 = s[0];
                            if (line1.startsWith("Hare Krishna") && greeted) {
                                if (selectedCount() > 0) new Thread(sendFilesTask).start();
                                String[] d = line1.split(",");
                                String name = d[1];
                                connectedToText.setText(String.format("Connected to %s", name.substring(3)));
                            } else if (line1.startsWith("info: sending ")) {
                                receiving = true;
                                total = Integer.parseInt(line1.replace("info: sending ", ""));
                                progressText.setText(getString(R.string.receiving_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.startsWith("info: receiving ")) {
                                receiving = false;
                                total = Integer.parseInt(line1.replace("info: receiving ", ""));
                                progressText.setText(getString(R.string.transferring_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.equals("Hari Bol")) {
                                transferringPanel.setVisibility(View.GONE);
                                index = -1;
                                for (SelectableAdapter a : adapters) {
                                    a.selectedStates = new boolean[a.getCount()];
                                    a.selectedCount = 0;
                                    a.notifyDataSetChanged();
                                }
                                updateSelectionCount();
                            } else if (line1.startsWith("newFile: ")) {
                                String[] d = line1.replace("newFile: ", "").split(",");
                                index++;
                                received = 0;
                                switch (d[0]) {
                                    case "0":
                                        int i = Integer.parseInt(d[3]);
                                        if (!offlineAdapter.indices.contains(i)) offlineAdapter.indices.add(i);
                                        break;
                                    case "1":
                                        if (!artNames.contains(d[1])) artNames.add(d[1]);
                                        break;
                                    case "2":
                                        if (!vedabaseFiles.contains(d[1])) vedabaseFiles.add(d[1]);
                                }
                                try {
                                    chunks = (int) (Long.parseLong(d[2]) / 53);
                                } catch (Exception e) {
                                    alertBuilder.setMessage(line1).show();
                                    chunks = 0;
                                }
                                transferProgressBar.setMax(chunks);
                            } else if (line1.equals("+")) received++;
                            progressText.setText(String.format("%s (%d%%)", getString(receiving ? R.string.receiving_files : R.string.transferring_files, index, total), chunks == 0 ? 0 : received * 100 / chunks));
                            transferProgressBar.setProgress(received);
                        });
                        line = reader.readLine();
                    } else if (l.equals("+")) {
                        final String[] s = {l};
                        runOnUiThread(() ->
                        {
                            String line1 = s[0];
                            if (line1.startsWith("Hare Krishna") && greeted) {
                                if (selectedCount() > 0) new Thread(sendFilesTask).start();
                                String[] d = line1.split(",");
                                String name = d[1];
                                connectedToText.setText(String.format("Connected to %s", name.substring(3)));
                            } else if (line1.startsWith("info: sending ")) {
                                receiving = true;
                                total = Integer.parseInt(line1.replace("info: sending ", ""));
                                progressText.setText(getString(R.string.receiving_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.startsWith("info: receiving ")) {
                                receiving = false;
                                total = Integer.parseInt(line1.replace("info: receiving ", ""));
                                progressText.setText(getString(R.string.transferring_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.equals("Hari Bol")) {
                                transferringPanel.setVisibility(View.GONE);
                                index = -1;
                                for (SelectableAdapter a : adapters) {
                                    a.selectedStates = new boolean[a.getCount()];
                                    a.selectedCount = 0;
                                    a.notifyDataSetChanged();
                                }
                                updateSelectionCount();
                            } else if (line1.startsWith("newFile: ")) {
                                String[] d = line1.replace("newFile: ", "").split(",");
                                index++;
                                received = 0;
                                switch (d[0]) {
                                    case "0":
                                        int i = Integer.parseInt(d[3]);
                                        if (!offlineAdapter.indices.contains(i)) offlineAdapter.indices.add(i);
                                        break;
                                    case "1":
                                        if (!artNames.contains(d[1])) artNames.add(d[1]);
                                        break;
                                    case "2":
                                        if (!vedabaseFiles.contains(d[1])) vedabaseFiles.add(d[1]);
                                }
                                try {
                                    chunks = (int) (Long.parseLong(d[2]) / 53);
                                } catch (Exception e) {
                                    alertBuilder.setMessage(line1).show();
                                    chunks = 0;
                                }
                                transferProgressBar.setMax(chunks);
                            } else if (line1.equals("+")) received++;
                            progressText.setText(String.format("%s (%d%%)", getString(receiving ? R.string.receiving_files : R.string.transferring_files, index, total), chunks == 0 ? 0 : received * 100 / chunks));
                            transferProgressBar.setProgress(received);
                        });
                        line = reader.readLine();
                    } else {
                        // File header "type,name,size[,index]" followed by base64 lines up to "hk_eof"
                        String[] file = l.split(",");
                        // The header is prefixed so the dispatcher's "newFile: " branch registers
                        // the file and resets the per-file counters.
                        final String[] s = {"newFile: " + l};
                        runOnUiThread(() ->
                        {
                            String line1 = s[0];
                            if (line1.startsWith("Hare Krishna") && greeted) {
                                if (selectedCount() > 0) new Thread(sendFilesTask).start();
                                String[] d = line1.split(",");
                                String name = d[1];
                                connectedToText.setText(String.format("Connected to %s", name.substring(3)));
                            } else if (line1.startsWith("info: sending ")) {
                                receiving = true;
                                total = Integer.parseInt(line1.replace("info: sending ", ""));
                                progressText.setText(getString(R.string.receiving_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.startsWith("info: receiving ")) {
                                receiving = false;
                                total = Integer.parseInt(line1.replace("info: receiving ", ""));
                                progressText.setText(getString(R.string.transferring_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.equals("Hari Bol")) {
                                transferringPanel.setVisibility(View.GONE);
                                index = -1;
                                for (SelectableAdapter a : adapters) {
                                    a.selectedStates = new boolean[a.getCount()];
                                    a.selectedCount = 0;
                                    a.notifyDataSetChanged();
                                }
                                updateSelectionCount();
                            } else if (line1.startsWith("newFile: ")) {
                                String[] d = line1.replace("newFile: ", "").split(",");
                                index++;
                                received = 0;
                                switch (d[0]) {
                                    case "0":
                                        int i = Integer.parseInt(d[3]);
                                        if (!offlineAdapter.indices.contains(i)) offlineAdapter.indices.add(i);
                                        break;
                                    case "1":
                                        if (!artNames.contains(d[1])) artNames.add(d[1]);
                                        break;
                                    case "2":
                                        if (!vedabaseFiles.contains(d[1])) vedabaseFiles.add(d[1]);
                                }
                                try {
                                    chunks = (int) (Long.parseLong(d[2]) / 53);
                                } catch (Exception e) {
                                    alertBuilder.setMessage(line1).show();
                                    chunks = 0;
                                }
                                transferProgressBar.setMax(chunks);
                            } else if (line1.equals("+")) received++;
                            progressText.setText(String.format("%s (%d%%)", getString(receiving ? R.string.receiving_files : R.string.transferring_files, index, total), chunks == 0 ? 0 : received * 100 / chunks));
                            transferProgressBar.setProgress(received);
                        });
                        // Echoes the header back, prefixed, so the sender's UI advances to this
                        // file.
                        writer.println(removeCharShift("newFile: " + l));
                        FileOutputStream o = null;
                        // Type 0 goes to "bsrm_<name>.mp3" in filesDir, type 1 to filesDir under
                        // its name, and type 2 to the vedabase folder. getName keeps only the last
                        // path element of the sent name. An unknown type leaves o null, and no
                        // body is read.
                        switch (file[0]) {
                            case "0":
                                o = new FileOutputStream(new File(filesDir, "bsrm_" + new File(file[1]).getName() + ".mp3"));
                                break;
                            case "1":
                                o = new FileOutputStream(new File(filesDir, new File(file[1]).getName()));
                                break;
                            case "2":
                                o = new FileOutputStream(new File(new File(filesDir, "vedabase"), new File(file[1]).getName()));
                        }
                        // The first body line. Body lines are Base64 text and are not passed
                        // through applyCharShift before decoding.
                        String r = reader.readLine();
                        // Stops at the "hk_eof" marker after decoding each line with
                        // applyCharShift. A null line throws into the catch and ends the task.
                        while (!applyCharShift(r).equals("hk_eof") && o != null) {
                            // Lines are written with Base64.DEFAULT, which wraps every 76
                            // characters. One 1024-byte read therefore arrives as several lines
                            // (1024 bytes make 1368 characters, or 18 lines), and each line is
                            // decoded and acknowledged with "+" on its own.
                            o.write(Base64.decode(r, Base64.DEFAULT));
                            // The next line is read before this one is acknowledged, so r already
                            // holds the end marker when the loop condition checks it.
                            r = reader.readLine();
                            final String[] s1 = {"+"};
                            // The dispatcher gets "+", so the received count and the progress bar
                            // advance by one line.
                            runOnUiThread(() ->
                            {
                                String line1 = s1[0];
                                if (line1.startsWith("Hare Krishna") && greeted) {
                                    if (selectedCount() > 0) new Thread(sendFilesTask).start();
                                    String[] d = line1.split(",");
                                    String name = d[1];
                                    connectedToText.setText(String.format("Connected to %s", name.substring(3)));
                                } else if (line1.startsWith("info: sending ")) {
                                    receiving = true;
                                    total = Integer.parseInt(line1.replace("info: sending ", ""));
                                    progressText.setText(getString(R.string.receiving_files, 0, total));
                                    transferringPanel.setVisibility(View.VISIBLE);
                                } else if (line1.startsWith("info: receiving ")) {
                                    receiving = false;
                                    total = Integer.parseInt(line1.replace("info: receiving ", ""));
                                    progressText.setText(getString(R.string.transferring_files, 0, total));
                                    transferringPanel.setVisibility(View.VISIBLE);
                                } else if (line1.equals("Hari Bol")) {
                                    transferringPanel.setVisibility(View.GONE);
                                    index = -1;
                                    for (SelectableAdapter a : adapters) {
                                        a.selectedStates = new boolean[a.getCount()];
                                        a.selectedCount = 0;
                                        a.notifyDataSetChanged();
                                    }
                                    updateSelectionCount();
                                } else if (line1.startsWith("newFile: ")) {
                                    String[] d = line1.replace("newFile: ", "").split(",");
                                    index++;
                                    received = 0;
                                    switch (d[0]) {
                                        case "0":
                                            int i = Integer.parseInt(d[3]);
                                            if (!offlineAdapter.indices.contains(i)) offlineAdapter.indices.add(i);
                                            break;
                                        case "1":
                                            if (!artNames.contains(d[1])) artNames.add(d[1]);
                                            break;
                                        case "2":
                                            if (!vedabaseFiles.contains(d[1])) vedabaseFiles.add(d[1]);
                                    }
                                    try {
                                        chunks = (int) (Long.parseLong(d[2]) / 53);
                                    } catch (Exception e) {
                                        alertBuilder.setMessage(line1).show();
                                        chunks = 0;
                                    }
                                    transferProgressBar.setMax(chunks);
                                } else if (line1.equals("+")) received++;
                                progressText.setText(String.format("%s (%d%%)", getString(receiving ? R.string.receiving_files : R.string.transferring_files, index, total), chunks == 0 ? 0 : received * 100 / chunks));
                                transferProgressBar.setProgress(received);
                            });
                            // Acknowledges one decoded line, and the sender's transfer thread
                            // counts these "+" lines for its own progress.
                            writer.println(removeCharShift("+"));
                        }
                        // Closing writes out the file before the next header is read. If the type
                        // was unknown, there is no stream to close.
                        if (o != null) o.close();

                        // r holds the line that ended the body. That line matches no dispatcher
                        // branch, so it only refreshes the progress text.
                        final String[] s2 = {applyCharShift(r)};
                        runOnUiThread(() ->
                        {
                            String line1 = s2[0];
                            if (line1.startsWith("Hare Krishna") && greeted) {
                                if (selectedCount() > 0) new Thread(sendFilesTask).start();
                                String[] d = line1.split(",");
                                String name = d[1];
                                connectedToText.setText(String.format("Connected to %s", name.substring(3)));
                            } else if (line1.startsWith("info: sending ")) {
                                receiving = true;
                                total = Integer.parseInt(line1.replace("info: sending ", ""));
                                progressText.setText(getString(R.string.receiving_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.startsWith("info: receiving ")) {
                                receiving = false;
                                total = Integer.parseInt(line1.replace("info: receiving ", ""));
                                progressText.setText(getString(R.string.transferring_files, 0, total));
                                transferringPanel.setVisibility(View.VISIBLE);
                            } else if (line1.equals("Hari Bol")) {
                                transferringPanel.setVisibility(View.GONE);
                                index = -1;
                                for (SelectableAdapter a : adapters) {
                                    a.selectedStates = new boolean[a.getCount()];
                                    a.selectedCount = 0;
                                    a.notifyDataSetChanged();
                                }
                                updateSelectionCount();
                            } else if (line1.startsWith("newFile: ")) {
                                String[] d = line1.replace("newFile: ", "").split(",");
                                index++;
                                received = 0;
                                switch (d[0]) {
                                    case "0":
                                        int i = Integer.parseInt(d[3]);
                                        if (!offlineAdapter.indices.contains(i)) offlineAdapter.indices.add(i);
                                        break;
                                    case "1":
                                        if (!artNames.contains(d[1])) artNames.add(d[1]);
                                        break;
                                    case "2":
                                        if (!vedabaseFiles.contains(d[1])) vedabaseFiles.add(d[1]);
                                }
                                try {
                                    chunks = (int) (Long.parseLong(d[2]) / 53);
                                } catch (Exception e) {
                                    alertBuilder.setMessage(line1).show();
                                    chunks = 0;
                                }
                                transferProgressBar.setMax(chunks);
                            } else if (line1.equals("+")) received++;
                            progressText.setText(String.format("%s (%d%%)", getString(receiving ? R.string.receiving_files : R.string.transferring_files, index, total), chunks == 0 ? 0 : received * 100 / chunks));
                            transferProgressBar.setProgress(received);
                        });
                        // Reads the next header, "Hari Bol" or "hk_done".
                        line = reader.readLine();
                    }
                }

                // Closing the streams here also closes the socket they belong to.
                reader.close();
                writer.close();

                // The last line read is passed on, and finishTransfer uses it to pick the message.
                finishTransfer(line);
            } catch (IOException | NullPointerException e) {
                // A peer that closed the connection gives null lines, which end the transfer here.
                finishTransfer(e.getMessage());
            }
        }

        /**
         * Clears every selection, leaves the group, stops discovery, closes the connection and turns
         * Wi-Fi off and back on. Wi-Fi is enabled afterwards regardless of its earlier state. Runs on
         * the UI thread, once per task: a failed greeting and the 5-second cancel may both call it.
         */
        public void finishTransfer(String result) {
            // Everything runs on the UI thread, so ended is checked and set on one thread. That
            // lets only the first of the possible callers do the teardown.
            runOnUiThread(() -> {
            if (ended) return;
            ended = true;
            transferringPanel.setVisibility(View.GONE);
            for (SelectableAdapter a : adapters) {
                // New arrays sized to each adapter's count are needed because the newFile branch
                // may have added items to the lists.
                a.selectedStates = new boolean[a.getCount()];
                a.selectedCount = 0;
                a.notifyDataSetChanged();
            }
            updateSelectionCount();
            manager.removeGroup(channel, null);
            manager.stopPeerDiscovery(channel, null);
            // Turning Wi-Fi off and on drops any P2P state left over from the group, ready for a
            // new session.
            wifiManager.setWifiEnabled(false);
            wifiManager.setWifiEnabled(true);
            aWiFi.connected = false;
            // The next group picks its sender anew, and gets a new connection and listener: closing
            // them here also ends a read or an accept that is still waiting on them.
            targetDevice = null;
            try {
                // Closing these ends any accept or read that is still blocked, so the transfer
                // thread ends with an exception and finishTransfer returns at once through ended.
                if (serverSocket != null) serverSocket.close();
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }

            // The result dialog appears only between onResume and onPause, which is when inForeground
            // is true. Any result other than "connection failed" is reported as an interruption.
            if (inForeground) {
                String m;
                if (result.equals("connection failed"))
                    m = "Could not Connect to the device\n\nPlease make sure that your friend has started or received connection using " + BaseActivity.appName + " App.";
                else m = "Connection Interrupted";
                alertBuilder.setMessage(m).setPositiveButton("Ok", null).show();
            }

            connectedToText.setText(R.string.exp_feature);
            // Pairs with the acquire in connectionListener. The ended guard keeps this to one
            // release per task.
            wakeLock.release();
            });
        }

        /**
         * Runs 5 seconds after the group forms. Before the greeting, it marks the task cancelled
         * and finishes with an empty result, which closes the sockets and stops a connect or read
         * that is still waiting.
         */
        public void cancel() {
            if (!greeted) {
                cancelled = true;
                finishTransfer("");
            }
        }

    }

    /**
     * True while sendFilesTask runs. The send button reads it so that a second send is not started
     * over a running one.
     */
    public static boolean transferring = false;

    // Sends each selected file as a header line followed by base64 lines and "hk_eof"
    public static Runnable sendFilesTask = new Runnable() {

        @Override
        public void run() {

            // Set before the first write, so a tap on Send during the transfer falls back to
            // discovery.
            transferring = true;

            // The total across all three lists. The receiver echoes it back as "info: receiving
            // N".
            writer.println(removeCharShift("info: sending " + selectedCount()));

            // a is both the adapter's position and the type number in the header, 0, 1 or 2.
            for (int a = 0; a < adapters.length; a++) {
                SelectableAdapter adapter = adapters[a];
                // Needs selectedStates to hold at least getCount() entries, which initWifi and the
                // resets provide.
                for (int i = 0; i < adapter.getCount(); i++)
                    if (adapter.selectedStates[i]) {
                        File file = null;
                        switch (a) {
                            case 0: {
                                // Maps the list position to a song index. The header carries the
                                // song id as the name and that index as a fourth field, which the
                                // receiver adds to its own offlineAdapter.indices.
                                int songIndex = offlineAdapter.indices.get(i);
                                long id = songs.get(songIndex).sourceCode;
                                file = new File(filesDir, "bsrm_" + id + ".mp3");
                                // For example, song id 42, a file of 2048 bytes and song index 7
                                // give the header "0,42,2048,7".
                                writer.println(removeCharShift("0," + id + "," + file.length() + "," + songIndex));
                            }
                            break;
                            case 1:
                                // Art positions 0 and 1 get no header and no body, so they are
                                // skipped even when selected.
                                if (i > 1) {
                                    file = new File(filesDir, artNames.get(i));
                                    writer.println(removeCharShift("1," + artNames.get(i) + "," + file.length()));
                                }
                                break;
                            case 2:
                                // Vedabase files are read from the vedabase folder under the same
                                // name that the receiver saves them as.
                                file = new File(new File(filesDir, "vedabase"), vedabaseFiles.get(i));
                                writer.println(removeCharShift("2," + vedabaseFiles.get(i) + "," + file.length()));
                                break;
                        }

                        // A file that got no header also sends no body or end marker, so the
                        // receiver's line stream stays in step.
                        if (file != null) {
                            try {
                                // Each read of up to 1024 bytes is encoded as one block of Base64
                                // text.
                                byte[] b = new byte[1024];
                                int len;
                                // The file is opened through the content resolver with a file URI.
                                // The read loop throws if the stream comes back null.
                                InputStream s = contentResolver.openInputStream(Uri.fromFile(file));
                                while ((len = Objects.requireNonNull(s).read(b)) != -1) {
                                    // DEFAULT wraps lines, so one encoded chunk spans several
                                    // println lines. The receiver decodes and acknowledges each of
                                    // those lines separately.
                                    writer.println(Base64.encodeToString(b, 0, len, Base64.DEFAULT));
                                }
                                s.close();
                            } catch (IOException ignored) {
                            }

                            // The end marker is written even if reading stopped early on an
                            // IOException, so the receiver still closes the file.
                            writer.println(removeCharShift("hk_eof"));
                        }
                    }
            }

            // Ends the batch. The receiver clears its UI and replies "Radhe Radhe", which this
            // side's transfer loop handles.
            writer.println(removeCharShift("Hari Bol"));
            // Cleared after the last write, so the next Send tap can start another batch over the
            // same group.
            transferring = false;
        }
    };
}
