/*
 * Tests playback by writing .playinfo.txt files under DISPY_DIR/playlist/p<cell>, loading the real
 * PlayDialog.fxml into a stage, and calling controller.start with a Setting set to type 1 with
 * four cells of 100. Many checks read the program's log: startFx splits System.out into the
 * console and a shared buffer, which Log.out follows because it reads System.out on each call, and
 * clean() empties that buffer before each test. Tests call close() part way through to prove that
 * a stopped player starts nothing and reports nothing. Each item is one ˽-joined line: the type,
 * the time in seconds, a font size for text types, four show limits (week from/to, hour from/to,
 * -1 for none), a till in epoch milliseconds (0 for none), and then a file name, URL or text.
 */
package net.lanbeno.dispy.client;

import static net.lanbeno.dispy.client.TestSupport.fx;
import static net.lanbeno.dispy.client.TestSupport.waitFor;
import static net.lanbeno.dispy.client.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;


import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.lanbeno.dispy.client.util.ClientUtil;
import net.lanbeno.dispy.client.view.PlayDialogController;
import net.lanbeno.dispy.lib.ClientData;

/** Playback of .playinfo.txt files, through the play dialog as the program starts it. */
class PlayerTest {
	/**
	 * One buffer for the whole class, because System.out is swapped only once; player threads
	 * write to it at the same time as the test reads it.
	 */
	static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	Setting setting;
	PlayDialogController controller;
	Pane holder;
	List<Node> cellPanes;

	@BeforeAll
	static void startFx() {
		TestSupport.startFx();
		PrintStream console = System.out;
		// Every byte goes to both the real console and the buffer, and autoflush is on, so the log
		// stays readable while the tests run.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public synchronized void write(int b) {
				console.write(b);
				log.write(b);
			}
		}, true));
	}

	@BeforeEach
	void clean() throws Exception {
		TestSupport.cleanDispY();
		setting = fx(() -> new Setting());
		// The buffer is reset after the Setting is built, so only output from the test itself is
		// searched.
		log.reset();
	}

	@AfterEach
	void close() throws Exception {
		// JUnit makes a new instance for each test, so controller is null when a test never called
		// play.
		if (controller != null) fx(() -> { controller.close(); return null; });
	}

	/** Writes each cell's playlist (lines joined by newlines), lays out four bands and starts the dialog. */
	void play(String... cells) throws Exception {
		ClientData data = setting.getData();
		// Cells beyond the arguments keep a null play entry and get no playlist folder; play()
		// with no arguments leaves all four cells empty.
		data.type = 1;
		for (int i = 0; i < 4; i++) {
			data.cell[i] = 100;
			if (i < cells.length) {
				data.play[i] = "p" + i;
				write(new File(dir(i), ".playinfo.txt"), cells[i] + "\n");
			}
		}
		fx(() -> {
			// Follows the way the program starts the dialog: load the FXML, show the stage, call
			// setDialogStage, then start with the Setting.
			FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("view/PlayDialog.fxml"));
			AnchorPane pane = loader.load();
			Stage stage = new Stage();
			stage.setScene(new Scene(pane, 600, 400));
			stage.show();
			controller = loader.getController();
			controller.setDialogStage(stage);
			holder = (Pane) pane.lookup("#holder");
			controller.start(setting);
			// cell(i) keeps pointing at the pane of cell i even after a cell is brought to the
			// front.
			cellPanes = new ArrayList<>(holder.getChildren()); // toFront reorders the holder
			return null;
		});
	}

	static File dir(int cell) {
		return new File(MainApp.DISPY_DIR, "playlist/p" + cell);
	}

	static void image(int cell, String name) throws Exception {
		dir(cell).mkdirs();
		// An 8×8 blank PNG is enough for the image item to load a non-null Image.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(dir(cell), name));
	}

	static String image(int time, String show, long till, String name) {
		// Image lines have no font field, so the show limits come right after the time.
		return "image˽" + time + "˽" + show + "˽" + till + "˽" + name;
	}

	Pane cell(int i) {
		return (Pane) cellPanes.get(i);
	}

	/** The item a cell shows now, or null; on the FX thread. */
	PlayItem shown(int i) {
		return cell(i).getChildren().isEmpty() ? null : (PlayItem) cell(i).getChildren().get(0);
	}

	String shownData(int i) throws Exception {
		return fx(() -> shown(i) == null ? null : shown(i).getData());
	}

	/**
	 * Searches depth-first and includes the node itself, so the results come in scene-graph order.
	 */
	static <T> List<T> find(Node node, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(node)) found.add(type.cast(node));
		if (node instanceof Parent) {
			for (Node child : ((Parent) node).getChildrenUnmodifiable()) found.addAll(find(child, type));
		}
		return found;
	}

	@Test
	void eachItemTypePlays() throws Exception {
		image(0, "a.png");
		// Written in Java, "\\n" is a literal backslash-n: text1 turns it into a space ("one
		// line"), and text2 turns it into a real newline ("two\nlines").
		play(image(5, "-1˽-1˽-1˽-1", 0, "a.png"),
				"text1˽5˽30˽-1˽-1˽-1˽-1˽0˽one\\nline",
				"text2˽5˽30˽-1˽-1˽-1˽-1˽0˽two\\nlines",
				"style1˽5˽30˽-1˽-1˽-1˽-1˽0˽plain<font color=red>red");

		assertNotNull(fx(() -> find(shown(0), ImageView.class).get(0).getImage()));
		assertEquals("one line", fx(() -> find(shown(1), Text.class).get(0).getText()));
		assertEquals("two\nlines", fx(() -> find(shown(2), Text.class).get(0).getText()));
		// style1 splits "plain<font color=red>red" into two Text runs: white "plain" and red
		// "red".
		waitFor("the style1 runs", 5000, () -> fx(() -> find(shown(3), Text.class).size()) == 2);
		List<Text> runs = fx(() -> find(shown(3), Text.class));
		assertEquals("plain", runs.get(0).getText());
		assertEquals(Color.WHITE, runs.get(0).getFill());
		assertEquals("red", runs.get(1).getText());
		assertEquals(Color.RED, runs.get(1).getFill());
		// Stops the first round so the next play() can overwrite the playlists of cells 0 and 1.
		close();

		write(new File(dir(0), "page.html"), "<html><head><title>page one</title></head></html>");
		dir(1).mkdirs();
		try (InputStream clip = getClass().getResourceAsStream("/clip.mp4")) {
			Files.copy(clip, new File(dir(1), "clip.mp4").toPath());
		}
		play("web˽5˽25˽-1˽-1˽-1˽-1˽0˽" + new File(dir(0), "page.html").toURI(),
				"video˽0˽-1˽-1˽-1˽-1˽0˽clip.mp4");
		waitFor("the page", 10000, () -> "page one".equals(fx(() -> find(shown(0), WebView.class).get(0).getEngine().getTitle())));
		MediaPlayer video = fx(() -> find(shown(1), MediaView.class).get(0).getMediaPlayer());
		waitFor("the video", 10000, () -> video.getStatus() == MediaPlayer.Status.PLAYING);
		// a video that reaches its end counts in the play history
		waitFor("the play history", 10000, () -> setting.getPlayHistory().toString().contains("˽clip.mp4˽1"));
	}

	@Test
	void style1ShowsItsRunsOnceInEveryRound() throws Exception {
		// One item with a till in the future finishes after 1 s and starts again, which the log
		// shows as "onFinish 0 -> 0". The 500 ms pause leaves time for any runs that get appended
		// a second time to show up.
		play("style1˽1˽30˽-1˽-1˽-1˽-1˽" + (System.currentTimeMillis() + 60000) + "˽plain<font color=red>red");
		waitFor("the second round", 5000, () -> log.toString(StandardCharsets.UTF_8).contains("**player #0 onFinish 0 -> 0"));
		Thread.sleep(500);

		assertEquals(2, fx(() -> find(shown(0), Text.class).size()));
	}

	@Test
	void aStoppedPlayerStartsNothingWhenALateFinishArrives() throws Exception {
		for (String name : new String[] { "a.png", "b.png" }) image(0, name);
		// a.png runs for 1 s before b.png would start ("play 1/2", the second of two items); the
		// stop comes first and the sleep runs past that 1 s.
		play(String.join("\n", image(1, "-1˽-1˽-1˽-1", 0, "a.png"), image(30, "-1˽-1˽-1˽-1", 0, "b.png")));
		close(); // as a refresh does, before a.png's timer ends
		Thread.sleep(2500);

		assertFalse(log.toString(StandardCharsets.UTF_8).contains("**player #0 play 1/2"), "b.png started after the stop");
	}

	@Test
	void stoppedItemsReportNoFinish() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler waits 1 s before it answers, so the style1 fetch is still open when close()
		// runs.
		http.createContext("/slow", exchange -> {
			ClientUtil.sleep(1000);
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("late".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		http.start();
		write(new File(dir(3), "page.html"), "<html></html>");
		// The future till makes each item finish and report; the 1 s time is well inside the 3 s
		// wait, so every "onFinish" that appeared would come from an item that was already
		// stopped.
		String limits = "˽1˽30˽-1˽-1˽-1˽-1˽" + (System.currentTimeMillis() + 60000) + "˽";
		try {
			play("text1" + limits + "one", "text2" + limits + "two",
					"style1" + limits + "http://127.0.0.1:" + http.getAddress().getPort() + "/slow",
					"web" + limits + new File(dir(3), "page.html").toURI());
			close(); // before the texts are measured and while the feed is fetched
			Thread.sleep(3000);
		} finally {
			http.stop(0);
		}

		assertFalse(log.toString(StandardCharsets.UTF_8).contains("onFinish"), "a stopped item reported its finish");
	}

	@Test
	void aFailedFetchOrVideoMovesOn() throws Exception {
		image(0, "a.png");
		image(1, "b.png");
		try (InputStream clip = getClass().getResourceAsStream("/clip.mp4")) {
			// Only the first 1800 bytes of the clip are kept, so the video cannot play through.
			Files.write(new File(dir(1), "half.mp4").toPath(), Arrays.copyOf(clip.readAllBytes(), 1800));
		}
		int closedPort;
		// The port is bound and then released at once, so the feed fetch meets no listener.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		play("style1˽1˽30˽-1˽-1˽-1˽-1˽0˽http://127.0.0.1:" + closedPort + "/feed\n" + image(30, "-1˽-1˽-1˽-1", 0, "a.png"),
				"video˽2˽-1˽-1˽-1˽-1˽0˽half.mp4\n" + image(30, "-1˽-1˽-1˽-1", 0, "b.png"));

		// Both cells must get past the failing first item and reach the image after it.
		waitFor("the next items", 10000, () -> "a.png".equals(shownData(0)) && "b.png".equals(shownData(1)));
	}

	@Test
	void style1JoinsTheTitlesOfAFetchedFeed() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		byte[] feed = ("<rss><channel><title>Channel</title><item><title>Fish &amp; chips</title></item>"
				+ "<item><title><![CDATA[Tea]]></title></item></channel></rss>").getBytes(StandardCharsets.UTF_8);
		http.createContext("/feed", exchange -> {
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		http.start();
		try {
			play("style1˽5˽30˽-1˽-1˽-1˽-1˽0˽http://127.0.0.1:" + http.getAddress().getPort() + "/feed");
			waitFor("the feed", 5000, () -> fx(() -> find(shown(0), Text.class).size()) == 1);
			assertEquals("  \u25c6 Fish & chips  \u25c6 Tea", fx(() -> find(shown(0), Text.class).get(0).getText()));
		} finally {
			http.stop(0);
		}
	}

	@Test
	void weekHourAndTillDecideWhatPlays() throws Exception {
		Calendar now = Calendar.getInstance();
		// For example, Sunday is DAY_OF_WEEK 1, and (1+5)%7 gives 6.
		int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday 0 .. Sunday 6
		int hour = now.get(Calendar.HOUR_OF_DAY);
		for (String name : new String[] { "past.png", "hour.png", "week.png", "now.png" }) image(0, name);
		image(1, "later.png");
		// past.png's till has passed, hour.png is limited to the next hour, and week.png to
		// tomorrow; only now.png matches today, this hour and a till still to come.
		play(String.join("\n",
				image(5, "-1˽-1˽-1˽-1", System.currentTimeMillis() - 1000, "past.png"),
				image(5, "-1˽-1˽" + (hour + 1) % 24 + "˽" + (hour + 1) % 24, 0, "hour.png"),
				image(5, (day + 1) % 7 + "˽" + (day + 1) % 7 + "˽-1˽-1", 0, "week.png"),
				image(5, day + "˽" + day + "˽" + hour + "˽" + hour, System.currentTimeMillis() + 60000, "now.png")),
				image(5, "-1˽-1˽" + (hour + 1) % 24 + "˽" + (hour + 23) % 24, 0, "later.png"));

		assertEquals("now.png", shownData(0));
		// nothing eligible: the cell stays empty and waits for the retry
		assertEquals(null, shownData(1));
	}

	@Test
	void loneItemWithoutLimitsLoops() throws Exception {
		image(0, "a.png");
		image(1, "b.png");
		// Cell 0's lone item has no till and never reports a finish. Cell 1 has the same 1 s item
		// with a till set, and it does report within the 1.5 s sleep.
		play(image(1, "-1˽-1˽-1˽-1", 0, "a.png"),
				image(1, "-1˽-1˽-1˽-1", System.currentTimeMillis() + 60000, "b.png"));
		Thread.sleep(1500);

		assertTrue(log.toString(StandardCharsets.UTF_8).contains("**player #1 onFinish"));
		assertFalse(log.toString(StandardCharsets.UTF_8).contains("**player #0 onFinish"));
	}

	@Test
	void syncHoldsCellsUntilAllReachIt() throws Exception {
		for (String name : new String[] { "a.png", "b.png" }) image(0, name);
		for (String name : new String[] { "c.png", "d.png" }) image(1, name);
		// Cell 0 reaches marker s1 after 1 s and cell 1 after 4 s; at the 2 s check only cell 0 is
		// waiting.
		play(String.join("\n", image(1, "-1˽-1˽-1˽-1", 0, "a.png"), "sync˽s1", image(30, "-1˽-1˽-1˽-1", 0, "b.png")),
				String.join("\n", image(4, "-1˽-1˽-1˽-1", 0, "c.png"), "sync˽s1", image(30, "-1˽-1˽-1˽-1", 0, "d.png")));
		Thread.sleep(2000);

		// cell 0 has finished a.png but waits for cell 1 at the marker
		assertEquals("a.png", shownData(0));
		assertEquals("c.png", shownData(1));
		// The release comes once c.png ends at about 4 s; then both cells move on together.
		waitFor("the release", 5000, () -> "b.png".equals(shownData(0)) && "d.png".equals(shownData(1)));
	}

	@Test
	void expandsGrowsCellOverOthersAndRestoresIt() throws Exception {
		image(0, "a.png");
		image(1, "b.png");
		// The first expands line grows cell 0 to 200, twice the 100 of one band, for the 4 s of
		// a.png; the all-zero line then puts it back to 100.
		play(String.join("\n", "expands˽0˽1˽0˽0˽0˽0", image(4, "-1˽-1˽-1˽-1", 0, "a.png"),
				"expands˽0˽0˽0˽0˽0˽0", image(30, "-1˽-1˽-1˽-1", 0, "a.png")),
				image(5, "-1˽-1˽-1˽-1", 0, "b.png"));

		waitFor("the expand", 5000, () -> fx(() -> cell(0).getPrefHeight()) == 200.0);
		waitFor("the restore", 5000, () -> fx(() -> cell(0).getPrefHeight()) == 100.0);
	}

	@Test
	void tenPressesOnTheHiddenTargetOpenTheKeypadAndAWrongCodeClosesIt() throws Exception {
		play();
		Node keypad = fx(() -> holder.getScene().lookup("#hidden"));
		fx(() -> {
			Button target = (Button) holder.getScene().lookup(".hidden-target");
			// Nine presses leave the keypad hidden and the tenth shows it; all ten happen in one
			// fx call.
			for (int i = 0; i < 9; i++) target.fire();
			assertFalse(keypad.isVisible());
			target.fire();
			return null;
		});
		assertTrue(fx(() -> keypad.isVisible()));

		fx(() -> {
			// "7" and "OK" are pressed in the order find returns the keys, which enters a wrong
			// code.
			for (Button key : find(keypad, Button.class)) {
				if (key.getText().equals("7") || key.getText().equals("OK")) key.fire();
			}
			return null;
		});
		assertFalse(fx(() -> keypad.isVisible()));
	}
}
