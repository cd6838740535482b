/*
 * Holds reserved and committed sizes as floats, each with its own unit string, and renders each as
 * text by rounding to at most two decimals and appending its unit.
 */
package com.renvalor.nm.entity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ReservedCommitted {
	private float reservedSize;
	private float committedSize;
	private String reservedSizeUnit;
	private String committedSizeUnit;

		 /**
		  * Locale.ROOT keeps a dot as decimal separator so Float.valueOf can parse the output;
		  * 3.14159 gives "3.14", while 2.0 formats to "2" and returns as "2.0".
		  */
		 private String round(float rawValue) {
		  //DecimalFormat - Formats decimal into specified format
		  DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
		  //Rounds float, string converted to float afterwards
		  float twoDecimalValue = Float.valueOf(twoDForm.format(rawValue));
		  return String.valueOf(twoDecimalValue);
		 }
		 
		public String getPrettyReservedSize() {
			// Zero or negative sizes skip rounding and print as 0.0; an unset unit appears as
			// null, e.g. "0.0 null".
			Object o = (reservedSize>0)?round(reservedSize):0.0;
			return  o+ " " +reservedSizeUnit;
		}
		
		 
		/**
		 * Same rule as the reserved side, using committedSize and committedSizeUnit.
		 */
		public String getPrettyCommittedSize() {
			Object o = (committedSize>0)?round(committedSize):0.0;
			return  o +" " +committedSizeUnit;
		}
	
	public float getReservedSize() {
		return reservedSize;
	}
	public void setReservedSize(float reservedSize) {
		this.reservedSize = reservedSize;
	}
	public float getCommittedSize() {
		return committedSize;
	}
	public void setCommittedSize(float committedSize) {
		this.committedSize = committedSize;
	}
	public String getReservedSizeUnit() {
		return reservedSizeUnit;
	}
	public void setReservedSizeUnit(String reservedSizeUnit) {
		this.reservedSizeUnit = reservedSizeUnit;
	}
	public String getCommittedSizeUnit() {
		return committedSizeUnit;
	}
	public void setCommittedSizeUnit(String committedSizeUnit) {
		this.committedSizeUnit = committedSizeUnit;
	}
}
