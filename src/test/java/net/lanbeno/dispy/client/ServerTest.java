/*
 * Runs the real Setting, Server and MySocket against a Peer on loopback. Each test starts from a
 * cleaned folder, a Setting built on the FX thread and a Server that has just connected, with
 * hello holding the first line the client sent. Tests send command lines and files through the
 * Peer. They then check the live ClientData, which the Server changes on its own connection
 * thread, and a new Setting, which shows what was stored. disconnect() ends both sides of the
 * connection so that the next test connects again.
 */
package net.lanbeno.dispy.client;

import static net.lanbeno.dispy.client.TestSupport.fx;
import static net.lanbeno.dispy.client.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.lanbeno.dispy.client.TestSupport.Peer;
import net.lanbeno.dispy.lib.ClientData;

/** The real Setting, Server and MySocket over a loopback socket, with the test playing the server. */
class ServerTest {
	Peer peer;
	Setting setting;
	Server server;
	ClientData data;
	String hello;

	@BeforeAll
	static void startFx() {
		TestSupport.startFx();
	}

	@BeforeEach
	void connect() throws Exception {
		TestSupport.cleanDispY();
		peer = new Peer();
		setting = fx(() -> new Setting());
		data = setting.getData();
		// The MainApp given to the Server is never started; only the Server's own work is under
		// test.
		server = new Server(new MainApp(), setting);
		server.connect();
		// Blocks for up to 5 s waiting for the client to connect.
		hello = peer.accept(5000);
	}

	@AfterEach
	void disconnect() throws Exception {
		server.disconnect();
		peer.close();
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(MainApp.DISPY_DIR, path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	void registersAndSavesTheName() throws Exception {
		// The hello fields are id, info, spec, free, width, height and version, in that order;
		// version is the last one, taken from the socket.
		String[] fields = hello.split("˽");
		assertEquals("client:" + data.id, fields[0]);
		assertEquals(String.valueOf(Server.VERSION_CURRENT), fields[fields.length - 1]);

		// The fields are the name and then the owner; the wait uses the owner, and the name is
		// checked after it.
		peer.send("name:Lobby˽Acme");
		waitFor("the saved name", 5000, () -> "Acme".equals(fx(() -> new Setting()).getData().owner));
		assertEquals("Lobby", fx(() -> new Setting()).getData().name);
	}

	@Test
	void layoutIsSaved() throws Exception {
		// The wait is on type, set by the last line sent; this assumes the lines are handled in
		// the order they were sent, so numW and numH are in place by then.
		peer.send("num:2˽3", "cell:4˽10˽20˽30˽40");
		waitFor("the saved layout", 5000, () -> fx(() -> new Setting()).getData().type == 4);
		ClientData saved = fx(() -> new Setting()).getData();
		assertArrayEquals(new int[] { 10, 20, 30, 40 }, saved.cell);
		assertEquals(2, saved.numW);
		assertEquals(3, saved.numH);
	}

	@Test
	void playlistsAreWrittenCopiedClearedAndSwapped() throws Exception {
		byte[] image = "not really a png".getBytes(StandardCharsets.UTF_8);
		// Cell 0 gets playlist p1 with 2 items. The text1 item's text follows on its own line, and
		// the image bytes follow their own line.
		peer.send("play:0˽p1˽2", "text1:5˽30˽1˽5˽8˽20˽0", "hello");
		peer.sendFile("image:7˽-1˽-1˽-1˽-1˽0˽a.png", image);
		// Type 10 is TYPE_PLAY_2_CLIENT[0], the code for cell 0, and the index and count are 2 of
		// 2.
		assertEquals("progress:10˽2˽2˽-1.0", peer.read());
		waitFor("play 0", 5000, () -> "p1".equals(data.play[0]));
		// Each text is joined onto its item line; the image line is stored without any length
		// field.
		assertEquals("text1˽5˽30˽1˽5˽8˽20˽0˽hello\nimage˽7˽-1˽-1˽-1˽-1˽0˽a.png\n", read("playlist/p1/.playinfo.txt"));
		assertArrayEquals(image, Files.readAllBytes(new File(MainApp.DISPY_DIR, "playlist/p1/a.png").toPath()));

		// a negative length copies the file from the cell's current playlist
		peer.send("play:0˽p2˽1", "image:7˽-1˽-1˽-1˽-1˽0˽a.png˽-1");
		// 100.0 is the percent that Util.copy reports after the last chunk of a file that is not
		// empty.
		assertEquals("progress:10˽1˽1˽100.0", peer.read());
		waitFor("play 0", 5000, () -> "p2".equals(data.play[0]));
		assertArrayEquals(image, Files.readAllBytes(new File(MainApp.DISPY_DIR, "playlist/p2/a.png").toPath()));

		// Swaps the playlists of cells 0 and 1: cell 0 was on p2 and cell 1 was empty.
		peer.send("replace:0˽1");
		waitFor("the swap", 5000, () -> "p2".equals(data.play[1]));
		assertNull(data.play[0]);

		// An item count of 0 clears the cell, both live and in what is stored.
		peer.send("play:1˽p2˽0");
		waitFor("the cleared cell", 5000, () -> data.play[1] == null);
		assertNull(fx(() -> new Setting()).getData().play[1]);
	}

	@Test
	void backgroundLandsWhereTheDialogReadsIt() throws Exception {
		byte[] image = { 1, 2, 3, 4, 5 };
		peer.sendFile("background:bg.png", image);
		waitFor("the background", 5000, () -> "bg.png".equals(data.background));
		// The file is stored under DISPY_DIR/background, with the name from the command.
		assertArrayEquals(image, Files.readAllBytes(new File(MainApp.DISPY_DIR, "background" + File.separator + data.background).toPath()));
	}

	@Test
	void clockSettingsAreKept() throws Exception {
		// The wait is on clockpos, the last line sent; clock:1 is read as true.
		peer.send("clock:1", "clockcolor:80FF0000", "clockpos:1lb");
		waitFor("the clock position", 5000, () -> "1lb".equals(data.clockpos));
		assertTrue(data.clock);
		assertEquals("80FF0000", data.clockcolor);
	}

	@Test
	void touchSendsFreeSpaceAndHistoryKeepsOnlyToday() throws Exception {
		String today = new SimpleDateFormat("yyMMdd").format(new Date());
		// History keys are "yyMMdd˽name"; this entry dates from 2001, and two plays of new.mp4
		// today give a count of 2.
		data.history.put("010101˽old.mp4", 3);
		setting.putPlayHistory("new.mp4");
		setting.putPlayHistory("new.mp4");

		assertTrue(peer.readUntil("touch:").matches("touch:\\d+"));
		// The count comes first, then one line for each entry, all sent as one message.
		assertEquals("history:2", peer.read());
		assertEquals("010101˽old.mp4˽3", peer.read());
		assertEquals(today + "˽new.mp4˽2", peer.read());
		// Once they have been sent, entries from days other than today are dropped.
		waitFor("the removal", 5000, () -> !data.history.containsKey("010101˽old.mp4"));
		assertEquals(List.of(today + "˽new.mp4˽2"), setting.getPlayHistory());
	}

	@Test
	void malformedCommandEndsTheConnectionAndTheClientReconnects() throws Exception {
		// A name line with only one field ends the connection, so reading runs into EOF.
		peer.send("name:only-one-field");
		assertThrows(EOFException.class, () -> peer.readUntil("never"));
		waitFor("the closed connection", 5000, () -> !server.isConnected());
		// The old socket is closed before the Peer accepts the new connection from the client.
		peer.socket.close();

		assertTrue(peer.accept(70 * 1000).startsWith("client:"));
	}
}
