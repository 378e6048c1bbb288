/*
 * Shows one plain white text in a clipped box, using the same rule as the styled item: text that
 * fits stays still and a timer reports the finish after time seconds, while wider text scrolls
 * across over time seconds. When start is called before layout, the text is hidden and the
 * measurement waits one second. startCount drops stale deferred starts.
 */
package net.lanbeno.dispy.client;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.util.Duration;

import net.lanbeno.dispy.client.util.ClientUtil;

public class PlayText1 extends PlayItem {
	private PlayItemCallback callback;
	private int id;
	private VBox box;
	/**
	 * One Text node carries the whole string; its translateX is what the animation moves.
	 */
	private Text text = new Text();
	private String data;
	private int time;
	private volatile MyThread myThread;
	private Timeline timeline;
	private int startCount; // a deferred start runs only while no later start or stop came

	public PlayText1() {
		text.setFill(Color.WHITE);

		box = new VBox(text);
		box.setAlignment(Pos.CENTER_LEFT);
		box.prefWidthProperty().bind(widthProperty());
		box.prefHeightProperty().bind(heightProperty());
		getChildren().add(box);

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
		Font font = Font.font("Arial", size);
		// The font is set on the node at once, so the width measured in start reflects it.
		text.setFont(font);
	}

	@Override
	public void setData(String data) {
		this.data = data;
		// Literal backslash-n sequences and real newlines both become spaces in what is shown,
		// while getData still returns the string as given.
		text.setText(data.replace("\\n", " ").replace("\n", " "));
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
		// Not laid out yet: hide the text and wait a moment before measuring
		final boolean delay = getWidth() <= 0 || getHeight() <= 0;
		final int count = ++startCount;
		if (delay) {
			// Hidden so that the unmeasured text does not flash at an unplaced position during the
			// wait.
			text.setVisible(false);
		}

		new Thread() {
			@Override
			public void run() {
				if (delay) {
					// The wait runs on the background thread, so the JavaFX thread is not blocked.
					ClientUtil.sleep(1000);
				}

				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// A stop or newer start during the wait drops this one.
						if (count != startCount)
							return;
						double max = getWidth();
						double textLength = text.getLayoutBounds().getWidth();

						if (max > textLength) {
							text.setVisible(true);
							if (!loop) {
								if (myThread != null) {
									myThread.myStop = true;
								}
								myThread = new MyThread(time);
								myThread.start();
							}
							return;
						}

						text.translateXProperty().set(max);
						text.setVisible(true);

						Duration duration1 = Duration.ZERO;
						Duration duration2 = Duration.seconds(time);
						KeyValue kvStart = new KeyValue(text.translateXProperty(), max);
						KeyFrame keyFrameStart = new KeyFrame(duration1, kvStart);
						KeyValue kvEnd = new KeyValue(text.translateXProperty(), -1.0 * textLength);
						KeyFrame keyFrameEnd = new KeyFrame(duration2, kvEnd);

						timeline = new Timeline(keyFrameStart, keyFrameEnd);

						if (loop) {
							timeline.setCycleCount(Timeline.INDEFINITE);
						} else {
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
			}
		}.start();
	}

	@Override
	public void stop() {
		startCount++;
		if (myThread != null) {
			myThread.myStop = true;
			myThread = null;
		}
		if (timeline != null) {
			timeline.stop();
			timeline = null;
		}
	}

	private class MyThread extends Thread {
		private long duration;
		private volatile boolean myStop;

		public MyThread(int seconds) {
			// Long arithmetic keeps large second counts from overflowing.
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
					// The second check on the JavaFX thread catches a stop or restart that happens
					// after posting.
					if (this == myThread && callback != null) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								if (MyThread.this == myThread)
									callback.onFinish(id);
							}
						});
					}
					myStop = true;
					return;
				}
			}
		}
	}
}
