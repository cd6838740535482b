/*
 * Keeps notification rules in a separate text file for each organisation. LocalStorageDAO does the
 * reading and writing, while this class supplies the file path and converts between
 * NotificationEntity and UniversalObject through NotificationRuleTransformer.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.ycrash.api.m3.M3FinServlet;
import com.renvalor.ycrash.dao.transformer.NotificationRuleTransformer;
import com.renvalor.ycrash.entity.UniversalObject;
import com.renvalor.ycrash.entity.notification.NotificationEntity;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class YCNotificationLSDAO extends LocalStorageDAO<NotificationEntity> {

	private static final Logger s_logger = LogManager.getLogger(YCNotificationLSDAO.class);
	
	/**
	 * Builds rootDir/ou/entity/yc-notification.txt with the store's own separator, taking the OU
	 * from the request, so each organisation gets its own file.
	 */
	public static String initStoragePath(HttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);
		String ou = M3FinServlet.getOrg(request, storeMan);
		s_logger.info("OU -" + ou);
		return storeMan.rootDir() + storeMan.separator() + ou + storeMan.separator() + "entity" + storeMan.separator()
				+ "yc-notification.txt";
	}
	
	@Override
	public String getStoragePath(HttpServletRequest request) {
		return initStoragePath(request);
	}

	@Override
	protected UniversalObject transformToUniversalObject(NotificationEntity businessObject) {
		return NotificationRuleTransformer.transformToUniversalObject(businessObject);
	}

	@Override
	protected List<NotificationEntity> transformToBusinessObjects(List<UniversalObject> uos) {
		return NotificationRuleTransformer.transformToNotificationEntities(uos);
	}
	
	/**
	 * Null or empty input returns at once; otherwise each entity goes through the inherited
	 * insert, one at a time, in list order.
	 */
	public void insertAll(List<NotificationEntity> notifications, HttpServletRequest request) {
		if (notifications == null || notifications.isEmpty()) {
			return;
		}
		for (NotificationEntity notification : notifications) {
			super.insert(notification, request);
		}
	}

}
