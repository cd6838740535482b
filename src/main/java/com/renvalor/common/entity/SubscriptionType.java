/*
 * Names subscription plans, each with a display name, and converts between plans and strings by
 * two separate rules.
 */
package com.renvalor.common.entity;

public enum SubscriptionType {
	BASIC("Basic"),
	PRO("Pro"),
	PRO_PP("Pro++"),
	PREMIUM("Premium");
	
	
	private String name;
	
	private SubscriptionType(String name) {
		this.name=name;
	}
	
	public String getPlanName(){
		return name;
	}
	
	/**
	 * Matches the constant names, not the display names, ignoring case. "pro_pp" gives PRO_PP, but
	 * "Pro++" gives null, and so do "premium" and null.
	 */
	public static SubscriptionType lineantValueOf(String subscriptionTypeString) {
		if(subscriptionTypeString == null)
			return null;
		
		if(subscriptionTypeString.equalsIgnoreCase(SubscriptionType.BASIC.toString()))
			return SubscriptionType.BASIC;
		else if(subscriptionTypeString.equalsIgnoreCase(SubscriptionType.PRO.toString()))
			return SubscriptionType.PRO;
		else if(subscriptionTypeString.equalsIgnoreCase(SubscriptionType.PRO_PP.toString()))
			return SubscriptionType.PRO_PP;

		return null;
	}

	
	/**
	 * Uses fixed labels rather than the name field; null and PREMIUM both give null.
	 */
	public static String getPlanString(SubscriptionType plan) {
		if (plan == null) {
			return null;
		}
		if(BASIC == plan) 
			return "Basic";
		
		else if(PRO == plan)
			return "Premium";
		
		else if(PRO_PP == plan)
			return "Pro ++";
		
		return null;
	}
}
