package com.renvalor.heaphero.util;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDSanitizer {
	
	private static final Logger s_logger = LogManager.getLogger(HDSanitizer.class);
	
	private static final String JAR_PREFIX = "heap-dump-tool-";

    /**
     * Sanitizes the given heap dump file and saves the sanitized version at the given location
     * @param source source heap dump file path
     * @param destination destination path to save the sanitized heap dump
     * @return true or false indicating the execution status
     */
    public static boolean sanitize(String source, String destination) {
    	// Never throws. A non-zero exit code, a missing tool jar, or any exception all become
    	// false.
    	try {
			boolean success = execute(source,destination);
			if(!success) {
				s_logger.info("Heap dump sanitization failed for "+ source);
			}
			return success;
    	}catch (Exception e) {
    		s_logger.error("Failed to sanitize heap dump " + source + ", due to " + ExceptionUtil.getDetails(e));
    		return Boolean.FALSE;
    	}
    }
    
    private static boolean execute(String source, String destination) throws Exception {
    	try {    		
    		String jarFilePath = locateJarFile();
    		if(!StringUtil.isValid(jarFilePath)) {
    			throw new FileNotFoundException("Failed to locate library to sanitize heap dump.");
    		}
    		s_logger.info("Sanitizer - "+jarFilePath);
			// Runs "java -jar <heap-dump-tool jar> sanitize -t=* <source> <destination>". "java"
			// is resolved from the server process's PATH.
			ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar",jarFilePath,"sanitize","-t=*", source, destination);
			// Merges stderr into stdout, so the child process has a single output stream.
			processBuilder.redirectErrorStream(true);
			s_logger.info("Sanitizing heap dump " + source);
			Process process = processBuilder.start();
			// Reads and discards the tool's output so the child never blocks on a full pipe.
			try (InputStream in = process.getInputStream()) {
				byte[] buf = new byte[8192];
				while (in.read(buf) != -1) {
					// discard
				}
			}
			// Blocks the calling thread until the tool exits. Only exit code 0 counts as success.
			int exitCode = process.waitFor();
			return exitCode == 0;
    	}catch (Exception e) {
			throw e;
		}
    }
    
    private static String getSanitizedFilePath(String inputFilePath) {
        File inputFile = new File(inputFilePath);
        String fileName = inputFile.getName();
        int lastDotIndex = fileName.lastIndexOf('.');
        String sanitizedFileName;
        if (lastDotIndex == -1) {
            sanitizedFileName = fileName + "-sanitized";
        } else {
            sanitizedFileName = fileName.substring(0, lastDotIndex) + "-sanitized" + fileName.substring(lastDotIndex);
        }
        return inputFile.getParent() + File.separator + sanitizedFileName;
    }

    /**
     * Returns the absolute path of the first jar whose path contains "heap-dump-tool-". Returns
     * null if no such jar is found.
     */
    public static String locateJarFile() {
        // 1. Try to find the JAR via the context class loader
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // On Java 9 and later the application class loader is not a URLClassLoader, so this branch
        // can be skipped. The java.class.path scan below covers that case.
        if (classLoader instanceof URLClassLoader) {
            URLClassLoader urlClassLoader = (URLClassLoader) classLoader;
            for (URL url : urlClassLoader.getURLs()) {
                String filePath = url.getFile();
                if (filePath != null && filePath.endsWith(".jar") && filePath.contains(JAR_PREFIX)) {
                	s_logger.info("Jar filepath - "+ filePath);
                    return new File(filePath).getAbsolutePath();
                }
            }
        }

        // 2. If that failed, try scanning the system classpath property
        String classpath = System.getProperty("java.class.path");
        if (classpath != null) {
            String[] classpathEntries = classpath.split(File.pathSeparator);
            for (String entry : classpathEntries) {
                if (entry != null && entry.endsWith(".jar") && entry.contains(JAR_PREFIX)) {
                	s_logger.info("Jar entry - "+ entry);
                    return new File(entry).getAbsolutePath();
                }
            }
        }

        // If the JAR isn't found, return null
        return null;
    }

}
