package net.lanbeno.dispy.client;

import javafx.scene.layout.Pane;

/**
 * Lifecycle: setCallback, setAttr and setData, then ready, start and stop.
 */
public abstract class PlayItem extends Pane {

	public abstract void setCallback(PlayItemCallback callback, int index);
	public abstract void setAttr(int time, int misc);
	public abstract void setData(String data);
	public abstract String getData();
	public abstract void ready(); // prepare content before start
	/**
	 * In PlayImage, restart true resumes without resetting the timer.
	 */
	public abstract void start(boolean restart);
	public abstract void stop();
	
	public static interface PlayItemCallback {
		/**
		 * Receives the id given to setCallback.
		 */
		public void onFinish(int id);
	}
}
