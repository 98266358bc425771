/*
 * Keeps log file settings that the setters only store, and applies them when configure runs by
 * attaching a log4j rolling appender to the root logger. Changing a setting after configure has no
 * effect until configure is called again, which swaps in a fresh appender.
 */
package com.torbetix.wptmobile.logging;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Writes the application log to a file that rolls over at a maximum size, keeping a number of
 * backups. Settings take effect when configure is called.
 */
public class RollingFileAppender {

	private String fileName;
	private String filePattern;
	private int maxBackupSize;
	private long maxFileSize;
	/**
	 * Null until the first configure; after that it is the attached appender, so the next call can
	 * detach and close it.
	 */
	private org.apache.log4j.RollingFileAppender appender = null;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
	}

	public void setMaxBackupSize(int maxBackupSize) {
		this.maxBackupSize = maxBackupSize;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	/**
	 * Attaches a rolling file appender with the current settings to the root logger, replacing
	 * the one added by an earlier call.
	 */
	public void configure() {
		Logger root = Logger.getRootLogger();
		if (appender != null) {
			root.removeAppender(appender);
			appender.close();
		}
		try {
			appender = new org.apache.log4j.RollingFileAppender(new PatternLayout(filePattern), fileName);
			appender.setMaxBackupIndex(maxBackupSize);
			appender.setMaximumFileSize(maxFileSize);
			root.addAppender(appender);
		} catch (IOException e) {
			// log4j opens the file in the appender constructor, so an unwritable path comes out
			// here as an unchecked exception.
			throw new RuntimeException("Exception configuring log system", e);
		}
	}

}
