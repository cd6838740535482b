/*
 * Bundles regression models with three Boolean flags so they can be passed around as one value;
 * each field has a plain getter and setter and none is checked or derived.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.framework.ml.LinearRegression;
import com.renvalor.framework.ml.NormalizedLinearRegression;

public class AcuteMemoryLeakStats {
	
	/**
	 * Neither constructor sets this model, so it stays null until setLinearRegressionModel is
	 * called.
	 */
	private LinearRegression linearRegressionModel;
	private NormalizedLinearRegression normalizedLinearRegressionModel;
	
	/**
	 * The flags are Boolean objects rather than primitives, so an unset flag reads as null, and
	 * unboxing it into a boolean throws NullPointerException.
	 */
	private Boolean isAcuteMemoryLeak;
	private Boolean isShortDuration;
	private Boolean isLessEvents;
	
	/**
	 * This form leaves isLessEvents null, so getIsLessEvents returns null for objects built here
	 * until setIsLessEvents is called.
	 */
	public AcuteMemoryLeakStats(NormalizedLinearRegression normalizedLinearRegressionModel, Boolean isAcuteMemoryLeak, Boolean isShortDuration) {

		this.normalizedLinearRegressionModel = normalizedLinearRegressionModel;
		this.isAcuteMemoryLeak = isAcuteMemoryLeak;
		this.isShortDuration = isShortDuration;		
	}

	/**
	 * Same as the three-argument constructor, but it also records isLessEvents.
	 */
	public AcuteMemoryLeakStats(NormalizedLinearRegression normalizedLinearRegressionModel, Boolean isAcuteMemoryLeak, Boolean isShortDuration, Boolean isLessEvents) {

		this.normalizedLinearRegressionModel = normalizedLinearRegressionModel;
		this.isAcuteMemoryLeak = isAcuteMemoryLeak;
		this.isShortDuration = isShortDuration;
		this.isLessEvents = isLessEvents;
	}

	public LinearRegression getLinearRegressionModel() {
		return linearRegressionModel;
	}

	public NormalizedLinearRegression getNormalizedLinearRegressionModel() {
		return normalizedLinearRegressionModel;
	}

	public void setLinearRegressionModel(LinearRegression linearRegressionModel) {
		this.linearRegressionModel = linearRegressionModel;
	}

	public void setNormalizedLinearRegressionModel(NormalizedLinearRegression normalizedLinearRegressionModel) {
		this.normalizedLinearRegressionModel = normalizedLinearRegressionModel;
	}

	public Boolean isAcuteMemoryLeak() {
		return isAcuteMemoryLeak;
	}

	public void setIsAcuteMemoryLeak(Boolean isAcuteMemoryLeak) {
		this.isAcuteMemoryLeak = isAcuteMemoryLeak;
	}

	public Boolean isShortDuration() {
		return isShortDuration;
	}

	public void setIsShortDuration(Boolean isShortDuration) {
		this.isShortDuration = isShortDuration;
	}
	public Boolean getIsLessEvents() {
		return isLessEvents;
	}

	public void setIsLessEvents(Boolean isLessEvents) {
		this.isLessEvents = isLessEvents;
	}
	
}
