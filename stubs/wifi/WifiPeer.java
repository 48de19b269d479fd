/*
 * STAND-IN, not part of the app: the other phone of the Wi-Fi Direct sharing screen (v.aWiFi).
 * A small program that plays the other side of aWiFi's protocol on this machine, written from
 * aWiFi's own code (connectSocket, TransferTask.runTransfer, sendFilesTask). JDK only.
 *
 * It is the group owner: start() listens on 127.0.0.1:1513 before it returns, so the app, handed a
 * WifiP2pInfo with groupFormed, isGroupOwner false and groupOwnerAddress 127.0.0.1, connects to it.
 * Both sides send the raw greeting "Hare Krishna...sp_vani,<name>" and read the other's. Then:
 * - as receiver it answers "info: sending N" with "info: receiving N", echoes each header
 *   "type,name,size[,songIndex]" as "newFile: <header>", writes the base64 lines up to "hk_eof" into
 *   receiveDir under aWiFi's names (bsrm_<name>.mp3, <name>, vedabase/<name>) acknowledging every
 *   line with "+", and answers "Hari Bol" with "Radhe Radhe";
 * - as sender it sends the files of sendDir the way sendFilesTask does (bsrm_<id>.mp3 as audio,
 *   type 0, with songIndex(id) as 4th field; vedabase/<name> as type 2; any other file as arte, type
 *   1): "info: sending N", per file the header, its 1024-byte blocks in base64 as
 *   android.util.Base64.DEFAULT writes them (76-character lines, each block ending in a newline, so
 *   println adds an empty line), "hk_eof", and at the end "Hari Bol"; it reads the acknowledgements
 *   and ends at "Radhe Radhe".
 * Control lines travel char-shifted: the test hands in the app's own BaseActivity::applyCharShift
 * and BaseActivity::removeCharShift; this class holds no copy of them.
 * join(ms) waits for the end markers (or the end of the connection); the socket stays open, as the
 * other phone's does, until close(). close() called mid-transfer is the peer closing the connection.
 */
package wifi;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.function.UnaryOperator;

public class WifiPeer implements Runnable {
    public static final int PORT = 1513;
    public static final String GREETING = "Hare Krishna...sp_vani";
    /** This phone's Wi-Fi Direct name; the app shows it without "sp_". */
    public static final String NAME = "sp_peer";

    final File receiveDir, sendDir;
    final boolean sender;
    final UnaryOperator<String> applyCharShift, removeCharShift;
    /** Song index sent as the 4th field of an audio header, from the file's id. */
    public ToIntFunction<String> songIndex = id -> 0;
    /** The app's greeting line, once it has arrived. */
    public volatile String greeting;
    /** "+" lines received while sending. */
    public volatile int acks;
    /** True once the batch ended with "Hari Bol" / "Radhe Radhe". */
    public volatile boolean done;
    public volatile IOException error;
    ServerSocket server;
    Socket socket;
    BufferedReader reader;
    PrintWriter writer;
    Thread thread;

    public WifiPeer(File receiveDir, File sendDir, boolean sender, UnaryOperator<String> applyCharShift, UnaryOperator<String> removeCharShift) {
        this.receiveDir = receiveDir;
        this.sendDir = sendDir;
        this.sender = sender;
        this.applyCharShift = applyCharShift;
        this.removeCharShift = removeCharShift;
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        thread = new Thread(this, "WifiPeer");
        thread.start();
    }

    /** Returns true when the exchange is over. */
    public boolean join(long millis) throws InterruptedException {
        thread.join(millis);
        return !thread.isAlive();
    }

    public void close() throws IOException {
        server.close();
        if (socket != null) socket.close();
    }

    void send(String line) {
        writer.print(line + "\n");
        writer.flush();
    }

    String next() throws IOException {
        String line = reader.readLine();
        if (line == null) throw new EOFException("connection closed");
        return line;
    }

    @Override
    public void run() {
        try {
            socket = server.accept();
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
            send(GREETING + "," + NAME);
            String line = next();
            if (!line.split(",")[0].equals(GREETING)) throw new IOException("bad greeting: " + line);
            greeting = line;
            if (sender) new Thread(this::sendFiles, "WifiPeer-send").start();
            while (true) {
                String l = applyCharShift.apply(next());
                if (l.startsWith("info: sending ")) send(removeCharShift.apply(l.replace("info: sending ", "info: receiving ")));
                else if (l.equals("+")) acks++;
                else if (l.equals("Hari Bol")) {
                    send(removeCharShift.apply("Radhe Radhe"));
                    break;
                } else if (l.equals("Radhe Radhe")) break;
                else if (!l.startsWith("info: receiving ") && !l.startsWith("newFile: ")) receive(l);
            }
            done = true;
        } catch (IOException e) {
            error = e;
        }
    }

    void receive(String header) throws IOException {
        String[] file = header.split(",");
        send(removeCharShift.apply("newFile: " + header));
        String name = new File(file[1]).getName();
        File out = file[0].equals("0") ? new File(receiveDir, "bsrm_" + name + ".mp3")
                : file[0].equals("1") ? new File(receiveDir, name) : new File(new File(receiveDir, "vedabase"), name);
        out.getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(out)) {
            String r = next();
            while (!applyCharShift.apply(r).equals("hk_eof")) {
                o.write(Base64.getMimeDecoder().decode(r));
                r = next();
                send(removeCharShift.apply("+"));
            }
        }
    }

    void sendFiles() {
        List<File> files = new ArrayList<>(), arte = new ArrayList<>();
        File[] top = sendDir.listFiles(File::isFile), vedabase = new File(sendDir, "vedabase").listFiles(File::isFile);
        Arrays.sort(top);
        for (File f : top) (f.getName().matches("bsrm_.*\\.mp3") ? files : arte).add(f);
        files.addAll(arte);
        if (vedabase != null) {
            Arrays.sort(vedabase);
            files.addAll(Arrays.asList(vedabase));
        }
        send(removeCharShift.apply("info: sending " + files.size()));
        for (File f : files) {
            String n = f.getName();
            if (!f.getParentFile().equals(sendDir)) send(removeCharShift.apply("2," + n + "," + f.length()));
            else if (arte.contains(f)) send(removeCharShift.apply("1," + n + "," + f.length()));
            else {
                String id = n.substring(5, n.length() - 4);
                send(removeCharShift.apply("0," + id + "," + f.length() + "," + songIndex.applyAsInt(id)));
            }
            try (InputStream s = new FileInputStream(f)) {
                byte[] b = new byte[1024];
                int len;
                while ((len = s.read(b)) != -1)
                    send(Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(Arrays.copyOf(b, len)) + "\n");
            } catch (IOException ignored) {
            }
            send(removeCharShift.apply("hk_eof"));
        }
        send(removeCharShift.apply("Hari Bol"));
    }
}
