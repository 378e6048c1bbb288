/*
 * Sleeps the current thread for msec milliseconds, ignoring any interruption.
 */
package net.lanbeno.dispy.client.util;

public class ClientUtil {
    public static void sleep(long msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
        }
    }
}
