package net.lanbeno.dispy.lib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.List;

/**
 * One connection. Each message is a UTF line "cmd:fields joined by ˽"; raw bytes follow a line
 * whose last field gives their length. start() runs onLoop on its own thread and, when it ends or
 * throws, closes the connection and calls onClose.
 */
public abstract class MySocket {
	protected Socket socket;
	protected DataInputStream in;
	protected DataOutputStream out;
	protected int version;

	public MySocket(Socket socket, DataInputStream in, DataOutputStream out, int version) {
		this.socket = socket;
		this.in = in;
		this.out = out;
		this.version = version;
	}

	protected abstract void onLoop() throws Exception;

	protected abstract void onClose() throws Exception;

	public void start() {
		new Thread() {
			@Override
			public void run() {
				try {
					onLoop();
				} catch (Exception e) {
					Log.out(e);
				}
				close();
				try {
					onClose();
				} catch (Exception e) {
					Log.out(e);
				}
			}
		}.start();
	}

	public void close() {
		try {
			socket.close();
		} catch (Exception e) {
			Log.out(e);
		}
	}

	/**
	 * Sends a line, then the bytes of file when it is not null. Whole messages never interleave.
	 */
	public boolean send(String line, File file) {
		synchronized (out) {
			try {
				out.writeUTF(line);
				if (file != null) {
					try (InputStream fin = new FileInputStream(file)) {
						fin.transferTo(out);
					}
				}
				out.flush();
				return true;
			} catch (Exception e) {
				Log.out(e);
				return false;
			}
		}
	}

	private static boolean send(ClientData data, String line, File file) {
		MySocket s = data.socket;
		return s != null && s.send(line, file);
	}

	public static void sendClientData2Server(ClientData data) {
		MySocket s = data.socket;
		send(data, "client:" + data.id + "˽" + data.info + "˽" + data.spec + "˽" + data.free
				+ "˽" + data.width + "˽" + data.height + "˽" + (s == null ? 0 : s.version), null);
	}

	public static void sendClientPlay2Server(ClientData data) {
		String line = "play:" + data.type;
		for (int i = 0; i < 4; i++) {
			line += "˽" + (data.play[i] == null ? "" : data.play[i]);
		}
		send(data, line, null);
	}

	public static void sendSnapshot2Server(ClientData data, String user, File file) {
		send(data, "snapshot:" + user + "˽" + file.length(), file);
	}

	public static void sendProgress2Server(ClientData data, int type, int index, int count, double percent) {
		send(data, "progress:" + type + "˽" + index + "˽" + count + "˽" + percent, null);
	}

	public static void sendTouch2Server(ClientData data) {
		send(data, "touch:" + data.free, null);
	}

	/**
	 * The line gives the count of entries; one UTF line an entry follows, all in one message.
	 */
	public static boolean sendHistory2Server(ClientData data, List<String> list) {
		MySocket s = data.socket;
		if (s == null) return false;
		synchronized (s.out) {
			if (!s.send("history:" + list.size(), null)) return false;
			for (String v : list) {
				if (!s.send(v, null)) return false;
			}
			return true;
		}
	}
}
