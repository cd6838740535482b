/*
 * Maps a thread's current method to a ThreadState using two lookup tables that are filled from
 * pipe-separated text resources when the class initializes. computeThreadState first strips a
 * leading java.base module prefix from the method name. It then tries an exact match in the full
 * table and falls back to a class-plus-trimmed-method key in the trimmed table. Both maps are
 * static and shared. readContents finds each table by trying the class path, the working directory
 * and an upload directory in turn.
 */
package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadStateUtil {
	private static final Logger	s_logger			= LogManager.getLogger(ThreadStateUtil.class);

	/**
	 * Keyed by a normalized full method name, which computeThreadState matches exactly.
	 */
	private static Map<String, ThreadState> fullMethodMap = new ConcurrentHashMap<String, ThreadState>();
	/**
	 * Keyed by "className-trimmedMethod" strings of the form that normalizedTrimmedMethod builds.
	 */
	private static Map<String, ThreadState> trimmedMethodMap = new ConcurrentHashMap<String, ThreadState>();

	static {
		// The file-name constants are compile-time constants, so they resolve here even though
		// they are declared further down.
		loadMethodsToMemory(ThreadStateUtil.FULL_METHODS_FILE, fullMethodMap);
		loadMethodsToMemory(ThreadStateUtil.TRIMMED_METHODS_FILE, trimmedMethodMap);
	}
	
	public static final String FULL_METHODS_FILE = "thread-states-method-full.csv";
	public static final String TRIMMED_METHODS_FILE = "thread-states-method-trimmed.csv";
	/**
	 * The lazy .*? stops at the first slash, so "java.base/java.lang.Thread.sleep" yields group 1
	 * "java.lang.Thread.sleep"; names without the prefix pass through unchanged.
	 */
	public static final String JAVA_BASE_REGEX = "^java\\.base.*?/(.*)";
	public static final Pattern JAVA_BASE_PATTERN = Pattern.compile(JAVA_BASE_REGEX);
	
	public static String normalizedMethod(String methodName) {
		Matcher matcher = JAVA_BASE_PATTERN.matcher(methodName);
		if (matcher.find()) {
			 methodName = matcher.group(1);
		}
		return methodName;
	}
	
	/**
	 * Returns null when either part fails StringUtil.isValid or when any step throws, so callers
	 * must accept null.
	 */
	public static String normalizedTrimmedMethod(FThread fThread) {
		try {
			String normalizedMethod = normalizedMethod(fThread.getCurrentMethodName());
			String className = ThreadUtil.getClassName(normalizedMethod);
			String trimmedMethod = ThreadUtil.trimmedMethodName(normalizedMethod);
			
			if (StringUtil.isValid(className) == false) {
				return null;
			}
			if (StringUtil.isValid(trimmedMethod) == false) {
				return null;
			}
			
			return new StringBuilder(className).append("-").append(trimmedMethod).toString();
		}
		catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * An exact full-name hit wins over the coarser trimmed key. A missing method name gives
	 * RUNNABLE for JVM threads and UNABLE_DETERMINE otherwise; misses and exceptions also give
	 * UNABLE_DETERMINE.
	 */
	public static ThreadState computeThreadState(FThread fThread) {
		try {
			String methodName = fThread.getCurrentMethodName();
			if (StringUtil.isValid(methodName) == false) {
				if (ThreadUtil.isJVMThread(fThread)) {
					return ThreadState.RUNNABLE;
				}
				return ThreadState.UNABLE_DETERMINE;
			}
			
			String normalizedMethodName = normalizedMethod(methodName);
			
			ThreadState state = fullMethodMap.get(normalizedMethodName);
			if (state != null) {
				return state;
			}
			String trimmedMethodName = normalizedTrimmedMethod(fThread);
			state = trimmedMethodMap.get(trimmedMethodName);
			if (state != null) {
				return state;
			}
		}
		catch (Exception e) {
			s_logger.error("Failed to compute Thread State: " + ExceptionUtil.getDetails(e));
		}
		return ThreadState.UNABLE_DETERMINE;
	}
	
	/**
	 * Each line must read "key | STATE", with a space on each side of the pipe, and STATE must be
	 * an exact ThreadState name; a later duplicate key overwrites an earlier one. An exception on
	 * any line ends loading at that line and is only logged, and the entries already put are kept.
	 */
	public static void loadMethodsToMemory(String filePath, Map<String, ThreadState> methodMap) {
		try {
			List<String> lines = readContents(filePath);
			for (String line : lines) {
				String[] tokens = line.split(" \\| ");
				ThreadState state = ThreadState.valueOf(tokens[1]);
				methodMap.put(tokens[0], state);
			}
			s_logger.info("Loaded Thread State Map Successfully from: " + filePath );
		}
		catch (Exception e) {
			s_logger.error("Failed to loadMethodsToMemory: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Reads the first source that opens, line by line, keeping blank lines. If no source opens,
	 * wrapping the null stream throws and the method returns null. An IOException during reading
	 * is printed, and the lines read so far are returned.
	 */
	public static List<String> readContents(String  fileName) {
		s_logger.info("loadPropertiesBF() -> fileName - " + fileName);
		InputStream in = null;
		try {
			List<String> content = new ArrayList<String>();
			in = FileUtil.class.getClassLoader().getResourceAsStream(fileName);
			// The class-loader lookup resolves the name from the class-path root; the fallback
			// Class.getResourceAsStream resolves a name without a leading slash relative to
			// FileUtil's package.
			if (in == null) {
				try {
					s_logger.info("inputstream is NULL - 1");
					in = FileUtil.class.getResourceAsStream(fileName);
				}
				catch (Exception e) {
					s_logger.info("Failed to read file " + fileName + ": " + ExceptionUtil.getDetails(e));
				}
			}
			// Next source: the name as a file path relative to the working directory.
			if (in == null) {
				try {
					s_logger.info("inputstream is NULL - 2");
					in = new FileInputStream(fileName);
				}
				catch (Exception e) {
					s_logger.info("Failed to instantiate FileInputStream: " + ExceptionUtil.getDetails(e));
				}
			}
			// Last source: the directory given by the uploadDir system property.
			if (in == null) {
				s_logger.info("inputstream is NULL - 3");
				in = getInputStreamFromUploadDir(fileName);
			}

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
				String line;
			    while ((line = reader.readLine()) != null) {
			    	content.add(line);
			    }
			} catch (IOException e) {
			    e.printStackTrace();
			}
			return content;
		} catch (Exception e) {
			s_logger.error("Failed to read the properties: " + fileName + ", Exception: " + ExceptionUtil.getBriefDetails(e));
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Logs and returns null when the file cannot be opened, which leaves the stream null in
	 * readContents.
	 */
	private static InputStream getInputStreamFromUploadDir(String fileName) {
		try {
			String uploadDirectory = System.getProperty("uploadDir");
			String licenseFilePath = uploadDirectory + File.separator + fileName;
			File licenseFileLocation = new File(licenseFilePath);
			return new FileInputStream(licenseFileLocation);
		} catch (Exception e) {
			s_logger.error("Failed to load properties from upload Dir: " + fileName + ", Exception: " + ExceptionUtil.getBriefDetails(e));
			return null;
		}
	}
}
