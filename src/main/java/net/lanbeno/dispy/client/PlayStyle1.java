/*
 * Shows one line of text in a clipped box, either the data string itself or text fetched from the
 * URL it names. On start, a background thread fetches the text and runs it through parse, then
 * posts the layout to the JavaFX thread. There the text is split into coloured runs at font tags.
 * Text that fits stays still and a timer thread reports the finish after time seconds. Wider text
 * scrolls from the right edge to past the left edge over time seconds. startCount drops posted
 * work once a later start or stop has come, and stop also ends the timer and the animation.
 */
package net.lanbeno.dispy.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

import net.lanbeno.dispy.client.util.ClientUtil;
import net.lanbeno.dispy.lib.Log;

/**
 * setAttr must come before start, because start reads time and font when it lays out the runs.
 */
public class PlayStyle1 extends PlayItem {
	private PlayItemCallback callback;
	private int id;
	private VBox box;
	/**
	 * Holds the coloured Text runs; its translateX is what the scroll animation moves.
	 */
	private HBox text = new HBox();
	private String data;
	private int time;
	private Font font;
	/**
	 * Volatile because the timer thread reads it in its this == myThread check while the JavaFX
	 * thread replaces or clears it.
	 */
	private volatile MyThread myThread;
	private Timeline timeline;
	private int startCount; // a posted start runs only while no later start or stop came

	public PlayStyle1() {
		box = new VBox(text);
		box.setAlignment(Pos.CENTER_LEFT);
		// Binding box to this node's size keeps CENTER_LEFT alignment vertically centred as the
		// item is resized.
		box.prefWidthProperty().bind(widthProperty());
		box.prefHeightProperty().bind(heightProperty());
		getChildren().add(box);

		// The clip hides the runs while they are scrolled outside the item's bounds.
		Rectangle rect = new Rectangle();
		rect.widthProperty().bind(widthProperty());
		rect.heightProperty().bind(heightProperty());
		setClip(rect);
	}

	@Override
	public void setCallback(PlayItemCallback callback, int id) {
		this.callback = callback;
		this.id = id;
	}

	@Override
	public void setAttr(int time, int size) {
		this.time = time;
		// A single font is kept and applied to every run built in start.
		font = Font.font("Arial", size);
	}

	@Override
	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String getData() {
		return data;
	}

	@Override
	public void ready() {
	}

	@Override
	public void start(boolean loop) {
		// The number is captured now and checked again on the JavaFX thread. If start is called
		// twice, only the layout posted by the second call is applied.
		final int count = ++startCount;
		new Thread() {
			public void run() {
				try {
					URL url;
					try {
						// A string that is not a valid URL is not an error; it is shown as literal
						// text.
						url = new URL(getData());
					} catch (MalformedURLException e) {
						url = null;
					}
					String data = null;
					if (url != null) {
						StringBuffer sb = new StringBuffer();
						HttpURLConnection conn = (HttpURLConnection)url.openConnection();
						BufferedReader br = null;
						try {
							// The body is always decoded as UTF-8, whatever charset the server
							// reports.
							br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
							String str;
							// readLine strips line breaks, so the lines are joined with no
							// separator.
							while ((str = br.readLine()) != null) {
								sb.append(str);
							}
						} catch (IOException e) {
							// An unreachable URL or an HTTP error shows what was read, often nothing,
							// and the timer still reports the finish.
							Log.out(e);
						} finally {
							// Runs even when reading throws, so the connection and reader are
							// released.
							conn.disconnect();
							if (br != null) {
								// An IOException from close reaches the outer catch, so nothing is
								// shown for this start.
								br.close();
							}
						}
						// Parsing happens here on the background thread, so the JavaFX thread only
						// builds nodes.
						data = parse(sb.toString());
					} else {
						// Literal text skips parse, so its entities are not decoded and its font
						// tags are still honoured.
						data = getData();
					}
					final String content = data;

					// Nodes in the scene may only be changed on the JavaFX thread.
					Platform.runLater(new Runnable() {
						public void run() {
							if (count != startCount)
								return;
							// Widths are read here because layout has run by now. The item's width
							// is the limit that decides between still text and scrolling text.
							double max = getWidth();
							double textLength = 0;
							String str = content;
							Color color = Color.WHITE;
							// Removes the runs of any earlier start before new ones are added.
							text.getChildren().clear();

							// Split into text runs; a <font color=...> tag sets the colour of the following runs
							int begin;
							// Example: "a<font color=red>b" gives a white run "a". The tag then
							// sets red, and the remainder "b" becomes a red run at the end.
							while ((begin = str.indexOf('<')) >= 0) {
								if (begin > 0) {
									Text t = new Text(str.substring(0, begin));
									t.setFill(color);
									t.setFont(font);
									// Each run is measured before it is added. The sum is the
									// total width that decides between still and scrolling text.
									textLength += t.getLayoutBounds().getWidth();

									text.getChildren().add(t);
									str = str.substring(begin);
								} else {
									int end = str.indexOf('>');
									if (end < 0) {
										// A '<' with no later '>' stops the split, and everything
										// from it on, '<' included, becomes the final run.
										break;
									}
									// Any other tag, such as a closing font tag, is dropped
									// without changing the colour, so a colour holds until the
									// next font tag.
									if (str.startsWith("<font ")) {
										// Searching back from the tag's '>' finds the last color=
										// attribute inside this tag, not one in a later tag.
										int index = str.lastIndexOf("color=", end);
										if (index > 0) {
											index += "color=".length();
											// Example: in color="#ff0000" the value runs to the
											// closing quote. In color=red> there is no space, so
											// the value runs to the '>'.
											char endChar = ' ';
											if (str.charAt(index) == '"') {
												index++;
												endChar = '"';
											}
											int colorEnd = str.indexOf(endChar, index);
											// A missing terminator, or one beyond this tag, clips
											// the value at the tag's end.
											if (colorEnd < 0 || colorEnd > end) {
												colorEnd = end;
											}
											try {
												// Color.valueOf accepts colour names and hex forms.
												// An invalid value throws, is logged, and the
												// previous colour stays.
												color = Color.valueOf(str.substring(index, colorEnd));
											} catch (Exception ex) {
												Log.out(ex);
											}
										}
									}
									str = str.substring(end + 1);
								}
							}
							// Text after the last tag, or all of the text when there are no tags,
							// becomes the final run.
							if (!str.isEmpty()) {
								Text t = new Text(str);
								t.setFill(color);
								t.setFont(font);
								textLength += t.getLayoutBounds().getWidth();
								text.getChildren().add(t);
							}

							// Text narrower than the item is shown still and does not scroll.
							if (max > textLength) {
								text.setVisible(true);
								// In loop mode still text stays up with no finish report;
								// otherwise a timer measures the display time. An earlier timer is
								// told to stop before it is replaced.
								if (!loop) {
									if (myThread != null) {
										myThread.myStop = true;
									}
									myThread = new MyThread(time);
									myThread.start();
								}
								return;
							}

							// The text starts just past the right edge, so it enters from the
							// right.
							text.translateXProperty().set(max);
							text.setVisible(true);

							// Example: width 800, text 1200 and time 10 move the text 2000 px in
							// 10 s. Longer text therefore scrolls faster for the same time.
							Duration duration1 = Duration.ZERO;
							Duration duration2 = Duration.seconds(time);
							KeyValue kvStart = new KeyValue(text.translateXProperty(), max);
							KeyFrame keyFrameStart = new KeyFrame(duration1, kvStart);
							KeyValue kvEnd = new KeyValue(text.translateXProperty(), -1.0 * textLength);
							KeyFrame keyFrameEnd = new KeyFrame(duration2, kvEnd);

							timeline = new Timeline(keyFrameStart, keyFrameEnd);

							if (loop) {
								// A looping scroll repeats until stop and never reports a finish.
								timeline.setCycleCount(Timeline.INDEFINITE);
							} else {
								// A single pass reports the finish through the callback when the
								// text has left the left edge.
								timeline.setOnFinished(new EventHandler<ActionEvent>() {
									@Override
									public void handle(ActionEvent e) {
										if (loop) {
											timeline.play();
										} else {
											callback.onFinish(id);
										}
									}
								});
							}
							timeline.play();
						}
					});

				} catch (Exception e) {
					// On any other failure nothing is shown and no finish is reported.
					Log.out(e);
				}
			}
		}.start();
	}

	@Override
	public void stop() {
		// Clearing the field also makes the timer's this == myThread check fail, so a stopped
		// timer never reports. A start still fetching is dropped.
		startCount++;
		if (myThread != null) {
			myThread.myStop = true;
			myThread = null;
		}
		if (timeline != null) {
			// translateX is left where it stopped; the next start sets it again.
			timeline.stop();
			timeline = null;
		}
	}

	/**
	 * A timer that polls every 100 ms, so the finish report comes at most about one poll after
	 * time seconds.
	 */
	private class MyThread extends Thread {
		private long duration;
		private volatile boolean myStop;

		public MyThread(int seconds) {
			// Multiplying as long keeps large second counts from overflowing int.
			duration = seconds * 1000L;
		}

		@Override
		public void run() {
			long begin = System.currentTimeMillis();
			while (!myStop) {
				ClientUtil.sleep(100);
				if (myStop) {
					break;
				}
				if (System.currentTimeMillis() - begin > duration) {
					// Checked here and again on the JavaFX thread, because a stop or a new start
					// can come between posting and running.
					if (this == myThread && callback != null) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								if (MyThread.this == myThread)
									callback.onFinish(id);
							}
						});
					}
					// The timer marks itself done, so a later stop that sets the flag changes
					// nothing.
					myStop = true;
					return;
				}
			}
		}
	}

	// For RSS feeds, joins the item titles and drops trailing titles while the text exceeds 2000 chars
	private String parse(String str) {
		// Any text containing "<rss" is treated as a feed; everything else takes the plain
		// decoding path.
		if (str.contains("<rss")) {
			try {
				StringBuilder sb = new StringBuilder();
				// Searching from the first item skips the channel title. With no item, indexOf
				// gives -1, which indexOf then treats as 0, so the search starts at the beginning.
				int index = str.indexOf("<item>");
				while (true) {
					index = str.indexOf("<title>", index);
					if (index < 0) {
						break;
					}
					sb.append("  \u25c6 ");
					// A title with no closing tag makes substring throw. The catch then returns
					// the raw feed text unchanged.
					int end = str.indexOf("</title>", index);
					sb.append(str.substring(index + "<title>".length(), end));
					// The next title search continues after this title.
					index = end;
				}
				str = replaceEscape(sb.toString());
				int max = 2000;
				// Example: three titles totalling 2500 chars, the last 600 long, lose the last one
				// and leave 1900. The loop stops once only the first title remains, even if that
				// is still too long.
				while (str.length() > max) {
					index = str.lastIndexOf("  \u25c6 ");
					if (index == str.indexOf("  \u25c6 ")) {
						break;
					}
					str = str.substring(0, index);
				}
			} catch (Exception e) {
				Log.out(e);
			}

		} else {
			// Newlines are turned into spaces so the text stays on one line.
			str = replaceEscape(str).replace("\n", " ");
		}
		return str;
	}

	/**
	 * Each entity is decoded in a single pass. "&amp;copy;" becomes the literal "&copy;", because
	 * &amp; is replaced last.
	 */
	private String replaceEscape(String str) {
		// CDATA markers are removed and their content is kept as text.
		str = str.replace("<![CDATA[", "");
		str = str.replace("]]>", "");
		str = str.replace("&nbsp;", "\u00a0");
		str = str.replace("&iexcl;", "\u00a1");
		str = str.replace("&cent;", "\u00a2");
		str = str.replace("&pound;", "\u00a3");
		str = str.replace("&curren;", "\u00a4");
		str = str.replace("&yen;", "\u00a5");
		str = str.replace("&brvbar;", "\u00a6");
		str = str.replace("&sect;", "\u00a7");
		str = str.replace("&uml;", "\u00a8");
		str = str.replace("&copy;", "\u00a9");
		str = str.replace("&ordf;", "\u00aa");
		str = str.replace("&laquo;", "\u00ab");
		str = str.replace("&not;", "\u00ac");
		str = str.replace("&shy;", "\u00ad");
		str = str.replace("&reg;", "\u00ae");
		str = str.replace("&macr;", "\u00af");
		str = str.replace("&deg;", "\u00b0");
		str = str.replace("&plusmn;", "\u00b1");
		str = str.replace("&sup2;", "\u00b2");
		str = str.replace("&sup3;", "\u00b3");
		str = str.replace("&acute;", "\u00b4");
		str = str.replace("&micro;", "\u00b5");
		str = str.replace("&para;", "\u00b6");
		str = str.replace("&middot;", "\u00b7");
		str = str.replace("&cedil;", "\u00b8");
		str = str.replace("&sup1;", "\u00b9");
		str = str.replace("&ordm;", "\u00ba");
		str = str.replace("&raquo;", "\u00bb");
		str = str.replace("&frac14;", "\u00bc");
		str = str.replace("&frac12;", "\u00bd");
		str = str.replace("&frac34;", "\u00be");
		str = str.replace("&iquest;", "\u00bf");
		str = str.replace("&Agrave;", "\u00c0");
		str = str.replace("&Aacute;", "\u00c1");
		str = str.replace("&Acirc;", "\u00c2");
		str = str.replace("&Atilde;", "\u00c3");
		str = str.replace("&Auml;", "\u00c4");
		str = str.replace("&Aring;", "\u00c5");
		str = str.replace("&AElig;", "\u00c6");
		str = str.replace("&Ccedil;", "\u00c7");
		str = str.replace("&Egrave;", "\u00c8");
		str = str.replace("&Eacute;", "\u00c9");
		str = str.replace("&Ecirc;", "\u00ca");
		str = str.replace("&Euml;", "\u00cb");
		str = str.replace("&Igrave;", "\u00cc");
		str = str.replace("&Iacute;", "\u00cd");
		str = str.replace("&Icirc;", "\u00ce");
		str = str.replace("&Iuml;", "\u00cf");
		str = str.replace("&ETH;", "\u00d0");
		str = str.replace("&Ntilde;", "\u00d1");
		str = str.replace("&Ograve;", "\u00d2");
		str = str.replace("&Oacute;", "\u00d3");
		str = str.replace("&Ocirc;", "\u00d4");
		str = str.replace("&Otilde;", "\u00d5");
		str = str.replace("&Ouml;", "\u00d6");
		str = str.replace("&times;", "\u00d7");
		str = str.replace("&Oslash;", "\u00d8");
		str = str.replace("&Ugrave;", "\u00d9");
		str = str.replace("&Uacute;", "\u00da");
		str = str.replace("&Ucirc;", "\u00db");
		str = str.replace("&Uuml;", "\u00dc");
		str = str.replace("&Yacute;", "\u00dd");
		str = str.replace("&THORN;", "\u00de");
		str = str.replace("&szlig;", "\u00df");
		str = str.replace("&agrave;", "\u00e0");
		str = str.replace("&aacute;", "\u00e1");
		str = str.replace("&acirc;", "\u00e2");
		str = str.replace("&atilde;", "\u00e3");
		str = str.replace("&auml;", "\u00e4");
		str = str.replace("&aring;", "\u00e5");
		str = str.replace("&aelig;", "\u00e6");
		str = str.replace("&ccedil;", "\u00e7");
		str = str.replace("&egrave;", "\u00e8");
		str = str.replace("&eacute;", "\u00e9");
		str = str.replace("&ecirc;", "\u00ea");
		str = str.replace("&euml;", "\u00eb");
		str = str.replace("&igrave;", "\u00ec");
		str = str.replace("&iacute;", "\u00ed");
		str = str.replace("&icirc;", "\u00ee");
		str = str.replace("&iuml;", "\u00ef");
		str = str.replace("&eth;", "\u00f0");
		str = str.replace("&ntilde;", "\u00f1");
		str = str.replace("&ograve;", "\u00f2");
		str = str.replace("&oacute;", "\u00f3");
		str = str.replace("&ocirc;", "\u00f4");
		str = str.replace("&otilde;", "\u00f5");
		str = str.replace("&ouml;", "\u00f6");
		str = str.replace("&divide;", "\u00f7");
		str = str.replace("&oslash;", "\u00f8");
		str = str.replace("&ugrave;", "\u00f9");
		str = str.replace("&uacute;", "\u00fa");
		str = str.replace("&ucirc;", "\u00fb");
		str = str.replace("&uuml;", "\u00fc");
		str = str.replace("&yacute;", "\u00fd");
		str = str.replace("&thorn;", "\u00fe");
		str = str.replace("&yuml;", "\u00ff");
		str = str.replace("&fnof;", "\u0192");
		str = str.replace("&Alpha;", "\u0391");
		str = str.replace("&Beta;", "\u0392");
		str = str.replace("&Gamma;", "\u0393");
		str = str.replace("&Delta;", "\u0394");
		str = str.replace("&Epsilon;", "\u0395");
		str = str.replace("&Zeta;", "\u0396");
		str = str.replace("&Eta;", "\u0397");
		str = str.replace("&Theta;", "\u0398");
		str = str.replace("&Iota;", "\u0399");
		str = str.replace("&Kappa;", "\u039a");
		str = str.replace("&Lambda;", "\u039b");
		str = str.replace("&Mu;", "\u039c");
		str = str.replace("&Nu;", "\u039d");
		str = str.replace("&Xi;", "\u039e");
		str = str.replace("&Omicron;", "\u039f");
		str = str.replace("&Pi;", "\u03a0");
		str = str.replace("&Rho;", "\u03a1");
		str = str.replace("&Sigma;", "\u03a3");
		str = str.replace("&Tau;", "\u03a4");
		str = str.replace("&Upsilon;", "\u03a5");
		str = str.replace("&Phi;", "\u03a6");
		str = str.replace("&Chi;", "\u03a7");
		str = str.replace("&Psi;", "\u03a8");
		str = str.replace("&Omega;", "\u03a9");
		str = str.replace("&alpha;", "\u03b1");
		str = str.replace("&beta;", "\u03b2");
		str = str.replace("&gamma;", "\u03b3");
		str = str.replace("&delta;", "\u03b4");
		str = str.replace("&epsilon;", "\u03b5");
		str = str.replace("&zeta;", "\u03b6");
		str = str.replace("&eta;", "\u03b7");
		str = str.replace("&theta;", "\u03b8");
		str = str.replace("&iota;", "\u03b9");
		str = str.replace("&kappa;", "\u03ba");
		str = str.replace("&lambda;", "\u03bb");
		str = str.replace("&mu;", "\u03bc");
		str = str.replace("&nu;", "\u03bd");
		str = str.replace("&xi;", "\u03be");
		str = str.replace("&omicron;", "\u03bf");
		str = str.replace("&pi;", "\u03c0");
		str = str.replace("&rho;", "\u03c1");
		str = str.replace("&sigmaf;", "\u03c2");
		str = str.replace("&sigma;", "\u03c3");
		str = str.replace("&tau;", "\u03c4");
		str = str.replace("&upsilon;", "\u03c5");
		str = str.replace("&phi;", "\u03c6");
		str = str.replace("&chi;", "\u03c7");
		str = str.replace("&psi;", "\u03c8");
		str = str.replace("&omega;", "\u03c9");
		str = str.replace("&thetasym;", "\u03d1");
		str = str.replace("&upsih;", "\u03d2");
		str = str.replace("&piv;", "\u03d6");
		str = str.replace("&bull;", "\u2022");
		str = str.replace("&hellip;", "\u2026");
		str = str.replace("&prime;", "\u2032");
		str = str.replace("&Prime;", "\u2033");
		str = str.replace("&oline;", "\u203e");
		str = str.replace("&frasl;", "\u2044");
		str = str.replace("&weierp;", "\u2118");
		str = str.replace("&image;", "\u2111");
		str = str.replace("&real;", "\u211c");
		str = str.replace("&trade;", "\u2122");
		str = str.replace("&alefsym;", "\u2135");
		str = str.replace("&larr;", "\u2190");
		str = str.replace("&uarr;", "\u2191");
		str = str.replace("&rarr;", "\u2192");
		str = str.replace("&darr;", "\u2193");
		str = str.replace("&harr;", "\u2194");
		str = str.replace("&crarr;", "\u21b5");
		str = str.replace("&lArr;", "\u21d0");
		str = str.replace("&uArr;", "\u21d1");
		str = str.replace("&rArr;", "\u21d2");
		str = str.replace("&dArr;", "\u21d3");
		str = str.replace("&hArr;", "\u21d4");
		str = str.replace("&forall;", "\u2200");
		str = str.replace("&part;", "\u2202");
		str = str.replace("&exist;", "\u2203");
		str = str.replace("&empty;", "\u2205");
		str = str.replace("&nabla;", "\u2207");
		str = str.replace("&isin;", "\u2208");
		str = str.replace("&notin;", "\u2209");
		str = str.replace("&ni;", "\u220b");
		str = str.replace("&prod;", "\u220f");
		str = str.replace("&sum;", "\u2211");
		str = str.replace("&minus;", "\u2212");
		str = str.replace("&lowast;", "\u2217");
		str = str.replace("&radic;", "\u221a");
		str = str.replace("&prop;", "\u221d");
		str = str.replace("&infin;", "\u221e");
		str = str.replace("&ang;", "\u2220");
		str = str.replace("&and;", "\u2227");
		str = str.replace("&or;", "\u2228");
		str = str.replace("&cap;", "\u2229");
		str = str.replace("&cup;", "\u222a");
		str = str.replace("&int;", "\u222b");
		str = str.replace("&there4;", "\u2234");
		str = str.replace("&sim;", "\u223c");
		str = str.replace("&cong;", "\u2245");
		str = str.replace("&asymp;", "\u2248");
		str = str.replace("&ne;", "\u2260");
		str = str.replace("&equiv;", "\u2261");
		str = str.replace("&le;", "\u2264");
		str = str.replace("&ge;", "\u2265");
		str = str.replace("&sub;", "\u2282");
		str = str.replace("&sup;", "\u2283");
		str = str.replace("&nsub;", "\u2284");
		str = str.replace("&sube;", "\u2286");
		str = str.replace("&supe;", "\u2287");
		str = str.replace("&oplus;", "\u2295");
		str = str.replace("&otimes;", "\u2297");
		str = str.replace("&perp;", "\u22a5");
		str = str.replace("&sdot;", "\u22c5");
		str = str.replace("&lceil;", "\u2308");
		str = str.replace("&rceil;", "\u2309");
		str = str.replace("&lfloor;", "\u230a");
		str = str.replace("&rfloor;", "\u230b");
		str = str.replace("&lang;", "\u2329");
		str = str.replace("&rang;", "\u232a");
		str = str.replace("&loz;", "\u25ca");
		str = str.replace("&spades;", "\u2660");
		str = str.replace("&clubs;", "\u2663");
		str = str.replace("&hearts;", "\u2665");
		str = str.replace("&diams;", "\u2666");
		str = str.replace("&quot;", "\"");
		// &lt; and &gt; become angle-bracket characters, not '<' and '>'. Decoded text therefore
		// contains no '<' that the run splitter would read as a tag.
		str = str.replace("&lt;", "\u27e8");
		str = str.replace("&gt;", "\u27e9");
		str = str.replace("&OElig;", "\u0152");
		str = str.replace("&oelig;", "\u0153");
		str = str.replace("&Scaron;", "\u0160");
		str = str.replace("&scaron;", "\u0161");
		str = str.replace("&Yuml;", "\u0178");
		str = str.replace("&circ;", "\u02c6");
		str = str.replace("&tilde;", "\u02dc");
		str = str.replace("&ensp;", "\u2002");
		str = str.replace("&emsp;", "\u2003");
		str = str.replace("&thinsp;", "\u2009");
		str = str.replace("&zwnj;", "\u200c");
		str = str.replace("&zwj;", "\u200d");
		str = str.replace("&lrm;", "\u200e");
		str = str.replace("&rlm;", "\u200f");
		str = str.replace("&ndash;", "\u2013");
		str = str.replace("&mdash;", "\u2014");
		str = str.replace("&lsquo;", "\u2018");
		str = str.replace("&rsquo;", "\u2019");
		str = str.replace("&sbquo;", "\u201a");
		str = str.replace("&ldquo;", "\u201c");
		str = str.replace("&rdquo;", "\u201d");
		str = str.replace("&bdquo;", "\u201e");
		str = str.replace("&dagger;", "\u2020");
		str = str.replace("&Dagger;", "\u2021");
		str = str.replace("&permil;", "\u2030");
		str = str.replace("&lsaquo;", "\u2039");
		str = str.replace("&rsaquo;", "\u203a");
		str = str.replace("&euro;", "\u20ac");
		str = str.replace("&amp;", "&");
		return str;
	}
}
