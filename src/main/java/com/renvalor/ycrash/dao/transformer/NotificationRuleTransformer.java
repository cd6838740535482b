/*
 * Converts notification rules between their domain objects and the generic UniversalObject record
 * used for storage, using two layouts. A NotificationRule is stored as a positional list: app,
 * host, joined endpoints, status, type name and tags at indexes 0 to 5, and the read side pulls
 * the same indexes back. A NotificationEntity is stored as a keyed map whose channel entries are
 * numbered from 0, and the read side walks those numbers until one has no type. The list helpers
 * apply the single-object methods to each element in order, and return null rather than an empty
 * list for null or empty input.
 */
package com.renvalor.ycrash.dao.transformer;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.NotificationType;
import com.renvalor.ycrash.entity.UniversalObject;
import com.renvalor.ycrash.entity.notification.Channel;
import com.renvalor.ycrash.entity.notification.ChannelType;
import com.renvalor.ycrash.entity.notification.FilterCriteria;
import com.renvalor.ycrash.entity.notification.NotificationEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationRuleTransformer
{
	private final static Logger s_logger=LogManager.getLogger(NotificationRuleTransformer.class); 

	/**
	 * Joins endpoint strings into one stored value and splits it again; it holds no regex
	 * metacharacters, so String.split treats it literally.
	 */
	public final static String DELIMITER = "=1=";

	public static List<UniversalObject> transformToUniversalObjects(List<NotificationRule> notifications)
	{
		if (notifications==null || notifications.size()==0) return null;
		List<UniversalObject> uos = new ArrayList<UniversalObject>();
		for(NotificationRule notification : notifications) {
			uos.add(NotificationRuleTransformer.transformToUniversalObject(notification));
		}
		return uos;
	}

	public static UniversalObject transformToUniversalObject(NotificationRule notification)
	{
		UniversalObject uo = new UniversalObject();
		uo.setId(notification.getId());
		// Positions matter because transformToNotification reads these same indexes back;
		// inserting 0 to 5 in order on a fresh object builds the list in sequence, and reordering
		// would misplace every later field.
		uo.addListValue(0, notification.getApp());
		uo.addListValue(1, notification.getHost());
		// Example: [" a@x ", "b@y"] is stored as "a@x=1=b@y"; a null or empty list is stored as
		// null and so reads back as null.
		uo.addListValue(2, transformEmailsToList(notification.getEndPoints()));
		uo.addListValue(3, notification.getStatus());
		// The enum name is stored; a missing type becomes an empty string, which the read side
		// treats as not valid, so the type stays unset.
		String notificationType = notification.getNotificationType() != null ? notification.getNotificationType().name() : "";
		uo.addListValue(4, notificationType);
		uo.addListValue(5, notification.getTags());
		
		return uo;
	}
	
	public static List<NotificationRule> transformToNotifications(List<UniversalObject> uos)
	{
		if (uos==null || uos.size()==0) return null;
		List<NotificationRule> notifications = new ArrayList<NotificationRule>();
		for(UniversalObject universalObject : uos) {
			notifications.add(NotificationRuleTransformer.transformToNotification(universalObject));
		}
		return notifications;
	}
	
	public static NotificationRule transformToNotification(UniversalObject uo)
	{
		NotificationRule notification = new NotificationRule();
		
		// Any failure below, such as an unknown type name rejected by lineantValueOf, is logged
		// and the partly filled rule is still returned, with fields after the failing step left
		// unset.
		try {
			
			notification.setId(uo.getId());
			// getListValue yields null for an index past the end, so a shorter stored list gives
			// null fields instead of an exception.
			notification.setApp(uo.getListValue(0));
			notification.setHost(uo.getListValue(1));
			notification.setEndPoints(transformStringToList(uo.getListValue(2)));
			notification.setStatus(uo.getListValue(3));
			String notificationTypeValue = uo.getListValue(4); 
			if(StringUtil.isValid(notificationTypeValue)) {
				notification.setNotificationType(NotificationType.lineantValueOf(notificationTypeValue));
			}
			notification.setTags(uo.getListValue(5));

		}catch(Exception e) {
			s_logger.error("Failed in transformToNotification: "+ExceptionUtil.getDetails(e));
		}
		return notification;
	}
	
	/**
	 * Inverse of transformEmailsToList: "a@x=1=b@y" gives [a@x, b@y]. An empty string gives a
	 * one-element list holding "", and the list from Arrays.asList is fixed-size, so adding to it
	 * throws.
	 */
	private static List<String> transformStringToList(String stringValue) {
		
		if (stringValue == null) return null;
		String tokens[] = stringValue.split(DELIMITER);
		return Arrays.asList(tokens);
		
	}
	
	public static String transformEmailsToList(List<String> list) {
		
		if (list == null || list.size()==0) return null;
		StringBuilder stringValue = new StringBuilder();
		for(String email : list) {
			stringValue.append(email.trim()).append(DELIMITER);
		}
		// Drops the delimiter appended after the last entry: for " a@x " and "b@y" the builder
		// holds "a@x=1=b@y=1=" (12 chars) and substring keeps the first 9.
		return stringValue.substring(0, stringValue.length()-DELIMITER.length());
	}
	
	public static UniversalObject transformToUniversalObject(NotificationEntity notification)
	{
		UniversalObject uo = new UniversalObject();
		uo.setId(notification.getId());
		// A LinkedHashMap keeps the keys in insertion order: filter fields, then each channel's
		// six entries, then status.
		Map<String, String> mapValues = new LinkedHashMap<String, String>();
		
		mapValues.put("app", notification.getFilterCriteria().getApp());
		mapValues.put("host", notification.getFilterCriteria().getHost());
		mapValues.put("tags", notification.getFilterCriteria().getTags());
		
		List<Channel> channels = notification.getChannels();
		if(channels!=null) {
			// Channels are numbered from 0 with no gaps, which the reader relies on because it
			// stops at the first index lacking a type.
			int index = 0;
			for(Channel channel : channels) {
				mapValues.put("channel_"+index+"_endpoint", channel.getEndPoint());
				mapValues.put("channel_"+index+"_emailAddress", channel.getEmailAddress());
				mapValues.put("channel_"+index+"_subject", channel.getSubject());
				mapValues.put("channel_"+index+"_body", channel.getBody());
				// The reader parses this with ChannelType.valueOf, so the stored text must match a
				// constant name exactly.
				mapValues.put("channel_"+index+"_type", channel.getChannelType().toString());
				mapValues.put("channel_"+index+"_message", channel.getMessage());
				index++;
			}
		}
		
		mapValues.put("status", notification.getStatus());
		uo.setMapValues(mapValues);
		return uo;
	}
	
	public static List<NotificationEntity> transformToNotificationEntities(List<UniversalObject> uos)
	{
		if (uos==null || uos.size()==0) return null;
		List<NotificationEntity> notifications = new ArrayList<NotificationEntity>();
		for(UniversalObject universalObject : uos) {
			notifications.add(NotificationRuleTransformer.transformToNotificationEntity(universalObject));
		}
		return notifications;
	}
	
	public static NotificationEntity transformToNotificationEntity(UniversalObject uo)
	{
		NotificationEntity notification = new NotificationEntity();
		
		try {
			
		notification.setId(uo.getId());
		
		FilterCriteria filterCriteria = new FilterCriteria(); 
		filterCriteria.setApp(uo.getMapValue("app"));
		filterCriteria.setHost(uo.getMapValue("host"));
		filterCriteria.setTags(uo.getMapValue("tags"));
		notification.setFilterCriteria(filterCriteria);
		
		List<Channel> channels = new ArrayList<>();
		int index=0;
		// Example: keys exist for channels 0 and 1, so index 2 finds no type, channelExists turns
		// false and two channels are kept.
		boolean channelExists = true;
		while (channelExists) {
			String endPoint = uo.getMapValue("channel_"+index+"_endpoint");
			String channelTypeValue = uo.getMapValue("channel_"+index+"_type");
			String emailAddress = uo.getMapValue("channel_"+index+"_emailAddress");
			String subject = uo.getMapValue("channel_"+index+"_subject");
			String body = uo.getMapValue("channel_"+index+"_body");
			String message = uo.getMapValue("channel_"+index+"_message");
			// An unrecognised type string makes valueOf throw, which the catch below logs, leaving
			// channels and status unset on the returned entity.
			ChannelType channelType = StringUtil.isValid(channelTypeValue) ? ChannelType.valueOf(channelTypeValue) : null;
			
			if(channelType != null) {
				Channel ch = new Channel();
				ch.setEndPoint(endPoint);
				ch.setChannelType(channelType);
				ch.setEmailAddress(emailAddress);
				ch.setSubject(subject);
				ch.setBody(body);
				ch.setMessage(message);
				channels.add(ch);
			} else {
				channelExists=false;
			}
			index++;
		}
		notification.setChannels(channels);
		notification.setStatus(uo.getMapValue("status"));

		}catch(Exception e) {
			s_logger.error("Failed in transformToNotification: "+ExceptionUtil.getDetails(e));
		}
		return notification;
	}
	
}
