/*
 * Displays the page at the data URL in a WebView sized to this node, with scrolling hidden and a
 * transparent page background. start loads the page and launches a MyThread timer. After `time`
 * seconds, that timer reloads the page and restarts its count in loop mode, or otherwise reports
 * finish once. stop unloads the page and retires the timer, and the myThread reference marks the
 * only timer allowed to act.
 */
package net.lanbeno.dispy.client;

import com.sun.webkit.WebPage;

import java.awt.Color;
import java.lang.reflect.Field;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import net.lanbeno.dispy.client.util.ClientUtil;
import net.lanbeno.dispy.lib.Log;

import org.w3c.dom.Document;

public class PlayWeb extends PlayItem {

	private PlayItemCallback callback;
	private int id;
	
	private WebView webView;
	private WebEngine webEngine;

	private String data;
	
	private volatile MyThread myThread = null;
	private int time;
	private boolean loop = false;
	
	public PlayWeb() {
		
		webView = new WebView();
		webEngine = webView.getEngine();

        webEngine.setJavaScriptEnabled(true);

		webView.prefWidthProperty().bind(widthProperty());
		webView.prefHeightProperty().bind(heightProperty());
		
		getChildren().add(webView);

		// Runs on every load state change; in early states the document may have no body, so the
		// resulting script error is only logged.
		webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
				try {
					webEngine.executeScript("document.body.style.overflow = 'hidden';");
				}
				catch (Exception e) {
					Log.out(e);
				}
			}
		});

		// 내부 WebPage에 접근하여 배경을 투명하게 설정
		webEngine.documentProperty().addListener(new ChangeListener<Document>() 
		{
			@Override
			public void changed(ObservableValue<? extends Document> observableValue, Document oldDocument, Document newDocument)
			{
				try
				{
					// Reads WebEngine's private "page" field by reflection to reach its WebPage;
					// any failure is logged and the page keeps its default background.
					Field field_page = webEngine.getClass().getDeclaredField("page");
					field_page.setAccessible(true);
					WebPage page = (WebPage) field_page.get(webEngine);
					// A colour with alpha 0 makes the page background transparent, so content
					// behind this node shows through.
					page.setBackgroundColor(new Color(0, 0, 0, 0).getRGB());
				}
				catch (Exception e)
				{
					Log.out(e);
				}
			}
		}); 
	}
	
	@Override
	public void setCallback(PlayItemCallback callback, int id) {
		this.callback = callback;
		this.id = id;
	}
	
	@Override
	public void setAttr(int time, int zoom) {
		this.time = time;
		// Divides the zoom value by 25, so 25 gives 1.0 and 50 gives 2.0.
		this.webView.setZoom(zoom / 25.0);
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
		webEngine.load(data);
        this.loop = loop;
        // Flags the old timer so that a second start does not leave two timers reporting.
        if (myThread != null) {
            myThread.myStop = true;
        }
        myThread = new MyThread(time);
        myThread.start();
	}
	
	@Override
    public void stop() {
        // Loading null clears the page, and the timer stops.
        webEngine.load(null);
        if (myThread != null) {
            myThread.myStop = true;
            myThread = null;
        }
	}

    private class MyThread extends Thread {
        private volatile boolean myStop;
        private long duration;

        public MyThread(int duration) {
            // Seconds to milliseconds, in long arithmetic.
            this.duration = 1000L * duration;
        }

        @Override
        public void run() {

            long start = System.currentTimeMillis();

            while (!myStop) {

                ClientUtil.sleep(100);

                if (myStop) {
                    return;
                }

                if (System.currentTimeMillis() - start > duration) {
                    // Only the current timer acts, and this is checked again on the FX thread
                    // because stop or start may replace myThread before the task runs.
                    if (this == myThread && callback != null) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                if (MyThread.this != myThread) {
                                    return;
                                }
                                if (loop) {
                                    webEngine.reload();
                                } else {
                                    callback.onFinish(id);
                                }

                            }
                        });
                    }

                    // In loop mode the count restarts, so with time 30 the page reloads about
                    // every 30 s, plus up to 100 ms of polling delay.
                    if (loop) {
                        start = System.currentTimeMillis();
                    } else {
                        myStop = true;
                        return;
                    }
                }
            }
        }
    }
}
