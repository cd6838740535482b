package com.renvalor.ycrash.entity.storage;

import java.time.LocalDateTime;

/**
 * Where (OU, device), when (year, month, day, time) and who (app) of an incident, as read from its
 * storage folder path.
 */
public class WhereWhenWho {

	public String ou;
	public String yy;
	public String mm;
	public String dd;
	public String ts;
	public String de;
	public String app;
	public LocalDateTime dateTime;

	@Override
	public String toString() {
		return "WhereWhenWho [yy=" + yy + ", mm=" + mm + ", dd=" + dd + ", ts=" + ts + ", de=" + de + ", app=" + app + "]";
	}
}
