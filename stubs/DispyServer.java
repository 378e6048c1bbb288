// Stand-in for the DispY management server, which is not part of this project. It listens on this
// machine, prints what a client sends, saves snapshots, and sends each line typed on its standard
// input to the newest client. "|" in a typed line stands for the field separator ˽, and a line
// "LINE < PATH" sends LINE˽(length of PATH) followed by the bytes of PATH.
// Run from the built classes: java -cp target/classes stubs/DispyServer.java PORT

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.lanbeno.dispy.lib.MySocket;

public class DispyServer {
	static volatile Client client;
	static int snapshots = 0;

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress());
		System.out.println("listening on " + server.getLocalSocketAddress());
		new Thread(DispyServer::readCommands).start();
		while (true) {
			Socket s = server.accept();
			System.out.println("client connected: " + s.getRemoteSocketAddress());
			client = new Client(s);
			client.start();
		}
	}

	static void readCommands() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
			String line;
			while ((line = r.readLine()) != null) {
				if (line.isBlank()) continue;
				line = line.replace("|", "˽");
				File file = null;
				int i = line.lastIndexOf(" < ");
				if (i >= 0) {
					file = new File(line.substring(i + 3).trim());
					line = line.substring(0, i) + "˽" + file.length();
				}
				Client c = client;
				if (c == null) {
					System.out.println("no client");
				} else {
					System.out.println(">> " + line + (file == null ? "" : " + " + file.length() + " bytes"));
					c.send(line, file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static class Client extends MySocket {
		Client(Socket s) throws Exception {
			super(s, new DataInputStream(new BufferedInputStream(s.getInputStream())),
					new DataOutputStream(new BufferedOutputStream(s.getOutputStream())), 0);
		}

		@Override
		protected void onLoop() throws Exception {
			while (true) {
				String line;
				try {
					line = in.readUTF();
				} catch (EOFException e) {
					return;
				}
				System.out.println("<< " + line.replace("\n", "\\n"));
				String[] toks = line.split("˽");
				if (line.startsWith("snapshot:")) {
					File f = new File("snapshot-" + (++snapshots) + ".jpg");
					byte[] buf = new byte[Integer.parseInt(toks[toks.length - 1])];
					in.readFully(buf);
					try (FileOutputStream out = new FileOutputStream(f)) {
						out.write(buf);
					}
					System.out.println("   saved " + f.getAbsolutePath() + " (" + buf.length + " bytes)");
				} else if (line.startsWith("history:")) {
					for (int n = Integer.parseInt(line.substring(8)); n > 0; n--) {
						System.out.println("<<   " + in.readUTF());
					}
				}
			}
		}

		@Override
		protected void onClose() {
			System.out.println("client closed");
		}
	}
}
