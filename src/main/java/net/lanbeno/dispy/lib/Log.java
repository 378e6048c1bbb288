package net.lanbeno.dispy.lib;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time-stamped lines on standard output, read at each call so a redirected System.out is followed.
 */
public class Log {
	public static synchronized void out(String msg) {
		System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + msg);
		System.out.flush();
	}

	public static synchronized void out(Throwable e) {
		out(e.toString());
		e.printStackTrace(System.out);
	}
}
