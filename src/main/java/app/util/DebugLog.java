/*
 * A logging facade that produces no output: log builds a tag and the caller's method, file and
 * line, then discards them, and logPair does nothing.
 */
package app.util;

public class DebugLog {

	// 不输出日志，只计算调用信息
	public static void log(String str) {
		getTag();
		getCallerLocation();
		getEmptyString();
	}

	public static void logPair(String key, String value) {
	}

	private static String getCallerLocation() {
		// Index 2 skips this method and log, so it points at the code that called log.
		final StackTraceElement stack = new Exception().getStackTrace()[2];
		return "" + stack.getMethodName() + "("
				+ stack.getFileName() + ":" + stack.getLineNumber() + ")\n";
	}

	private static String getEmptyString() {
		return "";
	}

	private static String getTag() {
		return "A";
	}
}
