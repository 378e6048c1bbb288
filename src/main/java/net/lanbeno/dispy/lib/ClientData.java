package net.lanbeno.dispy.lib;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Everything the client knows of itself, stored by Setting. The lock and the connection are not
 * stored; initLoad makes them usable again after loading.
 */
public class ClientData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id = "";
	public String name = "";
	public String owner = "";
	public String info = "";
	public String spec = "";
	public long free;
	public String background;
	public boolean clock;
	public String clockcolor = "FFFFFFFF"; // AARRGGBB
	public String clockpos = "0rt"; // cell digit, l/c/r, t/c/b
	public int numW;
	public int numH;
	public int type;
	public int[] cell = new int[4];
	public String[] play = new String[4];
	public int width;
	public int height;
	public HashMap<String, Integer> history = new HashMap<>(); // key -> play count

	public transient Object lock = new Object();
	public transient MySocket socket;

	public void initLoad() {
		lock = new Object();
		socket = null;
	}
}
