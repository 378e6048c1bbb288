/*
 * Keeps a TCP connection from this display client to a managing server and carries out the
 * commands the server sends. connect() opens the socket and wraps it in a MyServer. MyServer's
 * onLoop first reports host details and starts TouchThread for the once-a-minute status and
 * history uploads, then reads command lines one at a time. It applies each command to the shared
 * ClientData, saves through Setting, and hands UI work to the JavaFX thread with
 * Platform.runLater. The field data.socket, guarded by data.lock, records whether a connection
 * exists. A ReconnectThread calls connect() again whenever connecting fails or onClose finds the
 * socket still set.
 */
package net.lanbeno.dispy.client;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinNT;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;

import net.lanbeno.dispy.client.util.ClientUtil;
import net.lanbeno.dispy.lib.ClientData;
import net.lanbeno.dispy.lib.Log;
import net.lanbeno.dispy.lib.MySocket;
import net.lanbeno.dispy.lib.PlayData;
import net.lanbeno.dispy.lib.Progress;
import net.lanbeno.dispy.lib.Util;

public class Server {

    /**
     * Passed to the MySocket constructor for every connection this class opens.
     */
    public static final int VERSION_CURRENT = 53;

    private MainApp mainApp;
    private Setting setting;
    /**
     * Taken from setting.getData() and shared by every thread here. The reset and discard commands
     * rebind it to the fresh object returned after setting.resetData().
     */
    private ClientData data;
    /**
     * At most one retry thread exists at a time. Both connect() and onClose only create one when
     * this is null.
     */
    private ReconnectThread reconnect;
    /**
     * Non-null while a delayed play upload is pending, so repeated calls to sendPlayData() start
     * only one uploader.
     */
    private Thread playThread = null;

    public Server(MainApp mainApp, Setting setting) {
        this.mainApp = mainApp;
        this.setting = setting;
        this.data = setting.getData();
    }

    /**
     * Does nothing while data.socket is set. Otherwise it connects to setting's address and port
     * with 100 KB buffered streams and stores the result in data.socket. A failed connect logs and
     * makes sure a ReconnectThread is running. Holding data.lock for the whole call stops
     * connect() and ReconnectThread from opening two sockets at once.
     */
    public void connect() {
        synchronized (data.lock) {
            if (data.socket != null) return;

            try {
                Log.out("(server) try to connect");
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(setting.getAddr(), setting.getPort()));

                DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 102400));
                DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 102400));

                data.socket = new MyServer(socket, input, output);
            } catch (IOException e) {
                e.printStackTrace();
                Log.out("(server) fail to connect");
                if (reconnect == null) {
                    reconnect = new ReconnectThread();
                    reconnect.start();
                }
            }
            // Only reached with a stored socket, so a failed connect never starts a loop.
            if (data.socket != null) data.socket.start();
        }
    }
    /**
     * Closes and clears the current connection, then flags any ReconnectThread to stop and forgets
     * it. The thread notices the flag after its next sleep and returns without connecting again.
     */
    public void disconnect() {
        Log.out("(server) disconnect");

        synchronized (data.lock) {
            if (data.socket != null) {
                data.socket.close();
                data.socket = null;
            }
            if (reconnect != null) {
                reconnect.stop = true;
                reconnect = null;
            }
        }
    }
    public boolean isConnected() {
        synchronized (data.lock) {
            return data.socket != null;
        }
    }

    /**
     * Uploads play data once, from a background thread. That thread waits 10 seconds, then polls
     * every second until a connection exists and its TouchThread has started, so MyServer has
     * already sent its client data by the time play data goes out.
     */
    public void sendPlayData() {
        if (playThread == null) {
            playThread = new Thread() {
                @Override
                public void run() {
                    ClientUtil.sleep(10000);
                    //TouchThread が 開始されるまで待つ
                    while (data.socket == null || ((MyServer) data.socket).touchThread == null) {
                        ClientUtil.sleep(1000);
                    }
                    MySocket.sendClientPlay2Server(data);
                    // Clearing the field lets a later call start a new upload.
                    playThread = null;
                }
            };
            playThread.start();
        }
    }

    /**
     * Sends the file at once on the current thread through MySocket, with no wait for a
     * connection.
     */
    public void sendSnapshot(String path, File file) {
        MySocket.sendSnapshot2Server(data, path, file);
    }

    /**
     * Resolves name inside base and rejects any name whose canonical path leaves base. For
     * example, with base /d/background the name "../x" resolves to /d/x, which does not start with
     * "/d/background/", so it throws. The appended separator also keeps a sibling such as
     * /d/backgroundX from passing the prefix test.
     */
    private static File childOf(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("invalid name: " + name);
        }
        return file;
    }

    /**
     * One live server connection. Its loop reports this machine, then executes commands, and
     * onClose arranges a reconnect when the connection drops on its own.
     */
    private class MyServer extends MySocket {
        /**
         * Set by onLoop after the client data is sent. sendPlayData() polls it as the signal that
         * the connection is ready.
         */
        private TouchThread touchThread;

        MyServer(Socket socket, DataInputStream input, DataOutputStream output) {
            super(socket, input, output, VERSION_CURRENT);
        }

        /**
         * Gathers memory, disk, network and CPU details, sends them once, starts TouchThread, and
         * then handles one command line per loop turn. Any malformed or unknown command ends the
         * method by returning.
         */
        @Override
        protected void onLoop() throws Exception {
            String cmd;
            int index;

            Log.out("(server) started");

            // Stays 0 when no output line of the wmic query parses as a number, which yields
            // "0.00G" below.
            long mem = 0;
            try {
                Process p = Runtime.getRuntime().exec("wmic ComputerSystem get TotalPhysicalMemory");
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line;
                while ((line = r.readLine()) != null) {
                    try {
                        // The first output line that parses as a long is taken as the byte count.
                        // Non-numeric lines, such as the header, are skipped.
                        mem = Long.parseLong(line.trim());
                        break;
                    } catch (Exception e) {
                        //パースに失敗
                    }
                }
                r.close();
            } catch (Exception e) {
                Log.out(e);
            }

            //管理者権限がある場合 Ⓐ を付ける
            String admin = "";
            try {
                // Each group SID of the current user is converted and compared with the built-in
                // Administrators SID. Catching LinkageError as well means a failure to load JNA
                // only leaves admin empty.
                for (Advapi32Util.Account a : Advapi32Util.getCurrentUserGroups()) {
                    WinNT.PSIDByReference sid = new WinNT.PSIDByReference();
                    Advapi32.INSTANCE.ConvertStringSidToSid(a.sidString, sid);
                    if (Advapi32.INSTANCE.IsWellKnownSid(sid.getValue(), WinNT.WELL_KNOWN_SID_TYPE.WinBuiltinAdministratorsSid)) {
                        admin = " \u24b6";
                        break;
                    }
                }
            } catch (Exception | LinkageError e) {
                Log.out(e);
            }

            // Bytes are divided down to gigabytes and floored to two decimals. For example,
            // 17179869184 bytes gives 16.00G and 8589934591 bytes gives 7.99G. hd applies the same
            // rule to the total size of the volume holding DISPY_DIR.
            String memory = BigDecimal.valueOf(mem / 1024f / 1024f / 1024f).setScale(2, RoundingMode.FLOOR).toString() + "G";
            String hd = BigDecimal.valueOf(MainApp.DISPY_DIR.getTotalSpace() / 1024f / 1024f / 1024f).setScale(2, RoundingMode.FLOOR).toString() + "G";

            // Becomes "WiFi\n" when at least one interface is up, not loopback, virtual or
            // point-to-point, and has a lowercased display name containing wireless, wifi or
            // wi-fi. Otherwise it stays empty.
            String nic = "";
            try {
                List<NetworkInterface> nifs = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : nifs) {
                    if (!nif.isUp()) continue;
                    if (nif.isLoopback()) continue;
                    if (nif.isVirtual()) continue;
                    if (nif.isPointToPoint()) continue;
                    String name = nif.getDisplayName().toLowerCase();
                    if (!name.contains("wireless") && !name.contains("wifi") && !name.contains("wi-fi")) continue;
                    nic = "WiFi\n";
                    break;
                }
            } catch (Exception e) {
                Log.out(e);
            }

            // The two header readLine calls are discarded and the third line is used whole after
            // trimming. A missing line throws inside the try, is logged, and leaves cpu empty.
            String cpu = "";
            try {
                Process p = Runtime.getRuntime().exec("wmic cpu get name, numberofcores");
                BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
                r.readLine(); //skip header
                r.readLine(); //skip header
                String name = r.readLine().trim();
                if (!name.isEmpty()) {
                    cpu = name;
                }
                r.close();
            } catch (Exception e) {
                Log.out(e);
            }

            //[ 例 ] Windows 10 / AMD64 (4)˽[WiFi\n]<CPU名とコア数>
            data.info = System.getProperty("os.name")
                    + admin
                    + " / "
                    + System.getenv("PROCESSOR_IDENTIFIER").split(" ")[0]
                    + " (" + System.getenv("NUMBER_OF_PROCESSORS") + ")"
                    + "˽"
                    + nic
                    + cpu;
            // data.free is refreshed every minute by TouchThread. memory and hd are computed only
            // here.
            data.spec = memory + " / " + hd;
            data.free = MainApp.DISPY_DIR.getFreeSpace();

            //データ送信
            sendClientData2Server(data);

            touchThread = new TouchThread();
            touchThread.start();

            // One 100 KB buffer is reused for every file transfer below.
            byte[] buf = new byte[100 * 1024];

            // The commands below arrive as a UTF line of the form cmd:value. Some commands are
            // followed directly by more UTF lines or raw file bytes on the same stream.
            while (true) {
                //サーバ側の設定変更は Socket Timeout しない
                socket.setSoTimeout(0);

                String line = in.readUTF();
                Log.out("(server) (RX) " + line);

                index = line.indexOf(':');
                if (index > 0) {
                    cmd = line.substring(0, index);
                } else {
                    cmd = line;
                }
                // With no colon, index is -1, so val is the whole line. For example, "refresh"
                // gives cmd and val both "refresh".
                String val = line.substring(index + 1);

                switch (cmd) {
                    case "name": {
                            // Fields inside a value are separated by ˽. For example,
                            // "name:Hall˽Ann" sets name Hall and owner Ann and persists them.
                            String[] toks = val.split("˽");
                            if (toks.length < 2) return;
                            data.name = toks[0];
                            data.owner = toks[1];

                            setting.saveData();
                        }
                        break;
                    case "background": {
                            String[] toks = val.split("˽");
                            if (toks.length < 2) return;
                            // toks[1] is the byte count of the image data that follows the line. A
                            // count of 0 or less clears the background instead of reading data.
                            long len = Long.parseLong(toks[1]);
                            if (len > 0) {
                                try {
                                    File f = new File(MainApp.DISPY_DIR, "background");
                                    f.mkdirs();
                                    FileOutputStream output = new FileOutputStream(childOf(f, toks[0]));
                                    long sum = 0;
                                    int read;
                                    while (len > 0) {
                                        // Reads no more than the bytes still owed, so the stream
                                        // ends up aligned on the next command line.
                                        read = in.read(buf, 0, (int) Math.min(buf.length, len));
                                        len -= read;
                                        output.write(buf, 0, read);
                                        sum += read;
                                        // Logs roughly every megabyte. With 102400-byte reads, sum
                                        // first reaches 1048576 after 11 reads (1126400), then
                                        // restarts from 0.
                                        if (sum >= (1024 * 1024)) {
                                            Log.out("(server) (RX " + data.name + ") ~bytes: " + sum);
                                            sum = 0;
                                        }
                                    }
                                    if (sum > 0) {
                                        Log.out("(server) (RX " + data.name + ") ~bytes: " + sum);
                                    }
                                    output.close();
                                    // Only set after the whole file has been written.
                                    data.background = toks[0];
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    in.skipNBytes(len); // the unwritten rest of the file is no command
                                }
                            } else {
                                data.background = null;
                            }
                        }
                        break;
                    case "clock":
                        if (val.isEmpty()) return;
                        // Only "1" turns the clock on. Any other non-empty value turns it off.
                        data.clock = val.equals("1");
                        break;
                    case "clockcolor":
                        if (val.isEmpty()) return;
                        data.clockcolor = val;
                        break;
                    case "clockpos":
                        if (val.isEmpty()) return;
                        data.clockpos = val;
                        break;
                    case "num": {
                            String[] toks = val.split("˽");
                            if (toks.length < 2) return;
                            data.numW = Integer.parseInt(toks[0]);
                            data.numH = Integer.parseInt(toks[1]);

                            setting.saveData();
                        }
                        break;
                    case "cell": {
                            String[] toks = val.split("˽");
                            // toks[0] is the type, and toks[1] to toks[4] fill cell[0] to cell[3].
                            // For example, "2˽0˽1˽2˽3" sets type 2 and cells 0, 1, 2, 3.
                            if (toks.length < 5) return;
                            data.type = Integer.parseInt(toks[0]);
                            for (int i = 0; i < 4; i++) {
                                data.cell[i] = Integer.parseInt(toks[1 + i]);
                            }

                            setting.saveData();
                        }
                        break;
                    case "play": {
                            String[] toks = val.split("˽");
                            if (toks.length < 3) return;

                            // Value fields are the cell index, the playlist directory name and the
                            // number of item lines that follow. A count of 0 clears that cell
                            // without reading any more lines.
                            int cell = Integer.parseInt(toks[0]);
                            String play = toks[1];
                            int num = Integer.parseInt(toks[2]);

                            if (num == 0) {
                                data.play[cell] = null;
                            } else {
                                File f = childOf(new File(MainApp.DISPY_DIR, "playlist"), play);
                                f.mkdirs();

                                // Each accepted item is written as one ˽-separated line of this
                                // file, and the file is recreated for each play command.
                                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(f, ".playinfo.txt")), "UTF-8"));
                                boolean expanded = false;
                                socket.setSoTimeout(10 * 1000);
                                for (int c = 0; c < num; c++) {
                                    String itemLine = in.readUTF();
                                    Log.out("(server) (RX) " + itemLine);

                                    // An expanded item sets the flag, so the item line right after
                                    // it is read but not parsed or written. The flag then clears.
                                    if (!expanded) {
                                        // Only the first two colon-separated parts are used.
                                        // itemToks[1] carries the item's ˽ fields.
                                        String[] itemToks = itemLine.split(":");
                                        if (itemToks.length < 2) return;
                                        PlayData item = new PlayData();
                                        item.type = itemToks[0];
                                        try {
                                            switch (item.type) {
                                                case "sync":
                                                    writer.write(item.type + "˽" + itemToks[1] + "\n");
                                                    break;
                                                case "text1":
                                                case "text2":
                                                case "web":
                                                case "style1": {
                                                        String[] fields = itemToks[1].split("˽");
                                                        // Text-like items need seven fields and are followed
                                                        // by one more UTF line holding the text.
                                                        if (fields.length < 7) return;
                                                        item.time = Integer.parseInt(fields[0]);
                                                        item.font = Integer.parseInt(fields[1]);
                                                        item.show[0] = Integer.parseInt(fields[2]);
                                                        item.show[1] = Integer.parseInt(fields[3]);
                                                        item.show[2] = Integer.parseInt(fields[4]);
                                                        item.show[3] = Integer.parseInt(fields[5]);
                                                        item.till = Long.parseLong(fields[6]);
                                                        item.text = in.readUTF();
                                                        Log.out("(server) (RX) " + item.text);
                                                        writer.write(item.type + "˽" + item.time + "˽" + item.font
                                                                         + "˽" + item.show[0] + "˽" + item.show[1] + "˽" + item.show[2] + "˽" + item.show[3]
                                                                         + "˽" + item.till + "˽" + item.text + "\n");
                                                    }
                                                    break;
                                                case "video":
                                                case "image": {
                                                        String[] fields = itemToks[1].split("˽");
                                                        // Media items need eight fields. fields[6] names the
                                                        // file inside the playlist directory, and fields[7]
                                                        // is its byte count.
                                                        if (fields.length < 8) return;
                                                        item.time = Integer.parseInt(fields[0]);
                                                        item.show[0] = Integer.parseInt(fields[1]);
                                                        item.show[1] = Integer.parseInt(fields[2]);
                                                        item.show[2] = Integer.parseInt(fields[3]);
                                                        item.show[3] = Integer.parseInt(fields[4]);
                                                        item.till = Long.parseLong(fields[5]);
                                                        item.file = childOf(f, fields[6]);
                                                        long len = Long.parseLong(fields[7]);
                                                        if (len < 0) {
                                                            //サイズが負の場合は既存のプレイリストからコピー

                                                            final int itemIndex = c + 1;

                                                            // The source is the cell's current playlist.
                                                            // data.play[cell] is only replaced after all items
                                                            // are read, so this still points at the previous
                                                            // playlist.
                                                            File src = new File(MainApp.DISPY_DIR, "playlist" + File.separator + data.play[cell] + File.separator + item.file.getName());
                                                            File dst = item.file;
                                                            Util.cp(src, dst, new Progress() {
                                                                @Override
                                                                public void update(double percent) {
                                                                    MySocket.sendProgress2Server(data, Progress.TYPE_PLAY_2_CLIENT[cell], itemIndex, num, percent);
                                                                }
                                                            });
                                                        } else {
                                                            FileOutputStream output = new FileOutputStream(item.file);

                                                            // Progress is sent each time about a megabyte has
                                                            // arrived. For example, after 3 MB of a 10 MB file
                                                            // the percentage sent is 30.0. When the last partial
                                                            // megabyte finishes, -1 is sent.
                                                            long sum = 0, totalLen = len, currentLen = 0;
                                                            int read;

                                                            while (len > 0) {
                                                                read = in.read(buf, 0, (int) Math.min(buf.length, len));
                                                                output.write(buf, 0, read);
                                                                len -= read;
                                                                currentLen += read;
                                                                sum += read;
                                                                if (sum >= (1024 * 1024)) {
                                                                    Log.out("(server) (RX " + data.name + ") ~bytes: " + sum);
                                                                    sum = 0;
                                                                    //Progress
                                                                    sendProgress2Server(data, Progress.TYPE_PLAY_2_CLIENT[cell], c + 1, num, 100.0d * currentLen / totalLen);
                                                                }
                                                            }
                                                            if (sum > 0) {
                                                                Log.out("(server) (RX " + data.name + ") ~bytes: " + sum);
                                                                //Progress
                                                                sendProgress2Server(data, Progress.TYPE_PLAY_2_CLIENT[cell], c + 1, num, -1);
                                                            }
                                                            output.close();
                                                        }
                                                        writer.write(item.type + "˽" + item.time
                                                                         + "˽" + item.show[0] + "˽" + item.show[1] + "˽" + item.show[2] + "˽" + item.show[3]
                                                                         + "˽" + item.till + "˽" + item.file.getName() + "\n");
                                                    }
                                                    break;
                                                case "expanded": {
                                                        expanded = true;
                                                        String[] fields = itemToks[1].split("˽");
                                                        if (fields.length < 2) return;
                                                        writer.write(item.type + "˽" + fields[0] + "˽" + fields[1] + "\n");
                                                        // Writes two lines whose second number differs by
                                                        // one. For example, fields "a˽3" yield expanded˽a˽3
                                                        // and then expanded˽a˽4.
                                                        writer.write(item.type + "˽" + fields[0] + "˽" + (Integer.parseInt(fields[1]) + 1) + "\n");
                                                    }
                                                    break;
                                                case "expands": {
                                                        String[] fields = itemToks[1].split("˽");
                                                        if (fields.length < 5) return;
                                                        // item.till is never parsed for this type, so the
                                                        // value written is whatever a new PlayData holds.
                                                        writer.write(item.type + "˽" + fields[0] + "˽" + fields[1]
                                                                         + "˽" + fields[2] + "˽" + fields[3] + "˽" + fields[4] + "˽" + item.till + "\n");
                                                    }
                                                    break;
                                                default:
                                                    return;
                                            }
                                        } catch (Exception e) {
                                            Log.out(e);
                                            return;
                                        }
                                    } else {
                                        expanded = false;
                                    }
                                }
                                writer.close();

                                // Set only once every item line has been handled.
                                data.play[cell] = play;
                            }

                            setting.saveData();

                            ClientUtil.sleep(1000);
                        }
                        break;
                    case "replace": {
                            String[] toks = val.split("˽");
                            if (toks.length < 2) return;
                            // Swaps the playlist names of the two given cells and saves. Passing
                            // the same index twice leaves the data unchanged.
                            int c1 = Integer.parseInt(toks[0]);
                            int c2 = Integer.parseInt(toks[1]);
                            String tmp = data.play[c1];
                            data.play[c1] = data.play[c2];
                            data.play[c2] = tmp;

                            setting.saveData();
                        }
                        break;
                    case "refresh":
                        // The loading dialog has to be shown on the JavaFX thread, so it is queued
                        // there while this thread resends the play data and then pauses 4 seconds.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                mainApp.showLoadingDialog();
                            }
                        });
                        sendClientPlay2Server(data);

                        ClientUtil.sleep(1000 * 4);
                        break;
                    case "update":
                        String[] toks = val.split("˽");
                        if (toks.length < 2) return;

                        File f = new File(MainApp.DISPY_DIR, "update");
                        f.mkdirs();
                        // The installer is saved as <toks[0]>.exe under update, with toks[1] raw
                        // bytes read straight after the command line. Once the file is closed, it
                        // is handed to mainApp.install on this thread.
                        File installer = childOf(f, toks[0] + ".exe");
                        BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(installer));
                        long len = Long.parseLong(toks[1]);
                        int sum = 0, read;
                        while (len > 0) {
                            read = in.read(buf, 0, (int) Math.min(buf.length, len));
                            output.write(buf, 0, read);
                            len -= read;
                            sum += read;
                            if (sum >= (1024 * 1024)) {
                                Log.out("(server) (RX) ~bytes: " + sum);
                                sum = 0;
                            }
                        }
                        if (sum > 0) {
                            Log.out("(server) (RX) ~bytes: " + sum);
                        }
                        output.close();
                        mainApp.install(installer);
                        break;
                    case "snapshot":
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                // val is passed as is. With no colon it is the whole line
                                // "snapshot".
                                mainApp.snapshot(val);
                            }
                        });
                        break;
                    case "reset":
                        // After reset, data points to the new object, and that object is what
                        // TouchThread and later commands use. The whole DISPY_DIR is deleted
                        // before the restart is queued on the JavaFX thread.
                        setting.resetData();
                        data = setting.getData();
                        if (MainApp.DISPY_DIR != null) Util.rmdir(MainApp.DISPY_DIR);

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                mainApp.restart();
                            }
                        });
                        break;
                    case "discard":
                        // Same clearing as reset, except the final step queued on the JavaFX
                        // thread is uninstall instead of restart.
                        setting.resetData();
                        data = setting.getData();
                        if (MainApp.DISPY_DIR != null) Util.rmdir(MainApp.DISPY_DIR);

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                Log.out("(exit) server/discard");
                                mainApp.uninstall();
                            }
                        });
                        break;
                    case "exit":
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                Log.out("(exit) server/exit");
                                // Runs on the JavaFX thread, after the UI work already queued
                                // there.
                                System.exit(0);
                            }
                        });
                        break;
                    case "restart":
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                mainApp.restart();
                            }
                        });
                        break;
                    case "reboot":
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                mainApp.reboot();
                            }
                        });
                        break;
                    default:
                        return;
                }
            }
        }

        @Override
        protected void onClose() throws Exception {
            Log.out("(server) closed");
            if (touchThread != null) {
                touchThread.stop = true;
                touchThread = null;
            }
            synchronized (data.lock) {
                if (data.socket != null) {
                    data.socket = null;
                    if (reconnect == null) {
                        reconnect = new ReconnectThread();
                        reconnect.start();
                    }
                }
            }
        }

        /**
         * Wakes once a minute and sends a touch with the current free disk space. It uploads the
         * stored play history at most once per hour.
         */
        private class TouchThread extends Thread {
            /**
             * Polled once per second, so stopping takes at most about a second.
             */
            private volatile boolean stop = false;

            @Override
            public void run() {
                String date = "";
                while (!stop) {
                    for (int i = 0; i < 60; i++) {      //1分ごと
                        if (stop) return;
                        ClientUtil.sleep(1000);
                    }

                    data.free = MainApp.DISPY_DIR.getFreeSpace();
                    MySocket.sendTouch2Server(data);

                    // The "MMddHH" stamp changes once an hour. date only advances after a
                    // successful upload, or when there is nothing to send. A failed upload is
                    // therefore retried on the next minute, and uploaded entries are removed from
                    // Setting only after the upload succeeds.
                    String now = new SimpleDateFormat("MMdd" + "HH").format(new Date(System.currentTimeMillis()));
                    if (!date.equals(now)) {
                        List<String> hist = setting.getPlayHistory();
                        if (!hist.isEmpty()) {
                            if (MySocket.sendHistory2Server(data, hist)) {
                                setting.removeHistory(hist);
                                date = now;
                            }
                        } else {
                            date = now;
                        }
                    }
                }
            }
        }

    }

    /**
     * Keeps calling connect() until its stop flag is set. After a successful connect it keeps
     * looping, but connect() returns at once while data.socket is set, so this one thread covers
     * later drops too.
     */
    private class ReconnectThread extends Thread {
        private volatile boolean stop = false;

        @Override
        public void run() {
            while (true) {
                ClientUtil.sleep(1000 * 60 - (long) (Math.random() * 10 * 1000));   // 50〜60秒ごとに再接続を試みる
                // Checked after the sleep, so a stop requested during the wait prevents one more
                // connect attempt.
                if (stop) return;
                connect();
            }
        }
    }
}
