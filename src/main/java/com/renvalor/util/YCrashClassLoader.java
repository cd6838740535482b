/*
 * One shared class loader gathers extra classpath URLs. The first call creates it over the current
 * context class loader and installs it on the calling thread; later calls only add URLs to it.
 */
package com.renvalor.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader that puts extra folders (the upload directory) on the classpath, so that resources
 * placed there are found. It becomes the context class loader of the thread that creates it.
 */
public class YCrashClassLoader extends URLClassLoader {

	private static YCrashClassLoader s_instance;

	private YCrashClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	public static synchronized YCrashClassLoader getInstance(URL[] urls) {
		if (s_instance == null) {
			ClassLoader parent = Thread.currentThread().getContextClassLoader();
			s_instance = new YCrashClassLoader(urls, parent != null ? parent : YCrashClassLoader.class.getClassLoader());
			// Only the creating thread gets it as its context class loader; other threads keep
			// their own.
			Thread.currentThread().setContextClassLoader(s_instance);
		} else {
			for (URL url : urls) {
				// URLClassLoader delegates to its parent first, so a resource that the parent also
				// finds still comes from the parent.
				s_instance.addURL(url);
			}
		}
		return s_instance;
	}
}
