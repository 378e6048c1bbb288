package net.lanbeno.dispy.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import net.lanbeno.dispy.lib.Util;

/** The JavaFX toolkit, the DispY folder and a test that plays the DispY server. */
final class TestSupport {

	static void startFx() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// already running
		}
		Platform.setImplicitExit(false);
	}

	static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(30, TimeUnit.SECONDS);
	}

	interface Condition {
		boolean met() throws Exception;
	}

	static void waitFor(String what, long ms, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	static void cleanDispY() {
		Util.rmdir(MainApp.DISPY_DIR);
		MainApp.DISPY_DIR.mkdirs();
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Listens on this machine and writes DispY/server.txt so that a new Setting connects here. */
	static class Peer implements AutoCloseable {
		final ServerSocket listener;
		DataInputStream in;
		DataOutputStream out;
		Socket socket;

		Peer() throws Exception {
			listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
			write(new File(MainApp.DISPY_DIR, "server.txt"), "127.0.0.1:" + listener.getLocalPort());
		}

		/** Accepts the client and returns its first message. */
		String accept(int timeoutMs) throws Exception {
			listener.setSoTimeout(timeoutMs);
			socket = listener.accept();
			socket.setSoTimeout(90 * 1000);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			return in.readUTF();
		}

		String read() throws Exception {
			return in.readUTF();
		}

		/** Reads messages until one starts with prefix. */
		String readUntil(String prefix) throws Exception {
			String line;
			while (!(line = in.readUTF()).startsWith(prefix)) { }
			return line;
		}

		void send(String... lines) throws Exception {
			for (String line : lines) out.writeUTF(line);
			out.flush();
		}

		void sendFile(String line, byte[] bytes) throws Exception {
			out.writeUTF(line + "˽" + bytes.length);
			out.write(bytes);
			out.flush();
		}

		@Override
		public void close() throws Exception {
			if (socket != null) socket.close();
			listener.close();
		}
	}
}
