/*
 * Plays a local video file through a MediaPlayer whose view is stretched to this node's size,
 * ignoring aspect ratio. setData must come before setCallback, because setCallback builds the
 * Media from the stored file and attaches the handlers. start rewinds and plays, and when a time
 * limit is set a watchdog thread stops playback and reports finish once the limit has passed. End
 * of media, error and halt all go through onEnd, which records play history and then either
 * rewinds or reports finish.
 */
package net.lanbeno.dispy.client;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

import net.lanbeno.dispy.lib.Log;

public class PlayVideo extends PlayItem {
	private Setting setting;
	private PlayItemCallback callback;
	private int id;
	
	private MediaView mediaView;
	private MediaPlayer mp;
	private String data;
    private File file;

    /**
     * Limit in milliseconds; 0 means no limit and no watchdog.
     */
    private long time;
    /**
     * Set by onPlay on the media thread and read by the watchdog, hence volatile.
     */
    private volatile long start;
    private boolean loop;
    private volatile boolean stop;
	
	public PlayVideo(Setting setting) {
		this.setting = setting;
		
		// mp is still null here; the view gets its player in setCallback.
		mediaView = new MediaView(mp);
		mediaView.setPreserveRatio(false);
		mediaView.fitWidthProperty().bind(widthProperty());
	    mediaView.fitHeightProperty().bind(heightProperty());

		getChildren().add(mediaView);
	}
	
	@Override
	public void setCallback(final PlayItemCallback callback, final int id) {
		
		this.callback = callback;
		this.id = id;

        // Requires setData to have set file first.
        Media media = new Media(file.toURI().toString());
        mp = new MediaPlayer(media);
		
		mp.setOnPlaying(onPlay);
        mp.setOnEndOfMedia(onEnd);
        mp.setOnError(onError);
        mp.setOnHalted(onHalt);

		mediaView.setMediaPlayer(mp);
	}
	
	@Override
	public void setAttr(int time, int volumn) {
		this.time = 1000L * time;
	}
	
	@Override
	public void setData(String uri) {
		this.file = new File(uri);
		// Only the file name is kept, both for getData and for play history.
		this.data = file.getName();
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

        this.loop = loop;
        this.stop = false;
        this.start = 0; // the limit counts from this start's onPlaying

        if (mp != null) {
            // Rewinds so that each start plays from the beginning.
            mp.seek(Duration.ZERO);
            mp.play();

            if (time > 0) {
                new Thread(watchdog).start();
            }
        }
	}
	
	@Override
    public void stop() {
        stop = true;

		if (mp != null)
		{
			mp.stop();
			mp.seek(Duration.ZERO);
		}
	}

    // 제한 시간이 지나면 재생을 멈추고 종료를 알림
    private Runnable watchdog = new Runnable() {

        @Override
        public void run() {

            // Used as the reference point only when the player has an error and therefore never
            // reached onPlaying.
            long begin = System.currentTimeMillis();
            while (!stop) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (stop) {
                    return;
                }

                // start stays 0 until onPlaying fires, so the limit counts from actual playback
                // rather than from start(). A video that failed never plays, so its limit counts
                // from start().
                if ((start != 0 && System.currentTimeMillis() - start > time)
                        || (mp.getError() != null && System.currentTimeMillis() - begin > time)) {
                    // Stops and rewinds the player, and sets the flag, before reporting finish on
                    // the FX thread.
                    stop();
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFinish(id);
                            }
                        }
                    });
                    return;
                }
            }

        }
    };

    private Runnable onPlay = new Runnable() {
        @Override
        public void run() {
            start = System.currentTimeMillis();
        }
    };
	
	private Runnable onEnd = new Runnable() {
		@Override
		public void run() {
			// History is recorded on every end, including each pass of a loop.
			setting.putPlayHistory(data);
			
			Platform.runLater(new Runnable() {

					@Override
					public void run() {
						
						// Looping or timed items only rewind here; a timed item's finish is
						// reported by the watchdog instead.
						if (loop || time > 0) {
                            if (mp != null) {
							    mp.seek(Duration.ZERO);
                            }
                        } else {
                            callback.onFinish(id);
                        }
					}
				});
		}
	};
	
	private Runnable onError = new Runnable() {
		@Override
		public void run() {
			// Proceeds only when the player holds an error, which is then treated like an end.
			MediaException error = mp.getError();
			if (error != null) {
				Log.out("player (video) Error: " + error.toString());
				onEnd.run();
			}
		}
	};
	
	private Runnable onHalt = new Runnable() {
		@Override
		public void run() {
			Log.out("player (video) Halted");
			onEnd.run();
		}
	};
}
