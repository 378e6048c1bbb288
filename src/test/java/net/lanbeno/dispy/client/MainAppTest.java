/*
 * Drives the whole client through four tests that JUnit runs in @Order sequence, sharing one
 * static Peer and one MainApp that start() launches once. Each test builds on the state the one
 * before it left behind: test 1 connects and installs a playlist, the snapshot and USB import use
 * that same connection, and the reset test finally wipes it. data() reads the app's private
 * setting by reflection, so assertions see the live ClientData the app changes. dialog and shown
 * find nodes in whichever window is showing the play dialog.
 */
package net.lanbeno.dispy.client;

import static net.lanbeno.dispy.client.TestSupport.fx;
import static net.lanbeno.dispy.client.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.lanbeno.dispy.client.TestSupport.Peer;
import net.lanbeno.dispy.lib.ClientData;

/** The whole program, started as the launcher starts it, against a test that plays the server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainAppTest {
	static Peer peer;
	static MainApp app;

	@BeforeAll
	static void start() throws Exception {
		// The Peer exists before app.start, so the first connection made at start can reach it;
		// test 1 then waits in accept for that connection.
		TestSupport.startFx();
		TestSupport.cleanDispY();
		peer = new Peer();
		app = new MainApp();
		// app.start runs inside fx because a JavaFX Stage has to be built on the FX application
		// thread.
		fx(() -> {
			app.start(new Stage());
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		peer.close();
	}

	static ClientData data() throws Exception {
		// Returns the live object rather than a copy, so a waitFor on data().play[0] sees the
		// change once the app makes it.
		Field f = MainApp.class.getDeclaredField("setting");
		f.setAccessible(true);
		return ((Setting) f.get(app)).getData();
	}

	/** A node of the open play dialog, on the FX thread. */
	static Node dialog(String id) {
		// A window that still holds the id but is not showing is skipped, so nodes of a closed
		// dialog are not returned.
		for (Window w : Window.getWindows()) {
			Node node = w.getScene().lookup(id);
			if (node != null && w.isShowing()) return node;
		}
		return null;
	}

	static Node shown(int cell) {
		// Returns null while the holder is missing, has no pane for this cell, or that cell pane
		// is empty.
		Pane holder = (Pane) dialog("#holder");
		if (holder == null || holder.getChildren().size() <= cell) return null;
		Pane pane = (Pane) holder.getChildren().get(cell);
		return pane.getChildren().isEmpty() ? null : pane.getChildren().get(0);
	}

	@Test
	@Order(1)
	void connectsShowsTheOverlayAndPlaysOnceNamed() throws Exception {
		// This first line is the "client:" registration that sendClientData2Server builds.
		assertTrue(peer.accept(10000).startsWith("client:"));
		waitFor("the overlay", 5000, () -> fx(() -> dialog("#connecting") != null && dialog("#connecting").isVisible()));
		assertEquals("id = " + data().id, fx(() -> ((Label) dialog("#id")).getText()));

		peer.send("name:Lobby˽Acme");
		// the overlay shows the new name while playback starts behind it
		waitFor("the named overlay", 5000, () -> fx(() -> dialog("#connecting").isVisible() && "name = Lobby".equals(((Label) dialog("#name")).getText())));
		// The cell line sets type 1 with four sizes of 100. "play:0˽p˽1" puts one item in playlist
		// p on cell 0. The text1 line is followed by its text, "hello", on a line of its own.
		peer.send("cell:1˽100˽100˽100˽100", "play:0˽p˽1", "text1:5˽30˽-1˽-1˽-1˽-1˽0", "hello");
		waitFor("the playlist", 5000, () -> "p".equals(data().play[0]));
		peer.send("refresh");
		// The client reports its type and then one field per cell, with "" for each empty cell,
		// giving "play:1˽p˽˽˽".
		assertEquals("play:1˽p˽˽˽", peer.readUntil("play:"));
		waitFor("the text in cell 0", 10000, () -> fx(() -> shown(0) instanceof PlayText1 && !dialog("#connecting").isVisible()));
	}

	@Test
	@Order(2)
	void snapshotArrivesWhole() throws Exception {
		peer.send("snapshot:admin");
		// The reply is "snapshot:admin˽<length>" followed by exactly that many raw bytes, which
		// readFully consumes.
		String[] line = peer.readUntil("snapshot:").split("˽");
		assertEquals("snapshot:admin", line[0]);
		byte[] jpeg = new byte[Integer.parseInt(line[1])];
		peer.in.readFully(jpeg);
		assertEquals((byte) 0xD9, jpeg[jpeg.length - 1]); // the end-of-image marker
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertTrue(image.getWidth() >= data().width);
	}

	static File export(File dir, String setting, String... plays) throws Exception {
		// Builds the zip the USB import reads: .setting.txt at the root, and for each play i a
		// folder entry "i/" holding its .playinfo.txt.
		File zip = new File(dir, "smt.export");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(".setting.txt"));
			out.write(setting.getBytes(StandardCharsets.UTF_8));
			for (int i = 0; i < plays.length; i++) {
				out.putNextEntry(new ZipEntry(i + "/"));
				out.putNextEntry(new ZipEntry(i + "/.playinfo.txt"));
				out.write(plays[i].getBytes(StandardCharsets.UTF_8));
			}
		}
		return zip;
	}

	static void copyPlay(File zip) throws Exception {
		// UsbDetector is an inner class that is not static, so its constructor takes the MainApp
		// instance; both the constructor and copyPlay are private and are opened by reflection.
		Class<?> detector = Class.forName(MainApp.class.getName() + "$UsbDetector");
		Constructor<?> constructor = detector.getDeclaredConstructor(MainApp.class);
		constructor.setAccessible(true);
		Method copyPlay = detector.getDeclaredMethod("copyPlay", File.class);
		copyPlay.setAccessible(true);
		copyPlay.invoke(constructor.newInstance(app), zip);
	}

	@Test
	@Order(3)
	void usbImportSavesThePlaysAndReportsThem(@TempDir File usb) throws Exception {
		String text = "text2˽5˽30˽-1˽-1˽-1˽-1˽0˽imported\n";
		// The setting text gives type 2, four cell sizes, and the names "show" and "../outside"
		// for the first two playlists; the last two have no name line.
		copyPlay(export(usb, "2\n10\n20\n30\n40\nshow\n../outside\n", text, text, text, text));

		ClientData data = data();
		assertEquals(2, data.type);
		assertArrayEquals(new int[] { 10, 20, 30, 40 }, data.cell);
		// a name that would leave the playlist folder keeps its number
		assertArrayEquals(new String[] { "show", "1", "2", "3" }, data.play);
		assertEquals(text, new String(Files.readAllBytes(
				new File(MainApp.DISPY_DIR, "playlist/show/.playinfo.txt").toPath()), StandardCharsets.UTF_8));
		// The import is reported over the open connection in the same form that refresh uses.
		assertEquals("play:2˽show˽1˽2˽3", peer.readUntil("play:2"));
		waitFor("the imported text", 10000, () -> fx(() -> shown(0) instanceof PlayText2));

		// a missing number line saves nothing
		copyPlay(export(usb, "5\n10\n", text));
		// A new Setting is read here so that the check covers what was stored, not the live
		// object.
		assertEquals(2, fx(() -> new Setting()).getData().type);
	}

	@Test
	@Order(4)
	void resetForgetsAllAndReconnectsAsNew() throws Exception {
		peer.send("reset");
		// The reconnect carries the same id as before the reset.
		assertTrue(peer.accept(10000).startsWith("client:" + data().id + "˽"));
		assertFalse(new File(MainApp.DISPY_DIR, "playlist/show").exists());
		waitFor("the overlay", 5000, () -> fx(() -> dialog("#connecting") != null && dialog("#connecting").isVisible()));
		assertEquals("name = ", fx(() -> ((Label) dialog("#name")).getText()));

		peer.send("name:Hall˽Acme");
		waitFor("the start", 10000, () -> fx(() -> !dialog("#connecting").isVisible()));
		assertEquals("Hall", fx(() -> new Setting()).getData().name);
	}
}
