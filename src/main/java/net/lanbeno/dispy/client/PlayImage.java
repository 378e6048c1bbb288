package net.lanbeno.dispy.client;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import net.lanbeno.dispy.client.util.ClientUtil;

/**
 * Shows one image stretched over the pane and reports finish after the configured number of
 * seconds.
 */
public class PlayImage extends PlayItem {

	private PlayItemCallback callback;
	private int id;
	private volatile MyThread myThread = null;
	private int time;
	private String data;
	private File file;
	private ImageView imageView = new ImageView();

	public PlayImage() {
		imageView.setPreserveRatio(false);
		imageView.fitWidthProperty().bind(widthProperty());
		imageView.fitHeightProperty().bind(heightProperty());
		getChildren().add(imageView);
	}

	@Override
	public void setCallback(PlayItemCallback callback, int id) {
		this.callback = callback;
		this.id = id;
	}

	@Override
	public void setAttr(int time, int misc) {
		this.time = time;
	}

	@Override
	public void setData(String data) {
		this.file = new File(data);
		this.data = file.getName();
	}

	@Override
	public String getData() {
		return data;
	}

	@Override
	public void ready() {
		Image image = new Image(file.toURI().toString());
		imageView.setImage(image);
	}

	@Override
	public void start(boolean restart) {
		// With restart set, the running timer continues and only a cleared image is reloaded.
		if (!restart) {
			if (myThread != null) {
				myThread.myStop = true;
			}
			myThread = new MyThread(time);
			myThread.start();
		}
		if (imageView.getImage() == null) {
			Image image = new Image(file.toURI().toString());
			imageView.setImage(image);
		}
	}

	@Override
	public void stop() {
		// Only the image is released; a running timer still reports finish.
		imageView.setImage(null);
	}

	private class MyThread extends Thread {
		private long duration;
		private volatile boolean myStop;

		public MyThread(int time) {
			// Seconds to milliseconds, e.g. 5 → 5000.
			duration = 1000L * time;
		}

		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			while (!myStop) {
				// Checks every 100 ms, so finish fires up to about 100 ms after the duration.
				ClientUtil.sleep(100);
				if (!myStop && System.currentTimeMillis() - startTime > duration) {
					// A timer replaced by a later start stays silent.
					if (this == myThread && callback != null) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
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
