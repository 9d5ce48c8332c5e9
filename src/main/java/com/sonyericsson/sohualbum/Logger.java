/*
 * Static logging switch that drops messages, prints them to the console, or writes them to a
 * device file, chosen by one shared level. All state is static, so every caller shares one level,
 * path and stream, and setLogPath has to run before a file write is attempted.
 */
package com.sonyericsson.sohualbum;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Logger as static core-class
 * 
 */
public final class Logger {

	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_TRACE = 2;

	private static int level = LEVEL_NONE;

	private static String logPath;

	private static boolean open;

	private static FileConnection logFile;

	private static OutputStream logStream;

	public static void setLogPath(String path) {
		logPath = path;
	}

	public static void setLevel(int setLevel) {
		// Once the level is info, later calls return here and leave it unchanged.
		if (level == LEVEL_INFO) {
			return;
		}
		// Leaving trace mode releases the file so no handle stays open.
		if (level == LEVEL_TRACE) {
			if (isOpen()) {
				closeStreams();
			}
		}
		// The level is always switched to console output
		level = LEVEL_INFO;
		if (level == LEVEL_TRACE) {
			openLogFile();
		}
	}

	public static void close() {
		closeStreams();
	}

	public static void log(String message) {
		switch (level) {
		case LEVEL_NONE:
			// Nothing
			break;
		case LEVEL_INFO:
			// Simple out
			System.out.println(message);
			break;
		case LEVEL_TRACE:
			// Trace mode opens the file on first use; if that fails the message goes to the
			// console and the next call tries again.
			if (!isOpen()) {
				if (!openLogFile()) {
					System.out.println(message);
					break;
				}
			}
			writeLine(message);
			break;
		}
	}

	/**
	 * Appends CRLF, encodes as UTF-8 and flushes after every line; a failure closes the streams,
	 * so the next trace call reopens the file.
	 */
	private static synchronized void writeLine(String line) {
		try {
			String str = line + "\r\n";
			byte buf[] = str.getBytes("UTF-8");
			logStream.write(buf);
			logStream.flush();
		} catch (Exception e) {
			System.out.println("Log file write error:" + e);
			closeStreams();
		}
	}

	private static synchronized boolean openLogFile() {
		try {
			// Make dir if needed
			int sep = logPath.lastIndexOf('/');
			String path = logPath.substring(0, sep);
			String dirPath = path + '/';
			logFile = (FileConnection) Connector.open(dirPath, Connector.READ_WRITE, false);
			if (!logFile.exists()) {
				logFile.mkdir();
			}
			logFile.close();
			// Make file if needed
			logFile = (FileConnection) Connector.open(logPath, Connector.READ_WRITE, false);
			if (logFile.exists()) {
				// An existing log is emptied, so every reopen starts a fresh file.
				logFile.truncate(0);
			} else {
				logFile.create();
			}
			logStream = logFile.openOutputStream();
			open = true;
		} catch (Exception ex) {
			System.out.println("Log file open error:" + ex);
			closeStreams();
		}
		return isOpen();
	}

	private static synchronized boolean isOpen() {
		return open;
	}

	/**
	 * Each close is tried on its own with errors ignored, so a failing call still leaves both
	 * references null and open false.
	 */
	private static void closeStreams() {
		if (logStream != null) {
			try {
				logStream.flush();
			} catch (Exception e) {
			}
			try {
				logStream.close();
			} catch (Exception e) {
			}
			logStream = null;
		}
		if (logFile != null) {
			try {
				logFile.close();
			} catch (Exception e) {
			}
			logFile = null;
		}
		open = false;
	}
}
