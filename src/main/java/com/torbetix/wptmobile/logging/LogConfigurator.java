package com.torbetix.wptmobile.logging;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.apache.log4j.Logger;

import com.torbetix.wptmobile.state.AppState;
import com.torbetix.wptmobile.util.CommonUtils;

/**
 *
 * LogConfigurator is used to configure logging properties and it contains the
 * configuration for the logs used in the application.
 *
 */

public class LogConfigurator {

	/**
	 * One shared appender. Each configure call reconfigures the same instance.
	 */
	private static final RollingFileAppender fileAppender = new RollingFileAppender();
	private static CrashReporter crashReporter = null;

	/**
	 *
	 * Get an instance of Logger with the log tag name
	 *
	 * @param logTagName
	 * @return the logger instance
	 */
	public static Logger getLogger(String logTagName) {

		// Only the first logger requested is given to the crash reporter. Later tags do not change
		// where stack traces go.
		Logger log = Logger.getLogger(logTagName);

		if (CommonUtils.isNull(crashReporter)) {
			crashReporter = new CrashReporter(log);
		}

		// Installed again on every call, so a handler set elsewhere is replaced the next time a
		// logger is fetched.
		Thread.setDefaultUncaughtExceptionHandler(crashReporter);

		return log;
	}

	/**
	 * Configure the logging behavior of the application.
	 * @param context
	 */

	public static void configure(Context context) {

		String file;
		String pattern;
		long filesize;
		int backupindex;

		String state = Environment.getExternalStorageState();

		// Without mounted external storage, the log goes under the app's internal files directory.
		// Otherwise AppState.logPrefix is used unchanged as the file name.
		if (!CommonUtils.equalsIgnoreCaseTrimmed(
				state,
				Environment.MEDIA_MOUNTED)) {

			file = context.getApplicationContext().getFilesDir()
					.getAbsolutePath()
					+ File.separator
					+ AppState.getLogFilePath();
		} else {
			file = AppState.logPrefix;
		}

		pattern = "%d{ISO8601} - [%c] - %p : %m%n";
		backupindex = 10;
		// 1024 * 1024 * 2 = 2,097,152 bytes per file, with 10 backup files allowed.
		filesize = 1024 * 1024 * 2; // 2MB

		configureFileAppender(file, pattern, backupindex, filesize);

	}

	/**
	 * Configure the logging behavior of the application.
	 *
	 * @param fileName
	 *            the logging file name
	 * @param pattern
	 *            the pattern to use for format the log output
	 * @param maxBackupSize
	 *            the maximum vale for number of backup files to be created
	 * @param maxFileSize
	 *            The maximum file size
	 */

	public static void configureFileAppender(String fileName, String pattern,
			final int maxBackupSize, final long maxFileSize) {

		fileAppender.setFileName(fileName);
		fileAppender.setFilePattern(pattern);
		fileAppender.setMaxBackupSize(maxBackupSize);
		fileAppender.setMaxFileSize(maxFileSize);

		fileAppender.configure();

	}

}
