/*
 * Shows white, centred text that is clipped to this node's size. Text that fits the height stays
 * still, and taller text scrolls from the bottom edge up past the top over `time` seconds using a
 * Timeline. start hands its work to a background thread, which waits one second if the node has no
 * size yet and then lays the text out on the FX thread through Platform.runLater. Finish is
 * reported by callback.onFinish(id), either when the scroll ends or, for still text, when a
 * MyThread timer passes the limit. start, stop and the timer share startCount, myThread and
 * timeline so that stale starts and timers are ignored.
 */
package net.lanbeno.dispy.client;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

import net.lanbeno.dispy.client.util.ClientUtil;

/**
 * 텍스트를 재생하는 노드 상속 클래스의 (상속 가능)기반 클래스
 * Timeline과 스레드를 사용하여 시간을 관리하는 버전
 *
 **/
public class PlayText2 extends PlayItem {
	/**
	 * Set by setCallback; id is handed back unchanged to onFinish so the caller can tell items
	 * apart.
	 */
	private PlayItemCallback callback;
	private int id;
	
	/**
     * 텍스트
     */
	private HBox box;
    private Text text = new Text();

    /**
     * 텍스트를 저장
     */
    private String data;

    /**
     * 제한 시간 (초)
     */
    private int time;

    /**
     * 시간 관리를 위한
     */
    private volatile MyThread myThread;
    /**
     * Scroll animation from the latest scrolling start; stop() stops it and clears the reference.
     */
    private Timeline timeline;
    private int startCount; // a deferred start runs only while no later start or stop came

    /**
     * The box's preferred size and the clip rectangle are bound to this node's size, so the text
     * is centred in the area and any scrolled part outside it is hidden.
     */
    public PlayText2() {

        text.setFill(Color.WHITE);
        text.setTextAlignment(TextAlignment.CENTER);

        box = new HBox(text);

        box.setAlignment(Pos.CENTER);
        box.prefWidthProperty().bind(widthProperty());
        box.prefHeightProperty().bind(heightProperty());
        getChildren().add(box);

        Rectangle rectangle = new Rectangle();
        rectangle.widthProperty().bind(widthProperty());
        rectangle.heightProperty().bind(heightProperty());
        setClip(rectangle);
    }
	
	@Override
	public void setCallback(PlayItemCallback callback, int id) {
		this.callback = callback;
		this.id = id;
    }
	
	@Override
	public void setAttr(int time, int size) {
		this.time = time;
        this.text.setFont(Font.font("Arial", size));
    }
	
	@Override
    public void setData(String data) {
        this.data = data;
        // Turns each literal two-character backslash-n into a real line break, so "A\\nB" shows as
        // two lines; data keeps the raw string for getData.
        this.text.setText(data.replace("\\n", "\n"));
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

        // 아직 크기가 정해지지 않았으면 잠시 기다린 후 배치
        final boolean delay = (getWidth() <= 0 || getHeight() <= 0);
        // Each start and each stop increments startCount, so the deferred FX task below runs only
        // if its count is still the latest.
        final int count = ++startCount;
        if (delay) {
            // Keeps the text hidden until it has been positioned after the wait.
            text.setVisible(false);
        }

        new Thread() {
            public void run() {

                if (delay) {
                    // A fixed one-second wait; the size is not checked again afterwards.
                    ClientUtil.sleep(1000);
                }

                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (count != startCount) {
                            return;
                        }
                        // Layout bounds reflect the font and line breaks already set by setAttr
                        // and setData.
                        double height = getHeight();
                        double textHeight = text.getLayoutBounds().getHeight();

                        // 텍스트가 영역 안에 들어가면 스크롤 없이 표시
                        if (height > textHeight) {

                            text.setVisible(true);

                            // Still text in loop mode gets no timer, so it never reports finish.
                            if (!loop) {
                                // Flags the previous timer so that it exits and cannot report
                                // after being replaced.
                                if (myThread != null) {
                                    myThread.myStop = true;
                                }
                                myThread = new MyThread(time);
                                myThread.start();
                            }

                            return;
                        }

                        // Starting translateY at the area height puts the top of the text at the
                        // bottom edge; for example, height 400 and textHeight 900 with time 10
                        // moves it from 400 to -900, which is 1300 px in 10 s.
                        text.translateYProperty().set(height);
                        text.setVisible(true);

                        Duration duration1 = Duration.ZERO;
                        Duration duration2 = Duration.seconds(time);
                        KeyValue keyValue1 = new KeyValue(text.translateYProperty(), height);
                        KeyFrame keyFrame1 = new KeyFrame(duration1, keyValue1);
                        KeyValue keyValue2 = new KeyValue(text.translateYProperty(), -1 * textHeight);
                        KeyFrame keyFrame2 = new KeyFrame(duration2, keyValue2);

                        timeline = new Timeline(keyFrame1, keyFrame2);

                        if (loop) {
                            // Each cycle jumps back to the start position, and no finish is
                            // reported.
                            timeline.setCycleCount(Timeline.INDEFINITE);
                        } else {
                            timeline.setOnFinished(new EventHandler<ActionEvent>() {
                                public void handle(ActionEvent t) {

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
        }
        .start();
    }
	
	@Override
    public void stop() {
        // Clearing both references lets the next start create fresh ones and stops the old timer
        // from reporting. A deferred start that has not run yet is dropped.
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

    /**
     * 시간을 관리 클래스
     *
     */
    private class MyThread extends Thread {

        /**
         * Written from the FX thread and read by the timer thread, hence volatile.
         */
        private volatile boolean myStop;
        private long duration;

        /**
         * 생성자
         *
         * @param duration 제한 시간 (초)
         */
        public MyThread(int duration) {
            // Converts seconds to milliseconds in long arithmetic to avoid int overflow.
            this.duration = 1000L * duration;
        }

        /**
         * 제한 시간후 종료
         */
        @Override
        public void run() {

            // Polls every 100 ms, so a limit of 5 s reports on the first poll after 5000 ms have
            // passed.
            long start = System.currentTimeMillis();

            while (!myStop) {

                ClientUtil.sleep(100);

                if (myStop) {
                    return;
                }

                if (System.currentTimeMillis() - start > duration) {
                    // Only the current timer may report; the check repeats on the FX thread
                    // because stop or a new start can replace myThread in between.
                    if (this == myThread && callback != null) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                if (MyThread.this == myThread) {
                                    callback.onFinish(id);
                                }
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
