/*
 * Wraps one stored incident, taking its app and host from metadata when present and otherwise from
 * the WhereWhenWho storage location, and builds a sortable timestamp string from that location.
 * getData picks the grouping value for a statistics type, and compareTo orders incidents newest
 * first by that timestamp.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;

public class Incident implements Comparable
{
	public WhereWhenWho www;
	private String incidentURL;
	private String storagePath;
	private MetaData metaData;
	private Notes notes;
	
	public final static String NO_DATA = "";
	public final static String HOST_NAME_NA = "host name n/a";
	
	public String timestampString; // 2016-08-18T14:38:22
	
	public Incident() {}
	
	public Incident(MetaData metaData) {
		this.metaData=metaData;
	}
	
	public Incident(WhereWhenWho www) {
		this.www=www;
	}
	
	public String appName() {
		try {
			if(metaData==null) { // no metadata: fall back to the storage location
				return www.app;
			}
			// A blank or missing app name becomes NO_DATA; any exception here, such as both
			// metaData and www being null, also yields NO_DATA.
			if(!StringUtil.isValid(metaData.getAppName()))
				return NO_DATA;
			// The app name is HTML-encoded before return, while hostName returns its value as
			// stored.
			return SecurityUtil.forHtmlContent(metaData.getAppName());
		}catch(Exception e) {
			return NO_DATA;
		}
	}

	public String hostName() {
		try {
			if(metaData==null) { // no metadata: fall back to the storage location
				return www.de;
			}
			if(!StringUtil.isValid(metaData.getHostName()))
				return NO_DATA;
			return metaData.getHostName();
		}catch(Exception e) {
			return NO_DATA;
		}
	}
	
	public String getData(IncidentStatsType statType)
	{
		if (statType==null) 
			return null;
		else
		{
			switch (statType)
			{
				case APP:
					return appName();
				case HOST:
					return hostName();
				// Year and month joined by a hyphen, taken from the storage location even when
				// metadata exists.
				case MONTH:
					return www.yy+"-"+www.mm;
			}
			// Reached for any other type, so the caller gets null.
			return null;
		}
			
	}
	
	public String getIncidentURL() {
		return incidentURL;
	}

	public void setIncidentURL(String incidentURL) {
		this.incidentURL = incidentURL;
	}

	public WhereWhenWho getwww() {
		return www;
	}

	public void setwww(WhereWhenWho www) {
		this.www = www;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metadata) {
		this.metaData = metadata;
	}

	public String getTimeStampString() {
		// Built once and cached; a value given to setTimeStampString is returned unchanged.
		if(timestampString!=null)
			return timestampString;
		
		String dd = www.dd;
		// Pads a single-digit day so the strings compare correctly as text: day "8" becomes "08".
		if(dd.length() < 2) {
			dd = "0"+dd;
		}
		timestampString = www.yy+"-"+www.mm+"-"+dd+"T"+www.ts;
		return timestampString;
	}

	public void setTimeStampString(String timeStampString) {
		this.timestampString = timeStampString;
	}

	@Override
	public int compareTo(Object o) {
		Incident other = (Incident)o;
		if(other.www==null || this.www==null) 
			return -1;
		// Arguments are reversed so an ascending sort puts the later timestamp first; either side
		// lacking www makes this return -1.
		return other.getTimeStampString().compareTo(this.getTimeStampString());
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}
	
}
