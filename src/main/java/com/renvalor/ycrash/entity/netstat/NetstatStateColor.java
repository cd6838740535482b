/*
 * Maps TCP connection-state names to hex color strings, with OTHERS as the fallback for unknown or
 * empty input.
 */
package com.renvalor.ycrash.entity.netstat;

public enum NetstatStateColor {
	LISTENING("#306C1C"),
	SYN_SENT("#AC8600"),
	SYN_RECEIVED("#FFF8BA"),
	ESTABLISHED("#AC8600"),
	FIN_WAIT_1("#EAD200"),
	FIN_WAIT_2("#A5F260"),
	CLOSE_WAIT("#FFED48"),
	CLOSING("#72C02C"),
	LAST_ACK("#C7EBA7"),
	TIME_WAIT("#579A1C"),
	CLOSED("#D7C20C"),
	OTHERS("#A5F260");

	private String color;

	NetstatStateColor(String color) {
		this.color = color;
	}
	
	/**
	 * Null returns null. Otherwise the first constant in declaration order whose name contains the
	 * text wins, case-sensitively: "SYN" gives SYN_SENT's color and "FIN_WAIT" gives FIN_WAIT_1's.
	 */
	public static String fromText(String state) {
		if (state == null)
			return null;
		if(state.length() == 0) {
			return OTHERS.color;
		}
		
		for (NetstatStateColor stateColor : NetstatStateColor.values()) {
			if (stateColor.name().contains(state) || stateColor.name().equals(state))
				return stateColor.color;
		}
		return OTHERS.color;
	}
}
