/*
 * Adds the calling method's name and line number to each message before passing it to an slf4j
 * logger. Each of the twelve debug, info, warn and error overloads repeats the same steps. It
 * makes a throwaway Throwable to read the call stack and takes the caller's frame. It then builds
 * a suffix of method name, logger name and line, and appends it to the message. The static DBL
 * method does the same on a fixed "DBL" logger at trace level, and exitLogger stops the logback
 * context that these loggers share.
 */
package com.lo.util;

import ch.qos.logback.classic.LoggerContext;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around an slf4j logger.<br>
 * Every message gets the calling methodName, the logger name and the lineNr
 * appended, to make it easier for the reader to find the position in the code.
 */
public class LOlogger implements Serializable {

	private static final long serialVersionUID = 1245549555563181056L;

	// this is the DBL logger better do not use: use LOlogger.DBL()
	private static Logger dblLogger = LoggerFactory.getLogger("DBL");

	/**
	 * Set once by either constructor; its name fills the place of a file name in the suffix, so a
	 * logger made from a class yields the fully qualified class name, such as com.lo.ui.Main.java.
	 */
	private Logger logger = null;

	public LOlogger(Class<?> fromClass) {
		logger = LoggerFactory.getLogger(fromClass);
	}

	/**
	 * A logger made from a plain name puts that name into the suffix as is, so the position reads
	 * as whatever string was given.
	 */
	public LOlogger(String name) {
		logger = LoggerFactory.getLogger(name);
	}

	public void debug(String msg) {
		StringBuilder sb = new StringBuilder();
		// Index 0 of this stack is the wrapper method itself and index 1 its caller; calling these
		// methods through another helper would make index 1 point at that helper instead.
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.debug(msg + sb.toString());
	}

	public void debug(String msg, Throwable t) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.debug(msg + sb.toString(), t);
	}

	/**
	 * The suffix is appended to the format string after any {} placeholders, so arguments still
	 * fill the placeholders in the caller's text; slf4j treats a trailing Throwable argument as
	 * the exception to print.
	 */
	public void debug(String format, Object... arguments) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.debug(format + sb.toString(), arguments);
	}

	public void info(String msg) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.info(msg + sb.toString());
	}

	public void info(String msg, Throwable t) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.info(msg + sb.toString(), t);
	}

	public void info(String format, Object... arguments) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.info(format + sb.toString(), arguments);
	}

	public void warn(String msg) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.warn(msg + sb.toString());
	}

	public void warn(String msg, Throwable t) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.warn(msg + sb.toString(), t);
	}

	public void warn(String format, Object... arguments) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.warn(format + sb.toString(), arguments);
	}

	public void error(String msg) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.error(msg + sb.toString());
	}

	public void error(String msg, Throwable t) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.error(msg + sb.toString(), t);
	}

	public void error(String format, Object... arguments) {
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("  [").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(logger.getName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		logger.error(format + sb.toString(), arguments);
	}

	/**
	 * Dummy Breakpoint Logger: logs only the calling method and its position
	 * at trace level on the "DBL" logger, a place to set a breakpoint and
	 * analyse the current scene by debugger.
	 */
	public static void DBL() {
		// Unlike the instance methods, the position comes from the caller's class name, because
		// the shared DBL logger carries no class of its own; the output has no leading spaces and
		// no message.
		StringBuilder sb = new StringBuilder();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		sb.append("[").append(stack[1].getMethodName()).append("]")// methodName
				.append(" at (").append(stack[1].getClassName()).append(".java:").append(stack[1].getLineNumber()).append(") ");// lineNr
		dblLogger.trace(sb.toString());
	}
	
	/**
	 * Stops the shared logback context, which stops its appenders, so log calls made afterwards
	 * are not written; call it only once no more logging is needed.
	 */
	public static void exitLogger() {  
	    LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();  
	    if (lc != null) {  
	        lc.stop();  
	    }  
	}  

}
