/*
 * Works out whether a custom logo named by the "customLogo" system property can be found and, if
 * so, supplies the HTML that shows it. getCustomLogoHTML calls isCustomLogoPropConfigured. In
 * enterprise mode that method checks the request's store for the name as given, then for its path
 * under the "uploadDir" directory, and, when that store is remote, the same path on local disk.
 * Positive answers and the computed path are kept in static fields shared by every request, so
 * once the logo is found the checks are not repeated.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YcrashCustomLogo {
	public static final String CUSTOM_LOGO = "customLogo";
	private static final Logger s_logger = LogManager.getLogger(YcrashCustomLogo.class);
	private static final String SRC = "src=\"/custom/logo\"";
	/**
	 * Once set to true it is never reset, so later changes to the property or to the stored file
	 * are not seen.
	 */
	private static boolean isCustomLogoPropConfigured = Boolean.FALSE;
	
	
	public static boolean isCustomLogoPropConfigured(HttpServletRequest request) {
		try {
			// Outside enterprise mode, or once the flag is already true, it is returned without
			// any check.
			if(AppOffering.isEnterprise() && !isCustomLogoPropConfigured){
					String customLogo = System.getProperty(CUSTOM_LOGO);
					s_logger.info("Custom logo:" + customLogo);
					if(StringUtil.isValid(customLogo)) {
						boolean isCustomLogoExistsInRemoteStorage = isCustomLogoExistsInRemoteStorage(request , customLogo);
						if(isCustomLogoExistsInRemoteStorage) {
							isCustomLogoPropConfigured = true;
						}
					}
				}
			} catch (Exception e) {
			s_logger.error("Failed in isCustomLogoPropConfigured :" + ExceptionUtil.getBriefDetails(e));
		}
		return isCustomLogoPropConfigured;
	}
	
	public static boolean isCustomLogoExistsInRemoteStorage(HttpServletRequest request , String customLogo) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			if(storeMan.doesFileExist(customLogo)) {
				return Boolean.TRUE;
			}
			Boolean customLogoExistInUploadDir = isCustomLogoExistInUploadDir(customLogo , storeMan);
			if(customLogoExistInUploadDir) {
				return Boolean.TRUE;
			}
			if(storeMan.isRemoteStorage()) {
				StoreMan localStore = StoreMan.getLocalDisk();
				if(isCustomLogoExistInUploadDir(customLogo, localStore)){
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed in isCustomLogoExistsInRemoteStorage : " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Shared across stores: once true for any store, later calls return true whatever store is
	 * passed.
	 */
	private static Boolean isCustomLogoExist = Boolean.FALSE;
	public static Boolean isCustomLogoExistInUploadDir(String customLogo , StoreMan storeMan){
		if(isCustomLogoExist){
			return isCustomLogoExist;
		}
		try {
			String logoPath = customLogoPath(customLogo);
			boolean doesFileExist = storeMan.doesFileExist(logoPath);
			if(doesFileExist){
				isCustomLogoExist=Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed in isCustomLogoExistInUploadDir" + ExceptionUtil.getBriefDetails(e));
		}
		return isCustomLogoExist;
	}
	
	/**
	 * Computed once from the first customLogo passed, and later calls with another name still get
	 * that first path. With uploadDir "/data/up" and "logo.png", the path is "/data/up/logo.png"
	 * on Unix.
	 */
	private static String customLogoPath = null;
	public static String customLogoPath(String customLogo) {
		if(StringUtil.isValid(customLogoPath)){
			return customLogoPath;
		}
		try {
			String uploadDirectory = System.getProperty("uploadDir");
			customLogoPath = uploadDirectory + File.separator + customLogo; 
		} catch (Exception e) {
			s_logger.error("Failed in customLogoPath" + ExceptionUtil.getBriefDetails(e));
		}
		return customLogoPath;
	}
	
	/**
	 * Declared volatile so the unlocked read in getCustomLogoHTML sees HTML stored by another
	 * thread.
	 */
	private static volatile String cachedCustomLogoHtml = "";

	public static String getCustomLogoHTML(HttpServletRequest request) {
		if (StringUtil.isValid(cachedCustomLogoHtml)) {
			return cachedCustomLogoHtml;
		}

        // Threads that passed the unlocked check compute the HTML one at a time under the class
        // lock.
        synchronized (YcrashCustomLogo.class) {
			try {
				cachedCustomLogoHtml = YcrashCustomLogo.isCustomLogoPropConfigured(request)
						? "<div class=\"custom-logo\"><img src=\"/custom/logo\" alt=\"Custom Logo\"></div>" : "";
			} catch (Exception e) {
				s_logger.error("Failed in getCustomLogoHTML " + ExceptionUtil.getBriefDetails(e));
				// A failure returns an empty string and leaves the cached HTML unchanged.
				return "";
			}
		}

		return cachedCustomLogoHtml;
	}
	
	
}
