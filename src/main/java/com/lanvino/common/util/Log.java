/*
 * Sends log messages to the platform log, a rotating main log file in app-private storage, a
 * separate simplified log file, and standard output or error, chosen by the destination bit mask.
 * The level wrappers clean up the tag and message, add the caller's class, method and line, and
 * pass the result to println. println writes native output first, then the file and console
 * destinations once Utils reports it is initialized. Each file is opened on its first write,
 * flushed after every line, and moved to a ".01" backup once it reaches 1 MiB. The streams and
 * file names change only inside synchronized methods or the private helpers those methods call.
 */
package com.lanvino.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class Log {

	// OPTIONS
	private static final String optHeaderLine = Utils.repeatString("#", 132); ;
	/**
	 * When false, println and printlnSimplified return 0 without emitting anything.
	 */
	private static boolean optEnabled = true;
	/**
	 * Bit mask tested by isDestination; the default 0x0003 enables native output and the main log
	 * file.
	 */
	private static int optDestination = 0x0003;	// NATIVE 0x0001; FILE 0x0002; SIMPLIFIED FILE 0x0004; STDOUT 0x0008; STDERR 0x0010;
	private static String optRemoteTcpHost = "192.168.1.1";
	private static int optRemoteTcpPort = 9999;
	/**
	 * When true, each level wrapper appends a tab and "[class.method:line]" for its caller; when
	 * false, nothing is appended.
	 */
	private static boolean optAutoTrace = true;
	/**
	 * When true, the first file line after start-up is preceded by a header block, and a blank
	 * line separates lines written more than 300 timer units apart.
	 */
	private static boolean optAutoDivider = true;

	/**
	 * Filled on first access by getDirectory; the file name fields below also get their defaults
	 * on first access unless setFileName has set them.
	 */
	private static String logDirectory = null;
	private static String logFileName  = null;
	private static String logSystemFileName  = null;
	private static String logSimplifiedFileName  = null;
	
	/**
	 * Writer pair for the main log file; both are null while the file is closed, and
	 * appendLineToFile reopens them on the next write.
	 */
	private static FileOutputStream fos  = null;
	private static OutputStreamWriter osw = null;
	/**
	 * Timer value of the last main file line; 0 means nothing has been written yet and triggers
	 * the header.
	 */
	private static double lastLogTime = 0d;
	
	/**
	 * Same roles as the three fields above, for the simplified log file.
	 */
	private static FileOutputStream fos_ = null;
	private static OutputStreamWriter osw_ = null;
	private static double lastLogTime_ = 0d;

	private static String getCallerStackStr(int nBackTrace) {
		String retStr;
		if (optAutoTrace) {
			// With nBackTrace 0, the frame at index 4 is reported; the offset matches the call
			// depth from a public level wrapper through this method, so adding or removing a
			// wrapper layer shifts which frame appears.
			final int stackPos = nBackTrace + 4;

			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// A stack that is too short gives "[Unknown]" instead of an index exception.
			if (stackTraceElements.length > stackPos) {
				StackTraceElement stackElem = stackTraceElements[stackPos];

				String className = stackElem.getClassName();

				StringBuilder temp = new StringBuilder(80);
				temp.append('\t'); temp.append('[');

				// Trims the package prefix to keep lines short, so "com.lanvino.x.Y" prints as "x.Y".
				if (className.startsWith("com.lanvino.")) {
					temp.append(className.substring("com.lanvino.".length()));
				} else {
					temp.append(className);
				}
				temp.append('.');
				temp.append(stackElem.getMethodName());
				temp.append(':');
				temp.append(stackElem.getLineNumber());
				temp.append(']');

				retStr = temp.toString();
			} else {
				retStr = "\t[Unknown]";
			}
		} else {
			retStr = "";
		}

		return retStr;
	}

	private static String getExceptionStackStr(Throwable tr) {
		// The stack trace goes on a new line after the message; a null throwable adds nothing.
		return (tr == null) ? "" : '\n' + android.util.Log.getStackTraceString(tr);
	}

	public static synchronized boolean isDestination(int nDest) {
		// Example: mask 0x0003 with nDest 2 gives 0x0002, which is true; with nDest 4 it gives 0,
		// which is false.
		return ((optDestination & nDest) != 0);
	}

	public static synchronized void setDestination(int nDest) {
		optDestination = nDest;
		// Turning off a file destination closes its stream at once, so no handle stays open for
		// output that is no longer written.
		if (!isDestination(2)) {
			closeFile();
		}

		if (!isDestination(4)) {
			closeSimplifiedFile();
		}
	}

	public static synchronized void addDestination(int nDest) {
		// Only sets bits and never closes anything; a newly added file destination is opened on
		// its next write.
		optDestination |= nDest;
	}

	public static synchronized String getDirectory() {
		if (logDirectory == null) {
			logDirectory = Utils.getFilesDirectory();
		}
		return logDirectory;
	}

	public static synchronized String getFilePath() {
		return getDirectory() + File.separatorChar + getFileName();
	}

	public static synchronized String getSimplifiedFilePath() {
		return getDirectory() + File.separatorChar + getSimplifiedFileName();
	}

	public static synchronized String getFileName() {
		if (logFileName == null) {
			logFileName = "Bria.log";
		}
		return logFileName;
	}

	public static synchronized String getSimplifiedFileName() {
		if (logSimplifiedFileName == null) {
			logSimplifiedFileName = "BriaSimplified.log";
		}
		return logSimplifiedFileName;
	}


	/**
	 * Rotation renames the current file to this path, so one backup generation is kept.
	 */
	public static synchronized String getBackupFilePath() {
		return getFilePath() + ".01";
	}

	public static synchronized String getBackupSimplifiedFilePath() {
		return getSimplifiedFilePath() + ".01";
	}

	public static synchronized String getBackupFileName() {
		return getFileName() + ".01";
	}

	public static synchronized String getSystemFileName() {
		if (logSystemFileName == null) {
			logSystemFileName = "System.log";
		}
		return logSystemFileName;
	}

	public static synchronized String getSystemFilePath() {
		return getDirectory() + File.separatorChar + getSystemFileName();
	}

	public static synchronized void setFileName(String newFileName) {
		// Both streams are closed before the names change, so the next write opens the new files
		// instead of appending to the old ones.
		closeFile();
		logFileName = newFileName;

		closeSimplifiedFile();
		// Derive the simplified log file name from the main log file name
		if(newFileName.endsWith(".log")){
			// Example: "App.log" splits into "App" and "log", giving "AppSimplified.log"; a name
			// such as "trace.txt" takes the other branch and becomes "trace.txtSimplified".
			String[] nameArr = newFileName.split ("\\.");
			Log.logSimplifiedFileName = nameArr[0] + "Simplified." + nameArr[1];
		}else{
			Log.logSimplifiedFileName = newFileName + "Simplified";
		}
	}


	public static synchronized boolean closeFile() {
		boolean retVal = true;

		if (osw != null) {
			// Flushing first keeps buffered lines; a flush failure is folded into the result but
			// does not stop the close.
			retVal = retVal & flushFile();

			try {
				osw.close();
				fos.close();
			} catch (Exception e) {
				android.util.Log.e("Log", "Unable to close log file", e);
				retVal = false;
			}
			// The fields are cleared even when close threw, so the next append opens a fresh
			// stream.
			osw = null;
			fos = null;
		}

		return retVal;
	}


	public static synchronized boolean closeSimplifiedFile() {
		boolean retVal = true;

		if (osw_ != null) {
			retVal = retVal & flushSimplifiedFile();

			try {
				osw_.close();
				fos_.close();
			} catch (Exception e) {
				android.util.Log.e("Log", "Unable to close log file", e);
				retVal = false;
			}
			osw_ = null;
			fos_ = null;
		}

		return retVal;
	}

	public static synchronized boolean flushFile() {
		boolean retVal = true;

		// Nothing is flushed while the file destination is off, and the result stays true.
		if (isDestination(2) && (osw != null)) {
			try {
				osw.flush();
			} catch (Exception e) {
				android.util.Log.e("Log", "Unable to flush log file", e);
				retVal = false;
			}
		}

		return retVal;
	}

	public static synchronized boolean flushSimplifiedFile() {
		boolean retVal = true;

		if (isDestination(4) && (osw_ != null)) {
			try {
				osw_.flush();
			} catch (Exception e) {
				android.util.Log.e("Log", "Unable to flush simplified log file", e);
				retVal = false;
			}
		}

		return retVal;
	}



	public static synchronized boolean deleteFile() {
		boolean retVal = true;
		// Streams are closed before deleting so no open handle keeps writing to a removed file.
		closeFile();
		closeSimplifiedFile();

		File f = new File(getFilePath());
		if (f.isFile()) {
			retVal &= f.delete();
		} else {
			// A missing main log file makes the result false; missing backup, system or simplified
			// files do not.
			retVal = false;
		}
		f = new File(getFilePath() + ".01");
		if (f.isFile()) {
			retVal &= f.delete();
		}
		f = new File(getSystemFilePath());
		if (f.isFile()) {
			retVal &= f.delete();
		}

		f = new File(getSimplifiedFilePath());
		if (f.isFile()) {
			retVal &= f.delete();
		}

		f = new File(getSimplifiedFilePath() + ".01");
		if (f.isFile()) {
			retVal &= f.delete();
		}

		return retVal;
	}

	public static synchronized List<String> getFileList() {
		// Lists only names that exist as files, in this order: main log, its backup, then the
		// system log; simplified log files are not included.
		List<String> retVal = new ArrayList<String>(5);

		File f = new File(getFilePath());
		if (f.isFile()) {
			retVal.add(getFileName());
		}

		f = new File(getBackupFilePath());
		if (f.isFile()) {
			retVal.add(getBackupFileName());
		}

		f = new File(getSystemFilePath());
		if (f.isFile()) {
			retVal.add(getSystemFileName());
		}

		return retVal;
	}

	private static boolean appendLineToFile(String str) {
		boolean retVal = true;

		try {
			double timeStart = Utils.getTimer();

			if (osw == null) {
				// Existence is checked before opening because opening in append mode creates the
				// file.
				boolean logFileExists = (new File(getFilePath())).exists();

				fos = Utils.getContext().openFileOutput(getFileName(), Context.MODE_APPEND | Context.MODE_PRIVATE);
				osw = new OutputStreamWriter(fos);

				// A brand-new file with an empty line is only created, not written, so a new log
				// does not start with a blank line; an existing file always gets the line, even an
				// empty one.
				if (logFileExists || (!str.equals(""))) {
					// 1048576 bytes is 1 MiB; the size is checked before writing, so a file can go
					// over the limit by one line and is then rotated on the next write.
					if (fos.getChannel().size() >= 1048576L) {
						doLogRotation();
					}

					osw.write(str + "\r\n");
				}
			} else {
				if (fos.getChannel().size() >= 1048576L) {
					doLogRotation();
				}

				osw.write(str + "\r\n");
			}

			// Flushing after every line keeps the file current if the process dies; the timing
			// below warns natively when one append takes 0.1 or more.
			osw.flush();

			double timeSec = Utils.getTimer() - timeStart;
			if (timeSec >= 0.1) {
				android.util.Log.w("Log", String.format("appendLineToFile() elapsedTime = %.6f sec", timeSec));
			}
		} catch (Exception e) {
			// Failures are logged natively only and reported as false; if the open failed, osw
			// stays null so the next call tries to open again.
			android.util.Log.e("Log", "Unable to write to log file", e);
			retVal = false;
		}

		return retVal;
	}


	private static boolean appendLineToSimplifiedFile(String str) {
		boolean retVal = true;

		try {
			double timeStart = Utils.getTimer();

			// Same open, rotate-at-1-MiB, write and flush sequence as appendLineToFile, using the
			// simplified file's own stream pair.
			if (osw_ == null) {
				boolean logSimplifiedFileExists = (new File(getSimplifiedFilePath())).exists();

				fos_ = Utils.getContext().openFileOutput(getSimplifiedFileName(), Context.MODE_APPEND | Context.MODE_PRIVATE);
				osw_ = new OutputStreamWriter(fos_);

				if (logSimplifiedFileExists || (!str.equals(""))) {
					if (fos_.getChannel().size() >= 1048576L) {
						doSimplifiedLogRotation();
					}

					osw_.write(str + "\r\n");
				}
			} else {
				if (fos_.getChannel().size() >= 1048576L) {
					doSimplifiedLogRotation();
				}

				osw_.write(str + "\r\n");
			}

			osw_.flush();

			double timeSec = Utils.getTimer() - timeStart;
			if (timeSec >= 0.1) {
				android.util.Log.w("Log", String.format("appendLineToSimplifiedFile() elapsedTime = %.6f sec", timeSec));
			}
		} catch (Exception e) {
			android.util.Log.e("Log", "Unable to write to log file", e);
			retVal = false;
		}

		return retVal;
	}


	private static boolean doLogRotation() {
		boolean retVal = true;

		try {
			// closeFile flushes and closes the current stream; if that reports failure, no rename
			// or reopen is attempted and false is returned.
			if (!closeFile()) {
				android.util.Log.e("Log", "Unable to close file");
				retVal = false;
			} else {
				File orig = new File(getFilePath());
				File backup = new File(getBackupFilePath());

				// If the rename fails, the file is still reopened under the same name, so logging
				// goes on in the large file and rotation is tried again on the next write.
				if (!orig.renameTo(backup)) {
					android.util.Log.e("Log", "Unable to rename file");
					retVal = false;
				}

				// The reopened stream is stored in the shared fields, and the calling
				// appendLineToFile writes its pending line to it.
				fos = Utils.getContext().openFileOutput(getFileName(), Context.MODE_APPEND | Context.MODE_PRIVATE);
				osw = new OutputStreamWriter(fos);
			}
		} catch (Exception e) {
			android.util.Log.e("Log", "Unable to logrotate", e);
			retVal = false;
		}

		return retVal;
	}

	private static boolean doSimplifiedLogRotation() {
		boolean retVal = true;

		try {
			// Mirrors doLogRotation for the simplified file and its ".01" backup.
			if (!closeSimplifiedFile()) {
				android.util.Log.e("Log", "Unable to close file");
				retVal = false;
			} else {
				File orig = new File(getSimplifiedFilePath());
				File backup = new File(getBackupSimplifiedFilePath());

				if (!orig.renameTo(backup)) {
					android.util.Log.e("Log", "Unable to rename file");
					retVal = false;
				}

				fos_ = Utils.getContext().openFileOutput(getSimplifiedFileName(), Context.MODE_APPEND | Context.MODE_PRIVATE);
				osw_ = new OutputStreamWriter(fos_);
			}
		} catch (Exception e) {
			android.util.Log.e("Log", "Unable to logrotate", e);
			retVal = false;
		}

		return retVal;
	}


	public static synchronized int println(int priority, String tag, String msg) {
		int retVal = 0;

		if (optEnabled) {
			boolean success = true;

			// A tag of "-" becomes an empty tag, which leaves the tag column of native and file
			// output blank.
			if (tag.length() != 0 && tag.equals("-")) {
				tag = "";
			}

			// Native Log
			if (isDestination(1)) {
				// Native output happens before the initialization check, so messages logged during
				// start-up still reach the platform log.
				android.util.Log.println(priority, tag, msg);
			}

			// Output
			if (Utils.isInitialized() != true) {
				// Until Utils is initialized, nothing else is emitted and 0 is returned, even
				// though the native write may already have happened.
				return 0;
			}

			// Any destination other than the native log
			if (isDestination(-2)) {
				StringBuilder s = new StringBuilder();

				// An unknown priority adds no label, so the line starts with the tab.
				switch (priority) {
					case android.util.Log.ASSERT:  s.append("Assert");  break;
					case android.util.Log.ERROR:   s.append("Error");   break;
					case android.util.Log.WARN:    s.append("Warn");    break;
					case android.util.Log.INFO:    s.append("Info");    break;
					case android.util.Log.DEBUG:   s.append("Debug");   break;
					case android.util.Log.VERBOSE: s.append("Verbose"); break;
				}

				s.append('\t');
				s.append(Thread.currentThread().getName());
				s.append('\t');
				s.append(tag);
				s.append('\t');
				s.append(msg);


				// FILE
				if (isDestination(2)) {
					boolean bNeedEmptyLine = false;
					boolean bNeedHeader = false;
					double curTime = 0d;
					if (optAutoDivider) {
						curTime = Utils.getTimer();

						// Example: the first call, with lastLogTime 0, writes an empty line, three
						// header lines, another empty line and then the message; a later call more
						// than 300 after the previous one writes a single empty line before the
						// message.
						if (lastLogTime == 0d) {
							bNeedHeader = true;
							bNeedEmptyLine = true;
						} else if ((curTime - lastLogTime) > 300d) {
							bNeedEmptyLine = true;
						}
					}

					// Only the file line gets the timestamp prefix; stdout and stderr receive the
					// line without it.
					StringBuilder line = new StringBuilder(s.length() + 26);
					line.append(Utils.getTimestamp());
					line.append('\t');
					line.append(s);

					if (bNeedHeader) {
						if (bNeedEmptyLine) {
							success = success & appendLineToFile("");
						}

						String appInfoStr = String.format("%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
								Utils.getProjectName(),
								Utils.getFullVersion(),
								((Utils.isDebug()) ? "debug" : "release"),
								Utils.getBuildDate(),
								Utils.getBuildJobName(),
								Utils.getBuildPlatform(),
								Utils.getDeviceModel(),
								Utils.getDevice().getFirmwareVersion(),
								Utils.getDevice().getScreen().getScreenWidthInPixels(),
								Utils.getDevice().getScreen().getScreenHeightInPixels(),
								Utils.getDevice().getScreen().getScreenDensityDpi(),
								Utils.isDisplayResolutionSupported());

						success = success & appendLineToFile(optHeaderLine);
						success = success & appendLineToFile("# " + appInfoStr);
						success = success & appendLineToFile(optHeaderLine);
					}

					if (bNeedEmptyLine) {
						success = success & appendLineToFile("");
					}

					success = success & appendLineToFile(line.toString());

					if (optAutoDivider) {
						// With auto divider off this stays 0, but no header is written because
						// bNeedHeader is only set inside the auto divider branch.
						lastLogTime = curTime;
					}
				}

				// STDOUT
				if (isDestination(8)) {
					System.out.println(s);
				}

				// STDERR
				if (isDestination(16)) {
					System.err.println(s);
				}
			}

			// Only file writes affect the result; with just native or console destinations, this
			// returns 1 whenever logging is enabled and Utils is initialized.
			retVal = success ? 1 : 0;
		}

		return retVal;
	}


	public static synchronized int printlnSimplified(int priority, String tag, String msg) {

		int retVal = 0;


		if (optEnabled) {
			// Unlike println, this path writes only to the simplified file and does not wait for
			// Utils initialization.
			if (isDestination(4)) {
				boolean success = true;

				if (tag.length() != 0 && tag.equals("-")) {
					tag = "";
				}

				// Simplified File
				StringBuilder line = new StringBuilder();
				// Builds "[E]\t[tag]\tmessage"-style lines, which are shorter than the main file
				// format and leave out the thread name.
				switch (priority) {
					case android.util.Log.ASSERT:  line.append("[A]");  break;
					case android.util.Log.ERROR:   line.append("[E]");   break;
					case android.util.Log.WARN:    line.append("[W]");    break;
					case android.util.Log.INFO:    line.append("[I]");    break;
					case android.util.Log.DEBUG:   line.append("[D]");   break;
					case android.util.Log.VERBOSE: line.append("[V]"); break;
				}
				line.append('\t');
				line.append("["+tag+"]");
				line.append('\t');
				line.append(msg);


				boolean bNeedEmptyLine = false;
				boolean bNeedHeader = false;
				double curTime = 0d;
				if (optAutoDivider) {
					curTime = Utils.getTimer();

					// Uses its own last-write time, so the header and spacing of the simplified
					// file are independent of the main file.
					if (lastLogTime_ == 0d) { 
						bNeedHeader = true;
						bNeedEmptyLine = true;
					} else if ((curTime - lastLogTime_) > 300d) {
						bNeedEmptyLine = true;
					}
				}

				StringBuilder linePrePrefix = new StringBuilder(line.length() + 26);
				linePrePrefix.append(Utils.getTimestamp());
				linePrePrefix.append('\t');
				linePrePrefix.append(line);

				if (bNeedHeader) {
					if (bNeedEmptyLine) {
						success = success & appendLineToSimplifiedFile("");
					}

					String appInfoStr = String.format("%s v%s %s build %s (%s), SDK %s, running on %s %s, %dx%d %ddpi [%b]",
							Utils.getProjectName(),
							Utils.getFullVersion(),
							((Utils.isDebug()) ? "debug" : "release"),
							Utils.getBuildDate(),
							Utils.getBuildJobName(),
							Utils.getBuildPlatform(),
							Utils.getDeviceModel(),
							Utils.getDevice().getFirmwareVersion(),
							Utils.getDevice().getScreen().getScreenWidthInPixels(),
							Utils.getDevice().getScreen().getScreenHeightInPixels(),
							Utils.getDevice().getScreen().getScreenDensityDpi(),
							Utils.isDisplayResolutionSupported());

					success = success & appendLineToSimplifiedFile(optHeaderLine);
					success = success & appendLineToSimplifiedFile("# " + appInfoStr);
					success = success & appendLineToSimplifiedFile(optHeaderLine);
				}

				if (bNeedEmptyLine) {
					success = success & appendLineToSimplifiedFile("");
				}

				success = success & appendLineToSimplifiedFile(linePrePrefix.toString());

				if (optAutoDivider) {
					lastLogTime_ = curTime;
				}

				retVal = success ? 1 : 0;
			}
		}

		return retVal;
	}


	/**
	 * Not synchronized; it writes through its own local streams and touches none of the shared
	 * writer fields.
	 */
	public static boolean obtainSystemLog() {
		Process process = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		FileOutputStream supressionFos = null;
		OutputStreamWriter supressionOsw = null;
		boolean isSuccess = false;

		try {
			android.util.Log.d("Log", "obtainSystemLog() executing logcat");
			// "-d" dumps the current log buffer and exits, so the read loop below ends; "-v
			// threadtime" selects the line format that includes time and thread ids.
			process = Runtime.getRuntime().exec("logcat -d -v threadtime");

			if (process == null) {
				android.util.Log.e("Log", "Unable to obtain System log - exec failed");
				return isSuccess;
			}

			android.util.Log.d("Log", "obtainSystemLog() creating output file");
			// Opened without append mode, so each call replaces the previous system log file.
			supressionFos = Utils.getContext().openFileOutput(getSystemFileName(), Context.MODE_PRIVATE);
			supressionOsw = new OutputStreamWriter(supressionFos);

			if (supressionOsw == null) {
				android.util.Log.e("Log", "Unable to obtain System log - output stream error");
				return isSuccess;
			}

			isr = new InputStreamReader(process.getInputStream());
			br = new BufferedReader(isr);

			String line;
			while ((line = br.readLine()) != null) {
				supressionOsw.write(line);
				// Lines are copied with CRLF endings, matching the other log files.
				supressionOsw.write("\r\n");
			}

			supressionOsw.flush();

			supressionOsw.close();
			supressionFos.close();
		} catch (IOException e) {
			android.util.Log.e("Log", "Unable to obtain System log", e);
			return isSuccess;
		}

		android.util.Log.d("Log", "obtainSystemLog() finished");

		return true;
	}

	public static int wtf(String tag, String msg, Throwable tr) {
		// Logged the same way as e with a throwable, at ERROR priority.
		return (e(tag, msg, tr));
	}

	public static int e(String tag, String msg) {
		// A null tag becomes "null" and an empty tag the default tag, and a null message becomes
		// "null", so println never sees null.
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = "Bria";
		}

		if (msg == null) {
			msg = "null";
		}

		return println(android.util.Log.ERROR, tag, msg + getCallerStackStr(0));

	}

	public static int e(String msg) {
		if (msg == null) {
			msg = "null";
		}

		// A single-argument call always uses the default tag.
		return println(android.util.Log.ERROR, "Bria", msg + getCallerStackStr(0));
	}

	public static int e(String tag, String msg, Throwable tr) {
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = "Bria";
		}

		if (msg == null) {
			msg = "null";
		} else if (msg.length() == 0) {
			msg = "Exception";
		}

		return println(android.util.Log.ERROR, tag, msg + getCallerStackStr(0) + getExceptionStackStr(tr));
	}

	/**
	 * Same handling as e(tag, msg), at WARN priority.
	 */
	public static int w(String tag, String msg) {
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = "Bria";
		}

		if (msg == null) {
			msg = "null";
		}

		return println(android.util.Log.WARN, tag, msg + getCallerStackStr(0));
	}

	public static int w(String msg) {
		if (msg == null) {
			msg = "null";
		}

		return println(android.util.Log.WARN, "Bria", msg + getCallerStackStr(0));
	}

	/**
	 * Same handling as e with a throwable, at WARN priority.
	 */
	public static int w(String tag, String msg, Throwable tr) {
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = "Bria";
		}

		if (msg == null) {
			msg = "null";
		} else if (msg.length() == 0) {
			msg = "Exception";
		}

		return println(android.util.Log.WARN, tag, msg + getCallerStackStr(0) + getExceptionStackStr(tr));
	}

	/**
	 * Same handling as e(tag, msg), at INFO priority.
	 */
	public static int i(String tag, String msg) {
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = "Bria";
		}

		if (msg == null) {
			msg = "null";
		}

		return println(android.util.Log.INFO, tag, msg + getCallerStackStr(0));
	}

	public static int i(String msg) {
		if (msg == null) {
			msg = "null";
		}

		return println(android.util.Log.INFO, "Bria", msg + getCallerStackStr(0));
	}

	public static int i(String tag, String msg, Throwable tr) {
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = "Bria";
		}

		if (msg == null) {
			msg = "null";
		} else if (msg.length() == 0) {
			msg = "Exception";
		}

		return println(android.util.Log.INFO, tag, msg + getCallerStackStr(0) + getExceptionStackStr(tr));
	}

	/**
	 * Same handling as e(tag, msg), at DEBUG priority.
	 */
	public static int d(String tag, String msg) {
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = "Bria";
		}

		if (msg == null) {
			msg = "null";
		}

		return println(android.util.Log.DEBUG, tag, msg + getCallerStackStr(0));
	}

	public static int d(String msg) {
		if (msg == null) {
			msg = "null";
		}

		return println(android.util.Log.DEBUG, "Bria", msg + getCallerStackStr(0));
	}

	public static int d(String tag, String msg, Throwable tr) {
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = "Bria";
		}

		if (msg == null) {
			msg = "null";
		} else if (msg.length() == 0) {
			msg = "Exception";
		}

		return println(android.util.Log.DEBUG, tag, msg + getCallerStackStr(0) + getExceptionStackStr(tr));
	}

	/**
	 * Same handling as e(tag, msg), at VERBOSE priority.
	 */
	public static int v(String tag, String msg) {
		if (tag == null) {
			tag = "null";
		} else if (tag.length() == 0) {
			tag = "Bria";
		}

		if (msg == null) {
			msg = "null";
		}

		return println(android.util.Log.VERBOSE, tag, msg + getCallerStackStr(0));
	}

	public static void logNative(int level, String msg) {
		if(msg == null) {
			msg = "null";
		}

		int priority = android.util.Log.VERBOSE;

		// Maps levels 0 and 1 to ERROR, 2 to WARN, 3 to INFO and 4 to DEBUG; any other level,
		// including negatives, becomes VERBOSE.
		switch (level) {
			case 0: priority = android.util.Log.ERROR;   break;
			case 1: priority = android.util.Log.ERROR;   break;
			case 2: priority = android.util.Log.WARN;    break;
			case 3: priority = android.util.Log.INFO;    break;
			case 4: priority = android.util.Log.DEBUG;   break;
			default: priority = android.util.Log.VERBOSE; break;
		}

		// Goes through println with a fixed tag, so native and main file output follow the usual
		// destination rules.
		println(priority, "BriaStack", msg);

		// The message is also copied to the simplified file, with the tag "Log", only when that
		// destination is on and SimplifiedLogFilter.filterPasses accepts it.
		if (isDestination(4)) {
			if (SimplifiedLogFilter.filterPasses(msg)) {
				printlnSimplified(priority, "Log", msg);
			}
		}
	}
}
