/*
 * A no-op logger: log accepts a message and discards it.
 */
package app.util;

public class EmptyLogger {
	public static void log(String str) {
	}
}
