/*
 * Holds the client's settings for one run: it loads a serialized ClientData from the dispy
 * directory or starts a fresh one, derives a machine id, measures the screen area and reads the
 * server address, and later writes the data back. The constructor does all the loading in that
 * order, so getData, getScreen, getAddr and getPort return ready values once it returns. saveData
 * writes the whole ClientData to the same "setting" file the constructor reads, and resetData and
 * removeHistory call it themselves. Play history lives in data.history as per-day counts keyed by
 * date and id.
 */
package net.lanbeno.dispy.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;

import net.lanbeno.dispy.lib.ClientData;
import net.lanbeno.dispy.lib.Log;
import net.lanbeno.dispy.lib.Util;

public class Setting {
    /**
     * Live settings object; resetData replaces it with a new instance, so a reference taken
     * earlier from getData keeps pointing at the old one.
     */
    private ClientData data;
    /**
     * Union of all screen bounds, or the last listed screen in debug mode; set once in the
     * constructor.
     */
    private Rectangle2D screen;
    /**
     * Null and -1 last only until the constructor ends, which always assigns both, from server.txt
     * or from the built-in fallback.
     */
    private String addr = null;
    private int port = -1;

    public Setting() {
        File f = new File(MainApp.DISPY_DIR, "setting");
        if (f.isFile()) {
            // A read or cast failure is only logged, leaving data null so a fresh ClientData is
            // used below.
            try (FileInputStream fis = new FileInputStream(f); ObjectInputStream ois = new ObjectInputStream(fis)) {
                data = (ClientData)ois.readObject();
            } catch (Exception e) {
                Log.out(e);
            }
        }
        if (data == null) {
            data = new ClientData();
        }
        // Runs on both loaded and fresh data.
        data.initLoad();

        try {
            long macValue = 0l;
            String mac = Util.getMacAddress();
            // Dashes are stripped and the rest is parsed as hex; a missing or unparsable value
            // leaves macValue at 0.
            if ((mac != null) && (!mac.isEmpty())){
                try {
                    macValue = Long.parseLong(mac.replace("-", ""), 16);
                } catch (NumberFormatException e) { }
            }
            long serial = 0l;
            // Windows script that prints the C: drive's volume serial number; it runs through
            // cscript, so where that fails the catch below sets the id to plain "w".
            String vbs = "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n" +
                    "Set colDrives = objFSO.Drives\n" +
                    "Set objDrive = colDrives.item(\"C\")\n" +
                    "Wscript.Echo objDrive.SerialNumber";
            File vbsFile = File.createTempFile("dispy", ".vbs");
            FileWriter fw = new FileWriter(vbsFile);
            fw.write(vbs);
            fw.close();
            Process process = Runtime.getRuntime().exec(new String[] { "cscript", "//NoLogo", vbsFile.getAbsolutePath() });
            BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = input.readLine();
            if ((line != null) && (!line.isEmpty()))  {
                try {
                    // Read as decimal; output that won't parse leaves serial at 0.
                    serial = Long.parseLong(line);
                } catch (NumberFormatException e) { }
            }
            // The id is "w" plus the hex of the sum; e.g. macValue 0x10 and serial 16 give 32 and
            // the id "w20".
            data.id = "w" + String.format("%x", macValue + serial);
            input.close();
            vbsFile.delete();
        } catch (Exception e) {
            Log.out(e);
            data.id = "w";
        }

        // Starts from the primary screen and grows the rectangle to cover every screen; e.g. a
        // 1920x1080 primary at 0,0 and a 1280x1024 screen at 1920,0 give 0,0 and 3200x1080.
        screen = Screen.getPrimary().getBounds();
        for (Screen s : Screen.getScreens()) {
            Rectangle2D r = s.getBounds();
            double minX = Math.min(screen.getMinX(), r.getMinX());
            double minY = Math.min(screen.getMinY(), r.getMinY());
            double maxX = Math.max(screen.getMaxX(), r.getMaxX());
            double maxY = Math.max(screen.getMaxY(), r.getMaxY());
            screen = new Rectangle2D(minX, minY, maxX - minX, maxY - minY);
            // With the debug property set, each pass replaces the union with the current screen,
            // so the last screen listed wins.
            if (System.getProperty("debug") != null) {
                screen = new Rectangle2D(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight());
            }
        }
        // The casts drop any fractional part.
        data.width = (int)screen.getWidth();
        data.height = (int)screen.getHeight();

        try {
            // In debug mode the null parent makes server.txt relative to the working directory.
            File serverFile = new File(System.getProperty("debug") != null ? null : MainApp.DISPY_DIR, "server.txt");
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(serverFile), "UTF-8"));
            String line = br.readLine();
            br.close();
            // The first line must be host:port with exactly one colon and both parts non-empty; a
            // missing file, an empty file, an extra colon or a non-numeric port all end in the
            // catch.
            String[] args = line.split(":");
            if ((args.length != 2) || (args[0].isEmpty()) || (args[1].isEmpty())) {
                throw new Exception();
            }
            addr = args[0];
            port = Integer.parseInt(args[1]);
        } catch (Exception e) {
            // Fallback used whenever server.txt can't supply a valid pair.
            addr = "relay.example";
            port = 10080;
        }
    }

    public ClientData getData() {
        return data;
    }

    public void saveData() {
        MainApp.DISPY_DIR.mkdirs(); // reset deletes the folder
        // Java serialization of the whole ClientData, read back by the constructor; failures are
        // logged, not thrown.
        try (FileOutputStream fos = new FileOutputStream(new File(MainApp.DISPY_DIR, "setting")); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(data);
        } catch (Exception e) {
            Log.out(e);
        }
    }

    public void resetData() {
        ClientData old = data;
        data = new ClientData();
        // The connection and the per-run values (id, screen size) stay with the new data.
        data.lock = old.lock;
        data.socket = old.socket;
        data.id = old.id;
        data.width = old.width;
        data.height = old.height;
        // Saves at once so the reset also holds after a restart.
        saveData();
    }

    public Rectangle2D getScreen() {
        return screen;
    }

    public String getAddr() {
        return addr;
    }

    public int getPort() {
        return port;
    }

    /**
     * Counts plays per day and id; the key is yyMMdd, a separator character and the id, so the
     * same id played on two days gets two entries, and a second play on the same day raises that
     * day's count to 2.
     */
    public void putPlayHistory(String id) {
        String now = new SimpleDateFormat("yyMMdd").format(new Date(System.currentTimeMillis()));
        String key = now + "\u02fd" + id;
        Integer v = data.history.get(key);
        if (v == null) {
            data.history.put(key, 1);
        } else {
            data.history.put(key, v + 1);
        }
    }

    /**
     * Each entry comes back as key, separator and count, sorted as strings; because keys start
     * with yyMMdd, entries come out in date order, then by id.
     */
    public List<String> getPlayHistory() {
        List<String> list = new ArrayList<String>();
        for (String k : data.history.keySet()) {
            list.add(k + "\u02fd" + data.history.get(k));
        }
        Collections.sort(list);
        return list;
    }

    /**
     * Takes strings in the getPlayHistory form; entries dated today are kept, others lose their
     * trailing count, cut at the last separator, to recover the key, and the result is saved.
     */
    public void removeHistory(List<String> arg) {
        String now = new SimpleDateFormat("yyMMdd").format(new Date(System.currentTimeMillis()));
        for (String v : arg) {
            if (now.equals(v.substring(0, v.indexOf("\u02fd")))) {
                continue;
            }
            int idx = v.lastIndexOf("\u02fd");
            data.history.remove(v.substring(0, idx));
        }
        saveData();
    }
}
