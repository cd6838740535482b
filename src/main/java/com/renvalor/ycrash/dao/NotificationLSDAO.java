/*
 * Stores and loads notification rules through LocalStorageDAO, which calls the overridden hooks
 * here. getStoragePath supplies the file location for the current organisation. The two transform
 * methods delegate to NotificationRuleTransformer to convert between NotificationRule and
 * UniversalObject.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.entity.Org;
import com.renvalor.ycrash.dao.transformer.NotificationRuleTransformer;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.UniversalObject;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationLSDAO extends LocalStorageDAO<NotificationRule> {
	private static final Logger s_logger = LogManager.getLogger(NotificationLSDAO.class);
	/**
	 * Builds a path such as rootDir, separator, the org's defaultOU, separator, "entity",
	 * separator, "notification.txt", one file per organisation unit. It is static so the path can
	 * be resolved without a DAO instance.
	 */
	public static String initStoragePath(final HttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);
		Org org = (Org) request.getSession().getAttribute("org");
		// The session attribute takes precedence, and the request attribute is only a fallback
		// when the session has no "org".
		if(org==null) {
			org = (Org) request.getAttribute("org");
		}
		return storeMan.rootDir() +
				storeMan.separator() +
				storeMan.defaultOU(org) +
				storeMan.separator() +
				"entity" +
				storeMan.separator() +
				"notification.txt";
	}
	
	@Override
	public String getStoragePath(HttpServletRequest request) {
		return initStoragePath(request);
	}
	
	@Override
	protected UniversalObject transformToUniversalObject(NotificationRule businessObject) {
		return NotificationRuleTransformer.transformToUniversalObject(businessObject);
	}
	
	@Override
	protected List<NotificationRule> transformToBusinessObjects(List<UniversalObject> uos) {
		return NotificationRuleTransformer.transformToNotifications(uos);
	}
}
