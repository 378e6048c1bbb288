package net.lanbeno.dispy.lib;

/**
 * Receives the progress of a transfer in percent.
 */
public interface Progress {
	/** The code sent with the progress of a playlist download, one per cell. */
	public static final int[] TYPE_PLAY_2_CLIENT = { 10, 11, 12, 13 };

	public void update(double percent);
}
