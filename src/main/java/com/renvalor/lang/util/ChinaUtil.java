/*
 * isChinese reads -Dchina afresh on each call through Boolean.parseBoolean, so only "true" in any
 * case switches it on and an unset property gives false; getBlogLink always returns the fixed
 * BLOG_LINK.
 */
package com.renvalor.lang.util;

/**
 * Whether this installation serves the China region (-Dchina=true), where some links, menus and
 * the storage bucket differ.
 */
public class ChinaUtil {

	public static final String CHINA = "china";

	public static final String BLOG_LINK = "https://blog.analyzer-two.example/";

	public static boolean isChinese() {
		return Boolean.parseBoolean(System.getProperty(CHINA));
	}

	public static String getBlogLink() {
		return BLOG_LINK;
	}
}
