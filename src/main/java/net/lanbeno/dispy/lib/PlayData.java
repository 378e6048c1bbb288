package net.lanbeno.dispy.lib;

import java.io.File;

/**
 * One playlist item as the server sends it.
 */
public class PlayData {
	public String type;
	public int time;
	public int font;
	public int[] show = new int[4];
	public long till;
	public String text;
	public File file;
}
