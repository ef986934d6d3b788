package com.pritanex;

import java.io.IOException;

/** Main logging class for Pritanex.
 */
public class Logging {
	
	//	Logging enable flags
	public static final boolean enabled = false;
	/**
	 * All of these flags are compile-time false, so anything guarded by them is left out.
	 */
	public static final boolean commsLoggingEnabled = false;
	public static final boolean enableUnitTestLogging = false;
	public static final boolean _logcatLogging = false;
	public static final boolean networkLogging = false;
	private static final String hostname = "";
	/**
	 * Created only when networkLogging is true; otherwise it stays null.
	 */
	static final com.pritanex.CommsDebugBridge networkBridge = networkLogging ? new com.pritanex.CommsDebugBridge(hostname) : null;

	/** Logging hook; the message is currently discarded.
	 * 
	 * @param s the message to log
	 * @see Logging
	 */
	public static void log(String s) {
	}

	/** Helper class which makes it easy to pass Writer objects to
	 * functions which require them.
	 */
	public static class Writer extends java.io.Writer {

		/**
		 * Text builds up across writes and is never cleared, so each flush logs everything written
		 * so far.
		 */
		StringBuilder sb = new StringBuilder();
		
		@Override
		public void close() throws IOException {
			flush();
		}

		@Override
		public void flush() throws IOException {
			Logging.log(sb.toString());
		}

		@Override
		public void write(char[] buf, int offset, int count) throws IOException {
			sb.append(buf, offset, count);
		}
	}
}
