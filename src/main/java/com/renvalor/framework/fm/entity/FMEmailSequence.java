/*
 * Orders three follow-up email steps, each with a day count (MIN_10 uses -1); prevEmail steps back
 * one step and gives null before MIN_10.
 */
package com.renvalor.framework.fm.entity;

public enum FMEmailSequence {
	
	MIN_10(-1),
	DAY_1(1),
	DAY_3(3);
	
	private int days;

	FMEmailSequence(int days) {
		this.days = days;
	}
	
	public FMEmailSequence prevEmail() {
		switch(this) {
		case MIN_10:
			return null;
		case DAY_1:
			return MIN_10;
		case DAY_3:
			return DAY_1;
		}
		return null;
	}

	public int days() {
		return this.days;
	}

}
